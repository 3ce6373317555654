/*
 * A plain stand-in for the update server that LingoAppUpdateChecker asks for the latest version,
 * so the check can be run and tested on this machine. It listens on 127.0.0.1 and answers from the
 * releases that code using this class publishes per device type; it has none until then.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServer extends Dispatcher {

    /** System property read by LingoAppUpdateChecker for its base address. */
    public static final String BASE_PROPERTY = "lingo.update.base";

    private static UpdateServer running;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, JSONObject> releases = new HashMap<>();
    private boolean outage;
    private int checks;

    private UpdateServer() {
    }

    /** Starts the stand-in once and points the checker at it. */
    public static synchronized UpdateServer start() throws IOException {
        if (running == null) {
            UpdateServer s = new UpdateServer();
            s.server.setDispatcher(s);
            s.server.start(InetAddress.getByName("127.0.0.1"), 0);
            running = s;
        }
        System.setProperty(BASE_PROPERTY, "http://127.0.0.1:" + running.server.getPort());
        return running;
    }

    /** Drops every release, ends an outage and zeroes the check count. */
    public synchronized void reset() {
        releases.clear();
        outage = false;
        checks = 0;
    }

    /**
     * Makes the given version the latest for a device type ("mobile" for the Android app); devices
     * at or below forceNoticeVersion must update. An empty apkDownloadUrl offers no APK.
     */
    public synchronized void publish(String device, String version, String changelog,
                                     String forceNoticeVersion, String apkDownloadUrl) throws JSONException {
        releases.put(device, new JSONObject()
                .put("success", true)
                .put("latest_version", version)
                .put("changelog", changelog)
                .put("force_notice_version", forceNoticeVersion)
                .put("download_url", "")
                .put("apk_download_url", apkDownloadUrl)
                .put("device_type", device));
    }

    /** While set, every check fails with 503. */
    public synchronized void setOutage(boolean outage) {
        this.outage = outage;
    }

    /** Latest-version requests received since the last reset. */
    public synchronized int checks() {
        return checks;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null || !"GET".equals(request.getMethod()) || !"/api/extension/latest".equals(url.encodedPath())) {
            return new MockResponse().setResponseCode(404).setBody("{\"success\":false,\"message\":\"Not found\"}");
        }
        checks++;
        if (outage) {
            return new MockResponse().setResponseCode(503).setBody("{\"success\":false,\"message\":\"Unavailable\"}");
        }
        JSONObject release = releases.get(String.valueOf(url.queryParameter("device")));
        String body = release != null ? release.toString() : "{\"success\":false,\"message\":\"No release\"}";
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
