/*
 * Robolectric tests of the login screen against the AppServer. Each test opens the screen with a
 * fromSplash extra and drives it through tap(), which fills the phone and code fields, clicks a
 * button and returns the toast that answers. The tests check four things: input checks, the
 * sixty-second resend countdown, the session saved in the "userInfo" preferences and in AppConfig,
 * and where the screen goes next. From the splash screen, every way out starts MainActivity.
 * Otherwise the screen only finishes and returns to its caller.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.support.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalLoginActivityTest {
    private static final String PHONE = "13800138000";
    private AppServer server;
    private PersonalLoginActivity login;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /**
     * The fromSplash extra decides the exit. With true, the back arrow is hidden, and logging in,
     * skipping or pressing back starts MainActivity. With false, a successful login only finishes
     * the screen.
     */
    private void open(boolean fromSplash) {
        Intent intent = new Intent().putExtra("fromSplash", fromSplash);
        login = Robolectric.buildActivity(PersonalLoginActivity.class, intent).setup().get();
    }

    private Button sendButton() {
        return login.findViewById(R.id.btn_sendverifycode);
    }

    private String tap(int id, String phone, String code) {
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_verifycode)).setText(code);
        // Clearing the toast record first means the wait below can only be met by the toast this
        // click causes, not by one left over from an earlier tap.
        ShadowToast.reset();
        login.findViewById(id).performClick();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logInFromSplashSavesSessionAndOpensMain() throws Exception {
        open(true);
        assertEquals("验证码已发送", tap(R.id.btn_sendverifycode, PHONE, ""));
        TestSupport.await(() -> !sendButton().isEnabled());
        // Right after a send, the button is disabled and shows btn_hqyzm formatted with 60, the
        // first tick of the countdown.
        assertEquals(login.getString(R.string.btn_hqyzm, 60), sendButton().getText().toString());

        // The code the server issued for this phone is the one that logs in.
        assertEquals("登录成功", tap(R.id.btn_login, PHONE, server.codeFor(PHONE)));
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = login.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals(PHONE, prefs.getString("phone", null));
        assertTrue(AppConfig.loggedIn);
        // The saved userid must be the server's own id for this user, and AppConfig must mirror
        // the saved preferences.
        assertEquals(server.user(PHONE).getString("userId"), prefs.getString("userid", null));
        assertEquals(prefs.getString("userid", null), AppConfig.userId);
    }

    @Test
    public void checksRefuseBadInputAndLoginReturnsToCaller() {
        open(false);
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_left).getVisibility());
        assertEquals("手机号码不能为空哦！", tap(R.id.btn_sendverifycode, "", ""));
        // This number has 11 digits but fails the screen's format check, so the send is refused
        // before any request is made.
        assertEquals("手机号码格式不对哦！", tap(R.id.btn_sendverifycode, "12345678901", ""));
        String sendText = sendButton().getText().toString();
        // The working URL is kept so it can be restored once the unreachable-server case is
        // checked.
        String serverUrl = AppConfig.apiBaseUrl;
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        // A send that fails on the network must leave the button enabled with its text unchanged.
        // The server must issue no code, so the user can try again at once.
        assertEquals(login.getString(R.string.network_problem), tap(R.id.btn_sendverifycode, PHONE, ""));
        assertTrue(sendButton().isEnabled());
        assertEquals(sendText, sendButton().getText().toString());
        assertNull(server.codeFor(PHONE));

        AppConfig.apiBaseUrl = serverUrl;
        tap(R.id.btn_sendverifycode, PHONE, "");
        String code = server.codeFor(PHONE);
        assertEquals("验证码不能为空哦！", tap(R.id.btn_login, PHONE, ""));
        assertEquals("验证码格式不对哦！", tap(R.id.btn_login, PHONE, "123"));
        // This builds a four-digit code that always differs from the real one: add 1 and wrap at
        // 10000. For example, "0420" becomes "0421" and "9999" becomes "0000".
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        assertEquals("验证码错误", tap(R.id.btn_login, PHONE, wrong));
        assertFalse(login.isFinishing());
        assertFalse(AppConfig.loggedIn);

        assertEquals("登录成功", tap(R.id.btn_login, PHONE, code));
        assertTrue(login.isFinishing());
        // When not opened from the splash screen, a successful login finishes the screen and
        // starts nothing else.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void skipBackAndAgreementFromSplash() {
        open(true);
        assertEquals(View.GONE, login.findViewById(R.id.img_left).getVisibility());
        login.findViewById(R.id.text_agreement).performClick();
        Intent agreement = shadowOf(login).getNextStartedActivity();
        // The agreement intent is run through a real WebViewActivity. Its title and the loaded
        // URL, docBaseUrl + "sign.html", show what the link asked for.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, agreement).setup().get();
        assertEquals("注册协议", ((TextView) web.findViewById(R.id.main_title_tv)).getText().toString());
        assertEquals(AppConfig.docBaseUrl + "sign.html", shadowOf(web.<WebView>findViewById(R.id.web)).getLastLoadedUrl());

        login.findViewById(R.id.text_pass).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        open(true);
        // A fresh screen is needed because the previous one has already finished. Back from the
        // splash flow leads to MainActivity instead of just closing.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void resendComesBackAfterSixtySeconds() throws Exception {
        open(false);
        tap(R.id.btn_sendverifycode, PHONE, "");
        TestSupport.await(() -> !sendButton().isEnabled());
        // The countdown runs on a real Timer, one tick a second.
        long start = System.currentTimeMillis();
        while (!sendButton().isEnabled()) {
            // The countdown should take about 60 s, so the loop gives up after 70 s rather than
            // hanging.
            assertTrue(System.currentTimeMillis() - start < 70000);
            Thread.sleep(200);
            // Idling the main looper runs the UI updates the timer posts, so the button's state
            // can change while this loop polls it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Requiring more than 58 s proves the button stayed disabled for roughly the whole
        // countdown, with some slack for timing.
        assertTrue(System.currentTimeMillis() - start > 58000);
        assertEquals(login.getString(R.string.btn_againsendyzm), sendButton().getText().toString());
        assertEquals("验证码已发送", tap(R.id.btn_sendverifycode, PHONE, ""));
        TestSupport.await(() -> !sendButton().isEnabled());
        // A second send restarts the countdown at 60.
        assertEquals(login.getString(R.string.btn_hqyzm, 60), sendButton().getText().toString());
    }
}
