/*
 * Gives activities a shared screen frame: onCreate loads a base layout with a title bar, places
 * the subclass's own layout into its content frame, registers this activity as click listener for
 * the title bar's buttons and right text, builds a loading dialog and sets the title font.
 * Subclasses supply the layout id and three hooks, which always run in the order initViews,
 * initData, initListeners after every shared view is in place. onBeforeInit runs earlier, before
 * any content is inflated or looked up.
 */
package com.lorletro.beegoingwl.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.utilview.DialogHelper;

/**
 * Subclasses must implement onClick, because onCreate registers the activity as listener for
 * leftButton, rightButton and rightText.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
    protected Activity activity;
    protected BaseApplication app;
    protected RelativeLayout titleBar;
    protected ImageView leftButton;
    protected ImageView rightButton;
    protected TextView titleText;
    protected TextView rightText;
    /**
     * Created in onCreate but not shown there; subclasses decide when to show and dismiss it.
     */
    protected Dialog loadingDialog = null;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    /**
     * Optional hook with an empty default; app and activity are already set, but titleBar, the
     * buttons and titleText are still null at this point.
     */
    protected void onBeforeInit() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_base);
        app = (BaseApplication) getApplication();
        activity = this;
        onBeforeInit();
        // A layout id of 0 means the subclass has no content of its own, so only the title bar is
        // shown.
        if (getLayoutId() != 0) {
            // With a null parent, the root element's layout attributes are not applied, and
            // addView gives the view default frame parameters.
            View contentView = LayoutInflater.from(activity).inflate(getLayoutId(), null);
            FrameLayout rootView = (FrameLayout) findViewById(R.id.frame_content);
            rootView.addView(contentView);
        }
        titleBar = (RelativeLayout) findViewById(R.id.rel_main_title);
        leftButton = (ImageView) findViewById(R.id.page_left_btn);
        rightButton = (ImageView) findViewById(R.id.page_right_btn);
        titleText = (TextView) findViewById(R.id.main_title_tv);
        rightText = (TextView) findViewById(R.id.text_right);

        titleBar.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        rightText.setOnClickListener(this);

        DialogHelper dialogHelper = new DialogHelper(this);
        loadingDialog = dialogHelper.createMessageDialog(getString(R.string.addCon_isLoading));

        Typeface mtypeface = Typeface.createFromAsset(getAssets(), "fonts/wordtype.TTF");
        titleText.setTypeface(mtypeface);
        // The hooks run last so they can use every field set above.
        initViews();
        initData();
        initListeners();
    }
}
