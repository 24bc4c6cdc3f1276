/*
 * Settings screen with links to an about page shown in WebViewActivity and to the feedback screen,
 * plus logout. Logout resets the session fields in AppConfig to empty, null or zero values, writes
 * isLogin = false to the "userInfo" preferences and closes the screen.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;

import java.math.BigDecimal;

public class PersonalSetupActivity extends BaseActivity {

    private RelativeLayout aboutLayout;         //关于蜜蜂行走布局 id
    private RelativeLayout backQuestionLayout;  //反馈问题布局 id
    private Button logoutButton;                //退出登录按钮 id

    /**
     * commit writes synchronously, so the flag is on disk before finish() runs.
     */
    private void clearLoginState() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isLogin", false);
        editor.commit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_setup;
    }

    @Override
    protected void initViews() {
        aboutLayout = (RelativeLayout) findViewById(R.id.rel_aboutself);
        backQuestionLayout = (RelativeLayout) findViewById(R.id.rel_backquestion);
        logoutButton = (Button) findViewById(R.id.btn_logout);
    }

    @Override
    protected void initData() {
        aboutLayout.setOnClickListener(PersonalSetupActivity.this);
        backQuestionLayout.setOnClickListener(PersonalSetupActivity.this);
        logoutButton.setOnClickListener(PersonalSetupActivity.this);
    }

    @Override
    protected void initListeners() {
        titleText.setText(R.string.personal_setup);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_aboutself:
                Intent intent = new Intent(PersonalSetupActivity.this,
                        WebViewActivity.class);
                intent.putExtra("title", "");
                // The page address is AppConfig.docBaseUrl followed by "beego".
                intent.putExtra("url", AppConfig.docBaseUrl + "beego");
                startActivity(intent);
                break;
            case R.id.rel_backquestion:
                Intent backQuestionIntent = new Intent(PersonalSetupActivity.this,
                        PersonalBackQuestionActivity.class);
                startActivity(backQuestionIntent);
                break;
            case R.id.btn_logout:
                AppConfig.loggedIn = false;
                AppConfig.currentOrder = null;
                AppConfig.token = "";
                AppConfig.rentedLock = null;
                AppConfig.coupons = null;
                AppConfig.phoneNumber = "";
                AppConfig.userId = "";
                AppConfig.userStatus = "";
                AppConfig.userName = "";
                // Balance and deposit become new zero BigDecimals rather than null, so code that
                // later calls add on them, such as the Alipay success handler, keeps working.
                AppConfig.balance = new BigDecimal("0.0");
                AppConfig.deposit = new BigDecimal("0.0");
                AppConfig.wxPayPending = false;
                // Clearing both payment flags keeps PersonalRechargeActivity.onResume from acting
                // on a success flag left by the previous user.
                AppConfig.wxPaySuccess = false;

                clearLoginState();

                finish();
                break;
            case R.id.page_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

}
