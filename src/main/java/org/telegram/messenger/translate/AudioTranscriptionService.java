/*
 * Sends audio to a proxy transcription endpoint and returns the recognized text, gated on pro
 * membership. A file is read whole, Base64-encoded without line breaks, and passed to
 * transcribeBase64. That method strips a data-URL prefix, posts JSON and parses the reply.
 * Failures other than I/O and JSON parsing surface as IllegalStateException with a short message.
 */
package org.telegram.messenger.translate;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.translate.membership.MembershipPrefs;

public abstract class AudioTranscriptionService {

    public static String transcribeFile(File file) throws IOException, JSONException {
        // Membership is checked before the file is read and again in transcribeBase64, so callers
        // of either entry point are gated.
        if (!MembershipPrefs.getInstance().isProPlanMember()) {
            throw new IllegalStateException("missing pro membership");
        }
        // A zero-length file is rejected the same way as a missing one.
        if (file == null || !file.exists() || file.length() <= 0) {
            throw new IllegalStateException("audio file not found");
        }
        byte[] data = readAllBytes(file);
        // NO_WRAP keeps the payload one line, with no newlines inside the JSON string.
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        return transcribeBase64(base64);
    }

    public static String transcribeBase64(String audioBase64) throws JSONException {
        if (!MembershipPrefs.getInstance().isProPlanMember()) {
            throw new IllegalStateException("missing pro membership");
        }
        String payload = audioBase64 != null ? audioBase64.trim() : "";
        // For a data URL such as "data:audio/ogg;base64,AAAA" only the text after the first comma
        // is kept. Without a comma the payload is left unchanged.
        if (payload.startsWith("data:")) {
            int comma = payload.indexOf(',');
            if (comma > 0) {
                payload = payload.substring(comma + 1);
            }
        }
        // Checked after prefix stripping, so "data:audio/ogg;base64," alone also counts as empty.
        if (payload.isEmpty()) {
            throw new IllegalStateException("empty audio data");
        }

        JSONObject body = new JSONObject();
        body.put("audio", payload);
        String response = VendorProxyClient.postJson("/audio/transcribe", body, 120_000);
        // A blank reply is rejected before any JSON parsing is attempted.
        if (response == null || response.trim().isEmpty()) {
            throw new IllegalStateException("empty response");
        }
        return parseSuccessResponse(response);
    }

    private static String parseSuccessResponse(String raw) throws JSONException {
        JSONObject root = new JSONObject(raw);
        JSONObject result = root.optJSONObject("result");
        JSONObject error = root.optJSONObject("error");
        // Looks in four places in a fixed order (result.text, text, transcription,
        // result.transcription), and the first non-blank value wins, trimmed. The error message is
        // read only when all are blank, so a reply carrying both text and an error returns the
        // text.
        String text = firstNonBlank(
                result != null ? result.optString("text", "") : "",
                root.optString("text", ""),
                root.optString("transcription", ""),
                result != null ? result.optString("transcription", "") : ""
        );
        if (text != null && !text.isEmpty()) {
            return text;
        }
        String errMsg = error != null ? error.optString("message", "") : "";
        if (errMsg != null && !errMsg.trim().isEmpty()) {
            throw new IllegalStateException("convert failed: " + errMsg.trim());
        }
        throw new IllegalStateException("convert failed: empty transcription");
    }

    /**
     * Returns an empty string rather than null when nothing matches, so the caller's null check
     * never fires for this source.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Reads exactly the length seen at the start, looping because read may return fewer bytes than
     * asked. A file that shrinks meanwhile ends in "short read"; extra bytes appended later are
     * ignored.
     */
    private static byte[] readAllBytes(File file) throws IOException {
        long length = file.length();
        // Above Integer.MAX_VALUE bytes no single array can hold the file.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("file too large");
        }
        byte[] data = new byte[(int) length];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            if (offset != data.length) {
                throw new IOException("short read");
            }
        }
        return data;
    }
}
