/*
 * Tests the rental path through the smart-lock list: the main screen's Bluetooth button and its
 * gates, BluetoothListActivity's scan list, the unlock dialog, and the rental request to the
 * server. Locks are installed with a name and a MAC and made to advertise, and the main looper is
 * idled after each lock event so that scan results and dialog changes have run before the asserts.
 * A rental shows up in AppConfig.currentOrder and AppConfig.rentedLock, in the lock table read
 * through DeviceDao, and in the server's user record. tapLock is the shared step: it opens the
 * list, lets one lock advertise, and clicks row 0.
 */
package com.lorletro.beegoingwl.main.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.database.BeeGoingDbHelper;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.database.DeviceDao;
import com.lorletro.beegoingwl.personal.activity.PersonalLoginActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalQualificationActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalRechargeActivity;
import com.lorletro.beegoingwl.personal.activity.WebViewActivity;
import com.lorletro.beegoingwl.support.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import standin.AppServer;
import standin.SmartLockStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListActivityTest {
    private static final String PHONE = "13800000001";
    private AppServer server;
    /**
     * A field so that tests can assert on the list after tapLock has built it.
     */
    private BluetoothListActivity list;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /** A user who may rent: identity in and deposit paid. */
    private void depositPaidUser() throws Exception {
        server = TestSupport.startServer();
        server.signUp(PHONE);
        server.payDeposit(PHONE);
        JSONObject user = TestSupport.logIn(server, PHONE);
        AppConfig.balance = new BigDecimal(user.getString("deposit"));
    }

    /**
     * Runs the tasks posted to the main looper, so that effects of an advertise, a tap or a lock
     * event are visible.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the lock-table rows through a DAO opened and closed for this one read.
     */
    private static long storedLocks() {
        DeviceDao dao = new DeviceDao(new BeeGoingDbHelper(RuntimeEnvironment.getApplication()));
        long count = dao.count();
        dao.close();
        return count;
    }

    /** The lock list from its intent: the lock advertises, the user taps its row; the unlock dialog. */
    private Dialog tapLock(Intent intent, SmartLockStandIn lock) {
        list = Robolectric.buildActivity(BluetoothListActivity.class, intent).setup().get();
        lock.advertise();
        idle();
        shadowOf((ListView) list.findViewById(R.id.list_bluetooth)).performItemClick(0);
        idle();
        Dialog unlock = ShadowDialog.getLatestDialog();
        // After idling, the tap has both connected to the lock and shown this dialog.
        assertTrue(unlock.isShowing());
        return unlock;
    }

    @Test
    public void rentFromMainScreenOpensLockAndSavesRide() throws Exception {
        depositPaidUser();
        SmartLockStandIn lock = SmartLockStandIn.install("BG100001", "AA:BB:CC:DD:EE:01");
        // A row for another MAC is stored before the rental; the later count of 1 shows that it is
        // gone and only the rented lock is kept.
        SmartLockDevice stale = new SmartLockDevice();
        stale.setMac("AA:BB:CC:DD:EE:09");
        DeviceDao dao = new DeviceDao(new BeeGoingDbHelper(RuntimeEnvironment.getApplication()));
        dao.insert(stale);
        dao.close();

        // Bluetooth off: the system prompt; once the user turns it on, the lock list
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With Bluetooth off, the button asks the system to enable it instead of opening the list.
        main.findViewById(R.id.img_bluetooth).performClick();
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on, then the enable result is fed back by hand; only then does
        // main start the lock list.
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothListActivity.class.getName(), next.getComponent().getClassName());

        Dialog unlock = tapLock(next, lock);
        // The tap only connects; the lock opens when the dialog's open button is pressed.
        assertTrue(lock.isConnected());
        assertFalse(lock.isOpen());
        unlock.findViewById(R.id.text_openlock).performClick();
        // The dialog closes once the rental is accepted, which leaves the lock open and an order
        // with status "10" for that bike.
        TestSupport.await(() -> !unlock.isShowing());
        assertTrue(lock.isOpen());
        assertEquals("BG100001", AppConfig.currentOrder.getBikeNbr());
        assertEquals("10", AppConfig.currentOrder.getStatus());
        assertEquals("BG100001", AppConfig.rentedLock.getName());
        assertEquals(1, storedLocks());
        assertEquals("BG100001", server.user(PHONE).getJSONObject("order").getString("bikeNbr"));

        // the rider shuts the lock: its unasked status updates the lock, no new unlock dialog
        Dialog shown = ShadowDialog.getLatestDialog();
        lock.close();
        idle();
        assertEquals(SmartLockDevice.LockState.LOCK, AppConfig.rentedLock.getState());
        // The latest dialog being the same object means no dialog was shown since the lock closed.
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bluetoothButtonGates() throws Exception {
        server = TestSupport.startServer();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds the userStatus to set (null means logged out), the expected dialog text,
        // and the screen its confirm button opens. Statuses "2" and "3" give the same deposit
        // prompt.
        Object[][] gates = {
                {null, "请先登录", PersonalLoginActivity.class},
                {"1", "请先进行身份认证", PersonalQualificationActivity.class},
                {"2", "租车押金不足，请进行押金充值", PersonalRechargeActivity.class},
                {"3", "租车押金不足，请进行押金充值", PersonalRechargeActivity.class}};
        for (Object[] gate : gates) {
            // The first row stays logged out; each later row logs in and then overrides the
            // status.
            if (gate[0] != null) {
                TestSupport.logIn(server, PHONE);
                AppConfig.userStatus = (String) gate[0];
            }
            main.findViewById(R.id.img_bluetooth).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(gate[1], ((TextView) info.findViewById(R.id.text_info)).getText().toString());
            // getNextStartedActivity also removes the start it returns, so each row checks only
            // the screen its own confirm opened.
            info.findViewById(R.id.text_sure).performClick();
            assertEquals(((Class<?>) gate[2]).getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // deposit paid: straight to the lock list
        AppConfig.balance = new BigDecimal("299.00");
        // With a balance set, the same button skips every dialog and opens the list at once.
        main.findViewById(R.id.img_bluetooth).performClick();
        assertEquals(BluetoothListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsEachSmartLockOnce() throws Exception {
        server = TestSupport.startServer();
        SmartLockStandIn first = SmartLockStandIn.install("BG100001", "AA:BB:CC:DD:EE:01");
        SmartLockStandIn second = SmartLockStandIn.install("BG100002", "AA:BB:CC:DD:EE:02");
        list = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
        first.advertise();
        // The third device, under a different name, gets no row.
        SmartLockStandIn.install("MI Band", "AA:BB:CC:DD:EE:03").advertise();
        second.advertise();
        // A second advert from the first lock must not add a row.
        first.advertise();
        idle();
        ListView rows = list.findViewById(R.id.list_bluetooth);
        assertEquals(2, rows.getAdapter().getCount());
        // Rows keep the order of first sighting, so the second lock sits at index 1.
        assertEquals("BG100002", ((SmartLockDevice) rows.getAdapter().getItem(1)).getName());
    }

    @Test
    public void listFillsOnceBluetoothHasTurnedOn() throws Exception {
        server = TestSupport.startServer();
        SmartLockStandIn lock = SmartLockStandIn.install("BG100001", "AA:BB:CC:DD:EE:01");
        // Only create() runs here, so the adapter can be put into its turning-on state before
        // start and resume.
        ActivityController<BluetoothListActivity> screen = Robolectric.buildActivity(BluetoothListActivity.class).create();
        // Bluetooth was off: the adapter is still turning on when the screen starts.
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // With always-available scanning off and the adapter still turning on, the screen cannot
        // scan when it starts.
        adapter.setBleScanAlwaysAvailable(false);
        adapter.setState(BluetoothAdapter.STATE_TURNING_ON);
        list = screen.start().postCreate(null).resume().visible().get();
        adapter.setState(BluetoothAdapter.STATE_ON);
        // The test sends the STATE_ON broadcast itself; that broadcast is what lets the list start
        // scanning before the lock advertises.
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        lock.advertise();
        idle();
        assertEquals(1, ((ListView) list.findViewById(R.id.list_bluetooth)).getAdapter().getCount());
    }

    @Test
    public void unlockDialogCountsDownShowsAgreementAndCancelDisconnects() throws Exception {
        depositPaidUser();
        SmartLockStandIn lock = SmartLockStandIn.install("BG100001", "AA:BB:CC:DD:EE:01");
        Dialog unlock = tapLock(null, lock);
        TextView open = unlock.findViewById(R.id.text_openlock);
        // Waits until the open button's text holds digits, meaning the countdown has started.
        TestSupport.await(() -> !open.getText().toString().replaceAll("\\D", "").isEmpty());
        // Strips every non-digit, so a text reading 298 seconds yields 298.
        int left = Integer.parseInt(open.getText().toString().replaceAll("\\D", ""));
        assertEquals(list.getString(R.string.main_open, left), open.getText().toString());
        // The countdown starts at 300, and the test allows up to ten seconds to pass before the
        // read.
        assertTrue(left > 290 && left <= 300);

        unlock.findViewById(R.id.text_agreement).performClick();
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The agreement link opens the web page at docBaseUrl followed by "rent".
        assertEquals(AppConfig.docBaseUrl + "rent", page.getStringExtra("url"));

        // The other button cancels: it disconnects, closes the list, and leaves the server with no
        // order.
        unlock.findViewById(R.id.text_another).performClick();
        idle();
        assertFalse(unlock.isShowing());
        assertFalse(lock.isConnected());
        assertTrue(list.isFinishing());
        assertNull(server.user(PHONE).optJSONObject("order"));
    }

    @Test
    public void backOnUnlockDialogDisconnects() throws Exception {
        depositPaidUser();
        SmartLockStandIn lock = SmartLockStandIn.install("BG100001", "AA:BB:CC:DD:EE:01");
        Dialog unlock = tapLock(null, lock);
        // A back press is dispatched as the full down and up pair; the dialog must then disconnect
        // and close the list, as cancel does.
        unlock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        unlock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(unlock.isShowing());
        assertFalse(lock.isConnected());
        assertTrue(list.isFinishing());
    }

    @Test
    public void refusedOrFailedRentalLeavesLockShut() throws Exception {
        depositPaidUser();
        // the server knows no bike BG999999: refused, disconnected, dialogs closed
        SmartLockStandIn unknown = SmartLockStandIn.install("BG999999", "AA:BB:CC:DD:EE:09");
        Dialog unlock = tapLock(null, unknown);
        unlock.findViewById(R.id.text_openlock).performClick();
        TestSupport.await(() -> !unlock.isShowing());
        // A bike the server does not know gives the vehicle-unavailable toast, and the dialog and
        // list both close.
        assertEquals("车辆不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(unknown.isOpen());
        assertFalse(unknown.isConnected());
        assertTrue(list.isFinishing());
        assertNull(AppConfig.currentOrder);

        // the server unreachable: network problem, the lock stays shut
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        // Installed after the base URL change, so the rental request for this lock cannot reach
        // the server.
        SmartLockStandIn lock = SmartLockStandIn.install("BG100001", "AA:BB:CC:DD:EE:01");
        Dialog second = tapLock(null, lock);
        second.findViewById(R.id.text_openlock).performClick();
        TestSupport.await(() -> list.getString(R.string.network_problem).equals(ShadowToast.getTextOfLatestToast()));
        // the loading dialog closes; the unlock dialog stays for another try
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(second.isShowing());
        assertFalse(lock.isOpen());
        assertNull(AppConfig.currentOrder);
        // Neither failed rental stored a lock row.
        assertEquals(0, storedLocks());
    }
}
