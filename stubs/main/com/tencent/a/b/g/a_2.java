// Stand-in for WeChat's pay SDK (not served under these names): the api object. a(String)
// registers the app id; a(request) sends a request; a(Intent, handler) hands the answer an intent
// carries to the handler. No wallet app is here: a pay request is answered at once, as the
// wallet app would, by starting the app's wxapi.WXPayEntryActivity (new task) with the answer in
// the extras EXTRA_TYPE and EXTRA_CODE. The answer is unpaid (-2, cancelled) unless a test called
// answerNextPaid() just before, which makes the next answer paid (0).
package com.tencent.a.b.g;

import android.content.Context;
import android.content.Intent;

public class a_2 {

    public static final String EXTRA_TYPE = "payAnswerType";
    public static final String EXTRA_CODE = "payAnswerCode";

    private static volatile boolean nextPaid = false;

    private final Context context;

    a_2(Context context) {
        this.context = context;
    }

    // Test only: the next pay request is answered paid.
    public static void answerNextPaid() {
        nextPaid = true;
    }

    public boolean a(String appId) {
        return true;
    }

    public boolean a(com.tencent.a.b.d.a_2 req) {
        if (!(req instanceof com.tencent.a.b.f.a_2)) {
            return false;
        }
        int code = nextPaid ? 0 : -2;
        nextPaid = false;
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.putExtra(EXTRA_TYPE, com.tencent.a.b.d.b_2.TYPE_PAY);
        intent.putExtra(EXTRA_CODE, code);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public boolean a(Intent intent, b_2 handler) {
        if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
            return false;
        }
        handler.a(new com.tencent.a.b.d.b_2(intent.getIntExtra(EXTRA_TYPE, 0), intent.getIntExtra(EXTRA_CODE, -1)));
        return true;
    }
}
