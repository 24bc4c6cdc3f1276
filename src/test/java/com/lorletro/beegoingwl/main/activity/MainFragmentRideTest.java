/*
 * Drives a bike ride end to end on the main screen. ride() starts an AppServer and logs in; rent()
 * pays the deposit, opens a SmartLockStandIn through the bluetooth lock list, then builds
 * MainActivity. The tests advance looper time, backdate the ride on the server, shut the lock and
 * tap the return or repair button. They then check the dialogs and toasts, AppConfig's order and
 * lock fields, and the server's records. The server, lock and mainScreen fields are filled by ride
 * and rent and read by the helpers.
 */
package com.lorletro.beegoingwl.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RideStep;
import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.main.bluetooth.BluetoothListActivity;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;
import com.lorletro.beegoingwl.personal.activity.PersonalLoginActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.AppServer;
import standin.SmartLockStandIn;

/** A ride on the main screen: its timer and lock poll, the return and the repair during a ride. */
@RunWith(RobolectricTestRunner.class)
// Robolectric marks windows visible only with real graphics; a Chronometer ticks only in a visible window.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentRideTest {
    /**
     * PHONE is the rider in every test. NO_NETWORK is the toast the tests wait for once the base
     * URL points at a closed port.
     */
    private static final String PHONE = "13800000002", NO_NETWORK = "网络异常，请检查网络";
    private AppServer server;
    private SmartLockStandIn lock;
    /**
     * Kept so closedMainScreenPollsNoMore can take the main screen through pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> mainScreen;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /** A logged-in rider on bikeNbr, its lock open. */
    private MainActivity ride(String bikeNbr) throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        // rent needs the session that logIn has just set up.
        return rent(bikeNbr);
    }

    /** Rents the bike on the lock list (the lock opens), then shows the main screen. Needs a session. */
    private MainActivity rent(String bikeNbr) {
        // rent is also called after a login through the login screen
        // (longRideWithWelcomeCouponGoesToPay), so it pays the deposit itself rather than leaving
        // that to ride().
        server.payDeposit(PHONE);
        lock = SmartLockStandIn.install(bikeNbr, "AA:BB:CC:DD:EE:02");
        ActivityController<BluetoothListActivity> list = Robolectric.buildActivity(BluetoothListActivity.class).setup();
        // The lock advertises after the list is set up; idling then lets it appear as the first
        // row, which the click at index 0 picks.
        lock.advertise();
        idle();
        shadowOf((ListView) list.get().findViewById(R.id.list_bluetooth)).performItemClick(0);
        idle();
        // The dialog's open-lock button. The lock opens asynchronously, hence the await on
        // lock.isOpen.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_openlock).performClick();
        TestSupport.await(lock::isOpen);
        // The list is torn down before MainActivity is built, so the main screen is the one left
        // running during the ride.
        list.pause().stop().destroy();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        return mainScreen.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and waits for the dialog holding viewId. */
    private static Dialog tapForDialog(View view, int viewId) {
        // Remembering the dialog from before the tap lets the wait tell a fresh dialog from one
        // already on screen, such as an earlier return dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        // The new dialog must also be showing and contain viewId. Another dialog shown first
        // therefore does not end the wait, and the tap's server call has time to answer.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /** The rider shuts the lock. */
    private void close() {
        lock.close();
        // Idling lets the main thread handle the lock's closed state before the next tap.
        idle();
    }

    /** The lock shut, the bluetooth button: order/renting and its dialog. */
    private Dialog closeAndReturn(MainActivity main, int viewId) {
        close();
        // img_bluetooth is the return button. It shows a dialog only once the lock is shut; with
        // the lock open it gives only a toast, as checked at 305–306.
        return tapForDialog(main.findViewById(R.id.img_bluetooth), viewId);
    }

    @Test
    public void rideShowsTimeAndCostThenReturnsFreeUnderFiveMinutes() throws Exception {
        MainActivity main = ride("BG100001");
        assertEquals(View.VISIBLE, main.findViewById(R.id.lin_chronometer).getVisibility());
        // Three and a half minutes later: whole minutes ridden, times the unit price (0.5).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(210));
        assertEquals("3", text(main.findViewById(R.id.chronometer)));
        assertEquals("1.5", text(main.findViewById(R.id.text_cost)));

        main.findViewById(R.id.img_bluetooth).performClick();
        assertEquals("还车前请上锁", ShadowToast.getTextOfLatestToast());

        Dialog back = closeAndReturn(main, R.id.text_topay);
        assertEquals("您租车总费用为:", text(back, R.id.text_costmind));
        // Under five minutes the fee is 0.00 and the coupon row is hidden, even though the running
        // meter showed 1.5.
        assertEquals("0.00元", text(back, R.id.text_cost));
        assertEquals(View.GONE, back.findViewById(R.id.lin_isusecoupon).getVisibility());
        back.findViewById(R.id.text_topay).performClick();
        // currentOrder goes null once the server accepts the return; the free-ride notice is the
        // dialog shown after that.
        TestSupport.await(() -> AppConfig.currentOrder == null);
        assertEquals("您本次租车时间在5分钟以内，本次免费，欢迎再次租车！", text(ShadowDialog.getLatestDialog(), R.id.text_info));
        assertEquals(View.GONE, main.findViewById(R.id.lin_chronometer).getVisibility());
        assertEquals("0", server.user(PHONE).getString("unPayOrderFlag"));
        // The return also disconnects the lock and clears AppConfig.rentedLock.
        assertFalse(lock.isConnected());
        assertNull(AppConfig.rentedLock);
    }

    @Test
    public void longRideWithWelcomeCouponGoesToPay() throws Exception {
        server = TestSupport.startServer();
        // The login screen loads the new user's welcome coupon.
        PersonalLoginActivity login = Robolectric.buildActivity(PersonalLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText(PHONE);
        login.findViewById(R.id.btn_sendverifycode).performClick();
        TestSupport.await(() -> server.codeFor(PHONE) != null);
        ((EditText) login.findViewById(R.id.edit_verifycode)).setText(server.codeFor(PHONE));
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.await(() -> AppConfig.loggedIn);
        MainActivity main = rent("BG100001");
        // Backdating the ride by 10 minutes on the server gives 10 × 0.5 = 5.00, the fee checked
        // at 337.
        server.backdateRide(PHONE, 10);

        Dialog back = closeAndReturn(main, R.id.text_topay);
        assertEquals("10分钟", text(back, R.id.text_renttime));
        assertEquals("5.00元", text(back, R.id.text_cost));
        // Tapping the coupon row applies the welcome coupon, so the pay screen asks 3.00, which is
        // 2.00 less than 5.00.
        back.findViewById(R.id.lin_isusecoupon).performClick();
        back.findViewById(R.id.text_topay).performClick();
        // unpaidOrderFlag "1" marks a return the server accepted with money still owed; main then
        // starts the pay screen.
        TestSupport.await(() -> "1".equals(AppConfig.unpaidOrderFlag));
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(MainPayActivity.class.getName(), pay.getComponent().getClassName());
        MainPayActivity screen = Robolectric.buildActivity(MainPayActivity.class, pay).setup().get();
        assertEquals("支付金额：3.00元", text(screen.findViewById(R.id.text_deposit)));
        JSONObject user = server.user(PHONE);
        assertEquals("0", user.getString("unUsedCouponFlag"));
        // The server marks the coupon used and moves the order to status "20", the same status the
        // billed repair ends with.
        assertEquals("20", user.getJSONObject("order").getString("status"));
    }

    @Test
    public void farFromRoadRidesToItOrReturnsHereAndContinueRidingUnlocks() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the ride, so the fixes below reach the app.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // For BG100004 at these fixes, the return ends in the off-road dialog (text_dismiss)
        // instead of the pay dialog.
        MainActivity main = ride("BG100004");
        // GPS fixes, a second apart.
        Location fix = TestSupport.gpsFix(39.9150, 116.4060);
        // Four fixes a second of looper time apart. The same fix object is restamped with the
        // current wall-clock and elapsed times each round, and a copy is delivered each time.
        for (int i = 0; i < 4; i++) {
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(new Location(fix));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        server.backdateRide(PHONE, 10);

        Dialog far = closeAndReturn(main, R.id.text_dismiss);
        assertTrue(text(far, R.id.text_info).startsWith("您现在的位置不在还车道路上"));
        // text_sure picks riding to the road: the lock opens again so the rider can go there.
        far.findViewById(R.id.text_sure).performClick();
        TestSupport.await(lock::isOpen);
        // The route search's answer (AMap's server) as the fragment's listener gets it.
        RideStep step = new RideStep();
        step.setAction("左转");
        step.setRoad("一号路");
        LatLonPoint from = new LatLonPoint(39.9150, 116.4060), to = new LatLonPoint(39.9120, 116.3990);
        step.setPolyline(Arrays.asList(from, to));
        RidePath path = new RidePath();
        path.setSteps(Arrays.asList(step));
        RideRouteResult route = new RideRouteResult();
        route.setPaths(Arrays.asList(path));
        route.setStartPos(from);
        route.setTargetPos(to);
        ((MainFragment) main.getFragmentManager().findFragmentById(R.id.main_fragment)).onRideRouteSearched(route, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> titles = ((MapView) main.findViewById(R.id.map)).getMap().getMapScreenMarkers().stream()
                .map(Marker::getTitle).collect(Collectors.toList());
        // The list of titles is the failure message, showing which markers were drawn if the check
        // fails.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("起点", "终点", "方向:左转\n道路:一号路")));

        far = closeAndReturn(main, R.id.text_dismiss);
        // text_dismiss returns the bike here with a surcharge: 5.00 for 10 minutes plus the 2.0
        // over-return fee gives 7.00.
        far.findViewById(R.id.text_dismiss).performClick();
        Dialog back = ShadowDialog.getLatestDialog();
        assertEquals("您租车总费用为(其中超还车费用为2.0元）:", text(back, R.id.text_costmind));
        assertEquals("7.00元", text(back, R.id.text_cost));
        // text_continue reopens the lock and closes the dialog. The order stays at status "10",
        // the status it keeps while riding (as also checked at 452).
        back.findViewById(R.id.text_continue).performClick();
        TestSupport.await(lock::isOpen);
        assertFalse(back.isShowing());
        assertEquals("10", server.user(PHONE).getJSONObject("order").getString("status"));
    }

    @Test
    public void lockPollNoticesADroppedLinkAndTheLockIsReturnedOnceBackInRange() throws Exception {
        MainActivity main = ride("BG100001");
        SmartLockDevice device = AppConfig.rentedLock;
        // walkAway drops the bluetooth link; the device loses its authorisation at once, and the
        // await waits for main's lock poll to mark it visible.
        lock.walkAway();
        idle();
        assertFalse(device.isAuthorized());
        TestSupport.await(device::isVisible);
        // With the link down, the return button gives the same toast as with the lock open.
        main.findViewById(R.id.img_bluetooth).performClick();
        assertEquals("还车前请上锁", ShadowToast.getTextOfLatestToast());

        // comeBack restores the link; once it is connected again the usual return goes through and
        // disconnects it.
        lock.comeBack();
        idle();
        assertTrue(lock.isConnected());
        closeAndReturn(main, R.id.text_topay).findViewById(R.id.text_topay).performClick();
        TestSupport.await(() -> AppConfig.currentOrder == null);
        assertFalse(lock.isConnected());
    }

    @Test
    public void closedMainScreenPollsNoMore() throws Exception {
        ride("BG100001");
        SmartLockDevice device = AppConfig.rentedLock;
        // The main screen is destroyed first, so nothing of it should still be polling when the
        // lock drops.
        mainScreen.pause().stop().destroy();
        // Were it still polling, the poll would mark the dropped lock visible.
        lock.walkAway();
        idle();
        // A real 1.5 s pause, followed by idling, gives any poll still scheduled the time to run
        // and post its result.
        Thread.sleep(1500);
        idle();
        assertFalse(device.isVisible());
    }

    @Test
    public void rideToRoadBeforeAnyFixStillUnlocks() throws Exception {
        // No GPS fix is fed here, unlike farFromRoad...; choosing to ride to the road must still
        // reopen the lock.
        MainActivity main = ride("BG100004");
        closeAndReturn(main, R.id.text_dismiss).findViewById(R.id.text_sure).performClick();
        TestSupport.await(lock::isOpen);
    }

    @Test
    public void returnSurvivesNetworkFailuresAndRefusals() throws Exception {
        MainActivity main = ride("BG100001");
        // The reachable base URL is kept so the test can switch between it and the closed port 1.
        String url = AppConfig.apiBaseUrl;
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        close();
        // A return tap with the server unreachable gives only the network toast and no dialog.
        main.findViewById(R.id.img_bluetooth).performClick();
        TestSupport.await(() -> NO_NETWORK.equals(ShadowToast.getTextOfLatestToast()));

        AppConfig.apiBaseUrl = url;
        // The return dialog is fetched while the server is reachable; the connection is cut only
        // before the payment tap.
        Dialog back = tapForDialog(main.findViewById(R.id.img_bluetooth), R.id.text_topay);
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        ShadowToast.reset();
        back.findViewById(R.id.text_topay).performClick();
        TestSupport.await(() -> NO_NETWORK.equals(ShadowToast.getTextOfLatestToast()));
        // A failed confirmation leaves the order at "10" and the lock connected, so the ride is
        // not ended on the phone.
        assertEquals("10", AppConfig.currentOrder.getStatus());
        assertTrue(lock.isConnected());

        // The ride ended elsewhere (a call of the test's own): the server refuses the return.
        AppConfig.apiBaseUrl = url;
        // The test ends the ride on the server itself. AppConfig.currentOrder is still set, so the
        // next tap reaches the server, which refuses it.
        HttpClient.postRequest("bike/returnBike", "{\"userId\":\"" + AppConfig.userId + "\"}");
        main.findViewById(R.id.img_bluetooth).performClick();
        TestSupport.await(() -> "没有进行中的订单".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lock.isConnected());
    }

    /** Repair during a ride: the lock must be closed; then repair (billed after 5 minutes) or ride on. */
    @Test
    public void repairWhileRidingOverFiveMinutesIsBilled() throws Exception {
        MainActivity main = ride("BG100001");
        main.findViewById(R.id.img_repair).performClick();
        // Repair, like return, needs the lock shut first and otherwise only toasts.
        assertEquals("报修前请上锁", ShadowToast.getTextOfLatestToast());
        close();
        // Backdating by 10 minutes puts the repair past the five-minute limit, so it is billed.
        server.backdateRide(PHONE, 10);

        repair(main);
        Dialog billed = ShadowDialog.getLatestDialog();
        assertTrue(text(billed, R.id.text_info).startsWith("您好，车辆是在5分钟后进行报修的"));
        billed.findViewById(R.id.text_sure).performClick();
        Dialog back = ShadowDialog.getLatestDialog();
        // After a billed repair the return dialog has no continue option; the fee is 10 × 0.5 =
        // 5.00.
        assertEquals(View.GONE, back.findViewById(R.id.text_continue).getVisibility());
        assertEquals("5.00元", text(back, R.id.text_cost));
        back.findViewById(R.id.text_topay).performClick();
        assertEquals(MainPayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(lock.isConnected());
        assertNull(AppConfig.rentedLock);
        JSONObject report = server.repairs().getJSONObject(0);
        assertEquals("BG100001", report.getString("bikeNbr"));
        // repairCode "2" comes from the second fault-type row that repair() taps; the bike number
        // is the ride's.
        assertEquals("2", report.getString("repairCode"));
        assertEquals("20", server.user(PHONE).getJSONObject("order").getString("status"));
    }

    @Test
    public void repairWhileRidingUnderFiveMinutesIsFreeAndContinueUnlocks() throws Exception {
        MainActivity main = ride("BG100001");
        close();
        Dialog ask = tapForDialog(main.findViewById(R.id.img_repair), R.id.text_dismiss);
        // Under five minutes the repair prompt's dismiss button offers to go on renting, and
        // tapping it reopens the lock.
        assertEquals("继续租车", text(ask, R.id.text_dismiss));
        ask.findViewById(R.id.text_dismiss).performClick();
        TestSupport.await(lock::isOpen);

        close();
        repair(main);
        Dialog free = ShadowDialog.getLatestDialog();
        assertEquals("感谢报修，为您带来不便很抱歉,本次租车免费，欢迎再次租车", text(free, R.id.text_info));
        free.findViewById(R.id.text_sure).performClick();
        // A free repair ends the ride on the phone: no current order or rented lock, the lock
        // disconnected and no unpaid order on the server.
        assertNull(AppConfig.currentOrder);
        assertNull(AppConfig.rentedLock);
        assertFalse(lock.isConnected());
        assertEquals("0", server.user(PHONE).getString("unPayOrderFlag"));
    }

    /** Repair button, "去报修": the form (the ride's bike number, fixed), the second fault type, its answer back. */
    private void repair(MainActivity main) {
        // text_sure in the repair prompt starts RepairAddActivity for a result.
        tapForDialog(main.findViewById(R.id.img_repair), R.id.text_sure).findViewById(R.id.text_sure).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Request code 4 is the one main uses for the repair form; receiveResult at 520 matches
        // the answer to this request by its intent.
        assertEquals(4, request.requestCode);
        RepairAddActivity repair = Robolectric.buildActivity(RepairAddActivity.class, request.intent).setup().get();
        assertEquals("BG100001", text(repair.findViewById(R.id.edit_bikenumber)));
        assertFalse(repair.findViewById(R.id.edit_bikenumber).isEnabled());
        ((ListView) repair.findViewById(R.id.list_repairtype)).getChildAt(1).performClick();
        repair.findViewById(R.id.btn_submit).performClick();
        TestSupport.await(repair::isFinishing);
        // The repair screen is built separately, so its result code and intent are handed to main
        // by hand; idling then runs main's handling of them.
        shadowOf(main).receiveResult(request.intent, shadowOf(repair).getResultCode(), shadowOf(repair).getResultIntent());
        idle();
    }
}
