/*
 * Keeps the list of known locks and drives their BLE links. connect() opens a GATT link to the
 * device in AppConfig, and each LockConnection then discovers the lock service, enables
 * notifications and marks itself opened. Incoming frames are decoded and matched against the one
 * outstanding command on that link. GATT callbacks run off the main thread, so every state change
 * is posted to the main-thread handler before it touches the device list, the mac-keyed connection
 * map or the listeners. A lock that is still listed when its link drops gets a new auto-connecting
 * link that keeps its earlier authorization.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorletro.beegoingwl.support.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SmartLockManager {

    /**
     * Locks held by the manager, unique by mac; onDropped reconnects a lock only while it is in
     * this list.
     */
    private ArrayList<SmartLockDevice> devices = new ArrayList<>();
    private ArrayList<SmartLockListener> listeners = new ArrayList<>();
    private String tag = "SmartLockManager";

    /**
     * Written with ENABLE_NOTIFICATION_VALUE to turn on lock notifications; its write completion
     * is also what triggers open().
     */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Context context = null;
    // 蓝牙回调可能在其他线程，通知在主线程发出
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Open links keyed by mac, from onOpened until onDropped; sendCommand and disconnect reach a
     * lock only through this map.
     */
    private HashMap<String, LockConnection> connections = new HashMap<>();
    /**
     * Link started by the latest connect() until it opens or is cancelled; another connect()
     * overwrites it without cancelling the earlier link.
     */
    private LockConnection pendingConnection = null;

    public SmartLockManager(Context context) {
        this.context = context;
    }

    /**
     * A null mac never matches, even against devices whose mac is null.
     */
    private boolean containsMac(String mac) {
        if (mac == null) return false;

        boolean contains = false;
        for (SmartLockDevice device : devices)
            if (mac.equals(device.getMac())) {
                contains = true; break;
            }
        return contains;
    }

    public int getDeviceCount() { return this.devices.size(); }
    /**
     * An out-of-range index returns null rather than throwing.
     */
    public SmartLockDevice getDevice(int id) {
        return (id >= 0 && id < devices.size()) ? devices.get(id) : null;
    }


    public void addListener(SmartLockListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    public void removeListener(SmartLockListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }
    /**
     * Duplicates are judged by mac, not identity: a second object with a mac already listed is
     * ignored.
     */
    public void addDevice(SmartLockDevice device) {
        if (!containsDevice(device))
            devices.add(device);
    }

    public void removeDevice(SmartLockDevice device) {
        if (containsDevice(device))
            devices.remove(device);
    }
    /**
     * Listeners are called in the order they were added, on whatever thread calls this.
     */
    public void notifyStarted() {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onStarted();
    }
    public void notifyStopped() {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onStopped();
    }

    public void notifyDeviceAdded(SmartLockDevice device) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onDeviceAdded(device);
    }
    public void notifyDeviceCommand(SmartLockDevice device, LockProtocol.LockCommand command) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onDeviceCommand(device, command);
    }
    public void notifyDeviceResponse(SmartLockDevice device, LockProtocol.LockCommand command) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onDeviceResponse(device, command);
    }
    public void notifyDeviceRemoved(SmartLockDevice device) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onDeviceRemoved(device);
    }

    /**
     * Returns the first device with an equal mac; a null mac finds nothing.
     */
    public SmartLockDevice findDevice(String mac) {
        if (mac != null) {
            for (SmartLockDevice device : devices) {
                if (mac.equals(device.getMac()))
                    return device;
            }
        }
        return null;
    }

    public boolean containsDevice(SmartLockDevice device) {
        return (device == null ? false : containsMac(device.getMac()));
    }


    /**
     * 连接 AppConfig.bluetoothDevice
     */
    public void connect() {
        // A null AppConfig.bluetoothDevice throws here; autoConnect false makes this a direct
        // attempt.
        BluetoothDevice bluetoothDevice = AppConfig.bluetoothDevice;
        LockConnection connection = new LockConnection(bluetoothDevice);
        // Recorded before connectGatt so that cancelConnect can reach the link before gatt is
        // assigned.
        pendingConnection = connection;
        connection.gatt = bluetoothDevice.connectGatt(context, false, connection);
    }

    /**
     * 取消正在建立的连接，已建立的连接不受影响
     */
    public void cancelConnect() {
        // Clearing this first means onOpened no longer finds it pending; the cancelled flag makes
        // the callbacks disconnect instead of setting up.
        LockConnection connection = pendingConnection;
        pendingConnection = null;
        // A link that has already opened keeps running and is closed through disconnect(device)
        // instead.
        if (connection != null && !connection.opened) {
            connection.cancelled = true;
            if (connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
            }
        }
    }

    /**
     * 断开设备的连接，设备不再由管理器持有
     */
    public void disconnect(SmartLockDevice device) {
        if (device == null) return;
        LockConnection connection = connections.get(device.getMac());
        // Removing the device before disconnecting means onDropped finds it unlisted and does not
        // reconnect.
        removeDevice(device);
        if (connection != null) {
            // Only disconnects; the STATE_DISCONNECTED callback closes the gatt.
            connection.gatt.disconnect();
        }
    }

    /**
     * Listing the lock is what makes the manager reconnect it after a drop.
     */
    public void bindDevice(SmartLockDevice device) {
        device.setPaired(true);
        addDevice(device);
    }

    public void sendCommand(final SmartLockDevice device, final LockProtocol.LockCommand command) {
        // Failure is reported for a null device, a lock with no open link, or a null result from
        // encode.
        LockConnection connection = device == null ? null : connections.get(device.getMac());
        byte[] frame = connection == null ? null : LockProtocol.encode(device, command);
        if (frame != null) {
            // Set before the write so that a reply arriving right after it is matched, and reset
            // if the write is refused; each link tracks one command, and a new send replaces any
            // unanswered one.
            connection.sentCommand = command;
            connection.characteristic.setValue(frame);
            if (connection.gatt.writeCharacteristic(connection.characteristic)) {
                return;
            }
            connection.sentCommand = null;
        }
        // Failure is always posted, even from the main thread, so listeners never hear of it from
        // inside sendCommand.
        handler.post(new Runnable() {
            public void run() {
                notifyDeviceCommand(device, LockProtocol.LockCommand.SET_EVENT_FAIL);
            }
        });
    }

    private void onOpened(LockConnection connection) {
        BluetoothDevice bluetoothDevice = connection.bluetoothDevice;
        // Reusing the listed device keeps its password and settings across reconnects; an unknown
        // mac gets a new device.
        SmartLockDevice device = findDevice(bluetoothDevice.getAddress());
        if (device == null) {
            device = new SmartLockDevice();
            device.setMac(bluetoothDevice.getAddress());
        }
        device.setName(bluetoothDevice.getName());
        // Only a reconnect link built by onDropped carries authorization; a link from connect()
        // starts with it false.
        if (connection.authorized) {
            device.setAuthorized(true);
        }
        device.setConnected(true);
        device.setVisible(true);
        connection.device = device;
        // Replaces any older link for this mac, so that link's later drop will not remove this
        // entry.
        connections.put(device.getMac(), connection);
        if (pendingConnection == connection) {
            pendingConnection = null;
        }
        addDevice(device);
        notifyDeviceAdded(device);
        // Added and CONNECTED are sent on every open, including each reconnect of a listed lock.
        notifyDeviceCommand(device, LockProtocol.LockCommand.CONNECTED);
    }

    private void onDropped(LockConnection connection) {
        SmartLockDevice device = connection.device;
        // Read before it is cleared below so the reconnect can restore it.
        boolean authorized = device.isAuthorized();
        // Removes the entry only while it still points at this link, so a newer link for the same
        // mac keeps its entry.
        if (connections.get(device.getMac()) == connection) {
            connections.remove(device.getMac());
        }
        device.setConnected(false);
        device.setAuthorized(false);
        device.setVisible(false);
        notifyDeviceCommand(device, LockProtocol.LockCommand.DISCONNECT);
        // 仍由管理器持有的锁（租用中）断线后，可达时重新连接并恢复授权
        if (containsDevice(device)) {
            LockConnection again = new LockConnection(connection.bluetoothDevice);
            again.authorized = authorized;
            // autoConnect true lets the platform wait until the lock is in range; this link is
            // never pending, so cancelConnect does not reach it.
            again.gatt = connection.bluetoothDevice.connectGatt(context, true, again);
        }
    }

    /**
     * 命令的响应完成该命令；锁主动上报的状态只更新设备状态
     */
    private void onReply(LockConnection connection, byte[] frame) {
        SmartLockDevice device = connection.device;
        LockProtocol.LockCommand reply = LockProtocol.decode(device, frame);
        // Frames that decode to nothing, or that arrive with no command outstanding, stop here
        // after decoding.
        if (reply == null || connection.sentCommand == null) return;
        // If command A is outstanding, a reply decoded as A or as SET_EVENT_FAIL clears it and
        // notifies listeners; a reply decoded as any other command leaves A outstanding.
        if (reply == connection.sentCommand || reply == LockProtocol.LockCommand.SET_EVENT_FAIL) {
            connection.sentCommand = null;
            notifyDeviceCommand(device, reply);
        }
    }

    /**
     * One GATT link and its callbacks; opened and cancelled are volatile because they are written
     * on one thread and read on another.
     */
    private class LockConnection extends BluetoothGattCallback {
        private final BluetoothDevice bluetoothDevice;
        private BluetoothGatt gatt = null;
        private BluetoothGattCharacteristic characteristic = null;
        private SmartLockDevice device = null;
        private LockProtocol.LockCommand sentCommand = null;
        private boolean authorized = false;
        private volatile boolean opened = false;
        private volatile boolean cancelled = false;

        LockConnection(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Cancelled before the connection finished: disconnect instead of going on to
                // service discovery.
                if (cancelled) {
                    gatt.disconnect();
                } else {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closed on every disconnect, so a LockConnection is never reused; a link that
                // never opened ends without any listener call.
                gatt.close();
                if (opened) {
                    handler.post(new Runnable() {
                        public void run() {
                            onDropped(LockConnection.this);
                        }
                    });
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(LockProtocol.SERVICE_UUID);
            // Without the lock service or characteristic the link is not opened.
            if (cancelled || service == null) return;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(LockProtocol.CHARACTERISTIC_UUID);
            if (characteristic == null) return;
            // Stored here as well, since the gatt field is assigned only after connectGatt
            // returns.
            this.gatt = gatt;
            this.characteristic = characteristic;
            // 打开锁的通知
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A queued descriptor write defers opening to onDescriptorWrite; with no
                // descriptor, or a refused write, the link opens at once.
                if (gatt.writeDescriptor(descriptor)) return;
            }
            open();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The opened check stops a second open if another descriptor write completes.
            if (!opened && CCC_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                open();
            }
        }

        /**
         * Older platform overload that reads the value from the characteristic; the overload below
         * receives the value directly, and both feed onFrame.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onFrame(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onFrame(value);
        }

        private void open() {
            // Set on the callback thread before posting, so frames that arrive early are accepted
            // and queue behind onOpened on the handler, by which time connection.device is set.
            opened = true;
            handler.post(new Runnable() {
                public void run() {
                    onOpened(LockConnection.this);
                }
            });
        }

        private void onFrame(byte[] value) {
            if (!opened || value == null) return;
            // Copied so that later notifications cannot change these bytes before the posted task
            // runs.
            final byte[] frame = value.clone();
            handler.post(new Runnable() {
                public void run() {
                    onReply(LockConnection.this, frame);
                }
            });
        }
    }

    /**
     * Connection events, command results and send failures all arrive through onDeviceCommand.
     */
    public interface SmartLockListener {
        void onStarted();
        void onStopped();
        void onDeviceAdded(SmartLockDevice device);
        void onDeviceRemoved(SmartLockDevice device);
        void onDeviceCommand(SmartLockDevice device, LockProtocol.LockCommand req);
        void onDeviceResponse(SmartLockDevice device, LockProtocol.LockCommand resp);
    }
}
