// Plain stand-in for com.alipay.sdk.app.PayTask of the Alipay app-payment SDK. The Alipay app
// cannot be reached here, so every payment ends unpaid: payV2 answers a cancelled result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Answers resultStatus "6001" (cancelled by the user), a memo and an empty result, whatever
     * the order.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "Payment cancelled (Alipay stand-in takes no payment)");
        result.put("result", "");
        return result;
    }
}
