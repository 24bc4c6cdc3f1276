// Stand-in for ShareSDK's WeChat handler activity (not served under this name): it hands the
// intent it was opened with to onShowMessageFromWXReq or onGetMessageFromWXReq and finishes.
// Intent extra read: EXTRA_EXT_INFO ("extInfo", a String). With it, the message carries a
// WXAppExtendObject with that extInfo and goes to onShowMessageFromWXReq (WeChat shows a message
// of the app); without it, an empty message goes to onGetMessageFromWXReq (WeChat asks the app).
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    public static final String EXTRA_EXT_INFO = "extInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXMediaMessage msg = new WXMediaMessage();
        String extInfo = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_EXT_INFO);
        if (extInfo != null) {
            WXAppExtendObject obj = new WXAppExtendObject();
            obj.extInfo = extInfo;
            msg.mediaObject = obj;
            onShowMessageFromWXReq(msg);
        } else {
            onGetMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
