/*
 * Taps call audio in both directions. Each captured or received PCM buffer is downmixed and
 * resampled to 16 kHz mono and handed to the attached translation pipeline. The same buffer is
 * then zeroed in place and refilled with queued synthesized speech, so the call carries silence or
 * translation instead of the original voice. The process-wide instance is switched on by
 * attachPipeline and off by stop. Each direction owns a queue of 16 kHz mono chunks, plus a carry
 * slot for the unplayed tail of a chunk that did not fit the previous buffer, guarded by its own
 * lock.
 */
package org.telegram.messenger.translate.call;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通话 PCM 旁路：把麦克/对端 PCM 转 16k mono 喂给 {@link CallTranslationPipeline}，
 * 并用排队的 TTS 音频替换原音轨。
 */
public final class CallPcmBridge {

    /**
     * Single eagerly created instance; the private constructor keeps it the only one.
     */
    private static final CallPcmBridge INSTANCE = new CallPcmBridge();

    /**
     * Checked first in every audio callback and in putTtsCarry, so clearing it makes callbacks
     * return early and drops leftover audio.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Volatile and read once into a local by each caller, so a concurrent stop setting it to null
     * cannot cause a null dereference mid-callback.
     */
    private volatile CallTranslationPipeline pipeline;
    /** TTS 发往对端的 16kHz mono PCM 队列（麦克旁路会替换实时麦克音频）。 */
    private final ConcurrentLinkedQueue<byte[]> outboundTtsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Chunks played into the received audio path, mirroring the outbound queue.
     */
    private final ConcurrentLinkedQueue<byte[]> inboundTtsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Remaining 16 kHz bytes of a chunk only partly written into the last buffer; taken before the
     * queue so playback resumes where it stopped. Guarded by outboundCarryLock.
     */
    private byte[] outboundTtsCarry;
    /**
     * Same as the outbound carry for the received direction, guarded by inboundCarryLock.
     */
    private byte[] inboundTtsCarry;
    /**
     * Separate locks let the capture and playback threads work without waiting on each other.
     */
    private final Object outboundCarryLock = new Object();
    private final Object inboundCarryLock = new Object();
    private volatile CallTranslationPipeline.Listener uiListener;

    public static CallPcmBridge getInstance() {
        return INSTANCE;
    }

    private CallPcmBridge() {
    }

    public void setUiListener(CallTranslationPipeline.Listener listener) {
        this.uiListener = listener;
    }

    /** 排队 TTS 音频，送往对端麦克通道。 */
    public void enqueueOutboundTts(byte[] pcm16kMono) {
        if (pcm16kMono != null && pcm16kMono.length > 0) {
            // The clone lets the caller reuse or change its buffer after enqueueing; null or empty
            // input is ignored.
            outboundTtsQueue.offer(pcm16kMono.clone());
        }
    }

    /** 排队 TTS 音频，送往本机扬声器通道。 */
    public void enqueueInboundTts(byte[] pcm16kMono) {
        if (pcm16kMono != null && pcm16kMono.length > 0) {
            inboundTtsQueue.offer(pcm16kMono.clone());
        }
    }

    /**
     * Passing null disables the bridge; queues and carries are left as they are, and only stop
     * clears them.
     */
    public void attachPipeline(CallTranslationPipeline pipeline) {
        this.pipeline = pipeline;
        this.enabled.set(pipeline != null);
    }

    public void stop() {
        // Disabling comes first so running callbacks return early and putTtsCarry stores nothing.
        // A failure in the pipeline's own stop is swallowed so the queues and carries are still
        // cleared.
        enabled.set(false);
        CallTranslationPipeline p = pipeline;
        pipeline = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable ignore) {
            }
        }
        outboundTtsQueue.clear();
        inboundTtsQueue.clear();
        synchronized (outboundCarryLock) {
            outboundTtsCarry = null;
        }
        synchronized (inboundCarryLock) {
            inboundTtsCarry = null;
        }
    }

    public boolean isEnabled() {
        // True only while the flag is set and a pipeline is attached.
        return enabled.get() && pipeline != null;
    }

    public void setLocalMuted(boolean muted) {
        CallTranslationPipeline p = pipeline;
        if (p != null) {
            p.setLocalMuted(muted);
        }
    }

    public void onMicPcm(byte[] pcm, int byteLen) {
        // Convenience form for a whole buffer of 48 kHz mono samples.
        onMicPcm(pcm, 0, byteLen, 48000, 1);
    }

    public void onRemotePcm(byte[] pcm, int byteLen) {
        onRemotePcm(pcm, 0, byteLen, 48000, 1);
    }

    /** 发出前旁路：转 16k mono 喂上行；用静音 + 上行 TTS 替换上行音轨。 */
    public void onMicPcm(byte[] pcm, int offset, int byteLen, int sampleRate, int channels) {
        if (!enabled.get() || pcm == null || byteLen <= 0) {
            return;
        }
        CallTranslationPipeline p = pipeline;
        // With no running pipeline the buffer is left untouched, so the original audio passes
        // through.
        if (p == null || !p.isRunning()) {
            return;
        }
        // Conversion must happen before replaceWithTts, which zeroes pcm in place.
        byte[] mono16k = toMono16k(pcm, offset, byteLen, sampleRate, channels);
        if (mono16k != null && mono16k.length > 0) {
            p.feedOutbound(mono16k);
        }
        replaceWithTts(pcm, offset, byteLen, sampleRate, channels, outboundTtsQueue, outboundCarryLock, true);
    }

    /** 收下后旁路：转 16k mono 喂下行；用静音 + 下行 TTS 替换下行音轨。 */
    public void onRemotePcm(byte[] pcm, int offset, int byteLen, int sampleRate, int channels) {
        if (!enabled.get() || pcm == null || byteLen <= 0) {
            return;
        }
        CallTranslationPipeline p = pipeline;
        if (p == null || !p.isRunning()) {
            return;
        }
        byte[] mono16k = toMono16k(pcm, offset, byteLen, sampleRate, channels);
        if (mono16k != null && mono16k.length > 0) {
            p.feedInbound(mono16k);
        }
        replaceWithTts(pcm, offset, byteLen, sampleRate, channels, inboundTtsQueue, inboundCarryLock, false);
    }

    private static byte[] toMono16k(byte[] pcm, int offset, int byteLen, int sampleRate, int channels) {
        // A non-positive rate or channel count falls back to 48 kHz mono.
        int sr = sampleRate > 0 ? sampleRate : 48000;
        int ch = channels > 0 ? channels : 1;
        byte[] mono;
        if (ch == 1) {
            // Copied even for one channel, because the caller's buffer is zeroed right after and
            // the pipeline needs its own array.
            mono = copyRange(pcm, offset, byteLen);
        } else {
            mono = downmixToMono(pcm, offset, byteLen, ch);
        }
        // Less than one 16-bit sample cannot be resampled and is returned as is.
        if (mono == null || mono.length < 2) {
            return mono;
        }
        if (sr == 16000) {
            return mono;
        }
        return resampleS16Mono(mono, sr, 16000);
    }

    private void replaceWithTts(
            byte[] pcm, int offset, int byteLen, int sampleRate, int channels,
            ConcurrentLinkedQueue<byte[]> queue, Object carryLock, boolean outbound
    ) {
        // Zeroing first means any part not covered by queued speech goes out as silence. When the
        // queue and carry are empty, that is the whole buffer.
        Arrays.fill(pcm, offset, offset + byteLen, (byte) 0);
        int sr = sampleRate > 0 ? sampleRate : 48000;
        int ch = channels > 0 ? channels : 1;
        int written = 0;
        // Keeps taking chunks until the buffer is full or nothing remains, so several short chunks
        // can fill one buffer.
        while (written < byteLen) {
            byte[] tts16k = takeTtsChunk(queue, carryLock, outbound);
            if (tts16k == null || tts16k.length < 2) {
                break;
            }
            // Each 16 kHz chunk is converted to the buffer's own rate, and below to its channel
            // count, before copying.
            byte[] tts48k = sr == 16000
                    ? tts16k
                    : resampleS16Mono(tts16k, 16000, sr);
            if (tts48k == null || tts48k.length < 2) {
                continue;
            }
            byte[] out = ch == 1 ? tts48k : upmixMonoToChannels(tts48k, ch);
            int copy = Math.min(byteLen - written, out.length);
            System.arraycopy(out, 0, pcm, offset + written, copy);
            written += copy;
            // 未写完的 16k 部分留作下次使用
            int consumed16k = estimateConsumed16kBytes(copy, sr, ch);
            // A copy too short to use up one 16 kHz sample keeps the whole chunk for later.
            if ((consumed16k > 0 || copy < out.length) && consumed16k < tts16k.length) {
                // The remainder is cut from the 16 kHz chunk, not the resampled one. Example: a
                // 960-byte 48 kHz mono buffer and a 3200-byte chunk resampled to 9600 bytes. 960
                // bytes are copied, which is 480 frames or 160 frames at 16 kHz, so 320 chunk
                // bytes are used and the last 2880 become the carry.
                byte[] rest = new byte[tts16k.length - consumed16k];
                System.arraycopy(tts16k, consumed16k, rest, 0, rest.length);
                putTtsCarry(carryLock, outbound, rest);
            } else if (out.length > copy && sr == 16000 && ch == 1) {
                byte[] rest = new byte[out.length - copy];
                System.arraycopy(out, copy, rest, 0, rest.length);
                putTtsCarry(carryLock, outbound, rest);
            }
        }
    }

    /**
     * Returns the carry when it holds at least one sample and empties the slot; a shorter carry is
     * discarded. Only then polls the queue, outside the lock, where null means nothing is queued.
     */
    private byte[] takeTtsChunk(ConcurrentLinkedQueue<byte[]> queue, Object carryLock, boolean outbound) {
        synchronized (carryLock) {
            byte[] carry = outbound ? outboundTtsCarry : inboundTtsCarry;
            if (carry != null && carry.length >= 2) {
                if (outbound) {
                    outboundTtsCarry = null;
                } else {
                    inboundTtsCarry = null;
                }
                return carry;
            }
            if (outbound) {
                outboundTtsCarry = null;
            } else {
                inboundTtsCarry = null;
            }
        }
        return queue.poll();
    }

    private void putTtsCarry(Object carryLock, boolean outbound, byte[] rest) {
        synchronized (carryLock) {
            // After stop() has cleared the carries, a callback still running keeps nothing.
            if (!enabled.get()) {
                return;
            }
            if (outbound) {
                outboundTtsCarry = rest;
            } else {
                inboundTtsCarry = rest;
            }
        }
    }

    /**
     * Maps bytes written at the buffer's rate and channel count back to 16 kHz mono bytes,
     * rounding down to whole frames. For 1920 bytes of 48 kHz stereo, 4-byte frames give 480
     * frames, and 480 × 16000 / 48000 = 160, so 320 bytes.
     */
    private static int estimateConsumed16kBytes(int outBytes, int sampleRate, int channels) {
        int sr = sampleRate > 0 ? sampleRate : 48000;
        int frameBytes = Math.max(1, channels) * 2;
        int frames48k = outBytes / frameBytes;
        int frames16k = (int) ((long) frames48k * 16000L / sr);
        return Math.max(0, frames16k * 2);
    }

    private static byte[] copyRange(byte[] pcm, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(pcm, off, r, 0, len);
        return r;
    }

    /**
     * Averages the channels of each interleaved signed 16-bit frame, and a trailing partial frame
     * is dropped. For a stereo frame of 1000 and -3000 the sum is -2000 and the output sample is
     * -1000.
     */
    private static byte[] downmixToMono(byte[] pcm, int off, int byteLen, int channels) {
        int bytesPerFrame = channels * 2;
        int frames = byteLen / bytesPerFrame;
        if (frames <= 0) {
            return new byte[0];
        }
        byte[] out = new byte[frames * 2];
        for (int f = 0; f < frames; f++) {
            int base = off + f * bytesPerFrame;
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                int idx = base + c * 2;
                // Bytes are combined little-endian, then values above 32767 are lowered by 65536
                // to restore the sign.
                int sample = (pcm[idx] & 0xFF) | ((pcm[idx + 1] & 0xFF) << 8);
                if (sample > 32767) {
                    sample -= 65536;
                }
                sum += sample;
            }
            int avg = sum / channels;
            if (avg > 32767) {
                avg = 32767;
            }
            if (avg < -32768) {
                avg = -32768;
            }
            int ov = f * 2;
            out[ov] = (byte) (avg & 0xFF);
            out[ov + 1] = (byte) ((avg >> 8) & 0xFF);
        }
        return out;
    }

    /**
     * Writes each mono sample into every channel of an interleaved frame; two samples upmixed to
     * stereo give 8 bytes.
     */
    private static byte[] upmixMonoToChannels(byte[] mono, int channels) {
        int frames = mono.length / 2;
        byte[] out = new byte[frames * 2 * channels];
        for (int f = 0; f < frames; f++) {
            int mi = f * 2;
            byte lo = mono[mi];
            byte hi = mono[mi + 1];
            for (int c = 0; c < channels; c++) {
                int oi = (f * channels + c) * 2;
                out[oi] = lo;
                out[oi + 1] = hi;
            }
        }
        return out;
    }

    /**
     * Linear interpolation between neighbouring samples. Null or too-short input, an invalid rate
     * or equal rates return the input array itself. The output frame count is inFrames × toRate /
     * fromRate rounded down, and at least one.
     */
    static byte[] resampleS16Mono(byte[] pcm, int fromRate, int toRate) {
        if (pcm == null || pcm.length < 2 || fromRate <= 0 || toRate <= 0) {
            return pcm;
        }
        if (fromRate == toRate) {
            return pcm;
        }
        int inFrames = pcm.length / 2;
        int outFrames = Math.max(1, (int) ((long) inFrames * toRate / fromRate));
        byte[] out = new byte[outFrames * 2];
        for (int i = 0; i < outFrames; i++) {
            // Example for 16 kHz to 48 kHz: output frame 4 sits at source position 1.333, so it is
            // frame 1 plus a third of the step to frame 2.
            double srcPos = (double) i * fromRate / toRate;
            int i0 = (int) srcPos;
            // Clamping to the last frame keeps the read in bounds at the end of the input.
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double frac = srcPos - i0;
            int a = (pcm[i0 * 2] & 0xFF) | ((pcm[i0 * 2 + 1] & 0xFF) << 8);
            int b = (pcm[i1 * 2] & 0xFF) | ((pcm[i1 * 2 + 1] & 0xFF) << 8);
            if (a > 32767) {
                a -= 65536;
            }
            if (b > 32767) {
                b -= 65536;
            }
            int v = (int) Math.round(a + (b - a) * frac);
            if (v > 32767) {
                v = 32767;
            }
            if (v < -32768) {
                v = -32768;
            }
            out[i * 2] = (byte) (v & 0xFF);
            out[i * 2 + 1] = (byte) ((v >> 8) & 0xFF);
        }
        return out;
    }
}
