/*
 * Checks the encoder and decoder of AST frames byte for byte against hand-built arrays. It also
 * checks how CallAstLanguages normalizes language codes and resolves a route for a pair. The
 * helper bytes flattens mixed integers, strings and nested arrays into one byte array, so shared
 * frame prefixes can be written once and spliced into several expectations.
 */
package org.telegram.messenger.translate.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.translate.call.CallAstLanguages.AstMode;
import org.telegram.messenger.translate.call.CallAstLanguages.RouteResult;

/**
 * The AST wire format (the byte examples of server-protocols.md §9.1) and the language rules the
 * pipeline's routing rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTranslationRulesTest {

    @Test
    public void codecEncodesTheDocumentedFrames() {
        // meta is the prefix that every frame of session "S1" starts with, reused in all four
        // encoder expectations below.
        Object[] meta = {0x0a, 0x04, 0x32, 0x02, "S1"};
        // startHead is shared by both start-session frames, which differ only in what follows it.
        Object[] startHead = {meta, 0x10, 0x64,
                0x1a, 0x2c, 0x0a, 0x08, "telegram", 0x12, 0x10, "telegram-android", 0x1a, 0x07, "Android",
                0x22, 0x05, "1.0.0",
                0x22, 0x11, 0x22, 0x03, "wav", 0x2a, 0x03, "raw", 0x38, 0x80, 0x7d, 0x40, 0x10, 0x48, 0x01};
        // The s2s frame carries an extra block before the mode block, and it ends with the "spk"
        // value. The s2t frame below omits both, although "spk" is passed to it too.
        assertArrayEquals(bytes(startHead, 0x2a, 0x0a, 0x22, 0x03, "pcm", 0x38, 0x80, 0x7d, 0x48, 0x01,
                        0x32, 0x12, 0x0a, 0x03, "s2s", 0x12, 0x02, "zh", 0x1a, 0x02, "en", 0x22, 0x03, "spk"),
                AstProtoCodec.encodeStartSession("S1", "zh", "en", "spk", "s2s"));
        assertArrayEquals(bytes(startHead, 0x32, 0x0d, 0x0a, 0x03, "s2t", 0x12, 0x02, "ko", 0x1a, 0x02, "en"),
                AstProtoCodec.encodeStartSession("S1", "ko", "en", "spk", "s2t"));
        // The four payload bytes of the audio task appear unchanged at the end of the frame.
        assertArrayEquals(bytes(meta, 0x10, 0xc8, 0x01, 0x22, 0x06, 0x72, 0x04, 0x01, 0x02, 0x03, 0x04),
                AstProtoCodec.encodeAudioTask("S1", new byte[]{1, 2, 3, 4}));
        assertArrayEquals(bytes(meta, 0x10, 0x66), AstProtoCodec.encodeFinishSession("S1"));
    }

    @Test
    public void codecDecodesTheDocumentedResponseAndRejectsBrokenOnes() {
        // Every decoded field must come from this one buffer. A single wrong length or tag byte
        // would shift the later fields and break several assertions at once.
        AstProtoCodec.TranslateResponse r = AstProtoCodec.decodeTranslateResponse(bytes(
                0x0a, 0x09, 0x18, 0x80, 0xda, 0xc4, 0x09, 0x22, 0x02, "ok",
                0x10, 0x8f, 0x05, 0x22, 0x02, "hi", 0x28, 0xb0, 0x09, 0x30, 0x88, 0x0e));
        assertEquals(655, r.event);
        assertEquals(20000000, r.statusCode);
        assertEquals("ok", r.message);
        assertEquals("hi", r.text);
        assertEquals(1200, r.startTime);
        assertEquals(1800, r.endTime);
        // A group wire type and a varint cut short are parse errors.
        assertThrows(IllegalArgumentException.class, () -> AstProtoCodec.decodeTranslateResponse(bytes(0x0b)));
        assertThrows(IllegalArgumentException.class, () -> AstProtoCodec.decodeTranslateResponse(bytes(0x10, 0x80)));
    }

    @Test
    public void normalizeKeepsMixedChineseEnglishAndMapsVariants() {
        // Input is trimmed and case-folded, and region suffixes after "-" or "_" are dropped.
        // "zhen" stays as is. Null and unknown codes both fall back to "zh".
        assertEquals("zhen", CallAstLanguages.normalize(" ZhEn "));
        assertEquals("zh", CallAstLanguages.normalize("zh-TW"));
        assertEquals("pt", CallAstLanguages.normalize("pt-BR"));
        assertEquals("en", CallAstLanguages.normalize("EN_us"));
        assertEquals("zh", CallAstLanguages.normalize(null));
        assertEquals("zh", CallAstLanguages.normalize("xx"));
    }

    @Test
    public void resolveRoutePicksModeOrExplainsTheFailure() {
        // A pair with Chinese on one side and a language the direct mode covers gives S2S and
        // needs no MiniMax.
        RouteResult s2s = CallAstLanguages.resolveRoute("zh", "ja", false);
        assertTrue(s2s.ok);
        assertEquals(AstMode.S2S, s2s.mode);
        assertFalse(s2s.needsMinimax);

        // With the third argument true, the mixed "zhen" source is kept as is and routed to S2T,
        // with MiniMax voicing the text.
        RouteResult s2t = CallAstLanguages.resolveRoute("zhen", "en", true);
        assertTrue(s2t.ok);
        assertEquals(AstMode.S2T, s2t.mode);
        assertEquals("zhen", s2t.source);
        assertTrue(s2t.needsMinimax);

        // The same Korean pair with false in the third argument cannot route, and the error asks
        // for a MiniMax API key.
        RouteResult noVoice = CallAstLanguages.resolveRoute("ko", "en", false);
        assertFalse(noVoice.ok);
        assertEquals("Korean can only be translated with speech-to-text and MiniMax voice. Please set a MiniMax API key.",
                noVoice.error);

        // Even with true as the third argument, a pair with neither Chinese nor English on either
        // side fails, with the message the pipeline's start also reports.
        RouteResult neither = CallAstLanguages.resolveRoute("ko", "ja", true);
        assertFalse(neither.ok);
        assertEquals("One side of the call must be Chinese or English.", neither.error);
    }

    /** Integers are bytes, strings their UTF-8 bytes, arrays are spliced in. */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) {
                out.write((Integer) p);
            } else if (p instanceof String) {
                out.writeBytes(((String) p).getBytes(StandardCharsets.UTF_8));
            } else {
                out.writeBytes(bytes((Object[]) p));
            }
        }
        return out.toByteArray();
    }
}
