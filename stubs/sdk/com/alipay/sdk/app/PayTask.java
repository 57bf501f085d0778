// Stand-in for the Alipay SDK class com.alipay.sdk.app.PayTask.
// A plain billing stand-in (not the real SDK): it never takes money; every payV2 is answered
// as "user cancelled" (resultStatus 6001) with an empty result.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public String getVersion() {
        return "15.8.18-standin";
    }

    /** Answers unpaid: resultStatus "6001", result "", memo naming the cancellation. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
