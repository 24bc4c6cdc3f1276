/*
 * Robolectric tests of the personal centre and the screens its rows open. setUp logs a user in
 * before building the centre, so the centre can show that user's phone. The tests follow each row
 * by reading the next started intent and, where needed, building the target activity from it. The
 * user-guide and about rows all open WebViewActivity with a title and a docBaseUrl page. The
 * logout test also checks that a later app start goes to the login screen.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.common.SplashActivity;
import com.lorletro.beegoingwl.support.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.AppServer;

/** The personal centre and the screens its rows open: user guide, settings, web pages. */
@RunWith(RobolectricTestRunner.class)
public class PersonalMainActivityTest {
    private static final String PHONE = "13800138000";
    private AppServer server;
    private ActivityController<PersonalMainActivity> centreScreen;
    private PersonalMainActivity centre;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        // The controller is kept, not just the activity, so the logout test can drive the centre's
        // pause, stop and restart lifecycle by hand.
        centreScreen = Robolectric.buildActivity(PersonalMainActivity.class).setup();
        centre = centreScreen.get();
    }

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // This returns null when the click started nothing, in which case assertOpens fails on the
        // missing component.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void showsPhoneAndRowsOpenTheirScreens() {
        assertEquals(PHONE, ((TextView) centre.findViewById(R.id.text_phone)).getText().toString());
        assertOpens(PersonalMyRoutesActivity.class, click(centre, R.id.rel_myroutes));
        assertOpens(PersonalCouponActivity.class, click(centre, R.id.rel_coupon));
        assertOpens(PersonalRechargeDetailActivity.class, click(centre, R.id.rel_rechargedetail));
        assertOpens(PersonalUserGuideActivity.class, click(centre, R.id.rel_userguide));
        assertOpens(PersonalSetupActivity.class, click(centre, R.id.rel_setup));
        // The header's left button closes the centre.
        centre.findViewById(R.id.page_left_btn).performClick();
        assertTrue(centre.isFinishing());
    }

    @Test
    public void userGuideAndAboutRowsLoadTheirWebPages() {
        Activity guide = Robolectric.buildActivity(PersonalUserGuideActivity.class,
                click(centre, R.id.rel_userguide)).setup().get();
        Activity setup = Robolectric.buildActivity(PersonalSetupActivity.class,
                click(centre, R.id.rel_setup)).setup().get();
        // Each row holds the screen that owns the row, the row's view id, the expected page title
        // and the page name. The expected URL is docBaseUrl + name + ".html", so "lock" gives
        // docBaseUrl + "lock.html". The about row opens its page with an empty title.
        Object[][] rows = {{guide, R.id.rel_openlock, "如何使用", "lock"},
                {guide, R.id.rel_backebike, "资费说明", "zfshow"},
                {guide, R.id.rel_process, "租车协议", "rent"}, {setup, R.id.rel_aboutself, "", "beego"}};
        for (Object[] row : rows) {
            Intent page = click((Activity) row[0], (Integer) row[1]);
            assertOpens(WebViewActivity.class, page);
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(row[2], ((TextView) web.findViewById(R.id.main_title_tv)).getText().toString());
            assertEquals(AppConfig.docBaseUrl + row[3] + ".html",
                    shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
            // Each web page's back button must finish it.
            web.findViewById(R.id.page_left_btn).performClick();
            assertTrue(web.isFinishing());
        }
        assertOpens(PersonalBackQuestionActivity.class, click(setup, R.id.rel_backquestion));
    }

    @Test
    public void logOutEndsTheSavedSession() {
        SharedPreferences prefs = centre.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // A saved session is written here so logout has something to clear. commit() writes it
        // synchronously, before the settings screen is opened.
        prefs.edit().putString("phone", PHONE).putString("token", AppConfig.token)
                .putString("userid", AppConfig.userId).putBoolean("isLogin", true).commit();
        Activity setup = Robolectric.buildActivity(PersonalSetupActivity.class,
                click(centre, R.id.rel_setup)).setup().get();
        // The centre is paused and stopped as if the settings screen covered it. Restarting it
        // afterwards acts out the return from settings.
        centreScreen.pause().stop();

        setup.findViewById(R.id.btn_logout).performClick();
        assertTrue(setup.isFinishing());
        // Back from settings, the personal centre closes onto the main screen.
        centreScreen.restart().start().resume();
        assertTrue(centre.isFinishing());
        assertFalse(prefs.getBoolean("isLogin", true));
        assertFalse(AppConfig.loggedIn);
        // Logout must clear the id, token and phone to empty strings and drop the cached coupons,
        // not only the isLogin flag.
        assertEquals("", AppConfig.userId);
        assertEquals("", AppConfig.token);
        assertEquals("", AppConfig.phoneNumber);
        assertNull(AppConfig.coupons);

        // The next start goes to the login screen instead of refreshing the user.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper by 2.5 s lets the splash screen's delayed step run, so its
        // next activity can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertOpens(PersonalLoginActivity.class, shadowOf(splash).getNextStartedActivity());
    }
}
