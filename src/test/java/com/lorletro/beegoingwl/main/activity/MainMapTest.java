/*
 * Checks the map on MainActivity. A GPS fix centres and zooms the camera and brings up the nearby
 * seed bikes. During a ride, the return roads replace the bikes. Repeated locate taps keep a
 * single location request. With GPS off, a prompt leads to settings. locate() feeds fixes through
 * the shadow LocationManager and advances the looper until a condition holds, because the location
 * SDK and the server answer off the main thread. Markers are counted through markerTitles at zoom
 * 13, so all four seed bikes fall on screen.
 */
package com.lorletro.beegoingwl.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.main.model.OrderInfo;
import com.lorletro.beegoingwl.personal.model.WalletInfo;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainMapTest {
    /** A GPS fix (WGS-84) at the centre of the server's seed bikes. */
    private static final double LAT = 39.9104, LNG = 116.4000;
    /**
     * A field initializer, so each test instance starts a server before any activity is built;
     * tearDown resets it after each test.
     */
    private final AppServer server = TestSupport.startServer();
    private final LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /** Feeds GPS fixes, as a receiver with satellites does while time passes, until the condition holds. */
    private void locate(Callable<Boolean> until) throws Exception {
        Location fix = TestSupport.gpsFix(LAT, LNG);
        // A 10 s real-time limit: the loop fails with a message instead of hanging when no fix
        // gets through.
        long end = System.currentTimeMillis() + 10000;
        while (!until.call()) {
            assertTrue("no fix reached the map", System.currentTimeMillis() < end);
            // Each round advances 2 s of looper time, restamps the fix and delivers it. The 50 ms
            // sleep lets the location SDK's own thread pass the fix on before the looper is idled
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Asserts the map is centred on the fix (as the map shows it, GCJ-02) at the zoom level. */
    private static void assertCentred(AMap aMap, float zoom) throws Exception {
        // The map uses GCJ-02, so the expected centre is the GPS fix converted by AMap's
        // CoordinateConverter; raw LAT/LNG would not match within 1e-5.
        DPoint here = new CoordinateConverter(RuntimeEnvironment.getApplication())
                .from(CoordinateConverter.CoordType.GPS).coord(new DPoint(LAT, LNG)).convert();
        assertEquals(here.getLatitude(), aMap.getCameraPosition().target.latitude, 1e-5);
        assertEquals(here.getLongitude(), aMap.getCameraPosition().target.longitude, 1e-5);
        assertEquals(zoom, aMap.getCameraPosition().zoom, 0.01);
    }

    private static AMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** The titles of the markers the user sees with the map zoomed out over the whole area. */
    private static Set<String> markerTitles(AMap aMap) {
        // getMapScreenMarkers returns only markers on screen, so the camera zooms out first.
        // Markers with no title are skipped, and the TreeSet drops duplicate titles.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(13));
        Set<String> titles = new TreeSet<>();
        for (Marker marker : aMap.getMapScreenMarkers()) {
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void aFixCentresTheMapAndShowsNearbyBikesAndTheLocateButtonComesBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AMap aMap = map(activity);
        // The first fix zooms the camera to 17. The bike markers come later, after the server
        // answers, hence the second locate.
        locate(() -> aMap.getCameraPosition().zoom == 17);
        assertCentred(aMap, 17);
        locate(() -> markerTitles(aMap).size() == 4);
        assertEquals(Set.of("BG100001", "BG100002", "BG100003", "BG100004"), markerTitles(aMap));

        // The camera is moved away and zoomed out. Tapping locate recentres it on the last fix at
        // zoom 17 at once, without a new fix.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.95, 116.45), 12));
        activity.findViewById(R.id.img_location).performClick();
        assertCentred(aMap, 17);
    }

    @Test
    public void duringARideTheReturnRoadsReplaceTheBikes() throws Exception {
        // The session and deposit are needed for the bike/rent call below.
        TestSupport.logIn(server, "13800000003");
        server.payDeposit("13800000003");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AMap aMap = map(main.get());
        locate(() -> markerTitles(aMap).size() == 4);

        // A ride starts (stored as the lock list stores it) and the rider comes back to the map.
        JSONObject ride = new JSONObject(HttpClient.postRequest("bike/rent", "{\"userId\":\""
                + AppConfig.userId + "\",\"bikeNbr\":\"BG100001\",\"blueToothBattery\":\"90\"}")).getJSONObject("data");
        WalletInfo wallet = new WalletInfo();
        wallet.setOrderNbr(ride.getString("orderNbr"));
        wallet.setOrderTime(ride.getLong("orderTime"));
        wallet.setStatus(ride.getString("status"));
        wallet.setRentUnitPrice(ride.getDouble("rentUnitPrice"));
        AppConfig.currentOrder = wallet;
        main.pause().resume();
        assertTrue(markerTitles(aMap).isEmpty());

        // Nothing public lists a map's polylines: read the roads the fragment drew them from.
        MainFragment fragment = (MainFragment) main.get().getFragmentManager().findFragmentById(R.id.main_fragment);
        // roadList is private, so it is read by reflection; locate keeps feeding fixes until the
        // fragment has filled it.
        Field roadList = MainFragment.class.getDeclaredField("roadList");
        roadList.setAccessible(true);
        locate(() -> roadList.get(fragment) != null);
        @SuppressWarnings("unchecked")
        List<List<OrderInfo>> roads = (List<List<OrderInfo>>) roadList.get(fragment);
        // Two roads, the first with three points starting at longitude 116.3950, as the server
        // returned them.
        assertEquals(2, roads.size());
        assertEquals(3, roads.get(0).size());
        assertEquals(116.3950, roads.get(0).get(0).getLongitude(), 1e-9);
        assertTrue(markerTitles(aMap).isEmpty());
    }

    @Test
    public void locateTappedBeforeAFixKeepsOneLocationRequest() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three taps before any fix has arrived.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.img_location).performClick();
        }
        // The location SDK asks the system for fixes from its own thread.
        TestSupport.await(() -> !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The extra half second gives any further requests from the SDK's thread time to register
        // before they are counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void withGpsOffItPromptsAndLocatesOnceTheRiderTurnsItOn() throws Exception {
        // GPS is off before the activity is created, so the prompt appears during setup.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("请先打开GPS！", ((TextView) prompt.findViewById(R.id.text_info)).getText().toString());
        prompt.dismiss();
        // Once the first prompt is dismissed, tapping locate shows the prompt again.
        activity.findViewById(R.id.img_location).performClick();
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // text_sure closes the prompt and opens the system location settings for a result.
        prompt.findViewById(R.id.text_sure).performClick();
        assertFalse(prompt.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // GPS is switched on in the settings; the server cannot be reached when the fix comes.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The server is unreachable, so the fix still centres the map but the bike fetch fails
        // with the network_problem toast.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        // The settings screen returns RESULT_CANCELED, as leaving it with back would. The provider
        // is now on, so locating goes ahead.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AMap aMap = map(activity);
        locate(() -> ShadowToast.getTextOfLatestToast() != null);
        assertCentred(aMap, 17);
        assertEquals(activity.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
    }
}
