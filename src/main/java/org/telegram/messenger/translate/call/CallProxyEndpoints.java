/*
 * Supplies the server relay endpoints and request headers for call translation. HTTP and WebSocket
 * URLs are built from one base address, and headers carry the membership token and device
 * identity.
 */
package org.telegram.messenger.translate.call;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.telegram.messenger.translate.membership.MembershipPrefs;

/**
 * 通话翻译——服务器中转的端点。
 * <p>{@link #useServerProxy()} 由会员状态决定。</p>
 */
public abstract class CallProxyEndpoints {

    public static boolean useServerProxy() {
        MembershipPrefs mp = MembershipPrefs.getInstance();
        // The relay is used when either the proxy switch or the call translation entitlement is
        // set.
        return mp.isCallProxyEnabled() || mp.hasCallTranslationEntitlement();
    }

    public static String httpApiBase() {
        // The system property overrides the built-in base. Endpoint paths are appended directly,
        // so the base must end with a slash.
        return System.getProperty("lingo.callproxy.base", "https://www.translate-proxy.example/api/");
    }

    public static String wsApiBase() {
        String http = httpApiBase();
        // Only the scheme is swapped, https to wss and http to ws; any other base is returned
        // unchanged.
        if (http.startsWith("https://")) {
            return "wss://" + http.substring("https://".length());
        }
        if (http.startsWith("http://")) {
            return "ws://" + http.substring("http://".length());
        }
        return http;
    }

    public static String astWebSocketUrl() {
        return wsApiBase() + "proxy/call/ast";
    }

    public static String minimaxWebSocketUrl() {
        return wsApiBase() + "proxy/call/minimax";
    }

    public static String qwenMtHttpUrl() {
        return httpApiBase() + "proxy/call/qwen-mt";
    }

    public static Map<String, String> membershipAuthHeaders() {
        // A new map on each call. Token and device headers are added only when non-empty and are
        // trimmed, while the platform header is always present.
        Map<String, String> h = new HashMap<>();
        MembershipPrefs mp = MembershipPrefs.getInstance();
        String userToken = mp.getUserToken();
        if (!TextUtils.isEmpty(userToken)) {
            h.put("Authorization", "Bearer " + userToken.trim());
        }
        String deviceId = mp.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            h.put("X-Device-Id", deviceId.trim());
            h.put("X-Device-Type", "android");
        }
        h.put("X-Platform", "android");
        return h;
    }
}
