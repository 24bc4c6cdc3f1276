package com.lorletro.beegoingwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorletro.beegoingwl.main.activity.MainShareActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalLoginActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalMainActivity;
import com.lorletro.beegoingwl.support.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server announces the app's own version: the check ends without an update dialog.
        TestSupport.await(() -> !AppConfig.needVersionCheck);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    private String clickAndNext(int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the started queue, so each click is checked
        // against its own intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void titleBarOpensLoginOrPersonalCentreAndShare() throws Exception {
        // The left button opens login while logged out, and the personal centre after logIn has
        // set AppConfig.loggedIn.
        assertEquals(PersonalLoginActivity.class.getName(), clickAndNext(R.id.page_left_btn));
        TestSupport.logIn(server, "13800138000");
        assertEquals(PersonalMainActivity.class.getName(), clickAndNext(R.id.page_left_btn));
        assertEquals(MainShareActivity.class.getName(), clickAndNext(R.id.page_right_btn));
    }

    @Test
    public void backAsksBeforeExiting() {
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the dismissal posted by the click before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button only closes the dialog; the positive one below finishes the
        // activity.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
