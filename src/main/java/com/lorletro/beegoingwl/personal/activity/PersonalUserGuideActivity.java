/*
 * Shows the user guide screen, whose three rows each open WebViewActivity with a title and a
 * document URL built from AppConfig.docBaseUrl plus a fixed page key. initViews looks up the rows,
 * initData makes this activity their click listener, and onClick maps the clicked view id to the
 * page to open, while the left title button id closes the screen.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;

/**
 * Description 用户指南
 */
public class PersonalUserGuideActivity extends BaseActivity {
    /**
     * These row fields are assigned only in initViews and stay null before it runs.
     */
    private RelativeLayout openLockLayout;
    private RelativeLayout backBikeLayout;
    private RelativeLayout processLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_user_guide;
    }

    @Override
    protected void initViews() {
        openLockLayout = (RelativeLayout) this.findViewById(R.id.rel_openlock);
        backBikeLayout = (RelativeLayout) this.findViewById(R.id.rel_backebike);
        processLayout = (RelativeLayout) this.findViewById(R.id.rel_process);

    }

    /**
     * Relies on the rows found in initViews; if this ran first, each setOnClickListener call would
     * throw a NullPointerException.
     */
    @Override
    protected void initData() {
        openLockLayout.setOnClickListener(this);
        backBikeLayout.setOnClickListener(this);
        processLayout.setOnClickListener(this);

    }

    @Override
    protected void initListeners() {
        // The left title button is shown and handled in onClick as back; the right one is hidden.
        titleText.setText(R.string.personal_userguide);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each row passes only a page key such as "lock", and WebViewActivity appends ".html", so
        // the first row loads docBaseUrl + "lock.html". Ids not listed fall to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.rel_openlock://开锁方式
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "如何使用");
                intent.putExtra("url", AppConfig.docBaseUrl + "lock");
                startActivity(intent);
                break;
            case R.id.rel_backebike://租费说明
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "资费说明");
                intent.putExtra("url", AppConfig.docBaseUrl + "zfshow");
                startActivity(intent);
                break;
            case R.id.rel_process://租车协议
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "租车协议");
                intent.putExtra("url", AppConfig.docBaseUrl + "rent");
                startActivity(intent);
                break;
            case R.id.page_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
