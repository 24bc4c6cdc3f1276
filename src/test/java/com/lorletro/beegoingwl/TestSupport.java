package com.lorletro.beegoingwl;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lorletro.beegoingwl.personal.model.UserProfile;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.AppServer;

/** What the tests share: the server stand-in, a logged-in session, waiting for AsyncTask work. */
public final class TestSupport {
    private static final String DEFAULT_API_BASE_URL = AppConfig.apiBaseUrl;

    private TestSupport() {
    }

    /** Starts the server stand-in and points the app at it. */
    public static AppServer startServer() {
        AppServer server = AppServer.start();
        AppConfig.apiBaseUrl = server.baseUrl();
        return server;
    }

    /** Signs the phone's user up on the server and leaves the session as a login does. */
    public static JSONObject logIn(AppServer server, String phone) throws Exception {
        JSONObject user = server.signUp(phone);
        AppConfig.phoneNumber = phone;
        AppConfig.token = user.getString("token");
        AppConfig.userId = user.getString("userId");
        AppConfig.userStatus = user.getString("userStatus");
        AppConfig.userType = user.getString("userType");
        AppConfig.balance = new BigDecimal(user.getString("deposit"));
        AppConfig.deposit = new BigDecimal(user.getString("lockDeposit"));
        AppConfig.loggedIn = true;
        return user;
    }

    /** Rents BG100001 through the server, moves its start back and returns it: returnBike's data. */
    public static JSONObject ride(AppServer server, String phone, int minutes, String couponId) throws Exception {
        JSONObject rent = new JSONObject(HttpClient.postRequest("bike/rent",
                "{\"userId\":\"" + AppConfig.userId + "\",\"bikeNbr\":\"BG100001\",\"blueToothBattery\":\"90\"}"));
        if (!"1".equals(rent.getString("state"))) {
            throw new AssertionError(rent.toString());
        }
        server.backdateRide(phone, minutes);
        return new JSONObject(HttpClient.postRequest("bike/returnBike", "{\"userId\":\"" + AppConfig.userId
                + "\",\"usedCoupon\":\"" + (couponId == null ? "0" : "1") + "\",\"couponId\":\""
                + (couponId == null ? "" : couponId) + "\"}")).getJSONObject("data");
    }

    /** A GPS fix as a receiver with satellites gives it: AMap's location SDK drops ones that look mocked. */
    public static Location gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(50);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        return fix;
    }

    /** Idles the main looper until the condition holds: AsyncTask work runs on real threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stops the server and puts back the AppConfig statics a test may have changed. */
    public static void reset(AppServer server) {
        if (server != null) {
            server.stop();
        }
        AppConfig.apiBaseUrl = DEFAULT_API_BASE_URL;
        AppConfig.bluetoothDevice = null;
        AppConfig.rentedLock = null;
        AppConfig.loggedIn = false;
        AppConfig.token = "123456789";
        AppConfig.userId = "";
        AppConfig.coupons = new ArrayList<UserProfile>();
        AppConfig.currentOrder = null;
        AppConfig.userStatus = "";
        AppConfig.balance = new BigDecimal("0.0");
        AppConfig.deposit = new BigDecimal("0.0");
        AppConfig.needVersionCheck = true;
        AppConfig.phoneNumber = null;
        AppConfig.userType = null;
        AppConfig.shareCouponFlag = null;
        AppConfig.unpaidOrderFlag = null;
        AppConfig.unBackDepositOrderFlag = null;
        AppConfig.wxPayPending = false;
        AppConfig.wxPaySuccess = false;
    }
}
