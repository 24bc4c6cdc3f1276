/*
 * Shows a share page whose button sends a plain-text promotion with a link built from
 * AppConfig.docBaseUrl through the system share chooser. The left title button closes the page.
 */
package com.lorletro.beegoingwl.main.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;

/**
 * 分享页面
 */
public class MainShareActivity extends BaseActivity {

    private Button shareButton;   //分享按钮

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_share;
    }

    @Override
    protected void initViews() {
        shareButton = (Button) findViewById(R.id.btn_share);
    }

    @Override
    protected void initData() {
        shareButton.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        titleText.setText("分享");
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                // ACTION_SEND with text/plain lets any app that accepts text receive it, and
                // createChooser makes the system show the picker every time, titled with the given
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "蜜蜂出游，骑车畅游景区：" + AppConfig.docBaseUrl + "beego");
                startActivity(Intent.createChooser(intent, "分享到"));
                break;
            case R.id.page_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
