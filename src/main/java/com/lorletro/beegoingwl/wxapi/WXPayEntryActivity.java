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

import com.tencent.a.b.g.a_2;
import com.tencent.a.b.g.b_2;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.support.AppConfig;

import java.math.BigDecimal;

public class WXPayEntryActivity extends Activity implements b_2 {

    private a_2 api;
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
        View viewLine = (View) view.findViewById(R.id.view_line);
        TextView textSure = (TextView) view.findViewById(R.id.text_sure);
        if (flag) {
            textInfoMindInfoDialog.setVisibility(View.VISIBLE);
        } else {
            textInfoMindInfoDialog.setVisibility(View.GONE);
        }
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
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.show();
    }

    @Override
    public void a(com.tencent.a.b.d.a_2 req) {

    }

    @Override
    public void a(com.tencent.a.b.d.b_2 resp) {
        // 5: pay response
        if (resp.a() == 5) {
            if (resp.a == 0) {
                AppConfig.wxPaySuccess = true;
                //支付成功
                String msg;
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
                        AppConfig.wxPayPending = false;
                        WXPayEntryActivity.this.finish();

                    }
                }, null, "确定", null);

            } else if (resp.a == -1) {
                //支付失败
                showInfoDialog(WXPayEntryActivity.this, false, true, "支付失败", new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        infoDialog.dismiss();
                        WXPayEntryActivity.this.finish();
                    }
                }, null, "确定", null);
            } else if (resp.a == -2) {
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
        if (AppConfig.wxPayPending) {
            api = com.tencent.a.b.g.c.a(this, null);
            api.a("YOUR_WECHAT_APP_ID_1");
        } else {
            api = com.tencent.a.b.g.c.a(this, "YOUR_WECHAT_APP_ID_2");
            api.a("YOUR_WECHAT_APP_ID_2");
        }
        api.a(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.a(intent, this);
    }
}
