/*
 * Tests the feedback form. A blank contact or blank text is refused with a toast before any
 * request is made. A filled form is sent with both fields trimmed, and the screen closes with
 * thanks. A network failure leaves the screen open. fill types both fields, clears earlier toasts
 * and submits, so each check reads the toast from that one click.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.support.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalBackQuestionActivityTest {
    private static final String PHONE = "13800000017";
    private AppServer server;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    private void fill(PersonalBackQuestionActivity activity, String contact, String problem) {
        ((EditText) activity.findViewById(R.id.edit_connection)).setText(contact);
        ((EditText) activity.findViewById(R.id.edit_backdetail)).setText(problem);
        // After the reset, getTextOfLatestToast stays null until this submit shows a toast, which
        // the await calls rely on.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void checksTheFieldsThenSendsTheFeedback() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        PersonalBackQuestionActivity activity = Robolectric.buildActivity(PersonalBackQuestionActivity.class).setup().get();

        // Whitespace-only input counts as empty, so two spaces in the contact field give the
        // enter-contact message.
        fill(activity, "  ", "刹车不灵");
        assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());
        fill(activity, "qq 12345", " ");
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        // Neither refused form reached the server.
        assertEquals(0, server.reports().length());

        // Worked case: surrounding spaces are trimmed from both fields, while the inner quotes in
        // the contact and the newline in the text are kept.
        fill(activity, " qq \"12345\" ", "车铃\n坏了 ");
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("谢谢您的反馈！我们会尽快处理的!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        JSONArray reports = server.reports();
        assertEquals(1, reports.length());
        JSONObject report = reports.getJSONObject(0);
        // The phone comes from the logged-in user, not from the form.
        assertEquals(PHONE, report.getString("phone"));
        assertEquals("qq \"12345\"", report.getString("contact"));
        assertEquals("车铃\n坏了", report.getString("problem"));
    }

    @Test
    public void aFailedSendKeepsThePageOpen() {
        // No server or login here; port 1 on loopback makes the send fail to connect, so the
        // network message is expected.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        PersonalBackQuestionActivity activity = Robolectric.buildActivity(PersonalBackQuestionActivity.class).setup().get();
        fill(activity, "qq 12345", "刹车不灵");
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
