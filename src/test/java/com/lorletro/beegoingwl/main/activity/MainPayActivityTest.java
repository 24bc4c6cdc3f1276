/*
 * Drives the payment screen in Robolectric against a server started for each test. setUp logs a
 * user in, pays the deposit, records a ten-minute ride that is still to be paid, and marks the app
 * as holding an unpaid order. The screen is reached two ways: with AppConfig.currentOrder filled
 * as it is after a return, or with an intent carrying the history flag, the order number and the
 * amount. Each test checks that a cancelled or refused payment keeps the screen open with
 * unpaidOrderFlag at "1", and that a successful one ends with the flag at "0".
 */
package com.lorletro.beegoingwl.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.personal.model.WalletInfo;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.wxapi.WXEntryActivityTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainPayActivityTest {
    private static final String PHONE = "13800000012";
    private AppServer server;
    /**
     * Its orderNbr and amount feed both entry paths and the later server.payOrder calls.
     */
    private JSONObject ride;   // bike/returnBike's answer for a 10-minute ride: status "20", to pay

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        server.payDeposit(PHONE);
        ride = TestSupport.ride(server, PHONE, 10, null);
        // Set after the ride, so every test starts from the unpaid state that it later expects to
        // stay "1" or turn "0".
        AppConfig.unpaidOrderFlag = "1";
    }

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /**
     * The history-list entry: isfromhistory is true and the ride's own number and amount come as
     * extras, so this path never reads AppConfig.currentOrder.
     */
    private Intent fromHistory() throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), MainPayActivity.class).putExtra("isfromhistory", true)
                .putExtra("orderNbr", ride.getString("orderNbr")).putExtra("amount", ride.getString("amount"));
    }

    @Test
    public void rideFromAReturnIsUnpaidUntilPaidByAlipayThenCleared() throws Exception {
        AppConfig.currentOrder = new WalletInfo();   // as MainFragment leaves it after the return
        AppConfig.currentOrder.setAmount(ride.getString("amount"));
        AppConfig.currentOrder.setOrderNbr(ride.getString("orderNbr"));
        AppConfig.currentOrder.setStatus("20");
        // setup() runs create through resume, so the amount label is already filled; the 5.00 is
        // the ride's amount as the server returned it.
        MainPayActivity pay = Robolectric.buildActivity(MainPayActivity.class).setup().get();
        assertEquals("支付金额：5.00元", ((TextView) pay.findViewById(R.id.text_deposit)).getText().toString());

        // No paid answer is queued, so this Alipay call ends in the user-cancelled toast, and the
        // order and flag must stay untouched.
        pay.findViewById(R.id.btn_pay).performClick();
        TestSupport.await(() -> "用户取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertNotNull(AppConfig.currentOrder);
        assertEquals("1", AppConfig.unpaidOrderFlag);

        // Queues a paid answer for the next PayTask call only, so the second click is the one that
        // succeeds and finishes the screen.
        com.alipay.sdk.app.PayTask.answerNextPaid();
        pay.findViewById(R.id.btn_pay).performClick();
        TestSupport.await(pay::isFinishing);
        // The server marks the order paid only now; the asserts that follow check that the app
        // itself cleared currentOrder and reset the flag.
        server.payOrder(ride.getString("orderNbr"));
        assertNull(AppConfig.currentOrder);
        assertEquals("0", AppConfig.unpaidOrderFlag);
    }

    @Test
    public void rideFromHistoryIsUnpaidUntilPaidByWechatThenCleared() throws Exception {
        ActivityController<MainPayActivity> controller = Robolectric.buildActivity(MainPayActivity.class, fromHistory()).setup();
        MainPayActivity pay = controller.get();
        // The WeChat row starts a payment whose outcome WXEntryActivityTest.payAnswer delivers;
        // with nothing queued, that outcome is a cancel.
        pay.findViewById(R.id.rel_wechat).performClick();
        assertEquals("取消支付", WXEntryActivityTest.payAnswer(pay));
        // Pause then resume replays the return from WeChat; after a cancel, the screen must stay
        // open.
        controller.pause().resume();
        assertFalse(pay.isFinishing());

        com.tencent.mm.opensdk.openapi.WXAPIFactory.answerNextPaid();
        assertEquals("订单支付成功", WXEntryActivityTest.payAnswer(pay));
        server.payOrder(ride.getString("orderNbr"));
        // The same pause and resume, now after a success and the server-side payment, must finish
        // the screen.
        controller.pause().resume();
        assertTrue(pay.isFinishing());
        assertEquals("0", AppConfig.unpaidOrderFlag);
        // compareTo is used rather than equals, so a balance of 0.00 still matches BigDecimal.ZERO
        // despite the different scale.
        assertEquals(0, BigDecimal.ZERO.compareTo(AppConfig.balance));   // a ride, not the deposit
    }

    @Test
    public void refusedOrUnreachableSignShowsWhyAndKeepsTheRideUnpaid() throws Exception {
        server.payOrder(ride.getString("orderNbr"));   // already paid: the server refuses to sign again
        MainPayActivity pay = Robolectric.buildActivity(MainPayActivity.class, fromHistory()).setup().get();
        pay.findViewById(R.id.btn_pay).performClick();
        // The server's refusal text is shown as the toast.
        TestSupport.await(() -> "订单不存在或已支付".equals(ShadowToast.getTextOfLatestToast()));

        // Port 1 on the loopback address gives the next sign request nowhere to connect, so it
        // fails with the network message.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        pay.findViewById(R.id.btn_pay).performClick();
        TestSupport.await(() -> pay.getString(R.string.network_problem).equals(ShadowToast.getTextOfLatestToast()));
        // Neither the refusal nor the network failure may finish the screen or clear the unpaid
        // flag.
        assertFalse(pay.isFinishing());
        assertEquals("1", AppConfig.unpaidOrderFlag);
    }
}
