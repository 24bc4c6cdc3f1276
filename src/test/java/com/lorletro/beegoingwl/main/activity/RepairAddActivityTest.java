/*
 * Tests fault reporting outside a ride: the main screen's repair button, the RepairAddActivity
 * form, and the report the server stores. The first test walks the login gate, then the form
 * started for a result with request code 3, the submit, and the result handed back to MainActivity
 * for a thank-you dialog. The second test checks that empty, refused and unsent forms keep the
 * screen open and store nothing. Forms are filled by typing a bike number and clicking rows of the
 * repair-type list by index.
 */
package com.lorletro.beegoingwl.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.support.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

/** Reporting a fault when not riding (a ride's repair: MainFragmentRideTest). */
@RunWith(RobolectricTestRunner.class)
public class RepairAddActivityTest {
    private AppServer server;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /**
     * Reads the message of the most recently shown dialog, which is the main screen's info dialog.
     */
    private static String info() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_info)).getText().toString();
    }

    /**
     * Each index clicks that list row once, so an index given twice clicks the row twice.
     */
    private static void fill(RepairAddActivity repair, String bikeNbr, int... types) {
        ((EditText) repair.findViewById(R.id.edit_bikenumber)).setText(bikeNbr);
        for (int type : types) {
            ((ListView) repair.findViewById(R.id.list_repairtype)).getChildAt(type).performClick();
        }
    }

    @Test
    public void reportFromMainScreenSendsTheFormAndThanks() throws Exception {
        server = TestSupport.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logged out, the repair button only shows the login-first dialog.
        main.findViewById(R.id.img_repair).performClick();
        assertEquals("请先登录", info());

        TestSupport.logIn(server, "13800000001");
        main.findViewById(R.id.img_repair).performClick();
        // The form is built from the very intent main started, so it gets whatever extras main put
        // there.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        RepairAddActivity repair = Robolectric.buildActivity(RepairAddActivity.class, request.intent).setup().get();
        assertTrue(repair.findViewById(R.id.edit_bikenumber).isEnabled());
        // Worked case: rows 0, 2, 3 and 3 end as repairCode "1,3". Row 3 clicked twice ends
        // unselected, and each selected row is sent as its index plus one.
        fill(repair, "BG100002", 0, 2, 3, 3);
        ((EditText) repair.findViewById(R.id.edit_oter)).setText("刹车失灵");
        repair.findViewById(R.id.btn_submit).performClick();
        TestSupport.await(repair::isFinishing);

        JSONObject report = server.repairs().getJSONObject(0);
        assertEquals(AppConfig.userId, report.getString("userId"));
        assertEquals("BG100002", report.getString("bikeNbr"));
        assertEquals("1,3", report.getString("repairCode"));
        assertEquals("刹车失灵", report.getString("remark"));
        // Robolectric does not pass results between separately built activities, so the form's
        // result code and intent are handed to main by hand. Main then shows the thanks and hides
        // the ride timer.
        shadowOf(main).receiveResult(request.intent, shadowOf(repair).getResultCode(), shadowOf(repair).getResultIntent());
        assertEquals("感谢报修，为您带来不便很抱歉，欢迎再次租车", info());
        assertEquals(View.GONE, main.findViewById(R.id.lin_chronometer).getVisibility());
    }

    @Test
    public void incompleteRefusedOrUnsentReportsKeepTheForm() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, "13800000001");
        RepairAddActivity repair = Robolectric.buildActivity(RepairAddActivity.class).setup().get();
        // The first submit has no bike number and the second has no repair type; each yields only
        // a toast.
        repair.findViewById(R.id.btn_submit).performClick();
        fill(repair, "BG100002");
        repair.findViewById(R.id.btn_submit).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        // Nothing was sent: the loading dialog shows before each request.
        assertNull(ShadowDialog.getLatestDialog());

        // A filled form with an unknown bike number reaches the server, which refuses it with its
        // bike-number-not-found message.
        fill(repair, "BG999999", 1);
        repair.findViewById(R.id.btn_submit).performClick();
        TestSupport.await(() -> "车辆编号不存在".equals(ShadowToast.getTextOfLatestToast()));

        // Port 1 on loopback makes the next submit fail to connect.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        fill(repair, "BG100002");
        repair.findViewById(R.id.btn_submit).performClick();
        TestSupport.await(() -> "网络异常，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(repair.isFinishing());
        // Across all four attempts, the server stored no report.
        assertEquals(0, server.repairs().length());
    }
}
