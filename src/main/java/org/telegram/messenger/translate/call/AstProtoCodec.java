/*
 * Builds and parses the protobuf wire format of the translation session messages by hand, without
 * generated classes. Each encode method emits a top-level message with a nested request meta (the
 * session id) in field 1 and a varint event code in field 2, then adds config or audio
 * sub-messages built by the private encoders. The write helpers append tag, length and payload to
 * a ByteArrayOutputStream. decodeTranslateResponse walks a server reply tag by tag, using
 * readVarint and skipField, and gathers the known fields into a TranslateResponse.
 */
package org.telegram.messenger.translate.call;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Hand-written protobuf wire-format encoding and decoding of the AST session messages.
public abstract class AstProtoCodec {

    /**
     * Decoded server reply. A field absent from the wire keeps zero, false or empty, and the
     * constructor swaps null data, text and message for empty values.
     */
    public static final class TranslateResponse {
        public final int event;
        public final byte[] data;
        public final String text;
        public final int startTime;
        public final int endTime;
        public final int statusCode;
        public final String message;
        public final boolean spkChg;
        public final int mutedDurationMs;

        public TranslateResponse(int event, byte[] data, String text, int startTime, int endTime,
                                 int statusCode, String message, boolean spkChg, int mutedDurationMs) {
            this.event = event;
            this.data = data != null ? data : new byte[0];
            this.text = text != null ? text : "";
            this.startTime = startTime;
            this.endTime = endTime;
            this.statusCode = statusCode;
            this.message = message != null ? message : "";
            this.spkChg = spkChg;
            this.mutedDurationMs = mutedDurationMs;
        }
    }

    /**
     * Only a case-insensitive "s2t" gives s2t mode; anything else, null included, gives s2s.
     * Fields go out in ascending order, and field 5, the target audio config, is written only in
     * s2s mode. sourceLangCode and targetLangCode reach writeString unchanged, so they must be
     * non-null.
     */
    public static byte[] encodeStartSession(String sessionId, String sourceLangCode, String targetLangCode,
                                            String voiceId, String sessionMode) {
        String mode = "s2t".equalsIgnoreCase(sessionMode) ? "s2t" : "s2s";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeMessage(out, 1, encodeRequestMeta(sessionId));
        writeVarintField(out, 2, 100);
        writeMessage(out, 3, encodeUser());
        writeMessage(out, 4, encodeSourceAudioConfig());
        if ("s2s".equals(mode)) {
            writeMessage(out, 5, encodeTargetAudioConfig());
        }
        writeMessage(out, 6, encodeReqParams(sourceLangCode, targetLangCode, voiceId, mode));
        return out.toByteArray();
    }

    /**
     * Field 3 is left out, and the audio sits inside a nested message at field 4. A null chunk is
     * sent as an empty one rather than dropped.
     */
    public static byte[] encodeAudioTask(String sessionId, byte[] pcmAudio) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeMessage(out, 1, encodeRequestMeta(sessionId));
        writeVarintField(out, 2, 200);
        writeMessage(out, 4, encodeAudioBinary(pcmAudio != null ? pcmAudio : new byte[0]));
        return out.toByteArray();
    }

    public static byte[] encodeFinishSession(String sessionId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeMessage(out, 1, encodeRequestMeta(sessionId));
        writeVarintField(out, 2, 102);
        return out.toByteArray();
    }

    /**
     * Each tag varint splits into a field number (value >>> 3) and a wire type (value & 7); for
     * example, tag byte 0x22 = 34 gives field 4, wire 2, which is the text. A known field with an
     * unexpected wire type goes to skipField like an unknown one, and a field repeated later
     * overwrites the earlier value. Varints are cast to int, so values beyond int range lose their
     * high bits.
     */
    public static TranslateResponse decodeTranslateResponse(byte[] data) {
        int event = 0;
        byte[] audio = new byte[0];
        String text = "";
        int startTime = 0;
        int endTime = 0;
        int statusCode = 0;
        String message = "";
        boolean spkChg = false;
        int mutedDurationMs = 0;

        int pos = 0;
        while (pos < data.length) {
            long[] tag = readVarint(data, pos);
            // readVarint returns {value, next position}, so pos must be moved past the tag before
            // any branch reads the payload.
            pos = (int) tag[1];
            int field = (int) (tag[0] >>> 3);
            int wire = (int) (tag[0] & 7);
            if (field == 1 && wire == 2) {
                long[] lenRes = readVarint(data, pos);
                pos = (int) lenRes[1];
                int len = (int) lenRes[0];
                // The meta is parsed only within its own len bytes, and pos then jumps past them
                // by len regardless of where the inner loop stopped.
                Object[] meta = decodeResponseMeta(data, pos, pos + len);
                statusCode = (int) meta[0];
                message = (String) meta[1];
                pos += len;
            } else if (field == 2 && wire == 0) {
                long[] valRes = readVarint(data, pos);
                event = (int) valRes[0];
                pos = (int) valRes[1];
            } else if (field == 3 && wire == 2) {
                long[] lenRes = readVarint(data, pos);
                pos = (int) lenRes[1];
                int len = (int) lenRes[0];
                audio = Arrays.copyOfRange(data, pos, pos + len);
                pos += len;
            } else if (field == 4 && wire == 2) {
                long[] lenRes = readVarint(data, pos);
                pos = (int) lenRes[1];
                int len = (int) lenRes[0];
                text = new String(data, pos, len, StandardCharsets.UTF_8);
                pos += len;
            } else if (field == 5 && wire == 0) {
                long[] valRes = readVarint(data, pos);
                startTime = (int) valRes[0];
                pos = (int) valRes[1];
            } else if (field == 6 && wire == 0) {
                long[] valRes = readVarint(data, pos);
                endTime = (int) valRes[0];
                pos = (int) valRes[1];
            } else if (field == 7 && wire == 0) {
                long[] valRes = readVarint(data, pos);
                spkChg = valRes[0] != 0;
                pos = (int) valRes[1];
            } else if (field == 8 && wire == 0) {
                long[] valRes = readVarint(data, pos);
                mutedDurationMs = (int) valRes[0];
                pos = (int) valRes[1];
            } else {
                pos = skipField(data, pos, wire);
            }
        }
        return new TranslateResponse(event, audio, text, startTime, endTime, statusCode, message, spkChg, mutedDurationMs);
    }

    /**
     * Uses the same tag loop as the outer decoder, limited to [pos, end). The caller unpacks the
     * returned {statusCode, message} by index, so the array order is part of the contract.
     */
    private static Object[] decodeResponseMeta(byte[] data, int pos, int end) {
        int statusCode = 0;
        String message = "";
        while (pos < end) {
            long[] tag = readVarint(data, pos);
            pos = (int) tag[1];
            int field = (int) (tag[0] >>> 3);
            int wire = (int) (tag[0] & 7);
            if (field == 3 && wire == 0) {
                long[] valRes = readVarint(data, pos);
                statusCode = (int) valRes[0];
                pos = (int) valRes[1];
            } else if (field == 4 && wire == 2) {
                long[] lenRes = readVarint(data, pos);
                pos = (int) lenRes[1];
                int len = (int) lenRes[0];
                message = new String(data, pos, len, StandardCharsets.UTF_8);
                pos += len;
            } else {
                pos = skipField(data, pos, wire);
            }
        }
        return new Object[]{statusCode, message};
    }

    /**
     * A null session id becomes the empty string, so every request still carries field 6.
     */
    private static byte[] encodeRequestMeta(String sessionId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 6, sessionId != null ? sessionId : "");
        return out.toByteArray();
    }

    /**
     * Fixed identification strings in fields 1 to 4, identical on every start request.
     */
    private static byte[] encodeUser() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 1, "telegram");
        writeString(out, 2, "telegram-android");
        writeString(out, 3, "Android");
        writeString(out, 4, "1.0.0");
        return out.toByteArray();
    }

    private static byte[] encodeSourceAudioConfig() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 4, "wav");
        writeString(out, 5, "raw");
        writeVarintField(out, 7, 16000);
        writeVarintField(out, 8, 16);
        writeVarintField(out, 9, 1);
        return out.toByteArray();
    }

    private static byte[] encodeTargetAudioConfig() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 4, "pcm");
        writeVarintField(out, 7, 16000);
        writeVarintField(out, 9, 1);
        return out.toByteArray();
    }

    /**
     * The voice is written as field 4 only in s2s mode and only when voiceId is non-blank; a
     * whitespace-only id is omitted rather than sent.
     */
    private static byte[] encodeReqParams(String sourceLangCode, String targetLangCode, String voiceId, String sessionMode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 1, sessionMode);
        writeString(out, 2, sourceLangCode);
        writeString(out, 3, targetLangCode);
        if ("s2s".equals(sessionMode) && voiceId != null && !voiceId.trim().isEmpty()) {
            writeString(out, 4, voiceId);
        }
        return out.toByteArray();
    }

    private static byte[] encodeAudioBinary(byte[] audio) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBytes(out, 14, audio);
        return out.toByteArray();
    }

    /**
     * Tag with wire type 2, then the byte length as a varint, then the body, so the body must
     * already be fully encoded.
     */
    private static void writeMessage(ByteArrayOutputStream out, int field, byte[] body) {
        writeTag(out, field, 2);
        writeVarint(out, body.length);
        out.write(body, 0, body.length);
    }

    private static void writeString(ByteArrayOutputStream out, int field, String value) {
        writeBytes(out, field, value.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(ByteArrayOutputStream out, int field, byte[] value) {
        writeTag(out, field, 2);
        writeVarint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void writeVarintField(ByteArrayOutputStream out, int field, long value) {
        writeTag(out, field, 0);
        writeVarint(out, value);
    }

    /**
     * The tag value is field << 3 | wireType; for example, field 6 with wire type 2 gives 50,
     * written as the single byte 0x32.
     */
    private static void writeTag(ByteArrayOutputStream out, int field, int wireType) {
        writeVarint(out, ((long) field << 3) | wireType);
    }

    /**
     * Emits seven bits per byte, low group first, with the high bit set on every byte but the
     * last; for example, 300 becomes 0xAC 0x02. The unsigned shift makes a negative value end
     * after ten bytes.
     */
    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) (value & 0x7F));
    }

    /**
     * The inverse of writeVarint: it ORs each byte's low seven bits in at a growing shift and
     * stops at the first byte without the high bit, so 0xAC 0x02 gives 44 | 2 << 7 = 300. A tenth
     * byte that still has the high bit set, or input cut off by the end of the array, throws
     * IllegalArgumentException.
     */
    private static long[] readVarint(byte[] data, int pos) {
        long result = 0;
        int shift = 0;
        while (pos < data.length) {
            byte b = data[pos++];
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return new long[]{result, pos};
            }
            shift += 7;
            if (shift > 63) {
                throw new IllegalArgumentException("varint too long");
            }
        }
        throw new IllegalArgumentException("truncated varint");
    }

    /**
     * Returns the position just past a field's payload. Varints are read and discarded, wire types
     * 1 and 5 are fixed 8 and 4 bytes, and type 2 adds its length to the position after the length
     * varint; any other type throws.
     */
    private static int skipField(byte[] data, int pos, int wireType) {
        switch (wireType) {
            case 0:
                return (int) readVarint(data, pos)[1];
            case 1:
                return pos + 8;
            case 2:
                long[] lenRes = readVarint(data, pos);
                return (int) lenRes[1] + (int) lenRes[0];
            case 5:
                return pos + 4;
            default:
                throw new IllegalArgumentException("unsupported wire type " + wireType);
        }
    }
}
