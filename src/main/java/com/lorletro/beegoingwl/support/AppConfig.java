/*
 * Holds process-wide mutable state shared by screens and support classes through public static
 * volatile fields. These cover server base URLs, the login session (token, userId, loggedIn),
 * profile details, wallet amounts, order flags, the selected Bluetooth lock and one-shot flags
 * such as needVersionCheck. volatile makes each single read or write visible across threads, for
 * example to the AsyncTask worker in HttpClient that reads token and userId. It does not combine
 * several writes into one atomic change.
 */
package com.lorletro.beegoingwl.support;

import android.bluetooth.BluetoothDevice;

import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;
import com.lorletro.beegoingwl.personal.model.UserProfile;
import com.lorletro.beegoingwl.personal.model.WalletInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AppConfig
{
    /**
     * Relative paths such as "common/version" are appended by plain string concatenation, so this
     * value must end with "/".
     */
    public static volatile String apiBaseUrl = "https://www.app-server.example/beego/app/";
    public static volatile String docBaseUrl = "https://www.app-server.example//beego/static/doc/";
    public static volatile String logoUrl = "https://www.app-server.example/beego/static/img/mfcy-app-logo.png";
    public static volatile BluetoothDevice bluetoothDevice = null;
    public static volatile SmartLockDevice rentedLock = null;
    public static volatile boolean loggedIn = false;
    /**
     * token and userId are sent as headers and folded into the signature of every postRequest and
     * uploadFile call.
     */
    public static volatile String token = "123456789";
    public static volatile String userId = "";
    public static volatile List<UserProfile> coupons = new ArrayList<UserProfile>();
    public static volatile WalletInfo currentOrder = null;
    public static volatile String userStatus = "";

    /**
     * The string constructor keeps a scale of 1, so the value prints as 0.0.
     */
    public static volatile BigDecimal balance = new BigDecimal("0.0");
    public static volatile BigDecimal deposit = new BigDecimal("0.0");
    public static volatile boolean depositFlag = false;
    public static volatile boolean beanFlag = false;
    /**
     * Starts true and is cleared by MainActivity once a version reply carrying a state field
     * arrives.
     */
    public static volatile boolean needVersionCheck = true;

    public static volatile String realName;
    public static volatile String idCardNumber;
    public static volatile String avatarUrl;
    public static volatile String userName;
    public static volatile String phoneNumber;
    public static volatile String userType;
    public static volatile String shareCouponFlag;
    public static volatile String unpaidOrderFlag;
    public static volatile String unBackDepositOrderFlag;
    public static volatile boolean wxPayPending = false;
    public static volatile boolean wxPaySuccess = false;
}
