/*
 * Robolectric test of the coupon screen against the AppServer started through TestSupport. A
 * logged-in user's first coupon is read from the login answer and checked in the screen's list.
 * The coupon is then spent on a ride, and the screen must show its empty state. Last, with the API
 * pointed at an unreachable address, loading must end in the network-problem toast. Each call to
 * open() builds a fresh activity and waits for its asynchronous load to finish.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.support.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalCouponActivityTest {
    private static final String PHONE = "13800000015";
    private AppServer server;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    private PersonalCouponActivity open() {
        PersonalCouponActivity activity = Robolectric.buildActivity(PersonalCouponActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_coupon);
        // The load is asynchronous, so open() waits for whichever outcome comes first: a list
        // adapter, a toast, or the visible empty text. Asserting any earlier would race the
        // request.
        TestSupport.await(() -> list.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null
                || activity.findViewById(R.id.text_null).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void listsTheCouponsUntilTheLastIsSpent() throws Exception {
        server = TestSupport.startServer();
        JSONObject coupon = TestSupport.logIn(server, PHONE).getJSONArray("coupons").getJSONObject(0);
        PersonalCouponActivity activity = open();
        ListView list = activity.findViewById(R.id.list_coupon);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_null).getVisibility());
        // The validity text is the two dates formatted with this pattern and joined with no
        // separator. The dates come from the coupon's limiteDateFrom and limiteDateTo millisecond
        // values.
        SimpleDateFormat day = new SimpleDateFormat("yyyy年MM月dd");
        TextView indate = list.getAdapter().getView(0, null, list).findViewById(R.id.text_indate);
        assertEquals(day.format(new Date(coupon.getLong("limiteDateFrom")))
                + day.format(new Date(coupon.getLong("limiteDateTo"))), indate.getText().toString());

        // A ride needs the deposit paid first. The 10-minute ride is charged with this coupon's
        // userCouponId, which spends the last coupon, so the reopened list must be empty.
        server.payDeposit(PHONE);
        TestSupport.ride(server, PHONE, 10, coupon.getString("userCouponId"));
        activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_null).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_coupon).getVisibility());

        // An address the request cannot reach, so the coupon load fails and the screen shows its
        // network-problem toast instead of a list.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        open();
        assertEquals(activity.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
    }
}
