/*
 * Runs the Alipay SDK's in-app payment and extracts the trade number from its result. pay never
 * returns null, so its map can go straight to parseTradeNo, which reads the JSON string stored
 * under the "result" key.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 支付宝 App 内付包装。
 */
public abstract class AlipayHelper {

    /**
     * Set once by ensureEnv; nothing in this class reads or resets it.
     */
    private static final AtomicBoolean ENV_CONFIGURED = new AtomicBoolean(false);

    private static void ensureEnv() {
        // 仅标记一次环境已配置
        ENV_CONFIGURED.compareAndSet(false, true);
    }

    /**
     * An empty map stands for null or empty input, a null SDK result, or any Throwable from
     * PayTask, so callers test for content instead of catching.
     */
    public static Map<String, String> pay(Activity activity, String orderInfo) {
        if (activity == null || orderInfo == null || orderInfo.isEmpty()) {
            return Collections.emptyMap();
        }
        ensureEnv();
        try {
            PayTask task = new PayTask(activity);
            Map<String, String> result = task.payV2(orderInfo, true);
            return result != null ? result : Collections.emptyMap();
        } catch (Throwable e) {
            Log.e("AlipayHelper", "Alipay payV2 failed", e);
            return Collections.emptyMap();
        }
    }

    public static String parseTradeNo(Map<String, String> result) {
        if (result == null) {
            return null;
        }
        String inner = result.get("result");
        if (inner == null || inner.isEmpty()) {
            return null;
        }
        // Yields the trade_no inside alipay_trade_app_pay_response only when it is non-empty; a
        // missing key, malformed JSON or empty value all give null.
        try {
            JSONObject json = new JSONObject(inner);
            JSONObject resp = json.optJSONObject("alipay_trade_app_pay_response");
            if (resp != null) {
                String trade = resp.optString("trade_no", null);
                if (trade != null && !trade.isEmpty()) {
                    return trade;
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }
}
