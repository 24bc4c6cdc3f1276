/*
 * Shows the splash layout, restores a saved session from the "userInfo" preferences into
 * AppConfig's static fields, and after 2.5 seconds routes the user. Without a stored user id and
 * login flag it opens the login screen at once. Otherwise FetchUserTask posts the id to
 * "user/getUser"; onPostExecute copies the reply into AppConfig (coupons, unpaid order, balances,
 * user fields), saves the session and opens the main screen, or clears the in-memory session and
 * opens login when the state isn't "1". A failed request or unparsable reply still opens the main
 * screen. Any "receiver" bundle from the launching intent is passed on, and the splash always
 * finishes.
 */
package com.lorletro.beegoingwl.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.personal.activity.PersonalLoginActivity;
import com.lorletro.beegoingwl.personal.model.UserProfile;
import com.lorletro.beegoingwl.personal.model.WalletInfo;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    private Handler handler = null;

    /**
     * Keys must match those written by saveSession. Missing values default to empty text, except
     * token, which defaults to "123456789", and isLogin, which defaults to false.
     */
    private void loadSession() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        if (sharedPreferences != null) {
            AppConfig.phoneNumber = sharedPreferences.getString("phone", "").trim();
            AppConfig.token = sharedPreferences.getString("token", "123456789").trim();
            AppConfig.userId = sharedPreferences.getString("userid", "").trim();
            AppConfig.userStatus = sharedPreferences.getString("userStatus", "").trim();
            AppConfig.userType = sharedPreferences.getString("userType", "").trim();
            AppConfig.loggedIn = sharedPreferences.getBoolean("isLogin", false);
        }
    }

    /**
     * commit writes synchronously on the calling thread, here the UI thread inside onPostExecute,
     * and isLogin is always stored as true.
     */
    private void saveSession(String phone, String token, String userId, String userStatus, String userType) {
        SharedPreferences userInfo = getApplicationContext().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString("phone", phone);
        editor.putString("token", token);
        editor.putString("userid", userId);
        editor.putString("userStatus", userStatus);
        editor.putString("userType", userType);
        editor.putBoolean("isLogin", true);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.loadSession();
        // The Handler belongs to the main thread, so the delayed runnable runs on the UI thread,
        // where startActivity and AsyncTask.execute can be called.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both a non-empty stored user id and the login flag are needed; if either is
                // missing, the user goes to login.
                if (Validator.isNotEmpty(AppConfig.userId) && AppConfig.loggedIn) {
                    // Built by concatenation, so a stored id of 42 gives {"userId":"42"}.
                    String body = "{\"userId\":\"" + AppConfig.userId + "\"}";
                    new FetchUserTask().execute(body);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, PersonalLoginActivity.class);
                    intent.putExtra("fromSplash", true);

                    // Passes the caller's "receiver" bundle on unchanged, exactly as onPostExecute
                    // does on its paths.
                    if (getIntent().getBundleExtra("receiver") != null){
                        intent.putExtra("receiver", getIntent().getBundleExtra("receiver"));
                    }

                    // CLEAR_TOP together with finish() removes the splash, so back does not return
                    // to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }, 2500);
    }

    /**
     * Raw AsyncTask: its parameter is the JSON body string, and the result is whatever
     * HttpClient.postRequest returns, checked later with toString.
     */
    private class FetchUserTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return HttpClient.postRequest("user/getUser", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object response) {
            Intent intent = new Intent();
            // null, "" and "error" all count as a failed request and lead to the main screen with
            // a network notice.
            if (response != null && !"".equals(response) && !"error".equals(response)) {
                try {
                    JSONObject result = new JSONObject(response.toString());
                    // Any required key missing below makes getString throw JSONException, which
                    // jumps to the catch; AppConfig fields set before the throw keep their new
                    // values.
                    if ("1".equals(result.getString("state"))) {
                        // get data
                        JSONObject data = new JSONObject(result.getString("data"));

                        // get share coupon flag
                        AppConfig.shareCouponFlag = data.getString("shareCouponFlag");

                        // get coupons
                        if ("1".equals(data.getString("unUsedCouponFlag"))) {
                            // Each coupon is stored as a UserProfile. AppConfig.coupons is set to
                            // an empty list first, so a coupon that fails to parse leaves coupons
                            // empty instead of holding the earlier list.
                            List<UserProfile> userProfileList = new ArrayList<>();
                            // get array and parse
                            JSONArray couponArray = data.getJSONArray("coupons");
                            AppConfig.coupons = new ArrayList<>();
                            for (int i = 0; i < couponArray.length(); i++) {
                                JSONObject coupon = (JSONObject) couponArray.get(i);
                                UserProfile userProfile = new UserProfile();
                                userProfile.setCouponAmount(coupon.getString("couponAmount"));
                                userProfile.setCouponDuration(coupon.getString("couponDuration"));
                                userProfile.setCouponType(coupon.getString("couponType"));
                                userProfile.setLimitAmount(coupon.getString("limitAmount"));
                                userProfile.setLimitDuration(coupon.getString("limitDuration"));
                                userProfile.setLimitDateFrom(coupon.getString("limiteDateFrom"));
                                userProfile.setLimitDateTo(coupon.getString("limiteDateTo"));
                                userProfile.setUserId(coupon.getString("userId"));
                                userProfile.setUserCouponId(coupon.getString("userCouponId"));
                                userProfileList.add(userProfile);
                            }
                            // coupons is replaced only when unUsedCouponFlag is "1";
                            // otherwise it keeps its earlier value.
                            AppConfig.coupons = userProfileList;
                        }

                        // get unpay order
                        if (!data.isNull("unPayOrderFlag")) {
                            // When unPayOrderFlag is absent or null, both unpaidOrderFlag and
                            // currentOrder keep their earlier values.
                            AppConfig.unpaidOrderFlag = data.getString("unPayOrderFlag");
                            // A flag other than "1" updates unpaidOrderFlag but leaves
                            // currentOrder as it was.
                            if ("1".equals(data.getString("unPayOrderFlag"))) {
                                // The unpaid order is kept in a WalletInfo: lat and lng only
                                // when present.
                                JSONObject order = new JSONObject(data.getString("order"));
                                WalletInfo wallet = new WalletInfo();
                                wallet.setAmount(order.getString("amount"));
                                wallet.setBikeNbr(order.getString("bikeNbr"));

                                if (!order.isNull("lat")) {
                                    wallet.setLat(order.getString("lat"));
                                }
                                if (!order.isNull("lng")) {
                                    wallet.setLng(order.getString("lng"));
                                }

                                wallet.setOrderNbr(order.getString("orderNbr"));
                                // getLong and getDouble also accept numeric strings, such as
                                // "1500"; non-numeric text throws JSONException.
                                wallet.setOrderTime(order.getLong("orderTime"));
                                wallet.setRentDuration(order.getString("rentDuration"));
                                wallet.setUserId(order.getString("userId"));
                                wallet.setStatus(order.getString("status"));
                                wallet.setRentUnitPrice(order.getDouble("rentUnitPrice"));
                                AppConfig.currentOrder = wallet;
                            }
                        }

                        // user info
                        String phone = data.getString("phone");
                        // phone, token, userId and userType are required. userStatus,
                        // unBackDespositOrderFlag, deposit and lockDeposit are optional and keep
                        // their previous values when absent or null.
                        String token = data.getString("token");
                        String currUserId = data.getString("userId");
                        if (!data.isNull("userStatus")) {
                            AppConfig.userStatus = data.getString("userStatus");
                        }
                        String user_type = data.getString("userType");
                        if (!data.isNull("unBackDespositOrderFlag")) {
                            AppConfig.unBackDepositOrderFlag = data.getString("unBackDespositOrderFlag");
                        }
                        if (!data.isNull("deposit")) {
                            // The server's "deposit" goes into AppConfig.balance, and
                            // "lockDeposit" into AppConfig.deposit. BigDecimal keeps the text's
                            // scale, so "99.00" stays 99.00.
                            AppConfig.balance = new BigDecimal(data.getString("deposit"));
                        }
                        if (!data.isNull("lockDeposit")) {
                            AppConfig.deposit = new BigDecimal(data.getString("lockDeposit"));
                        }

                        AppConfig.phoneNumber = phone;
                        AppConfig.token = token;
                        AppConfig.userId = currUserId;
                        AppConfig.userType = user_type;
                        AppConfig.loggedIn = true;

                        // save session
                        saveSession(phone, token, currUserId, AppConfig.userStatus, user_type);
                        // saveSession stores AppConfig.userStatus, which may still be the value
                        // loaded at startup if the reply left it out.
                        intent.setClass(SplashActivity.this, MainActivity.class);
                    } else {
                        // Resets the in-memory session to the defaults loadSession uses for empty
                        // preferences; the stored preferences are left unchanged, so the next
                        // launch loads them again.
                        AppConfig.phoneNumber = "";
                        AppConfig.token = "123456789";
                        AppConfig.userId = "";
                        AppConfig.userStatus = "";
                        AppConfig.userType = "";
                        AppConfig.loggedIn = false;

                        // If "msg" is missing, getString throws, and the catch sends the user to
                        // the main screen, not login, even though the session was already cleared.
                        String message = result.getString("msg");
                        ToastUtil.show(getApplicationContext(), message);
                        intent.setClass(SplashActivity.this, PersonalLoginActivity.class);
                        intent.putExtra("fromSplash", true);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(getApplicationContext(), R.string.network_problem);
                    // A parse failure routes to MainActivity, keeping any AppConfig values set
                    // before the exception.
                    intent.setClass(SplashActivity.this, MainActivity.class);
                }
            } else {
                ToastUtil.show(getApplicationContext(), R.string.network_problem);
                intent.setClass(SplashActivity.this, MainActivity.class);
            }

            if (getIntent().getBundleExtra("receiver") != null){
                intent.putExtra("receiver", getIntent().getBundleExtra("receiver"));
            }

            // Same clear-top and finish step as the direct login path, so the splash never stays
            // on the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
