/*
 * Personal centre page that shows the logged-in phone number and opens the trips, coupons, deposit
 * details, user guide and settings pages from their rows. onResume closes the page once
 * AppConfig.loggedIn is false, so returning from a logout does not leave the user here.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;

/**
 * 个人中心
 */
public class PersonalMainActivity extends BaseActivity {

    private TextView phoneText;                 //手机号
    private RelativeLayout myRoutesLayout;      //我的行程
    private RelativeLayout couponLayout;        //我的优惠券
    private RelativeLayout rechargeDetailLayout; //押金明细
    private RelativeLayout userGuideLayout;     //用户指南
    private RelativeLayout setupLayout;         //设置

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_main;
    }

    @Override
    protected void initViews() {
        phoneText = (TextView) findViewById(R.id.text_phone);
        myRoutesLayout = (RelativeLayout) findViewById(R.id.rel_myroutes);
        couponLayout = (RelativeLayout) findViewById(R.id.rel_coupon);
        rechargeDetailLayout = (RelativeLayout) findViewById(R.id.rel_rechargedetail);
        userGuideLayout = (RelativeLayout) findViewById(R.id.rel_userguide);
        setupLayout = (RelativeLayout) findViewById(R.id.rel_setup);
    }

    @Override
    protected void initData() {
        myRoutesLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
        rechargeDetailLayout.setOnClickListener(this);
        userGuideLayout.setOnClickListener(this);
        setupLayout.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        titleText.setText("个人中心");
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        // The number is read once when the page is set up and is not refreshed on resume.
        phoneText.setText(AppConfig.phoneNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 退出登录后关闭个人中心
        if (!AppConfig.loggedIn) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Each row starts its page on top of this one, and only the left title button finishes
        // this page.
        switch (v.getId()) {
            case R.id.rel_myroutes:
                startActivity(new Intent(this, PersonalMyRoutesActivity.class));
                break;
            case R.id.rel_coupon:
                startActivity(new Intent(this, PersonalCouponActivity.class));
                break;
            case R.id.rel_rechargedetail:
                startActivity(new Intent(this, PersonalRechargeDetailActivity.class));
                break;
            case R.id.rel_userguide:
                startActivity(new Intent(this, PersonalUserGuideActivity.class));
                break;
            case R.id.rel_setup:
                startActivity(new Intent(this, PersonalSetupActivity.class));
                break;
            case R.id.page_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
