/*
 * Sends a JSON POST to the vendor proxy set up in TranslationPrefs and returns the raw response
 * body. It builds the URL from the stored base URL and the given path, and authenticates with the
 * stored bearer token plus the device id. It returns null when no token is set, returns the body
 * on a 2xx status, and otherwise throws.
 */
package org.telegram.messenger.translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class VendorProxyClient {
    /**
     * The method is static and the class is abstract, so no instance is ever created. The checked
     * IOException escapes without being declared.
     */
    public static String postJson(String path, JSONObject body, int timeoutMs) {
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        String token = prefs.getVendorProxyToken();
        // A missing or blank token skips the network entirely and returns null instead of
        // throwing.
        if (token == null || token.trim().isEmpty()) {
            return null;
        }

        // Makes sure exactly one slash joins the base and the path: base "…/proxy/" with path
        // "translate" gives "…/proxy/translate".
        String endpointPath = path == null ? "/" : path;
        if (!endpointPath.startsWith("/")) {
            endpointPath = "/" + endpointPath;
        }
        String baseUrl = prefs.getVendorProxyBaseUrl();
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String fullUrl = baseUrl + endpointPath;

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token.trim());
        headers.put("X-Device-Id", prefs.getDeviceId());
        headers.put("X-Device-Type", "android");
        headers.put("Accept", "application/json");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(6000);
            // The read timeout never drops below 12000, so a caller passing 5000 still waits up to
            // 12000; the connect timeout is fixed.
            connection.setReadTimeout(Math.max(timeoutMs, 12000));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // A null body is sent as "{}". Fixed-length streaming sends the exact byte count up
            // front instead of buffering the body.
            byte[] bodyData = (body != null ? body.toString() : "{}").getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bodyData.length);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bodyData);
            outputStream.flush();
            outputStream.close();

            int status = connection.getResponseCode();
            // On an error status the body comes from the error stream, which may be null, so the
            // text then falls back to "".
            InputStream inputStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String responseText = inputStream != null ? HttpUtil.readFully(inputStream) : "";
            if (status < 200 || status >= 300) {
                // Non-2xx statuses throw with the status and at most 300 characters of the
                // response text.
                throw new IllegalStateException("HTTP " + status + ": " + (responseText.length() > 300 ? responseText.substring(0, 300) : responseText));
            }
            return responseText;
        } catch (IOException e) {
            // Rethrows the original IOException unchanged; the return type only satisfies the
            // compiler, since the call never returns normally.
            throw VendorProxyClient.<RuntimeException>sneakyThrow(e);
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable is thrown as it is, whatever T
        // is.
        throw (T) thrown;
    }
}
