// Stand-in for Alipay's pay SDK (its payment needs the Alipay app or its web cashier, neither of
// which is here): payV2(payInfo, showLoading) pays and returns the result as a map with
// "resultStatus" and "memo". No wallet is here: the answer is unpaid ("6001", cancelled) unless a
// test called answerNextPaid() just before, which makes the next answer paid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean nextPaid = false;

    public PayTask(Activity activity) {
    }

    // Test only: the next payment is answered paid.
    public static void answerNextPaid() {
        nextPaid = true;
    }

    public Map<String, String> payV2(String payInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (nextPaid) {
            nextPaid = false;
            result.put("resultStatus", "9000");
            result.put("memo", "支付成功");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消支付");
        }
        return result;
    }
}
