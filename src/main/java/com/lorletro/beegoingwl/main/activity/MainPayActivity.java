/*
 * Lets the user pay one unpaid ride order, either from the trip history or right after returning a
 * bike, by Alipay or WeChat Pay. The order number and amount come from the launching intent or
 * from AppConfig.currentOrder. Pressing pay posts them to the server's signing endpoint in
 * PaySignTask. The signed reply is then handed to the Alipay SDK on a worker thread, which reports
 * back through resultHandler, or sent to WeChat, whose outcome is read from AppConfig.wxPaySuccess
 * in onResume. Both success paths end in onPaid, which clears the unpaid order and closes the
 * page.
 */
package com.lorletro.beegoingwl.main.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.utilview.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付页面：历史行程或还车后支付未支付的订单
 */
public class MainPayActivity extends BaseActivity {

    /**
     * The two flags are kept opposite, with Alipay chosen at start. The pay button reads only
     * alipaySelected, so 0 there means WeChat.
     */
    private int alipaySelected = 1;          //支付宝支付是否选择
    private int wechatSelected = 0;          //微信支付是否选择
    private RelativeLayout alipayLayout;     //支付宝支付选择布局
    private RelativeLayout wechatLayout;     //微信支付选择布局
    private ImageView alipayCheck;           //支付宝支付选择图标
    private ImageView wechatCheck;           //微信支付选择图标
    private Button payButton;                //支付按钮
    private TextView amountText;             //支付金额
    private String orderNbr;                 //订单号
    private String amount;                   //支付金额
    /**
     * Created in initListeners and used only by payByWechat.
     */
    private IWXAPI wxApi;                    //微信支付类

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_recharge;
    }

    @Override
    protected void initViews() {
        amountText = (TextView) findViewById(R.id.text_deposit);
        alipayCheck = (ImageView) findViewById(R.id.check_payzhifubao);
        wechatCheck = (ImageView) findViewById(R.id.check_paywechat);
        payButton = (Button) findViewById(R.id.btn_pay);
        alipayLayout = (RelativeLayout) findViewById(R.id.rel_alipay);
        wechatLayout = (RelativeLayout) findViewById(R.id.rel_wechat);
    }

    @Override
    protected void initData() {
        payButton.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);

        // From history the order comes from extras. Otherwise AppConfig.currentOrder must be set,
        // or getOrderNbr throws a NullPointerException.
        Intent intent = getIntent();
        if (intent.getBooleanExtra("isfromhistory", false)) {  //历史行程中的未支付订单
            orderNbr = intent.getStringExtra("orderNbr");
            amount = intent.getStringExtra("amount");
        } else {                                               //刚还车的订单
            orderNbr = AppConfig.currentOrder.getOrderNbr();
            amount = AppConfig.currentOrder.getAmount();
        }
        amountText.setText("支付金额：" + amount + "元");
    }

    @Override
    protected void initListeners() {
        titleText.setText("订单支付");
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);

        wxApi = WXAPIFactory.createWXAPI(this, null);  //创建微信支付接口对象
        wxApi.registerApp("");                        //初始化微信支付
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_alipay:
                // Images and flags change only when the choice changes, so tapping the row that is
                // already chosen does nothing.
                if (0 == alipaySelected) {
                    alipayCheck.setImageResource(R.mipmap.check);
                    wechatCheck.setImageResource(R.mipmap.nocheck);
                    alipaySelected = 1;
                    wechatSelected = 0;
                }
                break;
            case R.id.rel_wechat:
                if (0 == wechatSelected) {
                    wechatCheck.setImageResource(R.mipmap.check);
                    alipayCheck.setImageResource(R.mipmap.nocheck);
                    wechatSelected = 1;
                    alipaySelected = 0;
                }
                break;
            case R.id.btn_pay:
                // The dialog shown here is dismissed at the end of PaySignTask.onPostExecute on
                // every outcome, including a JSON error.
                loadingDialog.show();

                //orderType 订单类型,1:骑行费用
                StringBuilder sb = new StringBuilder();
                // Builds the body by plain appends. Order X with amount 12.5 gives
                // {"orderType":"1","orderNbr":"X","amount":"12.5"}, with the values inserted as
                // they stand.
                sb.append("{");
                sb.append("\"orderType\":\"1\",");
                sb.append("\"orderNbr\":\"");
                sb.append(orderNbr);
                sb.append("\",");
                sb.append("\"amount\":\"");
                sb.append(amount);
                sb.append("\"}");
                // The flag picks both the signing endpoint and how the signed data is used once
                // the reply arrives.
                new PaySignTask(1 == alipaySelected).execute(sb.toString());
                break;
            case R.id.page_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 微信支付成功
        if (AppConfig.wxPaySuccess) {
            // Resetting before onPaid keeps a later resume from handling the same payment twice.
            AppConfig.wxPaySuccess = false;
            onPaid();
        }
    }

    // 订单已支付：清除未支付订单
    private void onPaid() {
        // Clearing the order and setting the flag to "0" tells other screens there is no unpaid
        // order left.
        AppConfig.currentOrder = null;
        AppConfig.unpaidOrderFlag = "0";
        finish();
    }

    /**
     * 支付签名异步任务：支付宝或微信支付
     */
    private class PaySignTask extends AsyncTask {
        private final boolean alipay;

        PaySignTask(boolean alipay) {
            this.alipay = alipay;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the JSON body built in onClick, and the server's reply text is passed
            // to onPostExecute.
            return HttpClient.postRequest(alipay ? "paySign/aliSign" : "paySign/wxSign", params[0].toString());
        }

        @Override
        protected void onPostExecute(Object o) {
            // A null, empty or "error" reply is treated as a network failure.
            if (o == null || "".equals(o) || "error".equals(o)) {
                ToastUtil.show(MainPayActivity.this, R.string.network_problem);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    // Any state other than "1" shows the server's msg and does not start a
                    // payment.
                    if (!"1".equals(jsonObject.getString("state"))) {
                        ToastUtil.show(MainPayActivity.this, jsonObject.getString("msg"));
                    } else if (alipay) {
                        // Alipay takes the data string as it stands, while WeChat's data is itself
                        // parsed as a JSON object holding the PayReq fields.
                        payByAlipay(jsonObject.getString("data"));
                    } else {
                        payByWechat(new JSONObject(jsonObject.getString("data")));
                    }
                } catch (JSONException e) {
                    // JSON errors, including missing keys thrown from payByWechat, are only
                    // logged, and the dismiss below still runs.
                    e.printStackTrace();
                }
            }
            loadingDialog.dismiss();
        }
    }

    private void payByAlipay(final String payInfo) {
        // payV2 is called off the main thread, and its result map reaches the UI only through
        // resultHandler.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask aliPay = new PayTask(MainPayActivity.this);
                Map<String, String> result = aliPay.payV2(payInfo, true);
                Message msg = new Message();
                // Message 1 is the only code resultHandler acts on.
                msg.what = 1;
                msg.obj = result;
                resultHandler.sendMessage(msg);
            }
        };
        new Thread(payRunnable).start();
    }

    /**
     * Created along with the activity, so handleMessage runs on that thread's looper, where toasts
     * and finish may be called.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Map<String, String> result = (Map<String, String>) msg.obj;
                // resultStatus 为“9000”代表支付成功，其他值显示返回的说明
                if (TextUtils.equals(result.get("resultStatus"), "9000")) {
                    onPaid();
                } else {
                    // The memo text explains a failed or cancelled payment.
                    ToastUtil.show(MainPayActivity.this, result.get("memo"));
                }
            }
        }
    };

    private void payByWechat(JSONObject payInfo) throws JSONException {
        PayReq req = new PayReq();
        // Each key must be present, or getString throws a JSONException that onPostExecute
        // catches.
        req.appId = payInfo.getString("appid");
        req.prepayId = payInfo.getString("prepayid");
        req.packageValue = payInfo.getString("package");
        req.nonceStr = payInfo.getString("noncestr");
        req.partnerId = payInfo.getString("partnerid");
        req.timeStamp = payInfo.getString("timestamp");
        req.sign = payInfo.getString("sign");

        // False marks this WeChat payment as an order payment. Its outcome comes back through
        // AppConfig.wxPaySuccess, read in onResume.
        AppConfig.wxPayPending = false;   //订单支付，不是押金
        wxApi.sendReq(req);
    }
}
