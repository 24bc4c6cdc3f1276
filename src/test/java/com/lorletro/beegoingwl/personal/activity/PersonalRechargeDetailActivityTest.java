/*
 * Robolectric tests of the recharge-detail screen against a server started in-process. The first
 * case logs a phone in and sees the empty-state text. It then records a deposit payment on the
 * server and reopens the screen, expecting one list row whose date falls between the minute the
 * payment started and now. The second case checks that a server refusal and an unreachable server
 * both toast a message and leave the empty state visible. open() builds the screen and waits for
 * its asynchronous load to settle, so every assertion reads a finished screen.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.support.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalRechargeDetailActivityTest {
    /**
     * The same number goes to logIn and payDeposit, so the payment lands on the user the screen
     * asks about.
     */
    private static final String PHONE = "13800000016";
    private AppServer server;

    @After
    public void tearDown() {
        // JUnit makes a new instance for each case, so server is still null here if the case
        // failed before startServer returned.
        TestSupport.reset(server);
    }

    private PersonalRechargeDetailActivity open() {
        PersonalRechargeDetailActivity activity = Robolectric.buildActivity(PersonalRechargeDetailActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_rechargedetail);
        // Any of the three outcomes means the load is over: an adapter was set, a failure was
        // toasted, or the empty text was shown for no rows.
        TestSupport.await(() -> list.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null
                || activity.findViewById(R.id.text_null).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void listsThePaidDepositAfterTheEmptyState() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        PersonalRechargeDetailActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_null).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_rechargedetail).getVisibility());

        // The row shows the date only to the minute (HH:mm), so the lower bound is cut to a whole
        // minute too. For example, a payment at 10:15:42 displays as 10:15 and parses to 10:15:00,
        // which is not below a bound taken at 10:15:00.
        long before = System.currentTimeMillis() / 60000 * 60000;
        server.payDeposit(PHONE);
        // The screen loads its data when it is created, so a fresh activity is needed to see the
        // payment.
        activity = open();
        ListView list = activity.findViewById(R.id.list_rechargedetail);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_null).getVisibility());
        TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.text_date);
        // This pattern must match what the row writes. ValidatorTest shows the same layout coming
        // from Validator.formatDateTime.
        long paid = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").parse(date.getText().toString()).getTime();
        assertTrue(paid >= before && paid <= System.currentTimeMillis());
    }

    @Test
    public void failuresShowTheEmptyState() {
        server = TestSupport.startServer();
        // With no logIn the request names no known user, so the server refuses with 用户不存在 and the
        // screen toasts it.
        PersonalRechargeDetailActivity activity = open();
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_null).getVisibility());

        // Clearing the toast is needed because open() stops waiting as soon as any toast exists;
        // an old toast would end the wait before the second load finishes.
        ShadowToast.reset();
        // Requests go to loopback port 1, where the test expects nothing to listen, so the
        // connection itself fails.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        activity = open();
        assertEquals(activity.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_null).getVisibility());
    }
}
