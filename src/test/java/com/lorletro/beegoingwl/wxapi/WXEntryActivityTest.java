/*
 * Robolectric tests of the two WeChat entry screens, plus payAnswer, a helper that pay screens'
 * tests call. payAnswer taps a screen's pay button and waits for the activity that answer starts.
 * It builds WXPayEntryActivity from that intent, reads the result text from its dialog, taps OK
 * and checks the entry screen finishes. The tests check that WXEntryActivity toasts extra info
 * when the intent carries some and opens SplashActivity otherwise. They also check that a failed
 * pay answer shows 支付失败 and leaves AppConfig.wxPaySuccess false.
 */
package com.lorletro.beegoingwl.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.common.SplashActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Taps a pay screen's pay button (WeChat chosen), opens the answer, taps OK; what it showed. */
    public static String payAnswer(Activity screen) {
        screen.findViewById(R.id.btn_pay).performClick();
        // The pay request goes through the server first, so the wait runs until an activity is
        // started. peek leaves the intent queued, which lets the next line take it.
        TestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent answer = shadowOf(screen).getNextStartedActivity();
        // Robolectric only records started intents, so the entry screen is built by hand from the
        // recorded one.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.text_info)).getText().toString();
        dialog.findViewById(R.id.text_sure).performClick();
        // Tapping OK must end the entry screen as well as close the dialog.
        assertTrue(entry.isFinishing());
        return shown;
    }

    @Test
    public void messageWithExtraInfoShowsItAndPlainMessageOpensTheApp() {
        // extInfo is the extra the handler base class reads; when it is present the message goes
        // down the show-message path.
        Intent shown = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("extInfo", "骑行邀请");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, shown).setup().get();
        assertEquals("骑行邀请", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        // Without the extra the message goes down the get-message path, which is expected to open
        // the app's splash screen.
        entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        Intent launch = shadowOf(entry).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    /** The wallet app's "failed" answer (paid and cancelled come through the pay screens' tests). */
    @Test
    public void failedPayAnswerIsShownAndChangesNothing() {
        // 5 is ConstantsAPI.COMMAND_PAY_BY_WX and -1 is BaseResp.ErrCode.ERR_COMM, so this is a
        // pay answer that reports failure rather than a cancel (-2).
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra(WXAPIFactory.EXTRA_TYPE, 5).putExtra(WXAPIFactory.EXTRA_CODE, -1);
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("支付失败", ((TextView) dialog.findViewById(R.id.text_info)).getText().toString());
        // Only a paid answer may raise this flag, so a failure must leave it false.
        assertFalse(AppConfig.wxPaySuccess);

        dialog.findViewById(R.id.text_sure).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(pay.isFinishing());
    }
}
