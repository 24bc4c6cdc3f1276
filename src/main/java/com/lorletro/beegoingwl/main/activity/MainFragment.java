/*
 * Shows the rider's position on an AMap map, loads nearby bikes or return roads from the server,
 * and drives renting, returning and repairing through a Bluetooth smart lock. The first location
 * fix after a reset posts the position to BikeListTask or RoadAreaTask, whose results draw markers
 * or polylines and set mapMode. onClick branches on shared AppConfig state (login, user status,
 * currentOrder, rentedLock, unpaidOrderFlag) and opens dialogs, other screens or
 * RentingStatusTask, which leads through showBackInfoDialog to ReturnBikeTask. LockPollTask checks
 * the lock manager on a Timer thread and reports to SmartLockHandler on the main thread.
 * onCreateView must fill the view, map and lock fields before onResume uses them.
 */
package com.lorletro.beegoingwl.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.main.bluetooth.BluetoothListActivity;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol.LockCommand;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockManager;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.database.BeeGoingDbHelper;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.database.DeviceDao;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.service.SmartLockService;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.service.SmartLockServiceHolder;
import com.lorletro.beegoingwl.main.model.LocationInfo;
import com.lorletro.beegoingwl.main.model.OrderInfo;
import com.lorletro.beegoingwl.personal.activity.PersonalLoginActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalMyRoutesActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalQualificationActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalRechargeActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.RideRouteOverlay;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.DialogHelper;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for five roles: its three buttons' clicks, AMap location fixes,
 * marker clicks, the map's location source (activate hands it the map's listener) and route search
 * results. All of these callbacks share the fields below, so a change in one flow, for example to
 * firstLocation or mapMode, changes what the others do next.
 */
public class MainFragment extends Fragment implements OnClickListener, AMapLocationListener, AMap.OnMarkerClickListener,
        LocationSource, RouteSearch.OnRouteSearchListener {

    /**
     * 是否为前台
     */
    public static boolean isForeground = false;

    /**
     * Bluetooth lock manager.
     */
    private SmartLockManager smartLockManager = null;

    /**
     * Smart lock listener.
     */
    private LockListenerImpl lockListener = null;

    /**
     * Smart lock service.
     */
    private SmartLockService smartLockService = null;

    /**
     * The polling timer.
     */
    private Timer pollTimer = null;

    /**
     * The polling task.
     */
    private LockPollTask pollTask = null;

    /**
     * Polling flag.
     */
    private boolean polling = true;

    /**
     * Handler.
     */
    private SmartLockHandler lockHandler = null;

    /**
     * Last locked position.
     */
    private int lockedPosition = -1;

    /**
     * 定位类
     */
    private AMapLocationClient locationClient = null;
    /**
     * 定位参数
     */
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();
    /**
     * 是否第一次定位
     */
    private boolean firstLocation = true;
    /**
     * 纬度
     */
    private double latitude = 39.90886910690000;
    /**
     * 经度
     */
    private double longitude = 116.3973823161;
    /**
     * 地图的预设层级
     */
    private float zoomLevel = 17f;
    /**
     * 位置变化监听器
     */
    private LocationSource.OnLocationChangedListener locationListener = null;
    /**
     * 视图组件
     */
    private View rootView;
    /**
     * 定位按钮
     */
    private ImageButton locationButton, bluetoothButton, repairButton;
    /**
     * 地图视图
     */
    private MapView mapView;
    /**
     * 地图管理器
     */
    private AMap aMap;
    /**
     * 行程路线
     */
    private RouteSearch routeSearch;
    /**
     * 骑行路线结果
     */
    private RideRouteResult rideRouteResult;
    /**
     * 加载对话框
     */
    private Dialog loadingDialog, infoDialog = null;
    /**
     * 提示对话框
     */
    private AlertDialog alertDialog = null;
    /**
     * 计时和费用显示
     */
    private LinearLayout chronometerLayout;
    /**
     * Shows whole minutes of the current rental: onResume sets its base from the order time and
     * its tick listener replaces the formatted time with a minute count.
     */
    private Chronometer chronometer;
    /**
     * Holds the running cost, written by the chronometer tick as minutes times the order's unit
     * price through costFormat, so it has one decimal place.
     */
    private TextView costText;
    /**
     * 蓝牙相关
     */
    private BluetoothManager bluetoothManager;
    /**
     * Set once in initBluetooth; isBluetoothEnabled reads a fresh adapter from the system service
     * on each call instead of this field.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * 单车列表
     */
    private List<LocationInfo> bikeList = null;
    /**
     * 路线列表
     */
    private List<List<OrderInfo>> roadList = null;
    /**
     * 最后一次的定位信息
     */
    private AMapLocation lastLocation = null;
    /**
     * 标识是否正在报修
     */
    private boolean repairPending = false;
    /**
     * 骑行的分钟数
     */
    private long rentMinutes = 0;
    /**
     * 地图的显示模式 1 单车， 2 车道， 0 默认
     */
    private int mapMode = 0;

    /**
     * 初始化成员变量
     */
    private void initViews() {
        // rootView must already be inflated, so this is only called from onCreateView after the
        // inflate. Each button is wired to this fragment, and onClick tells them apart by view id.
        locationButton = (ImageButton) rootView.findViewById(R.id.img_location);
        bluetoothButton = (ImageButton) rootView.findViewById(R.id.img_bluetooth);
        repairButton = (ImageButton) rootView.findViewById(R.id.img_repair);
        locationButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);

        // The timer row starts hidden or shown by the layout; onResume shows it only during a
        // rental with status "10", and the return and repair paths hide it again.
        chronometerLayout = (LinearLayout) rootView.findViewById(R.id.lin_chronometer);
        chronometer = (Chronometer) rootView.findViewById(R.id.chronometer);

        // costText is written by the chronometer tick listener set in onResume and by
        // tickRunnable.
        costText = (TextView) rootView.findViewById(R.id.text_cost);
    }

    /**
     * Send message.
     *
     * @param what message type.
     * @param arg1 message extra data.
     */
    private void sendLockMessage(int what, int arg1) {
        // Message.obtain takes a message from the shared pool already aimed at lockHandler.
        // Because lockHandler is built on the main thread in initBluetooth, sendToTarget makes
        // handleMessage run there, even when this is called from the Timer thread in LockPollTask.
        // lockHandler must exist before polling starts, which onCreateView guarantees by calling
        // initBluetooth first.
        Message msg = Message.obtain(lockHandler);
        msg.what = what;
        msg.arg1 = arg1;
        msg.sendToTarget();
    }

    /**
     * 显示提示信息对话框
     */
    private void showInfoDialog(Context context, boolean bShowMind, boolean bOneBtn, String info,
                                OnClickListener leftListener, OnClickListener rightListener, String leftStr, String rightStr) {
        // Each call builds a new dialog and overwrites the shared infoDialog field. The click
        // listeners passed in call infoDialog.dismiss(), so they close whichever dialog was
        // created most recently, which is the one they belong to as long as no second dialog opens
        // before the click.
        infoDialog = new Dialog(context, R.style.CustomDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_infoshow, null);
        TextView infoMind = (TextView) view.findViewById(R.id.text_infomind);
        TextView textInfo = (TextView) view.findViewById(R.id.text_info);
        TextView dismiss = (TextView) view.findViewById(R.id.text_dismiss);
        View lineView = view.findViewById(R.id.view_line);
        TextView sure = (TextView) view.findViewById(R.id.text_sure);

        // bShowMind only decides whether the extra heading text in the layout is visible; the
        // message itself is always set from info below.
        if (bShowMind) {
            infoMind.setVisibility(View.VISIBLE);
        } else {
            infoMind.setVisibility(View.GONE);
        }

        // In one-button mode only the confirm view is shown and it gets leftListener and leftStr;
        // rightListener and rightStr are ignored. In two-button mode the confirm view gets the
        // left pair and the dismiss view gets the right pair. A null or empty label keeps the text
        // from the layout.
        if (bOneBtn) {
            dismiss.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            sure.setVisibility(View.VISIBLE);

            sure.setOnClickListener(leftListener);

            if (leftStr != null && !"".equals(leftStr)) {
                sure.setText(leftStr);
            }
        } else {
            dismiss.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            sure.setVisibility(View.VISIBLE);

            sure.setOnClickListener(leftListener);
            dismiss.setOnClickListener(rightListener);

            if (leftStr != null && !"".equals(leftStr)) {
                sure.setText(leftStr);
            }
            if (rightStr != null && !"".equals(rightStr)) {
                dismiss.setText(rightStr);
            }
        }

        // The message is set after the button setup, so the same layout serves every prompt in
        // this class.
        textInfo.setText(info);
        infoDialog.setContentView(view);
        // Touching outside the dialog does not close it, so the user has to choose one of the
        // buttons, whose listeners do the dismissing.
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.show();
    }

    /**
     * 初始化蓝牙服务
     */
    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is kept for reference; the enable checks later in the class read it again
        // through isBluetoothEnabled.
        bluetoothAdapter = bluetoothManager.getAdapter();
        // The service may not be available yet. smartLockManager then stays null, onResume
        // skips registering the lock listener and the lock poll does nothing.
        smartLockService = SmartLockServiceHolder.getInstance().getService();
        // The lock manager is taken only from a service that already exists; with no service, the
        // button handlers that call smartLockManager assume a manager is present.
        if (smartLockService != null) {
            smartLockManager = smartLockService.getLockManager();
        }
        // Listener and handler are created whether or not the service exists, so onResume's null
        // check on smartLockManager is the only guard before registration.
        lockListener = new LockListenerImpl();
        lockHandler = new SmartLockHandler();
        // Marks the service active while this screen exists; onDestroy sets it inactive and
        // onResume sets it active again.
        if (smartLockService != null) {
            smartLockService.setActive(true);
        }
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // Map styling and listener wiring run once per aMap; later calls to initMap only repeat
        // the GPS check and location start below.
        if (aMap == null) {
            aMap = mapView.getMap();
            // 自定义系统定位小蓝点
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));// 设置小蓝点的图标
            myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
            myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
            aMap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的
            // Location
            // Style
            aMap.setLocationSource(this);// 设置定位监听
            // 是否显示定位图层
            aMap.setMyLocationEnabled(true);
            // UiSettings hides the built-in locate button, zoom and scale controls, because this
            // screen has its own locate button, and moves the logo to the bottom left.
            UiSettings settings = aMap.getUiSettings();
            // 实现LocationSource接口
            aMap.setLocationSource(this);
            // 设置默认定位按钮是否显示
            settings.setMyLocationButtonEnabled(false);
            // 设置地图的缩放控件的显示与隐藏
            settings.setZoomControlsEnabled(false);
            // 设置地图的Logo的位置
            settings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
            // 设置地图的比例尺控件的显示与隐藏
            settings.setScaleControlsEnabled(false);
            // 显示定位图层
            aMap.setMyLocationEnabled(true);
            //设置markerTag监听事件
            aMap.setOnMarkerClickListener(this);
        }

        // Both branches make the same choice: with GPS off the user is sent to the settings
        // prompt, and with GPS on continuous location starts at once.
        if (AppConfig.currentOrder == null) {
            // GPS未开启时提示打开
            if (!isGpsEnabled()) {
                promptOpenGps();
            } else {
                startLocation();
            }
        } else {
            if (!isGpsEnabled()) {
                promptOpenGps();
            } else {
                startLocation();
            }
        }
    }

    /**
     * 开启定位
     */
    private void startLocation() {
        // One client is reused for the fragment's lifetime; onDestroy stops and destroys it. The
        // listener is re-set on every start, which is harmless because it is always this fragment.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getActivity());
        }
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置为高精度定位模式
        locationOption = new AMapLocationClientOption();
        // Continuous updates every 2000 ms with mock locations refused. Each call builds a new
        // option set and restarts the one client.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否返回地址信息
        locationOption.setNeedAddress(true);
        // 设置是否只定位一次
        locationOption.setOnceLocation(false);
        // 设置是否强制刷新WIFI
        locationOption.setWifiActiveScan(true);
        // 是否允许模拟位置
        locationOption.setMockEnable(false);
        // 设置定位间隔,单位毫秒
        locationOption.setInterval(2000);
        // 给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    /**
     * 弹出提示窗口，提示用户打开GPS
     */
    private void promptOpenGps() {
        // The single button opens the system location settings with request code 10;
        // onActivityResult starts location on return, but only if GPS is then on.
        showInfoDialog(getActivity(), false, true, "请先打开GPS！", new OnClickListener() {
            public void onClick(View arg0) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The dialog is closed after the settings screen is launched, through the shared
                // infoDialog field that showInfoDialog just set.
                startActivityForResult(gpsOptionsIntent, 10);
                infoDialog.dismiss();
            }
        }, null, "确定", null);
    }

    /**
     * 请求启用蓝牙
     */
    private void requestBluetoothEnable() {
        // This asks the system to show its Bluetooth enable prompt; the result returns to
        // onActivityResult under the code chosen below.
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The request code depends on whether an order exists. onActivityResult opens the scan
        // list for 1 and starts polling for 2.
        if (AppConfig.currentOrder != null) {
            startActivityForResult(enableIntent, 2);
        } else {
            startActivityForResult(enableIntent, 1);
        }
    }

    /**
     * 蓝牙可用标记
     *
     * @return true 表示蓝牙已开启
     */
    private boolean isBluetoothEnabled() {
        // Reads the adapter fresh each time instead of using the bluetoothAdapter field, so the
        // answer reflects the current radio state.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        boolean ret = false;
        // A null adapter means the device has no Bluetooth, and the method returns false just as
        // it does when Bluetooth is off.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
        } else {
            // Device supports Bluetooth
            if (!mBluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled
                ret = false;
            } else {
                // Bluetooth enabled
                ret = true;
            }
        }
        // Callers treat false as "ask to enable", which passes through requestBluetoothEnable and
        // onActivityResult.
        return ret;
    }

    /**
     * 启动轮询任务
     */
    private void startPolling() {
        // A cancelled Timer cannot be scheduled again, so every start cancels the old timer and
        // task and builds new ones. This keeps a single poll loop alive even though onResume, the
        // button handlers and request code 2 all call this. Each start also watches for a dropped
        // lock again.
        stopPolling();
        // Setting polling back to true undoes the stop that LockPollTask applies after it reports
        // a device.
        polling = true;
        // Resetting to -1 lets SmartLockHandler act on the next message 10; without it, only the
        // first report in the fragment's life would be handled.
        lockedPosition = -1;
        pollTimer = new Timer();
        pollTask = new LockPollTask();
        // First run after 1000 ms, then every 1000 ms, on the Timer's own background thread, so
        // LockPollTask must not touch views directly.
        pollTimer.schedule(pollTask, 1000, 1000);
    }

    /**
     * 停止轮询任务
     */
    private void stopPolling() {
        // Both cancels are needed: the Timer's cancel stops its thread and any future runs, while
        // the task's cancel stops that task. Calling either again has no effect, so stopPolling
        // can be called when nothing is running.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (pollTask != null) {
            pollTask.cancel();
        }
    }

    /**
     * 显示还车信息对话框
     *
     * @param strTime     租车时间
     * @param strTimeMind 费用提示
     * @param strPrice    费用
     * @param isExceed    是否只能去支付
     * @param isGift      未使用
     */
    private void showBackInfoDialog(Context context, String strTime, String strTimeMind,
                                    String strPrice, final boolean isExceed, final boolean isGift) {
        // Shows the rental time and price and offers a coupon, continuing the ride, and paying. It
        // is used from RentingStatusTask with isExceed false and from the late repair path with
        // isExceed true.
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        // A one-element array lets the anonymous click listeners flip and read the coupon choice
        // while the local variable stays final.
        final boolean[] bIsUseCoupon = {false};
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_backinfo, null);
        // 租车时间和费用
        TextView renttime = (TextView) view.findViewById(R.id.text_renttime);
        TextView costMind = (TextView) view.findViewById(R.id.text_costmind);
        TextView cost = (TextView) view.findViewById(R.id.text_cost);
        // 是否使用优惠券
        LinearLayout isUseCouponLayout = (LinearLayout) view.findViewById(R.id.lin_isusecoupon);
        final ImageView isUseCoupon = (ImageView) view.findViewById(R.id.img_isusecoupon);
        // 是否继续
        TextView isBack = (TextView) view.findViewById(R.id.text_continue);
        // 去支付
        TextView goPay = (TextView) view.findViewById(R.id.text_topay);
        View lineView = view.findViewById(R.id.view_line);
        renttime.setText(strTime);
        costMind.setText(strTimeMind);
        // strPrice is shown as received from the server with the currency unit appended; it is not
        // reformatted with costFormat.
        cost.setText(strPrice + "元");
        // The coupon row is shown only when coupons has at least one entry. The flag can
        // only become true through this row, so get(0) in the pay handler always has an element.
        if (AppConfig.coupons != null && AppConfig.coupons.size() > 0) {
            isUseCouponLayout.setVisibility(View.VISIBLE);
            isUseCouponLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles both the check image and the flag, so the picture always
                    // matches what the pay handler reads.
                    if (!bIsUseCoupon[0]) {
                        isUseCoupon.setImageResource(R.mipmap.check);
                        bIsUseCoupon[0] = true;
                    } else {
                        isUseCoupon.setImageResource(R.mipmap.nocheck);
                        bIsUseCoupon[0] = false;
                    }
                }
            });
        } else {
            isUseCouponLayout.setVisibility(View.GONE);
        }

        // With isExceed the continue option and its divider are hidden, leaving only the pay
        // button, which then opens MainPayActivity without a return request.
        if (isExceed) {
            lineView.setVisibility(View.GONE);
            isBack.setVisibility(View.GONE);
        } else {
            isBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Continuing the ride sets device 0's action to UNLOCK and reports an
                    // SM_UNLOCK response to the manager; it needs a registered device at index 0.
                    smartLockManager.getDevice(0).action = SmartLockDevice.LockState.UNLOCK;
                    smartLockManager.notifyDeviceResponse(smartLockManager.getDevice(0), LockProtocol.LockCommand.SM_UNLOCK);
                    dialog.dismiss();
                }
            });
        }
        goPay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 1使用优惠券，0不使用优惠券
                String isUseCoupon = "0";
                // 优惠券ID
                String couponId = "";
                // Example: a ticked coupon whose id is c9 and userId u1 produce the body
                // {"userId":"u1","usedCoupon":"1","couponId":"c9"}; unticked gives usedCoupon "0"
                // and an empty couponId.
                if (bIsUseCoupon[0]) {
                    isUseCoupon = "1";
                    couponId = AppConfig.coupons.get(0).getUserCouponId();
                }
                // Only the coupon choice is computed before this branch; when isExceed is true it
                // is not sent anywhere, since only the return request carries it.
                if (isExceed) {
                    startActivity(new Intent(getActivity(), MainPayActivity.class));
                } else {
                    // The loading dialog is shown before the request and ReturnBikeTask closes it
                    // on each of its result paths.
                    loadingDialog.show();
                    // 返回单车
                    StringBuilder strBodyFinish = new StringBuilder();
                    strBodyFinish.append("{\"userId\":\"").append(AppConfig.userId).append("\",")
                            .append("\"usedCoupon\":\"").append(isUseCoupon).append("\",")
                            .append("\"couponId\":\"").append(couponId).append("\"}");
                    new ReturnBikeTask().execute(strBodyFinish.toString());
                }
                // The summary dialog closes on either branch, after payment has been launched or
                // the return request sent.
                dialog.dismiss();
            }
        });
        // The dialog is a local here, not infoDialog, so showing it does not disturb listeners
        // that dismiss through that field.
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /* (non Javadoc)
     *
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setup order matters: the view is inflated first because initViews and the map lookup
        // read from rootView, and initMap needs mapView to have had onCreate before it calls
        // getMap.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Built once and reused; the button handler and the return tasks show and dismiss this
        // same instance.
        loadingDialog = new DialogHelper(getActivity()).createMessageDialog(getString(R.string.addCon_isLoading));
        // 初始化成员变量
        initViews();
        mapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs each lifecycle call forwarded; this one is matched by onResume, onPause,
        // onSaveInstanceState and onDestroy below.
        mapView.onCreate(savedInstanceState);
        // Ride route results from calculateRideRouteAsyn come back to onRideRouteSearched on this
        // fragment.
        routeSearch = new RouteSearch(getActivity());
        routeSearch.setRouteSearchListener(this);
        // 初始化蓝牙服务
        initBluetooth();
        // 初始化地图
        initMap();

        return rootView;
    }

    /**
     * Bluetooth smart lock listener.
     */
    private class LockListenerImpl implements SmartLockManager.SmartLockListener {

        @Override
        public void onStarted() {
        }

        /**
         * When a lock was disconnected from Bluetooth, we need REMOVE the device.
         */
        @Override
        public void onDeviceRemoved(SmartLockDevice device) {

            // A removed lock is deleted from the local database first and then from the manager,
            // so a restart does not reload it. The helper and DAO are opened and closed per call.
            BeeGoingDbHelper mOpenHelper = new BeeGoingDbHelper(getActivity());
            DeviceDao deviceDao = new DeviceDao(mOpenHelper);
            deviceDao.delete(device);
            deviceDao.close();

            // Removing the device here brings getDeviceCount back to zero, after which
            // LockPollTask re-adds AppConfig.rentedLock if it is still set.
            smartLockManager.removeDevice(device);
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onDeviceAdded(SmartLockDevice device) {
        }

        @Override
        public void onDeviceResponse(SmartLockDevice device,
                                     LockCommand command) {
        }

        @Override
        public void onDeviceCommand(SmartLockDevice device, LockCommand command) {
            if (command == LockCommand.GET_LOCK_INFO) {
            } else if (command == LockCommand.CONNECTED) {
            } else if (command == LockCommand.DISCONNECT) {
            }
        }
    }

    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    private boolean isGpsEnabled() {
        // Only the GPS provider is checked; network-based location being on does not count as
        // enabled here.
        LocationManager locationManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /* (non Javadoc)
     * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map's own state is saved into the same bundle that onCreateView later passes to
        // mapView.onCreate.
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /* (non Javadoc)
     * @see android.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The location client is stopped before it is destroyed, the lock poll is stopped, and
        // the lock service is marked inactive.
        mapView.onDestroy();
        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        stopPolling();
        if (smartLockService != null) {
            smartLockService.setActive(false);
        }
        super.onDestroy();
    }

    /* (non Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // The static flag is true only between onResume and onPause; being static, one value is
        // shared by all instances.
        isForeground = false;
        mapView.onPause();
        super.onPause();
    }

    /* (non Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        // Map resume comes before the rental check below, since that block may clear the map and
        // restart location.
        mapView.onResume();

        // The service goes back to active on each resume, matching the inactive mark set in
        // onDestroy.
        if (smartLockService != null) {
            smartLockService.setActive(true);
        }

        // The listener is added on every resume, and this class never removes it.
        if (smartLockManager != null && lockListener != null) {
            smartLockManager.addListener(lockListener);
        }

        // A rental counts as active only when logged in with a current order whose status is "10".
        // Then the button shows the lock icon, the timer is shown and polling starts; otherwise
        // the Bluetooth icon and a hidden, stopped timer are shown.
        if (AppConfig.loggedIn && AppConfig.currentOrder != null &&
                "10".equals(AppConfig.currentOrder.getStatus())) {
            // 显示计时和价钱,改变图标
            bluetoothButton.setImageResource(R.mipmap.lock);
            chronometerLayout.setVisibility(View.VISIBLE);
            // mapMode 1 means bike markers are on the map. Now that a rental is active, they are
            // cleared and firstLocation is reset, so the next fix requests return roads instead.
            // clear also drops the location style, which is why it is set again.
            if (1 == mapMode) {
                firstLocation = true;
                aMap.clear();
                MyLocationStyle myLocationStyle = new MyLocationStyle();
                myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));// 设置小蓝点的图标
                myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
                myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
                aMap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的
                // Location
                // Style
                // 开启定位
                startLocation();
            }
            chronometer.setFormat("%s");
            // The base is the current elapsed time minus the value parseTimeMillis gives for the
            // order time. Example: a value of 180000 starts the chronometer at 3:00 and the first
            // text is 180000 / 60000 = 3.
            chronometer.setBase(SystemClock.elapsedRealtime() - Validator.parseTimeMillis(AppConfig.currentOrder.getOrderTime()));
            chronometer.setText(Validator.parseTimeMillis(AppConfig.currentOrder.getOrderTime()) / 60000 + "");
            chronometer.start();
            // Each tick reads the text, skips it if empty or negative, turns it into whole minutes
            // with parseElapsedMinutes, writes that count back and multiplies it by the unit
            // price. Example: 12 minutes at 1.5 shows 12 and cost 18.0.
            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    String strCostTime = chronometer.getText().toString();
                    if (strCostTime == null || "".equals(strCostTime) || "-00".equals(strCostTime) || strCostTime.contains("-")) {
                    } else {
                        long longCostTime = Validator.parseElapsedMinutes(strCostTime);
                        chronometer.setText(longCostTime + "");
                        double d_cost = longCostTime * AppConfig.currentOrder.getRentUnitPrice();
                        costText.setText(costFormat.format(d_cost));
                    }
                }
            });

            // 轮询器
            startPolling();
        } else {
            // 隐藏计时和价钱，改变图标
            bluetoothButton.setImageResource(R.mipmap.bluetooth);
            chronometerLayout.setVisibility(View.GONE);
            chronometer.stop();
            // mapMode 2 means return-road polylines are on the map. With no active rental they are
            // cleared and firstLocation is reset so the next fix loads nearby bikes again.
            if (2 == mapMode) {
                firstLocation = true;
                aMap.clear();
                MyLocationStyle myLocationStyle = new MyLocationStyle();
                myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));// 设置小蓝点的图标
                myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
                myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
                aMap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的
                startLocation();
            }
        }
    }

    /* (non Javadoc)
     * @see android.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same screen is reached from several flows, so the request code alone tells which
        // flow is returning.
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is the Bluetooth prompt with no order; 2 is the same prompt with an
        // order; 3 is a repair with no active rental; 4 is a repair during a rental; 10 is the
        // GPS settings screen.
        switch (requestCode) {
            case 1:
                // The scan list opens only if the user accepted the Bluetooth prompt; a refusal
                // does nothing.
                if (Activity.RESULT_OK == resultCode) {
                    // 蓝牙已开启，跳到扫描界面
                    startActivity(new Intent(getActivity(), BluetoothListActivity.class));
                }
                break;
            // Polling starts whatever the result code, so it also runs if the user refused to
            // enable Bluetooth.
            case 2:
                // 蓝牙一开启就开始定时轮询
                startPolling();

                break;
            case 3:
                // 报修
                if (data != null) {
                    String strResult = data.getStringExtra("result");
                    // Only a "success" result hides the timer and shows the thank-you dialog; any
                    // other value is ignored.
                    if ("success".equals(strResult)) {
                        chronometerLayout.setVisibility(View.GONE);
                        chronometer.stop();
                        showInfoDialog(getActivity(), true, true, "感谢报修，为您带来不便很抱歉，欢迎再次租车", new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                infoDialog.dismiss();
                            }
                        }, null, null, null);
                    }
                }
                break;
            case 4:
                if (data != null) {
                    final String strResult = data.getStringExtra("result");
                    try {
                        // The extra is parsed as JSON; a malformed value lands in the outer catch,
                        // so no dialog is shown and the timer stays as it was.
                        JSONObject obj = new JSONObject(strResult);
                        // 租车时间
                        final int rentDuration = obj.getInt("rentDuration");
                        String strAmount = null;
                        try {
                            // If "amount" is missing, strAmount stays null and the order is not
                            // updated, but the dialogs still run. If only "status" is missing,
                            // amount and duration are already stored when the exception is caught.
                            strAmount = obj.getString("amount");
                            AppConfig.currentOrder.setAmount(strAmount);
                            AppConfig.currentOrder.setRentDuration(rentDuration + "");
                            AppConfig.currentOrder.setStatus(obj.getString("status"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Above 5 the repair counts as a paid ride; 5 or less is free. The value
                        // is used as minutes: 75 gives hour 1 and minute 15, while 60 gives only
                        // an hour part and 0 gives an empty time text.
                        if (rentDuration > 5) {
                            // 报修已结束行程，断开与锁的连接
                            SmartLockDevice device = smartLockManager.getDevice(0);
                            if (device != null) {
                                smartLockManager.notifyDeviceRemoved(device);
                                AppConfig.rentedLock = null;
                                stopPolling();
                            }
                            // strAmount is not final, so it is copied for use inside the listener;
                            // it is null if "amount" was missing.
                            final String finalStrAmount = strAmount;
                            showInfoDialog(getActivity(), true, true, "您好，车辆是在5分钟后进行报修的，需要您支付相关费用，我们会通知相关人员对该车辆进行检修的。给您带来不便很抱歉，欢迎再次租车", new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    infoDialog.dismiss();
                                    // 租车时间和费用
                                    int hour = rentDuration / 60;
                                    int minute = rentDuration % 60;
                                    String strRentTime = "";
                                    if (hour > 0) {
                                        strRentTime = hour + "小时";
                                    }
                                    if (minute > 0) {
                                        strRentTime += minute + "分钟";
                                    }
                                    // isExceed true leaves only the pay button, which opens
                                    // MainPayActivity.
                                    showBackInfoDialog(getActivity(), strRentTime, "租车费用为：", finalStrAmount, true, false);
                                }
                            }, null, "去支付", null);
                        } else {
                            // In the free case the order and unpaid flag are cleared inside the
                            // button handler, not before the dialog as in the paid case.
                            showInfoDialog(getActivity(), true, true, "感谢报修，为您带来不便很抱歉,本次租车免费，欢迎再次租车", new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // The rental state is cleared only when a device is
                                    // registered. With no device, the rented lock, order and
                                    // unpaid flag keep their values after this dialog.
                                    if (smartLockManager.getDeviceCount() > 0) {
                                        SmartLockDevice device = smartLockManager.getDevice(0);
                                        if (device != null) {
                                            smartLockManager.notifyDeviceRemoved(device);
                                            AppConfig.rentedLock = null;
                                            AppConfig.currentOrder = null;
                                            AppConfig.unpaidOrderFlag = "0";
                                            stopPolling();
                                        }
                                    }
                                    infoDialog.dismiss();
                                }
                            }, null, "确定", null);
                        }
                        // These run after either dialog has been shown, hiding the timer once the
                        // result has been parsed.
                        chronometerLayout.setVisibility(View.GONE);
                        chronometer.stop();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 10:
                // Location restarts only if the user actually turned GPS on in the settings
                // screen; otherwise nothing happens until the next prompt.
                if (isGpsEnabled()) {
                    startLocation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null fix is ignored and a fix with a non-zero error code is only logged, so the stored
        // latitude and longitude keep their last good values.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                latitude = amapLocation.getLatitude();
                longitude = amapLocation.getLongitude();
                // Only the first fix after firstLocation is set moves the camera and loads map
                // data; later fixes just update the stored position and the location dot.
                if (firstLocation) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
                            amapLocation.getLatitude(), amapLocation.getLongitude())));
                    firstLocation = false;
                    // 获取当前位置的单车列表或者车道信息,租车
                    StringBuilder strBodyBike = new StringBuilder();
                    // The server gets longitude first. Example: longitude 116.3974 and latitude
                    // 39.9089 give {"location":"116.3974,39.9089"}.
                    strBodyBike.append("{\"location\":\"").append(longitude + "," + latitude).append("\"}");
                    // The same active-rental test as onResume chooses return roads during a rental
                    // and nearby bikes otherwise.
                    if (AppConfig.currentOrder != null && "10".equals(AppConfig.currentOrder.getStatus())) {
                        new RoadAreaTask().execute(strBodyBike.toString());
                    } else {
                        // 获取当前位置的单车列表
                        new BikeListTask().execute(strBodyBike.toString());
                    }
                }
                // lastLocation is the start point for the route planned in RentingStatusTask when
                // the bike is far from a return road.
                lastLocation = amapLocation;
                // locationListener is the map's listener received in activate; until the map calls
                // activate it is null.
                locationListener.onLocationChanged(amapLocation);
                amapLocation.getLocationType();
            } else {
                // 显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("地图错误", "定位失败, 错误码:" + amapLocation.getErrorCode() + ", 错误信息:" + amapLocation.getErrorInfo());
            }
        }
    }

    /* (non Javadoc)
     * @see com.amap.api.maps2d.LocationSource#activate()
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        //变量赋值
        locationListener = listener;
    }

    /* (non Javadoc)
     * @see com.amap.api.maps2d.LocationSource#deactivate()
     */
    @Override
    public void deactivate() {
    }

    /* (non Javadoc)
     *
     * @see com.amap.api.services.route.RouteSearch.OnRouteSearchListener#
     * onRideRouteSearched
     * (com.amap.api.services.route.RideRouteResult, int)
     */
    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errorCode) {
        // Only the first returned path is used.
        if (AMapException.CODE_AMAP_SUCCESS == errorCode) {
            // An empty or null path list leaves the map as it is; only the first path is drawn.
            if (rideRouteResult.getPaths() != null && rideRouteResult.getPaths().size() > 0) {
                this.rideRouteResult = rideRouteResult;
                RidePath ridePath = rideRouteResult.getPaths().get(0);
                // The overlay gets the stored result's start and target, which are the points sent
                // in the RentingStatusTask query.
                RideRouteOverlay rideRouteOverlay = new RideRouteOverlay(getActivity(), aMap, ridePath, this.rideRouteResult.getStartPos(), this.rideRouteResult.getTargetPos());
                // Clearing before adding removes this overlay's earlier drawing before the new
                // path is drawn and the camera fitted to it.
                rideRouteOverlay.clearOverlays();
                // 添加路线的标记和线段
                rideRouteOverlay.addToMap();
                // 显示路径
                rideRouteOverlay.zoomToSpan();
            }
        }
    }

    /* (non Javadoc)
     *
     * @see com.amap.api.services.route.RouteSearch.OnRouteSearchListener#
     * onBusRouteSearched
     * (com.amap.api.services.route.BusRouteResult, int)
     */
    @Override
    public void onBusRouteSearched(BusRouteResult result, int arg1) {
    }

    /* (non Javadoc)
     *
     * @see com.amap.api.services.route.RouteSearch.OnRouteSearchListener#
     * onDriveRouteSearched
     * (com.amap.api.services.route.DriveRouteResult, int)
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int arg1) {
    }

    /* (non Javadoc)
     *
     * @see com.amap.api.services.route.RouteSearch.OnRouteSearchListener#
     * onWalkRouteSearched
     * (com.amap.api.services.route.WalkRouteResult, int)
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int arg1) {
    }

    /* (non Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_location:
                // With GPS on and a fix already taken, the camera recenters on the stored position
                // at zoomLevel; before the first fix, location restarts and the first fix moves
                // the camera itself.
                if (isGpsEnabled()) {
                    if (locationClient == null || firstLocation) {
                        startLocation();
                    } else {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
                    }
                } else {
                    promptOpenGps();
                }
                break;
            // The Bluetooth button is the rent and return button; login means the flag is set and
            // userId is non-empty.
            case R.id.img_bluetooth:
                // 1，已经登录
                if (AppConfig.loggedIn && AppConfig.userId != null && !"".equals(AppConfig.userId)) {
                    // A null or "1" user status leads to identity verification; "2" leads to
                    // recharge; "3" leads to recharge only when balance minus deposit is zero or
                    // less, for example 99 minus 99. Every other case goes on to the scan list.
                    if (AppConfig.currentOrder == null) {
                        // 租车
                        // 1，没有身份认证，跳到身份认证界面
                        // 2，交押金，跳到交押金界面
                        // 3，两个完成后，跳到扫描界面
                        if (AppConfig.userStatus != null && !"1".equals(AppConfig.userStatus)) {
                            // 2,跳到交押金界面
                            if ("2".equals(AppConfig.userStatus)) {
                                showInfoDialog(getActivity(), false, true, "租车押金不足，请进行押金充值", new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        startActivity(new Intent(getActivity(), PersonalRechargeActivity.class));
                                        infoDialog.dismiss();
                                    }
                                }, null, "确定", null);
                            }
                            // 3,押金不足跳到交押金界面
                            else if ("3".equals(AppConfig.userStatus) && (AppConfig.balance.subtract(AppConfig.deposit).doubleValue() <= 0.0)) {
                                showInfoDialog(getActivity(), false, true, "租车押金不足，请进行押金充值", new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        startActivity(new Intent(getActivity(), PersonalRechargeActivity.class));
                                        infoDialog.dismiss();
                                    }
                                }, null, "确定", null);
                            }
                            // 4,跳到扫描界面
                            else {
                                // With Bluetooth already on the scan list opens directly;
                                // otherwise the enable prompt uses request code 1, since no order
                                // exists here.
                                if (isBluetoothEnabled()) {
                                    getActivity().startActivity(new Intent(getActivity(), BluetoothListActivity.class));
                                } else {
                                    requestBluetoothEnable();
                                }
                            }
                        } else {
                            // 1，没有身份认证，跳到身份认证界面
                            showInfoDialog(getActivity(), false, true, "请先进行身份认证", new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    startActivity(new Intent(getActivity(), PersonalQualificationActivity.class));
                                    infoDialog.dismiss();
                                }
                            }, null, "确定", null);
                        }
                    } else {
                        // 租车或还车
                        // 租车
                        if ("10".equals(AppConfig.currentOrder.getStatus())) {
                            // 蓝牙是否启用
                            if (isBluetoothEnabled()) {
                                // 获取当前会话车的信息
                                // 是否有车
                                int count = smartLockManager.getDeviceCount();
                                // Device 0 is taken as the rented lock; a return is attempted only
                                // when it is authorized and reports LOCK.
                                if (count > 0) {
                                    // 车锁了认为是还车
                                    SmartLockDevice device = smartLockManager.getDevice(0);
                                    if (device.isAuthorized() && SmartLockDevice.LockState.LOCK == device.getState()) {
                                        ToastUtil.showToast(getActivity(), "1");
                                        loadingDialog.show();
                                        // 获取车辆租车时间和费用
                                        StringBuilder strBodyRenting = new StringBuilder();
                                        strBodyRenting.append("{\"userId\":\"").append(AppConfig.userId).append("\"}");
                                        // RentingStatusTask asks the server for the rental's time,
                                        // cost and distance to a return road and closes the
                                        // loading dialog shown just before.
                                        new RentingStatusTask().execute(strBodyRenting.toString());
                                    } else {
                                        // An unlocked bike restarts polling so the lock's state is
                                        // watched while the user is asked to lock it.
                                        startPolling();
                                        ToastUtil.showToast(getActivity(), "还车前请上锁");
                                    }
                                } else {
                                    // When the manager has no device but AppConfig still holds the
                                    // rented lock, it is authorized, registered, persisted and
                                    // then polled.
                                    if (AppConfig.rentedLock != null) {
                                        ToastUtil.showToast(getActivity(), "3");
                                        AppConfig.rentedLock.setAuthorized(true);
                                        smartLockManager.addDevice(AppConfig.rentedLock);
                                        // 写入本地数据库
                                        BeeGoingDbHelper mOpenHelper = new BeeGoingDbHelper(getActivity());
                                        DeviceDao deviceDao = new DeviceDao(mOpenHelper);
                                        deviceDao.insert(AppConfig.rentedLock);
                                        deviceDao.close();

                                        startPolling();

                                        ToastUtil.showToast(getActivity(),"还车前请上锁");

                                    } else {
                                        ToastUtil.showToast(getActivity(), "4");
                                        ToastUtil.showToast(getActivity(), "暂无蓝牙锁信息");
                                    }
                                }
                            }
                            // 提示打开蓝牙
                            else {
                                ToastUtil.showToast(getActivity(), "5");
                                // With an order present this uses request code 2, so polling
                                // starts when the user comes back from the prompt.
                                requestBluetoothEnable();
                            }
                        } else if ("1".equals(AppConfig.unpaidOrderFlag) || "20".equals(AppConfig.currentOrder.getStatus())) {
                            showInfoDialog(getActivity(), false, true, "请先将未支付订单支付后才能继续租车", new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    startActivity(new Intent(getActivity(), PersonalMyRoutesActivity.class));
                                    infoDialog.dismiss();
                                }
                            }, null, "确定", null);
                        }
                    }
                }
                // 2,跳到登录界面
                else {
                    // All logged-out clicks end here, whatever the order state.
                    showInfoDialog(getActivity(), false, true, "请先登录", new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            startActivity(new Intent(getActivity(), PersonalLoginActivity.class));
                            infoDialog.dismiss();
                        }
                    }, null, "确定", null);
                }
                break;
            // The repair button opens the repair screen with code 3 when no rental is active, and
            // with code 4 only after the rented lock reports locked.
            case R.id.img_repair:
                // 报修或租车
                // 已经登录
                if (AppConfig.loggedIn && AppConfig.userId != null && !"".equals(AppConfig.userId)) {
                    // 租车中
                    if (AppConfig.currentOrder != null && "10".equals(AppConfig.currentOrder.getStatus())) {
                        // 蓝牙是否启用
                        if (isBluetoothEnabled()) {
                            // 启用  有车
                            if (smartLockManager.getDeviceCount() > 0) {
                                SmartLockDevice device = smartLockManager.getDevice(0);
                                // 判断是否上锁
                                if (device.isAuthorized() && SmartLockDevice.LockState.LOCK == device.getState()) {
                                    // Left opens repair with code 4, whose result onActivityResult
                                    // prices; right unlocks device 0 to keep riding, like the
                                    // continue option in showBackInfoDialog.
                                    showInfoDialog(getActivity(), false, false, "您确定去报修还是继续租车？",
                                            new OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    startActivityForResult(new Intent(getActivity(), RepairAddActivity.class), 4);
                                                    infoDialog.dismiss();
                                                }
                                            }, new OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    smartLockManager.getDevice(0).action = SmartLockDevice.LockState.UNLOCK;
                                                    smartLockManager.notifyDeviceResponse(smartLockManager.getDevice(0), LockProtocol.LockCommand.SM_UNLOCK);
                                                    infoDialog.dismiss();
                                                }
                                            }, "去报修", "继续租车");
                                } else {
                                    // As with returning, an unlocked bike restarts polling and the
                                    // user is asked to lock before repairing.
                                    startPolling();
                                    ToastUtil.showToast(getActivity(), "报修前请上锁");
                                }
                            } else {
                                // This registers, persists and polls the stored lock the same way
                                // as the Bluetooth button's no-device branch.
                                if (AppConfig.rentedLock != null) {
                                    AppConfig.rentedLock.setAuthorized(true);
                                    smartLockManager.addDevice(AppConfig.rentedLock);

                                    BeeGoingDbHelper mOpenHelper = new BeeGoingDbHelper(getActivity());
                                    DeviceDao deviceDao = new DeviceDao(mOpenHelper);
                                    deviceDao.insert(AppConfig.rentedLock);
                                    deviceDao.close();

                                    startPolling();

                                    ToastUtil.showToast(getActivity(), "报修前请上锁");
                                } else {
                                    ToastUtil.showToast(getActivity(), "暂无蓝牙锁信息");
                                }
                            }
                        }
                        // 提示打开蓝牙
                        else {
                            // With an order present, the enable prompt uses request code 2, so
                            // polling starts when the user comes back.
                            repairPending = true;
                            requestBluetoothEnable();
                        }
                    }
                    // 没有租车
                    else {
                        // No active rental means no lock to check, so the repair screen opens
                        // directly under code 3.
                        startActivityForResult(new Intent(getActivity(), RepairAddActivity.class), 3);
                    }
                } else {
                    showInfoDialog(getActivity(), false, true, "请先登录", new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            startActivity(new Intent(getActivity(), PersonalLoginActivity.class));
                            infoDialog.dismiss();
                        }
                    }, null, "确定", null);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Raw AsyncTask: the one parameter is the JSON body from onLocationChanged, and the response
     * string arrives in onPostExecute on the main thread.
     */
    private class BikeListTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread; a null, empty or "error" result is treated below as a
            // network problem.
            return HttpClient.postRequest("bike/bikeList", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // 获取单车列表
            if (result != null && !"".equals(result) && !"error".equals(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // A state of "1" means success; any other state shows the server's "msg" text.
                    if ("1".equals(jsonObject.getString("state"))) {
                        if (jsonObject.getString("data") != null && !"".equals(jsonObject.getString("data"))) {
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                            // An empty array changes nothing: bikeList and mapMode keep their old
                            // values.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // 设置标记，显示单车图标
                                bikeList = new ArrayList<LocationInfo>();
                                // mapMode 1 tells onResume to clear these markers once a rental
                                // starts.
                                mapMode = 1;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = (JSONObject) jsonArray.get(i);
                                    LocationInfo info = new LocationInfo();
                                    info.setAreaId(object.getString("areaId"));
                                    info.setBikeId(object.getString("bikeId"));
                                    info.setBikeNbr(object.getString("bikeNbr"));
                                    info.setLatitude(object.getDouble("lat"));
                                    info.setLongitude(object.getDouble("lng"));
                                    // Each marker's title is the bike number; onMarkerClick
                                    // returns false, so the map's default marker handling applies.
                                    aMap.addMarker(new MarkerOptions()
                                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bike_location))
                                                    .position(new LatLng(info.getLatitude(), info.getLongitude()))
                                                    .title(info.getBikeNbr())
                                    );

                                    bikeList.add(info);
                                }
                            }
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.showToast(getActivity(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.showToast(getActivity(), R.string.network_problem);
            }
        }
    }

    /**
     * Loads return roads for an active rental: data is an array of arrays, and each inner array of
     * point objects becomes one polyline.
     */
    private class RoadAreaTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return HttpClient.postRequest("area/road", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null && !"".equals(result) && !"error".equals(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if ("1".equals(jsonObject.getString("state"))) {
                        if (jsonObject.getString("data") != null && !"".equals(jsonObject.getString("data"))) {
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                            // roadList is replaced even when the array is empty, though mapMode
                            // only changes when there is at least one road.
                            roadList = new ArrayList<List<OrderInfo>>();
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // 设置标记，显示车道信息
                                mapMode = 2;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONArray childrenArray = jsonArray.getJSONArray(i);
                                    List<OrderInfo> list = new ArrayList<OrderInfo>();
                                    // 绘制
                                    PolylineOptions polylineOptions = new PolylineOptions();
                                    for (int j = 0; j < childrenArray.length(); j++) {
                                        JSONObject object = (JSONObject) childrenArray.get(j);
                                        OrderInfo orderInfo = new OrderInfo();
                                        orderInfo.setAreaId(object.getString("areaId"));
                                        orderInfo.setLatitude(object.getDouble("latitude"));
                                        orderInfo.setLocationId(object.getString("locationId"));
                                        orderInfo.setLocationType(object.getString("locationType"));
                                        orderInfo.setLongitude(object.getDouble("longitude"));
                                        orderInfo.setZoneNbr(object.getString("zoneNbr"));
                                        list.add(orderInfo);
                                        //高德坐标
                                        polylineOptions.add(new LatLng(orderInfo.getLatitude(), orderInfo.getLongitude()));
                                    }
                                    // Each road is drawn 8 wide in blue with geodesic segments,
                                    // after all of its points have been added.
                                    polylineOptions.width(8).color(Color.BLUE).geodesic(true);
                                    aMap.addPolyline(polylineOptions);
                                    roadList.add(list);
                                }
                            }
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.showToast(getActivity(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.showToast(getActivity(), R.string.network_problem);
            }
        }
    }

    /**
     * 租车中
     */
    private class RentingStatusTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg0) {
            return HttpClient.postRequest("order/renting", arg0[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null && !"".equals(result) && !"error".equals(result)) {
                try {
                    JSONObject obj = new JSONObject(result.toString());
                    // Zero stands for an absent point; the route guard below tests the parsed
                    // coordinates against zero.
                    double old_lat = 0;
                    double old_lon = 0;
                    // 获取定位点经纬度
                    if (!obj.isNull("recentlyPoint")) {
                        String strRecentlyPoint = obj.getString("recentlyPoint");
                        // Points arrive as "lon,lat": "116.40,39.91" gives longitude 116.40 and
                        // latitude 39.91.
                        old_lon = Double.parseDouble(strRecentlyPoint.substring(0, strRecentlyPoint.indexOf(",")));
                        old_lat = Double.parseDouble(strRecentlyPoint.substring(strRecentlyPoint.indexOf(",") + 1));
                    }
                    // 单车位置
                    double lat = 0;
                    double lon = 0;
                    if (!obj.isNull("location")) {
                        String strLocation = obj.getString("location");
                        lon = Double.parseDouble(strLocation.substring(0, strLocation.indexOf(",")));
                        lat = Double.parseDouble(strLocation.substring(strLocation.indexOf(",") + 1));
                    }
                    // The points above are parsed before the state check, so a bad point string
                    // affects even failed responses.
                    if ("1".equals(obj.getString("state"))) {
                        if (obj.getString("data") != null && !"".equals(obj.getString("data"))) {
                            JSONObject jsonObject = new JSONObject(obj.getString("data"));
                            // 租车费用
                            final String amount = jsonObject.getString("amount");
                            // 车到最近车道的计算距离
                            double dist = jsonObject.getDouble("dist");
                            // 超还额外费用
                            double extraFee = jsonObject.getDouble("extraFee");
                            // 租车时间
                            final int rentDuration = jsonObject.getInt("rentDuration");
                            // 租车时间和费用
                            int hour = rentDuration / 60;
                            int minute = rentDuration % 60;
                            String str = "";
                            if (hour > 0) {
                                str = hour + "小时";
                            }
                            if (minute > 0) {
                                str += minute + "分钟";
                            }
                            String strExtraFee = "";
                            // The extra fee text is only added when extraFee is positive, and it
                            // is reused as the cost label in showBackInfoDialog.
                            if (extraFee > 0) {
                                strExtraFee = "您租车总费用为(其中超还车费用为" + extraFee + "元）";
                            } else {
                                strExtraFee = "您租车总费用为";
                            }
                            // 归还车道费用
                            if (dist > 300f) {
                                loadingDialog.dismiss();
                                // 还车跳不在车道中提示
                                final String finalStr1 = str;
                                final String finalStr = strExtraFee;
                                final double finalLat = lat;
                                final double finalLon = lon;
                                final double finalOld_lat = old_lat;
                                final double finalOld_lon = old_lon;
                                showInfoDialog(getActivity(), false, false, "您现在的位置不在还车道路上，在此处距离最近的还车道路距离为" + dist + "米，在此处还车费用将多出" + extraFee + "元，是否确定还车", new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        // 绘制去车道还车路线
                                        if (lastLocation != null && 0 != lastLocation.getLatitude() && 0 != lastLocation.getLongitude() && 0 != finalLat && 0 != finalLon) {
                                            // 起终点，old_lat，定位经纬度
                                            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                                                    new LatLonPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), new LatLonPoint(finalOld_lat, finalOld_lon));
                                            RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo, RouteSearch.RidingDefault);
                                            routeSearch.calculateRideRouteAsyn(query);// 异步路径规划骑行模式查询
                                        }

                                        // 开锁
                                        smartLockManager.getDevice(0).action = SmartLockDevice.LockState.UNLOCK;
                                        smartLockManager.notifyDeviceResponse(smartLockManager.getDevice(0), LockCommand.SM_UNLOCK);

                                        infoDialog.dismiss();
                                    }
                                }, new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        infoDialog.dismiss();
                                        // Confirming here opens the summary with isExceed false,
                                        // so it can still continue or send the return request.
                                        showBackInfoDialog(getActivity(), finalStr1, finalStr + ":", amount, false, false);
                                    }
                                }, "去还车道路还车", "确定还车");
                            } else {
                                // Within the distance the loading dialog closes and the summary
                                // opens straight away.
                                loadingDialog.dismiss();
                                if (rentDuration < 5) {
                                    showBackInfoDialog(getActivity(), str, strExtraFee + ":", amount, false, true);
                                } else {
                                    showBackInfoDialog(getActivity(), str, strExtraFee + ":", amount, false, false);
                                }
                            }
                        }
                    } else {
                        // Every path in this method closes the loading dialog shown by onClick.
                        loadingDialog.dismiss();
                        String msg = obj.getString("msg");
                        ToastUtil.showToast(getActivity(), msg);
                    }
                } catch (JSONException e) {
                    // A JSON error is reported as a network problem, the same as a failed request.
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    ToastUtil.showToast(getActivity(), R.string.network_problem);
                }
            } else {
                loadingDialog.dismiss();
                ToastUtil.showToast(getActivity(), R.string.network_problem);
            }
        }
    }

    /**
     * 返回单车
     */
    private class ReturnBikeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg0) {
            // The body comes from the pay button in showBackInfoDialog and carries the user id and
            // coupon choice.
            return HttpClient.postRequest("bike/returnBike", arg0[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null && !"".equals(result) && !"error".equals(result)) {
                try {
                    JSONObject object = new JSONObject(result.toString());
                    // After a successful return, status "20" marks an unpaid order and opens
                    // payment. Status "30" ends the rental with no charge and clears the order.
                    // Other statuses only hide the timer.
                    String state = object.getString("state");
                    if ("1".equals(state)) {
                        if (object.getString("data") != null && !"".equals(object.getString("data"))) {
                            JSONObject jsonObject = new JSONObject(object.getString("data"));
                            // 保存数据
                            AppConfig.currentOrder.setAmount(jsonObject.getString("amount"));
                            AppConfig.currentOrder.setOrderNbr(jsonObject.getString("orderNbr"));
                            AppConfig.currentOrder.setOrderId(jsonObject.getString("orderId"));
                            AppConfig.currentOrder.setStatus(jsonObject.getString("status"));
                            AppConfig.currentOrder.setRentDuration(jsonObject.getString("rentDuration"));
                            // 车上锁后，删除蓝牙连接请求，清空缓存数据
                            if (smartLockManager.getDeviceCount() > 0) {
                                SmartLockDevice device = smartLockManager.getDevice(0);
                                if (device != null) {
                                    smartLockManager.notifyDeviceRemoved(device);

                                    AppConfig.rentedLock = null;

                                    stopPolling();
                                }
                            }
                            // The timer is hidden for every successful return, whichever status
                            // follows.
                            chronometerLayout.setVisibility(View.GONE);
                            chronometer.stop();
                            // 返回单车后去付款
                            if ("20".equals(AppConfig.currentOrder.getStatus())) {
                                // Flag "1" makes later Bluetooth button clicks send the user to
                                // the routes screen until payment clears it.
                                AppConfig.unpaidOrderFlag = "1";
                                startActivity(new Intent(getActivity(), MainPayActivity.class));
                            }
                            // 行程时间5分钟以内免费
                            else if ("30".equals(AppConfig.currentOrder.getStatus())) {
                                // 小于5分钟，返回单车不用支付
                                AppConfig.currentOrder = null;
                                AppConfig.unpaidOrderFlag = "0";
                                showInfoDialog(getActivity(), true, true, "您本次租车时间在5分钟以内，本次免费，欢迎再次租车！", new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        infoDialog.dismiss();
                                    }
                                }, null, null, null);
                            }
                        }
                        // A JSONException closes the loading dialog in the catch below.
                        loadingDialog.dismiss();
                    } else {
                        String msg = object.getString("msg");
                        ToastUtil.showToast(getActivity(), msg);
                        loadingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    ToastUtil.showToast(getActivity(), R.string.network_problem);
                }
            } else {
                ToastUtil.showToast(getActivity(), R.string.network_problem);
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Runs once a second on the Timer thread. With no device it registers and persists the stored
     * rented lock; otherwise it reports the first device that is neither authorized nor visible.
     */
    private class LockPollTask extends TimerTask {

        @Override
        public void run() {
            if (polling && smartLockManager != null) {
                // 0,初始化时本地数据为空
                if (smartLockManager.getDeviceCount() == 0) {
                    // After the add, the next tick sees a count of at least one and moves to the
                    // device scan.
                    if (AppConfig.rentedLock != null) {
                        smartLockManager.addDevice(AppConfig.rentedLock);
                        // 写入本地数据库
                        BeeGoingDbHelper mOpenHelper = new BeeGoingDbHelper(getActivity());
                        DeviceDao deviceDao = new DeviceDao(mOpenHelper);
                        deviceDao.insert(AppConfig.rentedLock);
                        deviceDao.close();
                    }
                } else {
                    for (int i = 0; i < smartLockManager.getDeviceCount(); i++) {
                        SmartLockDevice device = smartLockManager.getDevice(i);
                        // Only the first matching index is sent; the loop stops at break.
                        if (!device.isAuthorized() && !device.isVisible()) {
                            // Clearing the flag makes every later tick return at once, until
                            // startPolling sets it back to true.
                            polling = false;
                            // 10: 轮询到未授权且不可见的设备
                            sendLockMessage(10, i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Smart lock handler.
     */
    private class SmartLockHandler extends Handler {

        /** (non Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    // -1 means no position recorded yet, so only the first message 10 after
                    // startPolling is acted on. The visibility flag is set on the device whose
                    // index arrived in arg1.
                    if (lockedPosition == -1) {
                        lockedPosition = msg.arg1;
                        // Once the device is visible, the poll's condition no longer matches it
                        // for as long as it stays visible.
                        smartLockManager.getDevice(msg.arg1).setVisible(true);
                    }
                    break;
                default:
                    break;
            }
            // The base handler does nothing extra; the switch above is the only handling.
            super.handleMessage(msg);
        }
    }

    /* (non Javadoc)
     * @see com.amap.api.maps2d.AMap.OnMarkerClickListener#onMarkerClick(com.amap.api.maps2d.model.Marker)
     */
    @Override
    public boolean onMarkerClick(Marker arg0) {
        // Returning false keeps the map's default handling for marker clicks.
        return false;
    }

    /**
     * DecimalFormat，骑行费用用到
     */
    DecimalFormat costFormat = new DecimalFormat("0.0");

    /**
     * Handler，骑行费用用到
     */
    Handler handler = new Handler();

    /**
     * Runnable，骑行费用用到
     */
    Runnable tickRunnable = new Runnable() {

        // Each run while a rental is active adds one minute, shows the count and cost, and reposts
        // itself after 60000 ms.
        @Override
        public void run() {
            // Once no rental with status "10" remains, the runnable does not repost, so the
            // counting stops. Example: rentMinutes 4 and unit price 1.0 become 5 and "5.0".
            if (AppConfig.loggedIn && AppConfig.currentOrder != null
                    && "10".equals(AppConfig.currentOrder.getStatus())) {
                // 费用
                rentMinutes = rentMinutes + 1;
                chronometer.setText(rentMinutes + "");
                costText.setText(costFormat.format(rentMinutes * AppConfig.currentOrder.getRentUnitPrice()));
                handler.postDelayed(this, 60000);
            }
        }
    };
}
