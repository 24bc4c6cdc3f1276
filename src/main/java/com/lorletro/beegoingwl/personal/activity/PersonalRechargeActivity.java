/*
 * Charges a fixed deposit through either the Alipay SDK or the WeChat SDK, chosen by two flags
 * that exclude each other. Pay builds a JSON body holding the order type and amount and posts it
 * to the chosen method's server signing endpoint; on state "1", the returned data goes to the SDK.
 * The Alipay result arrives on a worker thread and is passed to resultHandler on the main thread.
 * The WeChat result is not read here: wxPayPending is set before the request goes out and cleared
 * on back or destroy, and onResume finishes the screen once AppConfig.wxPaySuccess is set. On
 * success, AppConfig.userStatus becomes "3".
 */
package com.lorletro.beegoingwl.personal.activity;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.utilview.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalRechargeActivity extends BaseActivity {

    /**
     * The two flags stay opposite, because each selection branch sets one to 1 and the other to 0.
     * Alipay starts selected.
     */
    private int alipaySelected = 1;          //支付宝支付是否选择
    private int wechatSelected = 0;          //微信支付是否选择
    private RelativeLayout alipayLayout;     //支付宝支付选择布局
    private RelativeLayout wechatLayout;     //微信支付选择布局
    private ImageView alipayCheck;           //支付宝支付选择图标
    private ImageView wechatCheck;           //微信支付选择图标
    private Button payButton;                //支付按钮 id
    private TextView depositText;            //缴纳押金
    /**
     * Kept as a string, because it goes into the JSON body as a string and is converted to
     * BigDecimal only on success.
     */
    private String amount;                   //支付金额
    private IWXAPI wxApi;                    //微信支付类

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_recharge;
    }

    @Override
    protected void initViews() {
        depositText = (TextView) findViewById(R.id.text_deposit);
        alipayCheck = (ImageView) findViewById(R.id.check_payzhifubao);
        wechatCheck = (ImageView) findViewById(R.id.check_paywechat);
        payButton = (Button) findViewById(R.id.btn_pay);
        alipayLayout = (RelativeLayout) findViewById(R.id.rel_alipay);
        wechatLayout = (RelativeLayout) findViewById(R.id.rel_wechat);
    }

    @Override
    protected void initData() {
        payButton.setOnClickListener(PersonalRechargeActivity.this);
        alipayLayout.setOnClickListener(PersonalRechargeActivity.this);
        wechatLayout.setOnClickListener(PersonalRechargeActivity.this);
    }

    @Override
    protected void initListeners() {
        titleText.setText(R.string.personal_recharge);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        // This fixed amount feeds both the request body and the balance update after an Alipay
        // success.
        amount = "299";   //收取押金的费用

        // Created once per screen; WechatPayTask sends its PayReq through this object.
        wxApi = WXAPIFactory.createWXAPI(this, null);  //创建微信支付接口对象
        wxApi.registerApp("");                        //初始化微信支付

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.rel_alipay:
                // Acts only when Alipay isn't already selected, so tapping the current choice
                // again changes nothing.
                if (0 == alipaySelected) {
                    alipayCheck.setImageResource(R.mipmap.check);   //支付宝支付选择uncheck ==> check
                    wechatCheck.setImageResource(R.mipmap.nocheck); //微信支付选择check ==> uncheck
                    alipaySelected = 1;
                    wechatSelected = 0;
                }
                break;
            case R.id.rel_wechat:
                if (0 == wechatSelected) {
                    wechatCheck.setImageResource(R.mipmap.check);   //微信支付选择uncheck ==> check
                    alipayCheck.setImageResource(R.mipmap.nocheck); //支付宝支付选择check ==> uncheck
                    wechatSelected = 1;
                    alipaySelected = 0;
                }
                break;
            case R.id.btn_pay:

                // Each payment task dismisses this when its signing request returns.
                loadingDialog.show();

                //orderType 订单类型,2:押金费用
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"orderType\":\"2\",");
                sb.append("\"amount\":\"");
                sb.append(amount);
                sb.append("\"}");
                if (1 == alipaySelected) {   //选择支付宝
                    new AlipayTask().execute(sb.toString());
                } else if (1 == wechatSelected) {  //选择微信支付
                    new WechatPayTask().execute(sb.toString());
                }

                break;
            case R.id.page_left_btn:
                // Backing out drops any WeChat payment still marked pending.
                AppConfig.wxPayPending = false;
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag here as well covers every way the screen can close, not only the back
        // button.
        AppConfig.wxPayPending = false;
    }

    /**
     * 支付宝支付异步任务
     *
     */
    private class AlipayTask extends AsyncTask {
        /**
         * Posts the body to paySign/aliSign and returns the raw reply for onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return HttpClient.postRequest("paySign/aliSign", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            if (o == null || "".equals(o) || "error".equals(o)) {
                ToastUtil.show(PersonalRechargeActivity.this, R.string.network_problem);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    String state = jsonObject.getString("state");
                    if ("1".equals(state)) {

                        // The data string is the signed order and goes to payV2 unchanged.
                        final String payInfo = jsonObject.getString("data");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // payV2 blocks until the user leaves the payment flow, so it runs
                                // on its own thread rather than in onPostExecute.
                                PayTask aliPay = new PayTask(PersonalRechargeActivity.this);
                                Map<String, String> result = aliPay.payV2(payInfo, true);
                                // The result map goes to resultHandler with what = 1, because the
                                // toasts and finish() that follow must run on the main thread.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                resultHandler.sendMessage(msg);
                            }
                        };

                        Thread payThread = new Thread(payRunnable);
                        payThread.start();

                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.show(PersonalRechargeActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(PersonalRechargeActivity.this, R.string.network_problem);
                }
            }

            // Dismissed once the signing request returns, before the payment itself is finished.
            loadingDialog.dismiss();
        }
    }

    /**
     * Created while the activity's fields are set up, so its messages are handled on the main
     * thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultStatus = result.get("resultStatus");
                    // resultStatus 为“9000”代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {

                        Toast.makeText(PersonalRechargeActivity.this, "", Toast.LENGTH_SHORT).show();
                        // Besides the status, the balance grows by the deposit: a balance of 0.0
                        // becomes 299 after one success.
                        AppConfig.userStatus = "3";  //前端设置session为3，押金已经缴纳
                        AppConfig.balance = AppConfig.balance.add(new BigDecimal(amount));

                        finish();

                    } else {
                        // “8000”代表支付结果确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // The status is left unchanged and the screen stays open while the
                            // result is being confirmed.
                            Toast.makeText(PersonalRechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值显示返回的说明
                            Toast.makeText(PersonalRechargeActivity.this, result.get("memo"), Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The WeChat flow brings the user back here. The success flag is consumed once, the status set
     * to "3" and the screen closed; unlike the Alipay branch, the balance is not changed here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 微信支付成功标志已设置时，标记押金已缴纳并关闭页面
        if (AppConfig.wxPaySuccess) {
            AppConfig.wxPaySuccess = false;
            AppConfig.userStatus = "3";   //前端设置session为3，押金已经缴纳
            finish();
        }
    }

    /**
     * 微信支付异步任务
     *
     */
    private class WechatPayTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Posts the same body to paySign/wxSign.
            return HttpClient.postRequest("paySign/wxSign", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            if (o == null || "".equals(o) || "error".equals(o)) {
                ToastUtil.show(PersonalRechargeActivity.this, R.string.network_problem);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    String state = jsonObject.getString("state");
                    if ("1".equals(state)) {

                        PayReq req = new PayReq();
                        // The data field is itself JSON text, parsed a second time; a missing key
                        // in it throws JSONException, which the catch below reports as a network
                        // problem.
                        JSONObject payInfo = new JSONObject(jsonObject.getString("data"));

                        req.appId = payInfo.getString("appid");
                        req.prepayId = payInfo.getString("prepayid");
                        req.packageValue = payInfo.getString("package");
                        req.nonceStr = payInfo.getString("noncestr");
                        req.partnerId = payInfo.getString("partnerid");      //商家id
                        req.timeStamp = payInfo.getString("timestamp");      //时间戳
                        req.sign = payInfo.getString("sign");

                        // Set just before the request is sent; onClick and onDestroy clear it
                        // again.
                        AppConfig.wxPayPending = true;
                        wxApi.sendReq(req);

                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.show(PersonalRechargeActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(PersonalRechargeActivity.this, R.string.network_problem);
                }
            }

            loadingDialog.dismiss();
        }
    }

}
