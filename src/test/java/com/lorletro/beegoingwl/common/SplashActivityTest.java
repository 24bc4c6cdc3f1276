/*
 * Checks what the splash screen opens after its delay. With no stored session it opens the login
 * screen. With a stored session it asks the server to refresh it, then opens the main screen or
 * the login screen depending on the answer. Each test writes the session straight into the
 * "userInfo" preferences, builds the activity, advances the main looper's clock and reads the next
 * started intent from the activity's shadow. Results are checked in AppConfig's static fields and
 * in the preferences.
 */
package com.lorletro.beegoingwl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.personal.activity.PersonalLoginActivity;
import com.lorletro.beegoingwl.support.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Stays null in the test that runs without a server; tearDown hands it to TestSupport.reset
     * either way.
     */
    private AppServer server;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    private SharedPreferences prefs() {
        // The same file that saveSession writes to; the refreshed token is read back from it to
        // check that the splash stored it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /**
     * Stores a login the way the splash reads it: phone, token, userid, status "1" and isLogin
     * true. commit() is synchronous, so the write has finished before the activity is built.
     */
    private void saveSession(String userId, String token) {
        prefs().edit().putString("phone", "13800138000").putString("token", token)
                .putString("userid", userId).putString("userStatus", "1").putBoolean("isLogin", true).commit();
    }

    /** Starts the splash, lets its 2.5 s pass and returns the screen it opens once its work has landed. */
    private Intent start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2500 ms of looper time covers the splash delay: the no-session test sees nothing started
        // at 2000 ms and the next screen by 2600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The session check answers off the main thread, so the splash finishes only after that
        // answer arrives; await polls until it has.
        TestSupport.await(splash::isFinishing);
        // getNextStartedActivity removes the intent it returns, so each call to start() sees only
        // the intent of the splash it built.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutSessionOpensLoginWithSkipAfterDelay() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 2000 ms and then 600 more bracket the delay, showing the next screen is started between
        // 2.0 s and 2.6 s and not at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(PersonalLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The login screen is built from the splash's own intent, so the extra it carries is what
        // makes the skip view visible.
        PersonalLoginActivity login = Robolectric.buildActivity(PersonalLoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.text_pass).getVisibility());
    }

    @Test
    public void savedSessionIsRefreshedFromServerThenMainOpens() throws Exception {
        server = TestSupport.startServer();
        // A user created on the server gives a real userId. The saved token is "stale", so a
        // server token in AppConfig and in the preferences shows the splash replaced it.
        JSONObject user = server.signUp("13800138000");
        saveSession(user.getString("userId"), "stale");

        Intent next = start();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppConfig.loggedIn);
        assertEquals(user.getString("token"), AppConfig.token);
        assertEquals(user.getString("token"), prefs().getString("token", null));
        assertEquals("0", AppConfig.unpaidOrderFlag);
        // The welcome coupon a new user gets.
        assertEquals(1, AppConfig.coupons.size());
    }

    @Test
    public void refusedSessionOpensLoginAndNetworkFailureStillOpensMain() throws Exception {
        server = TestSupport.startServer();
        // "99999" is a userId the server never created, so it refuses the session.
        saveSession("99999", "stale");
        Intent next = start();
        assertEquals(PersonalLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.loggedIn);
        assertEquals("", AppConfig.userId);

        // Nothing listens on port 1 of the loopback address, so the refresh fails to connect and
        // the network-error path runs.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        next = start();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_problem),
                ShadowToast.getTextOfLatestToast());
        // The saved session is kept for the next start.
        assertTrue(AppConfig.loggedIn);
        assertEquals("99999", AppConfig.userId);

        // This URL reaches the server but gets back a body that is not JSON; the parse failure
        // still leads to the main screen.
        AppConfig.apiBaseUrl = server.baseUrl() + "common/download?";   // an answer that is not JSON
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
    }
}
