// Stand-in for WeChat's pay SDK (its pay request needs the WeChat app, which is not here): the
// factory of the api object. No wallet app is here: a pay request is answered at once, as the
// wallet app would, by starting the app's wxapi.WXPayEntryActivity (new task) with the answer in
// the extras EXTRA_TYPE and EXTRA_CODE. The answer is unpaid (-2, cancelled) unless a test called
// answerNextPaid() just before, which makes the next answer paid (0).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    public static final String EXTRA_TYPE = "payAnswerType";
    public static final String EXTRA_CODE = "payAnswerCode";

    private static volatile boolean nextPaid = false;

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                return true;
            }

            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                int code = nextPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
                nextPaid = false;
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.putExtra(EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
                intent.putExtra(EXTRA_CODE, code);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
                    return false;
                }
                handler.onResp(new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0),
                        intent.getIntExtra(EXTRA_CODE, BaseResp.ErrCode.ERR_COMM)));
                return true;
            }
        };
    }

    // Test only: the next pay request is answered paid.
    public static void answerNextPaid() {
        nextPaid = true;
    }
}
