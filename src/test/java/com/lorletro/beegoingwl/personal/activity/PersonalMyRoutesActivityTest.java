/*
 * Robolectric tests of the ride history screen against the AppServer. Rides are made through
 * TestSupport.ride, and open() then builds the screen and waits for its asynchronous load. One
 * test checks the rows, that tapping an unpaid ride opens MainPayActivity with that order, and
 * that a free ride opens nothing. The other test checks the empty state, and the server's refusal
 * for an unknown user shown as a toast.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.main.activity.MainPayActivity;
import com.lorletro.beegoingwl.support.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalMyRoutesActivityTest {
    private static final String PHONE = "13800000014";
    private AppServer server;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /** Rents a bike through the server's own paths and returns it after the given minutes. */
    private PersonalMyRoutesActivity open() {
        PersonalMyRoutesActivity activity = Robolectric.buildActivity(PersonalMyRoutesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_myroutes);
        // The load is asynchronous, so the wait ends on whichever comes first: a list adapter, a
        // toast, or the visible empty text.
        TestSupport.await(() -> list.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null
                || activity.findViewById(R.id.text_null).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void listsRidesAndAnUnpaidRideOpensPayment() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        server.payDeposit(PHONE);
        // A 0-minute ride with no coupon is free. The 12-minute ride after it is left unpaid,
        // which the server marks with status "20".
        TestSupport.ride(server, PHONE, 0, null);
        JSONObject unpaid = TestSupport.ride(server, PHONE, 12, null);
        assertEquals("20", unpaid.getString("status"));

        PersonalMyRoutesActivity activity = open();
        ListView list = activity.findViewById(R.id.list_myroutes);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_null).getVisibility());

        // Row 0 is the unpaid ride, the later of the two. It shows the order number, the minutes
        // ridden, the park name and the amount the server charged.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(unpaid.getString("orderNbr"), ((TextView) row.findViewById(R.id.text_ordernum)).getText().toString());
        assertEquals("12", ((TextView) row.findViewById(R.id.text_timelong)).getText().toString());
        assertEquals("一号园区", ((TextView) row.findViewById(R.id.text_scenicspot)).getText().toString());
        assertEquals(unpaid.getString("amount"), ((TextView) row.findViewById(R.id.text_cost)).getText().toString());
        // performClick returns true only when a click listener is set, so an unpaid row must have
        // one.
        assertTrue(row.performClick());
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainPayActivity.class.getName(), pay.getComponent().getClassName());
        // The pay screen is told it came from the history list and is given the order number and
        // amount to pay.
        assertTrue(pay.getBooleanExtra("isfromhistory", false));
        assertEquals(unpaid.getString("orderNbr"), pay.getStringExtra("orderNbr"));
        assertEquals(unpaid.getString("amount"), pay.getStringExtra("amount"));

        // A free ride is only shown: tapping it opens nothing, even in a recycled unpaid row.
        View done = list.getAdapter().getView(1, row, list);
        done.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsTheEmptyStateAndTheServersRefusal() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        PersonalMyRoutesActivity activity = open();
        // A user with no rides sees the empty text in place of the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_null).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_myroutes).getVisibility());

        // The server does not know this user id. It answers with its own message, which is shown
        // as a toast, and the empty state stays visible.
        AppConfig.userId = "99999";
        activity = open();
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_null).getVisibility());
    }
}
