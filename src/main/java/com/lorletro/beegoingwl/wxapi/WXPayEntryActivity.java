/*
 * Receives WeChat payment results and reports each in a one-button dialog whose button closes this
 * activity. onCreate registers the WeChat API under one of two app ids chosen by
 * AppConfig.wxPayPending and hands it the launching intent, which calls back onResp. State is
 * shared through static AppConfig fields: wxPayPending must be set before this activity starts,
 * since both the id choice and the success message read it, and success sets wxPaySuccess and, for
 * a pending payment, balance.
 */
package com.lorletro.beegoingwl.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.support.AppConfig;

import java.math.BigDecimal;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so later intents are handled with the app id
     * chosen at creation.
     */
    private IWXAPI api;
    /**
     * Points to the latest dialog from showInfoDialog; the button listeners dismiss whatever this
     * holds when clicked.
     */
    private Dialog infoDialog = null;//Info dialog

    //弹出层UI控件的初始化通过此对话框
    private void showInfoDialog(Context context, boolean flag, boolean confirm, String text,
            OnClickListener sureClickListener, OnClickListener dismissClickListener, String sureText,
            String dismissText) {
        infoDialog = new Dialog(context, R.style.CustomDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_infoshow, null);

        TextView textInfoMindInfoDialog = (TextView) view.findViewById(R.id.text_infomind);
        TextView textInfoDialog = (TextView) view.findViewById(R.id.text_info);
        TextView textDismiss = (TextView) view.findViewById(R.id.text_dismiss);
        View viewLine = view.findViewById(R.id.view_line);
        TextView textSure = (TextView) view.findViewById(R.id.text_sure);
        if (flag) {
            textInfoMindInfoDialog.setVisibility(View.VISIBLE);
        } else {
            textInfoMindInfoDialog.setVisibility(View.GONE);
        }
        // true shows only the sure button, hiding the dismiss button and its divider; false shows
        // both. Null or empty button texts keep the layout's own labels.
        if (confirm) {
            textDismiss.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
            textSure.setVisibility(View.VISIBLE);
            textSure.setOnClickListener(sureClickListener);
            if (sureText != null && !"".equals(sureText)) {
                textSure.setText(sureText);
            }
        } else {
            textDismiss.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
            textSure.setVisibility(View.VISIBLE);
            textSure.setOnClickListener(sureClickListener);
            textDismiss.setOnClickListener(dismissClickListener);
            if (sureText != null && !"".equals(sureText)) {
                textSure.setText(sureText);
            }
            if (dismissText != null && !"".equals(dismissText)) {
                textDismiss.setText(dismissText);
            }
        }
        textInfoDialog.setText(text);//提示信息
        infoDialog.setContentView(view);
        // Outside touches do not close the dialog, so the user closes it with the button that also
        // finishes the activity.
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.show();
    }

    /**
     * Requests from WeChat are ignored; only responses are acted on.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment responses are handled; other response types, and pay error codes other than
        // OK, COMM and USER_CANCEL, show no dialog and leave the activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                AppConfig.wxPaySuccess = true;
                //支付成功
                String msg;
                // A pending payment counts as a deposit top-up: balance is set to 299 and the
                // deposit message is shown; otherwise the order-paid message is shown.
                if (AppConfig.wxPayPending) {
                    AppConfig.balance = new BigDecimal("299");
                    msg = "押金充值成功";
                } else {
                    msg = "订单支付成功";
                }
                showInfoDialog(WXPayEntryActivity.this, false, true, msg, new OnClickListener() {//微信支付成功

                    @Override
                    public void onClick(View arg0) {

                        infoDialog.dismiss();
                        // wxPayPending is cleared only here, after success; failure and cancel
                        // leave it set, so the next launch still uses the first app id.
                        AppConfig.wxPayPending = false;
                        WXPayEntryActivity.this.finish();

                    }
                }, null, "确定", null);

            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                //支付失败
                showInfoDialog(WXPayEntryActivity.this, false, true, "支付失败", new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        infoDialog.dismiss();
                        WXPayEntryActivity.this.finish();
                    }
                }, null, "确定", null);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                //取消支付
                showInfoDialog(WXPayEntryActivity.this, false, true, "取消支付", new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        infoDialog.dismiss();
                        WXPayEntryActivity.this.finish();
                    }
                }, null, "确定", null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With wxPayPending the API is created with a null app id and registered under the first
        // id; otherwise the second id is used for both.
        if (AppConfig.wxPayPending) {
            api = WXAPIFactory.createWXAPI(this, null);
            api.registerApp("YOUR_WECHAT_APP_ID_1");
        } else {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID_2");
            api.registerApp("YOUR_WECHAT_APP_ID_2");
        }
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent before it is sent on to
        // onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
}
