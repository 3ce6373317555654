/*
 * Performs blocking GET and POST requests through HttpURLConnection and returns the response body
 * decoded as UTF-8. Both request methods follow the same steps: open the connection, set a
 * 6-second connect and 12-second read timeout, apply caller headers through applyHeaders, then
 * read the normal or error stream with readFully. Any status outside 200–299 becomes an
 * IllegalStateException that carries at most 300 characters of the body. The connection is
 * disconnected in a finally block, so this happens both when the method returns and when it
 * throws.
 */
package org.telegram.messenger.translate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

public abstract class HttpUtil {
    public static String httpGet(String urlString, Map headers) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(12000);
            conn.setDoInput(true);
            applyHeaders(conn, headers);

            int code = conn.getResponseCode();
            // Non-2xx responses expose their body only through getErrorStream, which may be null,
            // so the null check below yields an empty body in that case.
            InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = stream != null ? readFully(stream) : "";
            if (code < 200 || code >= 300) {
                // The server's error text goes into the message so callers can see why the request
                // failed; a 1,000-character error page keeps only its first 300 characters.
                throw new IllegalStateException("HTTP " + code + ": " + truncate(response, 300));
            }
            return response;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String httpPost(String urlString, String contentType, String body, Map headers) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(12000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A null or empty content type leaves the header unset. applyHeaders runs after this,
            // so a Content-Type entry in headers overrides this value.
            if (contentType != null && !contentType.isEmpty()) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            applyHeaders(conn, headers);

            // Fixed-length streaming needs the byte count up front, so the body is encoded first
            // and its UTF-8 length is declared: "é" is one char but two bytes. A null body sends
            // zero bytes.
            byte[] data = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = stream != null ? readFully(stream) : "";
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code + ": " + truncate(response, 300));
            }
            return response;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 4 KB chunks, then closes the stream; a null stream gives "".
     * Decoding happens only after every byte is collected, so a multi-byte UTF-8 character split
     * across two chunks still decodes correctly.
     */
    public static String readFully(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        stream.close();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void applyHeaders(HttpURLConnection conn, Map headers) {
        if (headers == null) {
            return;
        }
        // Entries with a null key or value are skipped. Keys and values are cast to String, so
        // other types throw ClassCastException. A later entry with the same header name replaces
        // an earlier one.
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * Cuts by UTF-16 char count, not bytes; null becomes "".
     */
    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max);
    }
}
