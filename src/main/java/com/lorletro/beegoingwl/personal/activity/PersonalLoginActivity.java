/*
 * Signs a user in with a phone number and a four-character SMS code. Sending a code posts the
 * phone to user/getCode; on success a Timer ticks every second into a main-thread Handler, which
 * counts the send button down and re-enables it after 60 seconds. Logging in posts phone and code
 * to user/login. The reply's user, coupon, unpaid-order and deposit data are then copied into
 * AppConfig, the credentials are saved to the "userInfo" preferences, and the page closes. The
 * fromSplash intent extra decides whether the skip link or the back icon is shown, and whether
 * MainActivity is opened on leaving.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.personal.model.UserProfile;
import com.lorletro.beegoingwl.personal.model.WalletInfo;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 * 
 */
public class PersonalLoginActivity extends BaseActivity {
    private EditText etPhone, etVerifyCode; // 手机号码、验证码
    private Button btnSendCode, btnLogin; // 发送验证码、登录
    private TextView textAgreement; // 注册用户协议
    /**
     * Read from the intent in initListeners. When true, leaving by the skip link, the back key or
     * a successful login opens MainActivity first.
     */
    private boolean fromSplash = false; // 是否从启动页进入
    /**
     * Holds the trimmed number last entered when sending a code or logging in.
     * LoginTask.onPostExecute uses its own local of the same name, which holds the server's value.
     */
    private String phone; // 手机号码
    private TextView textPass; // 暂不登录
    /**
     * A new Timer is created by each successful SendCodeTask. It is cancelled when the countdown
     * reaches zero or in onDestroy.
     */
    private Timer countdownTimer; // 验证码间隔发送时间计数器
    private boolean canResend = false; // 是否可以重新发送验证码标记
    private ImageView imgLeft; // 返回

    // 序列化存储用户登录信息
    private void saveUserInfo(String phone, String token, String userId,
                              String userStatus, String userType) {
        // Writes to the same "userInfo" file that loadUserInfo reads. The user id is stored under
        // the lowercase key "userid", and isLogin is set to true. commit writes synchronously on
        // the calling thread, which here is the main thread, and its boolean result is ignored.
        Context ctx = getApplicationContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("phone", phone);
        editor.putString("token", token);
        editor.putString("userid", userId);
        editor.putString("userStatus", userStatus);
        editor.putString("userType", userType);
        editor.putBoolean("isLogin", true);
        editor.commit();
    }

    // 反序列化读取用户登录信息
    private void loadUserInfo() {
        // Runs on every onResume. Whenever the page comes back, for example from the agreement
        // page, the phone field is reset to the saved number and the code field is cleared. With
        // nothing saved, AppConfig.phoneNumber becomes "".
        Context ctx = getApplicationContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            AppConfig.phoneNumber = sharedPreferences.getString("phone", "")
                    .trim();
            etPhone.setText(AppConfig.phoneNumber);
            etVerifyCode.setText("");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_login;
    }

    @Override
    protected void initViews() {
        etPhone = (EditText) findViewById(R.id.edit_phone);
        etVerifyCode = (EditText) findViewById(R.id.edit_verifycode);
        btnSendCode = (Button) findViewById(R.id.btn_sendverifycode);
        btnLogin = (Button) findViewById(R.id.btn_login);
        textAgreement = (TextView) findViewById(R.id.text_agreement);
        textPass = (TextView) findViewById(R.id.text_pass);
        imgLeft = (ImageView) findViewById(R.id.img_left);
    }

    @Override
    protected void initData() {
        btnSendCode.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        textAgreement.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        // The extra defaults to false, so a plain launch shows the back icon and finishing returns
        // to the previous page.
        fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        // The shared title bar is hidden because this layout has its own back icon and skip link.
        // Each of them is wired to onClick only when it is shown.
        titleBar.setVisibility(View.GONE);
        if (fromSplash) {
            textPass.setVisibility(View.VISIBLE);
            textPass.setOnClickListener(this);
            textPass.setTextColor(getResources().getColor(R.color.text_black));
        } else {
            imgLeft.setVisibility(View.VISIBLE);
            imgLeft.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.img_left:
                finish();
                break;
            case R.id.text_pass:
                // 跳转到主页
                intent = new Intent(PersonalLoginActivity.this, MainActivity.class);
                startActivity(intent);
                PersonalLoginActivity.this.finish();
                break;
            case R.id.btn_sendverifycode:
                // 发送验证码
                phone = etPhone.getText().toString().trim();
                // Emptiness is checked before format so each case gets its own toast. Only a
                // number that passes both checks starts SendCodeTask.
                if (!Validator.isNotEmpty(phone)) {
                    ToastUtil.show(PersonalLoginActivity.this, "手机号码不能为空哦！");
                } else if (!Validator.isMobileNumber(phone)) {
                    ToastUtil.show(PersonalLoginActivity.this, "手机号码格式不对哦！");
                } else {
                    loadingDialog.show();
                    StringBuffer sb = new StringBuffer();
                    // This produces {"phone":"<number>"}, with the number appended unescaped after
                    // it has passed isMobileNumber.
                    sb.append("{\"phone\":\"").append(phone).append("\"}");
                    new SendCodeTask().execute(sb.toString());
                }
                break;
            case R.id.btn_login:
                // 登录
                phone = etPhone.getText().toString().trim();
                String code = etVerifyCode.getText().toString().trim();
                if (!Validator.isNotEmpty(phone)) {
                    ToastUtil.show(PersonalLoginActivity.this, "手机号码不能为空哦！");
                } else if (!Validator.isMobileNumber(phone)) {
                    ToastUtil.show(PersonalLoginActivity.this, "手机号码格式不对哦！");
                } else if (!Validator.isNotEmpty(code)) {
                    ToastUtil.show(PersonalLoginActivity.this, "验证码不能为空哦！");
                } else if (code.length() != 4) {
                    ToastUtil.show(PersonalLoginActivity.this, "验证码格式不对哦！");
                } else {
                    loadingDialog.show();
                    StringBuffer sb = new StringBuffer();
                    sb.append("{\"phone\":\"").append(phone)
                            .append("\",\"code\":\"").append(code).append("\"}");
                    new LoginTask().execute(sb.toString());
                }
                break;
            case R.id.text_agreement:
                // 跳转到注册协议
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "注册协议");
                // The agreement page is built from AppConfig.docBaseUrl with "sign" appended, and
                // it opens over this page without finishing it. When the user comes back, onResume
                // reloads the saved phone and clears the code field.
                intent.putExtra("url", AppConfig.docBaseUrl + "sign");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) of a splash launch opens MainActivity and
        // finishes this page. super.onKeyDown still runs afterwards, so other keys and back
        // presses outside a splash launch keep their default handling.
        int repeatCount = event.getRepeatCount();
        if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0
                && fromSplash) {
            Intent intent = new Intent(PersonalLoginActivity.this, MainActivity.class);
            startActivity(intent);
            PersonalLoginActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The Handler is created on the thread that constructs the activity, the main thread, so ticks
     * posted from the Timer's background thread update the button on the UI thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        // The counter starts at 61 so the first tick, sent as soon as the timer is scheduled,
        // shows 60. After 60 one-second ticks it reaches 0; the timer is then cancelled and the
        // counter reset to 61 for the next send.
        private int countdown = 61;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                countdown--;
                if (countdown == 0) {
                    countdownTimer.cancel();
                    countdown = 61;
                    canResend = true;

                    // This is the only place in this page's code that re-enables the send button,
                    // now labelled for resending, and it is where canResend becomes true.
                    btnSendCode.setEnabled(true);
                    btnSendCode.setText(getString(R.string.btn_againsendyzm));
                } else {
                    btnSendCode.setEnabled(false);
                    // btn_hqyzm is formatted with the remaining seconds, for example 59 on the
                    // second tick.
                    btnSendCode.setText(getString(R.string.btn_hqyzm, countdown));
                }
            } else if (msg.what == 1) {

            } else if (msg.what == 2) {

            }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    });

    /**
     * 异步发送验证码计数任务
     */
    private class CountdownTask extends TimerTask {
        public CountdownTask() {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void run() {
            // run executes on the Timer's background thread, so it only posts message 0 and leaves
            // all view changes to the handler.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 异步登录任务
     */
    private class LoginTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return HttpClient.postRequest("user/login", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * 此方法可以在主线程中更新UI *
         */
        @Override
        protected void onPostExecute(Object result) {
            // A null, empty or "error" result means the request failed. Anything else is parsed as
            // a JSON object, and a state of "1" means the login succeeded.
            if (null != result && !"".equals(result) && !"error".equals(result)) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    if ("1".equals(json.getString("state"))) {
                        // These locals shadow the activity's phone field and receive the server's
                        // values further down.
                        String phone = null;
                        String token = null;
                        String userId = null;
                        String userType = null;
                        // 解析响应
                        JSONObject jo = new JSONObject(json.getString("data"));
                        // shareCouponFlag, unUsedCouponFlag, phone, token, userId and userType are
                        // read with getString, which throws JSONException when a key is absent.
                        // All six are therefore required for the login to complete.
                        AppConfig.shareCouponFlag = jo.getString("shareCouponFlag");
                        // coupons is replaced only when unUsedCouponFlag is "1"; otherwise
                        // it keeps its earlier value. If a coupon fails to parse, it is left as
                        // the empty list assigned just before the loop.
                        if ("1".equals(jo.getString("unUsedCouponFlag"))) {
                            List<UserProfile> couponList = new ArrayList<UserProfile>();
                            JSONArray ja = new JSONArray(jo.getString("coupons"));
                            AppConfig.coupons = new ArrayList<UserProfile>();
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject couponJo = (JSONObject) ja.get(i);
                                UserProfile item = new UserProfile();
                                item.setCouponAmount(couponJo.getString("couponAmount"));
                                item.setCouponDuration(couponJo.getString("couponDuration"));
                                item.setCouponType(couponJo.getString("couponType"));
                                item.setLimitAmount(couponJo.getString("limitAmount"));
                                item.setLimitDuration(couponJo.getString("limitDuration"));
                                item.setLimitDateFrom(couponJo.getString("limiteDateFrom"));
                                item.setLimitDateTo(couponJo.getString("limiteDateTo"));
                                item.setUserId(couponJo.getString("userId"));
                                // Unlike the coupon list page, each coupon here also records
                                // userCouponId.
                                item.setUserCouponId(couponJo.getString("userCouponId"));
                                couponList.add(item);
                            }
                            AppConfig.coupons = couponList;
                        }
                        // isNull is true both for a missing key and for a JSON null, so
                        // unpaidOrderFlag keeps its earlier value when the reply leaves it out.
                        if (!jo.isNull("unPayOrderFlag")) {
                            String unPayOrderFlag = jo.getString("unPayOrderFlag");
                            AppConfig.unpaidOrderFlag = jo.getString("unPayOrderFlag");
                            if ("1".equals(unPayOrderFlag)) {
                                // When the flag is "1" an order object is required. lat, lng and
                                // status are optional, and orderTime and rentUnitPrice are read as
                                // numbers; getLong and getDouble also accept numeric strings.
                                JSONObject orderJo = new JSONObject(jo.getString("order"));
                                WalletInfo item = new WalletInfo();
                                item.setAmount(orderJo.getString("amount"));
                                item.setBikeNbr(orderJo.getString("bikeNbr"));
                                if (!orderJo.isNull("lat")) {
                                    item.setLat(orderJo.getString("lat"));
                                }
                                if (!orderJo.isNull("lng")) {
                                    item.setLng(orderJo.getString("lng"));
                                }
                                item.setOrderNbr(orderJo.getString("orderNbr"));
                                item.setOrderTime(orderJo.getLong("orderTime"));
                                item.setRentDuration(orderJo.getString("rentDuration"));
                                item.setUserId(orderJo.getString("userId"));
                                item.setRentUnitPrice(orderJo.getDouble("rentUnitPrice"));
                                if (!orderJo.isNull("status")) {
                                    item.setStatus(orderJo.getString("status"));
                                }
                                // currentOrder is replaced only when the flag is "1"; any other
                                // flag leaves the earlier order in place.
                                AppConfig.currentOrder = item;
                            }
                        }
                        phone = jo.getString("phone");
                        token = jo.getString("token");
                        userId = jo.getString("userId");
                        // If userStatus is absent or null, userStatus keeps its earlier value, and
                        // that earlier value is what gets saved as userStatus.
                        if (!jo.isNull("userStatus")) {
                            AppConfig.userStatus = jo.getString("userStatus");
                        }
                        userType = jo.getString("userType");
                        if (!jo.isNull("unBackDespositOrderFlag")) {
                            AppConfig.unBackDepositOrderFlag = jo.getString("unBackDespositOrderFlag");
                        }
                        if (!jo.isNull("deposit")) {
                            // deposit is stored in AppConfig.balance and lockDeposit in
                            // AppConfig.deposit. Each is built as a BigDecimal from its text form,
                            // so "99.00" keeps both decimals.
                            AppConfig.balance = new BigDecimal(jo.getString("deposit"));
                        }
                        if (!jo.isNull("lockDeposit")) {
                            AppConfig.deposit = new BigDecimal(jo.getString("lockDeposit"));
                        }
                        // The session fields are set only after every required key has parsed, so
                        // loggedIn becomes true only together with phone, token, userId and
                        // userType.
                        AppConfig.phoneNumber = phone;
                        AppConfig.token = token;
                        AppConfig.userId = userId;
                        AppConfig.userType = userType;
                        AppConfig.loggedIn = true;

                        // 序列化存储用户信息
                        saveUserInfo(phone, token, userId, AppConfig.userStatus, userType);
                        ToastUtil.show(PersonalLoginActivity.this.getApplicationContext(), "登录成功");
                        // After a splash launch MainActivity is started before this page finishes.
                        // Otherwise finishing returns to whichever page opened the login.
                        if (fromSplash) {
                            Intent intent = new Intent(PersonalLoginActivity.this,
                                    MainActivity.class);
                            startActivity(intent);
                        }
                        PersonalLoginActivity.this.finish();
                    } else {
                        String msg = json.getString("msg");
                        ToastUtil.show(PersonalLoginActivity.this.getApplicationContext(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.show(PersonalLoginActivity.this.getApplicationContext(),
                        R.string.network_problem);
            }
            // The dialog is dismissed after each outcome above, including JSON parse errors, which
            // are only printed.
            loadingDialog.dismiss();
        }
    }

    /**
     * 异步发送验证码任务
     */
    private class SendCodeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // 创建一个Http请求
            return HttpClient.postRequest("user/getCode", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * 此方法可以在主线程中更新UI *
         */
        @Override
        protected void onPostExecute(Object result) {
            if (null != result && !"".equals(result) && !"error".equals(result)) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    if ("1".equals(json.getString("state"))) {
                        ToastUtil.show(PersonalLoginActivity.this.getApplicationContext(),
                                R.string.verifycode_success);
                        // A new Timer is created for each successful send. With a delay of 0 the
                        // first tick arrives at once, so the button is disabled and shows 60
                        // straight away.
                        countdownTimer = new Timer();
                        // 验证码已发送，开始每秒一次的重发倒计时
                        countdownTimer.scheduleAtFixedRate(new CountdownTask(),
                                0, 1000);
                    } else {
                        String msg = json.getString("msg");
                        ToastUtil.show(PersonalLoginActivity.this.getApplicationContext(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.show(PersonalLoginActivity.this.getApplicationContext(), R.string.network_problem);
            }
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 反序列化读取用户信息
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        // 页面关闭时停止重发倒计时
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }
}
