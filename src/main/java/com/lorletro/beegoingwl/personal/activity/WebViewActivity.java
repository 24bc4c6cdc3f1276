/*
 * Displays one web page in a WebView, taking the screen title and the page URL from the intent
 * extras "title" and "url" that the guide screen sets; the left title button closes it.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.view.View;
import android.webkit.WebView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;

/**
 * Description 单独显示 Tip | 如何使用 ，资费说明,租车协议
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private String title, url;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initViews() {
        webView = (WebView) this.findViewById(R.id.web);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {
        // Extras are read here, after initViews has found the WebView that loadUrl below uses.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        titleText.setText(title);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        // The caller sends the URL without an extension, so ".../rent" loads ".../rent.html".
        webView.loadUrl(url + ".html");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
