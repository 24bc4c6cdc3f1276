/*
 * Robolectric tests of the deposit screen against the AppServer, paying by Alipay and by WeChat.
 * identityIn() first uploads both identity photos with the app's HttpClient, as the identity
 * screen would. Each payment then goes through two rounds. In the first, the payment library
 * answers cancelled and the screen must stay open with userStatus "2". In the second, the payment
 * is made to succeed and the server records the deposit, after which the screen closes with
 * userStatus "3" and a balance of 299. A third test covers the server refusing to sign, or being
 * unreachable.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.wxapi.WXEntryActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalRechargeActivityTest {
    private static final String PHONE = "13800000011";
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
    }

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /** The identity is in: both photos uploaded by the app's own client, as the identity screen does. */
    private void identityIn() throws Exception {
        for (String side : new String[] {"front", "back"}) {
            // Small three-byte files in the cache directory stand for the two photos. They are
            // uploaded under the same ID number the identity screen would use.
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "11010519491231002X-" + side + ".png");
            Files.write(photo.toPath(), new byte[] {1, 2, 3});
            HttpClient.uploadFile("user/uploadUserIdentification", "11010519491231002X", photo);
        }
        // The server already has both photos, so the local status is set to match, as the identity
        // screen does after the second upload.
        AppConfig.userStatus = "2";
    }

    @Test
    public void alipayDepositIsUnpaidUntilPaidThenTheScreenCloses() throws Exception {
        identityIn();
        PersonalRechargeActivity recharge = Robolectric.buildActivity(PersonalRechargeActivity.class).setup().get();
        recharge.findViewById(R.id.btn_pay).performClick();
        // Without answerNextPaid, the Alipay call answers that the user cancelled. The screen
        // stays open and the status stays "2".
        TestSupport.await(() -> "用户取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(recharge.isFinishing());
        assertEquals("2", AppConfig.userStatus);

        // The next Alipay answer is set to paid, and the server records the deposit before the
        // tap. Both are in place when the screen checks the payment.
        com.alipay.sdk.app.PayTask.answerNextPaid();
        server.payDeposit(PHONE);
        recharge.findViewById(R.id.btn_pay).performClick();
        TestSupport.await(recharge::isFinishing);
        assertEquals("3", AppConfig.userStatus);
        // compareTo is used instead of equals, so a balance of 299 with a different scale, such as
        // 299.00, still matches.
        assertEquals(0, new BigDecimal("299").compareTo(AppConfig.balance));
    }

    @Test
    public void wechatDepositAnswersCancelledUntilPaidThenTheScreenCloses() throws Exception {
        identityIn();
        ActivityController<PersonalRechargeActivity> controller = Robolectric.buildActivity(PersonalRechargeActivity.class).setup();
        PersonalRechargeActivity recharge = controller.get();
        recharge.findViewById(R.id.rel_wechat).performClick();
        // payAnswer returns the text shown for the WeChat result. Without answerNextPaid, that is
        // "取消支付".
        assertEquals("取消支付", WXEntryActivityTest.payAnswer(recharge));
        // The screen is paused and resumed as when the user comes back from WeChat. After a
        // cancelled payment it must stay open.
        controller.pause().resume();
        assertFalse(recharge.isFinishing());
        assertEquals("2", AppConfig.userStatus);

        com.tencent.mm.opensdk.openapi.WXAPIFactory.answerNextPaid();
        server.payDeposit(PHONE);
        assertEquals("押金充值成功", WXEntryActivityTest.payAnswer(recharge));
        // A successful WeChat payment clears the pending flag. The screen closes on its next
        // resume.
        assertFalse(AppConfig.wxPayPending);
        controller.pause().resume();
        assertTrue(recharge.isFinishing());
        assertEquals("3", AppConfig.userStatus);
        assertEquals(0, new BigDecimal("299").compareTo(AppConfig.balance));
    }

    @Test
    public void refusedOrUnreachableSignShowsWhyAndChangesNothing() {
        PersonalRechargeActivity recharge = Robolectric.buildActivity(PersonalRechargeActivity.class).setup().get();
        recharge.findViewById(R.id.btn_pay).performClick();   // no identity yet: the server refuses
        TestSupport.await(() -> "请先进行身份认证".equals(ShadowToast.getTextOfLatestToast()));

        // With the server unreachable and WeChat selected, pay shows the network-problem toast and
        // starts nothing. userStatus keeps the "1" from login.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        recharge.findViewById(R.id.rel_wechat).performClick();
        recharge.findViewById(R.id.btn_pay).performClick();
        TestSupport.await(() -> recharge.getString(R.string.network_problem).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(recharge).getNextStartedActivity());
        assertFalse(recharge.isFinishing());
        assertEquals("1", AppConfig.userStatus);
    }
}
