/*
 * Lists nearby Bluetooth smart locks and walks the user through connecting to one, renting it from
 * the server and unlocking it. A five-second LE scan, started in onStart and again whenever the
 * adapter reports it is on, fills three parallel lists that back the ListView. Tapping a row
 * either connects through the shared SmartLockManager, whose GET_LOCK_INFO callback opens the
 * rental dialog, or reopens the dialog for a lock that is already authorized. The dialog's button
 * posts a rent request and then sends SM_UNLOCK; the unlock callback saves the lock to the local
 * database and to AppConfig. A countdown of about 300 seconds, driven by a Timer feeding
 * countdownHandler, disconnects and closes the dialog if the user does nothing.
 */
package com.lorletro.beegoingwl.main.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.main.adapter.SmartLockAdapter;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockManager;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.database.BeeGoingDbHelper;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.database.DeviceDao;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.service.SmartLockService;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.service.SmartLockServiceHolder;
import com.lorletro.beegoingwl.personal.activity.WebViewActivity;
import com.lorletro.beegoingwl.personal.model.WalletInfo;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.ThrottledItemClickListener;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

// 蓝牙列表
public class BluetoothListActivity extends BaseActivity {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * deviceList, addressList and bluetoothDevices are appended together in the scan callback and
     * nothing here removes or reorders them. A row position in the ListView therefore doubles as
     * an index into bluetoothDevices.
     */
    private List<SmartLockDevice> deviceList = null;// 智能锁
    private List<String> addressList = null;// 唯一标识
    private ListView listView;
    private SmartLockAdapter deviceAdapter = null;
    private Context context;
    private Handler handler;
    private List<BluetoothDevice> bluetoothDevices = null;// 搜索到的智能锁对应的蓝牙设备列表
    private SmartLockManager lockManager = null;
    private LockEventListener lockListener = null;
    private SmartLockService lockService = null;
    private SmartLockDevice selectedDevice = null;

    /**
     * Keyed by ListView row position. A row whose lock has already answered GET_LOCK_INFO is found
     * here on the next tap, so the connect step is skipped.
     */
    private Map<Integer, SmartLockDevice> deviceMap = null;// 被激活的锁列表（集合）
    /**
     * Row position of the connection in progress. It is read when GET_LOCK_INFO arrives, to file
     * the lock in deviceMap, and it is copied into rentedPosition when a rent succeeds.
     */
    private int pendingPosition = -1;

    private TextView openLockButton;
    private boolean countdownExpired = false;
    private Timer countdownTimer;
    /**
     * 倒计时
     */
    @SuppressLint("HandlerLeak")
    private final Handler countdownHandler = new Handler(new Handler.Callback() {
        // Trace: CountdownTask's constructor resets this to 301, and the first tick at time 0
        // lowers it to 300 and shows 300. Tick n shows 301 - n, so the button counts 300 down to
        // 1, and the tick at 300 s reaches 0 and ends the countdown.
        private int secondsLeft = 301;
        @Override
        public boolean handleMessage(Message msg) {
            // Message codes: 0 is a one-second tick from CountdownTask.run, 2 is the reset sent
            // from CountdownTask's constructor, and 1 has no effect.
            if (msg.what == 0) {
                secondsLeft--;
                // On expiry the timer is stopped and the counter is reset for the next dialog. The
                // lock is disconnected, which also lets the DISCONNECT callback finish the
                // activity, and the rental dialog is closed.
                if (secondsLeft == 0) {
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer.purge();
                        countdownTimer = null;
                    }
                    secondsLeft = 301;
                    countdownExpired = true;
                    // 倒计时已到
                    if (selectedDevice != null) {
                        lockManager.disconnect(selectedDevice);
                    }
                    dialog.dismiss();
                } else {
                    openLockButton.setText(getString(R.string.main_open, secondsLeft));
                }
            } else if (msg.what == 1) {
            } else if (msg.what == 2) {
                secondsLeft = 301;
            }
            return true;
        }
    });
    private Dialog dialog = null;
    private boolean rented = false;// 是否已点租
    private int rentedPosition = -1;// 租中车辆的所在列表中的位置

    /**
     * 搜索蓝牙设备回调
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices whose name is empty are dropped before any check, because the name with
            // spaces removed is what Validator.isSmartLock tests and what later becomes the bike
            // number sent to the server.
            if (device != null) {
                if (!Validator.isNotEmpty(device.getName())){
                    return;
                }
                // Both branches add a smart lock the same way. The duplicate check only runs when
                // addresses are already stored; on an empty list containsAddress would return
                // false anyway. Each MAC address therefore appears once across repeated scans.
                if (addressList != null && addressList.size() > 0) {
                    if (!containsAddress(device.getAddress())) {
                        if (Validator.isSmartLock(device.getName().replace(" ", ""))) {// 是否智能锁
                            addressList.add(device.getAddress());// 添加蓝牙设备（智能锁）的唯一标识到列表中
                            final SmartLockDevice smartLockDevice = new SmartLockDevice();
                            smartLockDevice.setMac(device.getAddress());
                            // 截取名称（去除空格）
                            smartLockDevice.setName(device.getName().replace(" ", ""));
                            // This is appended right away, while the matching deviceList entry is
                            // appended in the posted Runnable. The posts keep their order, so both
                            // lists end up in the same order.
                            bluetoothDevices.add(device);// 添加对应的蓝牙设备
                            // The adapter's list changes and is notified on the UI thread because
                            // the scan callback may run on another thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    deviceList.add(smartLockDevice);// 智能锁真列表
                                    deviceAdapter.notifyDataSetChanged();// 更新UI
                                }
                            });
                        }
                    }
                } else {
                    if (Validator.isSmartLock(device.getName().replace(" ", ""))) {
                        addressList.add(device.getAddress());
                        final SmartLockDevice smartLockDevice = new SmartLockDevice();
                        smartLockDevice.setMac(device.getAddress());
                        smartLockDevice.setName(device.getName().replace(" ", ""));
                        bluetoothDevices.add(device);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                deviceList.add(smartLockDevice);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * 蓝牙开启后搜索：enable 是异步的，onStart 时蓝牙可能尚未开启
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the transition to STATE_ON starts a scan. Like onStart, it schedules a stop on
            // the shared handler after 5000 ms so that each scan lasts about five seconds.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    }
                }, 5000);
                bluetoothAdapter.startLeScan(scanCallback);
            }
        }
    };

    /**
     * 租车请求
     */
    private class RentRequestTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the JSON string built by the open-lock button. The raw response is
            // passed unchanged to onPostExecute.
            return HttpClient.postRequest("bike/rent", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @SuppressLint("MissingPermission")
        @Override
        protected void onPostExecute(Object result) {
            // A null, empty or "error" response is treated as a network failure. On every path,
            // including a JSONException and a state of "1" with empty data, the loading dialog is
            // dismissed after this block.
            if (result == null || "".equals(result) || "error".equals(result)) {
                ToastUtil.show(getApplicationContext(), R.string.network_problem);
            } else {
                try {
                    JSONObject rentResp = new JSONObject(result.toString());
                    String state = rentResp.getString("state");
                    String data;
                    // Only state "1" with non-empty data counts as a rent. Its fields are copied
                    // into a WalletInfo that becomes the app-wide current order.
                    if ("1".equals(state)) {
                        data = rentResp.getString("data");
                        if (data != null && !"".equals(rentResp.getString("data"))) {// 点租成功
                            rented = true;// 点租成功后该值为true
                            // Once set together with rented, this position blocks taps on other
                            // rows and hides the dialog's cancel link.
                            rentedPosition = pendingPosition;
                            WalletInfo walletInfo = new WalletInfo();
                            JSONObject resp = new JSONObject(data);
                            walletInfo.setBikeNbr(resp.getString("bikeNbr"));
                            walletInfo.setLat(resp.getString("lat"));
                            walletInfo.setLng(resp.getString("lng"));
                            walletInfo.setOrderNbr(resp.getString("orderNbr"));
                            walletInfo.setOrderTime(resp.getLong("orderTime"));// 点租时间
                            walletInfo.setUserId(resp.getString("userId"));
                            walletInfo.setStatus(resp.getString("status"));
                            walletInfo.setRentUnitPrice(resp.getDouble("rentUnitPrice"));
                            AppConfig.currentOrder = walletInfo;// 保存租车订单信息

                            // The unlock is sent right after a successful rent. Its confirmation
                            // arrives as SM_UNLOCK in LockEventListener.onDeviceCommand.
                            if (selectedDevice != null) {
                                selectedDevice.action = SmartLockDevice.LockState.UNLOCK;
                                lockManager.sendCommand(selectedDevice, LockProtocol.LockCommand.SM_UNLOCK);// 开锁
                            }
                        }
                    } else {
                        // A refused rent shows the server's msg, disconnects the lock, stops the
                        // countdown and closes both dialogs. rented stays false, so the user can
                        // pick again.
                        String msg = rentResp.getString("msg");
                        ToastUtil.show(getApplicationContext(), msg);
                        if (selectedDevice != null) {
                            lockManager.disconnect(selectedDevice);
                        }
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer.purge();
                            countdownTimer = null;
                        }
                        dialog.dismiss();// 取消弹窗
                        loadingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This closes the loading dialog shown when the unlock button was tapped.
            loadingDialog.dismiss();
        }
    }

    /**
     * 倒计时任务
     **/
    private class CountdownTask extends TimerTask {
        /**
         * Sending the reset from the constructor queues it on countdownHandler before the timer's
         * first tick, so each new dialog starts again from 301.
         */
        public CountdownTask() {
            countdownHandler.sendEmptyMessage(2);
        }

        @Override
        public void run() {
            // Runs on the Timer's own thread. Sending a message moves the countdown work onto the
            // handler's thread, where the views may be updated.
            countdownHandler.sendEmptyMessage(0);
        }
    }

    private class LockEventListener implements SmartLockManager.SmartLockListener {
        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onDeviceAdded(SmartLockDevice device) {
            // 设备准备就绪后发送初始密码
            selectedDevice = device;
            // The password and model are set on the UI thread before GET_LOCK_INFO is sent. The
            // lock's reply comes back through onDeviceCommand, which continues the flow.
            runOnUiThread(new Runnable() {
                public void run() {
                    selectedDevice.setPassword("160701");
                    // 锁型号
                    selectedDevice.model = "160701";
                    // Only a GET_LOCK_INFO reply leads on to the rental dialog. If it never
                    // arrives, the loading dialog stays up until the user presses back, which
                    // calls cancelConnect.
                    lockManager.sendCommand(selectedDevice, LockProtocol.LockCommand.GET_LOCK_INFO);
                }
            });
        }

        @Override
        public void onDeviceRemoved(SmartLockDevice device) {
        }

        @Override
        public void onDeviceCommand(SmartLockDevice device, LockProtocol.LockCommand cmd) {
            // 蓝牙断开
            if (cmd == LockProtocol.LockCommand.DISCONNECT) {
                // A disconnect of the selected lock, from a cancel, an expired countdown or a
                // dropped link, closes the loading dialog and finishes the activity. Disconnects
                // of other devices are ignored.
                if (device.equals(selectedDevice)) {
                    loadingDialog.dismiss();
                    finish();
                }
            } else if (cmd == LockProtocol.LockCommand.GET_LOCK_INFO) {
                // A reply to GET_LOCK_INFO counts as a successful connection. The lock is bound
                // and stored under the pending row, so the next tap on that row goes straight to
                // the dialog.
                selectedDevice.setAuthorized(true);// 与锁连接成功
                lockManager.bindDevice(selectedDevice);// 绑定智能锁设备
                deviceMap.put(pendingPosition, selectedDevice);// 同时添加唯一标识
                runOnUiThread(new Runnable() {
                    public void run() {
                        showUnlockDialog(context);// 进入开锁界面
                    }
                });
                // 开锁界面显示倒计时
                countdownTimer = new Timer();
                // The delay is 0 and the period is 1000 ms, so the button shows 300 at once and
                // then updates each second.
                countdownTimer.scheduleAtFixedRate(new CountdownTask(), 0, 1000);
            } else if (cmd == LockProtocol.LockCommand.SM_UNLOCK) {// 已开锁
                if (device.equals(selectedDevice)) {
                    // 车辆租赁：状态保存、倒计时
                    BeeGoingDbHelper beeGoingDbHelper = new BeeGoingDbHelper(BluetoothListActivity.this);
                    DeviceDao deviceDao = new DeviceDao(beeGoingDbHelper);
                    deviceDao.insert(selectedDevice);
                    deviceDao.close();
                    AppConfig.rentedLock = selectedDevice;// 保存租赁的智能锁

                    // 关闭倒计时
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer.purge();
                        countdownTimer = null;
                    }
                    dialog.dismiss();// 取消弹窗
                }
            } else if (cmd == LockProtocol.LockCommand.SET_EVENT_FAIL) {
            }
        }

        @Override
        public void onDeviceResponse(SmartLockDevice device, LockProtocol.LockCommand cmd) {
        }
    }

    /**
     * 租赁弹窗
     */
    private void showUnlockDialog(Context context) {
        // The dialog is rebuilt on every call, and the fields dialog and openLockButton are
        // replaced. The countdown handler and the key handling always act on the latest dialog.
        dialog = new Dialog(context, R.style.CustomDialog);
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_bikedetail, null);
        TextView agreement = (TextView) view.findViewById(R.id.text_agreement);
        agreement.setOnClickListener(new View.OnClickListener() {// 查看租赁协议
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BluetoothListActivity.this, WebViewActivity.class);
                intent.putExtra("title", "租车协议");
                intent.putExtra("url", AppConfig.docBaseUrl + "rent");
                BluetoothListActivity.this.startActivity(intent);
            }
        });
        TextView another = view.findViewById(R.id.text_another);
        View view_line = view.findViewById(R.id.view_line);
        // After a rent the cancel link is hidden, so the only way forward from this dialog is to
        // unlock the bike already rented.
        if (rented && -1 != rentedPosition) {// 已有租中车辆
            view_line.setVisibility(View.GONE);
            another.setVisibility(View.GONE);
        }
        another.setOnClickListener(new View.OnClickListener() {// 取消租赁
            @Override
            public void onClick(View v) {
                lockManager.disconnect(selectedDevice);
                // 取消倒计时
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }
                dialog.dismiss();// 取消弹窗
            }
        });
        openLockButton = view.findViewById(R.id.text_openlock);
        openLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once rented, pressing the button again only resends SM_UNLOCK, for example after
                // a failed unlock, without posting a second rent request.
                if (rented) {// 已点租，直接开锁
                    if (selectedDevice != null) {
                        selectedDevice.action = SmartLockDevice.LockState.UNLOCK;
                        lockManager.sendCommand(selectedDevice, LockProtocol.LockCommand.SM_UNLOCK);// 开锁
                    }
                } else {// 点租
                    // The request carries the user id, the lock name with spaces removed as the
                    // bike number, and the lock's signal value as the battery field. A JSON error
                    // closes the loading dialog and sends nothing.
                    loadingDialog.show();
                    // 获取用户id
                    JSONObject entity = new JSONObject();
                    try {
                        entity.put("userId", String.valueOf(AppConfig.userId));
                        entity.put("bikeNbr", selectedDevice.getName().replace(" ", ""));
                        entity.put("blueToothBattery", String.valueOf(selectedDevice.getSignal()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        return;
                    }
                    new RentRequestTask().execute(entity.toString());// 租车请求
                }
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // 弹窗显示时返回键先到弹窗，交给页面的 onKeyDown 取消开锁
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // The key is consumed only for a first back press on key-down. onKeyDown then sees
                // the dialog as showing and cancels the unlock in place of finishing the activity.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && onKeyDown(keyCode, event);
            }
        });
        dialog.show();
        // Closes the loading dialog shown by the row tap, which stayed open through connecting and
        // GET_LOCK_INFO.
        loadingDialog.dismiss();
    }

    /**
     * A linear search of addressList by String.equals. It returns false on an empty list, so the
     * first lock found is always added.
     */
    private boolean containsAddress(String address) {
        boolean result = false;
        for (String str : addressList) {
            if (str.equals(address)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_list;
    }

    @Override
    protected void initViews() {
        listView = (ListView) findViewById(R.id.list_bluetooth);
    }

    @Override
    protected void initData() {
        // The adapter is requested to turn on here. If Bluetooth was off, the scan in onStart
        // finds nothing, and stateReceiver starts a new scan once the adapter reports STATE_ON.
        bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Turns Bluetooth on if it is off. enable is asynchronous: stateReceiver starts the scan
        // once the adapter is on.
        bluetoothAdapter.enable();
        // handler is created here and used by onStart and stateReceiver, so this setup must run
        // before onStart schedules its stop.
        context = this;
        handler = new Handler();
        deviceList = new ArrayList<SmartLockDevice>();
        addressList = new ArrayList<String>();
        bluetoothDevices = new ArrayList<BluetoothDevice>();
        deviceAdapter = new SmartLockAdapter(context, deviceList);
        SmartLockService smartLockService = SmartLockServiceHolder.getInstance().getService();
        // Without a running SmartLockService there is no lockManager and no listener. The later
        // connect, disconnect and removeListener calls all depend on it.
        if (smartLockService != null) {
            this.lockService = smartLockService;
            lockManager = smartLockService.getLockManager();
            lockListener = new LockEventListener();
            lockManager.addListener(lockListener);
        }
        deviceMap = new HashMap<>();
        // The throttled listener ignores rapid repeated taps, so one tap starts at most one
        // connect or opens at most one dialog.
        listView.setOnItemClickListener(new ThrottledItemClickListener() {
            @Override
            protected void onThrottledItemClick(View view, int position) {// 点击车辆弹出
                // While a rent is active, a tap on any row only names the rented bike, looked up
                // through deviceMap at rentedPosition.
                if (rented && -1 != rentedPosition) {
                    ToastUtil.show(BluetoothListActivity.this, "您已选择车辆" + deviceMap.get(rentedPosition).getName());
                } else {
                    loadingDialog.show();
                    selectedDevice = deviceMap.get(position);
                    // A lock that has not been connected has no deviceMap entry. Its
                    // BluetoothDevice is handed over through AppConfig.bluetoothDevice, and
                    // connect then reports the lock back through onDeviceAdded.
                    if (selectedDevice == null) {// 尚未连接过该锁，开始连接
                        pendingPosition = position;
                        AppConfig.bluetoothDevice = bluetoothDevices.get(position);
                        lockManager.connect();
                    } else {
                        // A lock seen before is authorized again, rebound and shown at once,
                        // without a new GET_LOCK_INFO round trip.
                        selectedDevice.setAuthorized(true);
                        lockManager.bindDevice(selectedDevice);
                        showUnlockDialog(context);

                        // 开锁界面显示倒计时
                        countdownTimer = new Timer();
                        countdownTimer.scheduleAtFixedRate(new CountdownTask(), 0, 1000);

                    }
                }
            }
        });

    }

    @Override
    protected void initListeners() {
        // The left button shows and its tap is handled in onClick. The adapter is attached to the
        // ListView here, after initData has built it.
        titleText.setText("车辆选择");
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);

        listView.setAdapter(deviceAdapter);

        // step0：初始化后清空历史记录
        BeeGoingDbHelper beeGoingDbHelper = new BeeGoingDbHelper(BluetoothListActivity.this);
        DeviceDao deviceDao = new DeviceDao(beeGoingDbHelper);
        // Rows left from an earlier session are removed at start, so the table holds only locks
        // unlocked on this screen.
        long count = deviceDao.count();
        if (count > 0){// 存在租赁车辆
            deviceDao.deleteAll();
        }
        deviceDao.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_left_btn:
                finish();
                break;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        // Stops the countdown and any scan still running. removeListener detaches
        // LockEventListener so the shared manager stops calling back into this finished activity.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        if (scanCallback != null && bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);// 停止搜索
        }
        lockManager.removeListener(lockListener);
        super.onDestroy();
    }

    /**
     * Back-press priority: a showing rental dialog is cancelled first, then a showing loading
     * dialog cancels the connect, and only after that does the screen stop scanning and finish.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 正处于开锁界面：取消开锁
            if (dialog != null && dialog.isShowing()) {
                // Disconnecting also fires the DISCONNECT callback for the selected lock, which
                // finishes the activity.
                lockManager.disconnect(selectedDevice);
                // 取消倒计时
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }
                dialog.dismiss();// 取消弹窗
            } else if (loadingDialog != null && loadingDialog.isShowing()) {// 取消与锁连接
                // This is the connect or GET_LOCK_INFO wait started by a row tap. Cancelling it
                // keeps the user on the list.
                lockManager.cancelConnect();
                loadingDialog.dismiss();
            } else {
                // 退出时候，取消倒计时
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }
                if (scanCallback != null && bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
                // 结束Activity从Activity堆栈中移除
                finish();
            }
            // Only a first back press is consumed here. Repeated key events and other keys go to
            // the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each start runs a fresh five-second scan. Locks found in earlier scans stay in the list,
     * because addresses already seen are skipped.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }, 5000);
        bluetoothAdapter.startLeScan(scanCallback);
        // Registered here and unregistered in onStop, so adapter state changes only start scans
        // while the screen is visible.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onStop() {
        // Leaving the screen ends the countdown, the scan and any pending connection. An open
        // rental dialog is not closed, and its countdown does not restart on return.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        if (scanCallback != null && bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        // Matches the registration in onStart. onStart and onStop come in pairs, so the receiver
        // is never unregistered twice.
        unregisterReceiver(stateReceiver);
        lockManager.cancelConnect();
        super.onStop();
    }

}
