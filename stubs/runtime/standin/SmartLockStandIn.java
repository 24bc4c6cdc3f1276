/*
 * Stand-in for the smart lock on a bike, a Bluetooth LE device that cannot be had here. Under
 * Robolectric it advertises its bike number to the app's LE scan, takes the app's GATT connection on
 * service 0000ffe0 / characteristic 0000ffe1, reads each frame the app writes
 * (A1 | mac(6) | opcode | data) and answers as the lock does (A2 | opcode | status | ...), notified
 * on the characteristic. It keeps its own state: open or closed. A rider closing it (close()) makes
 * it send its status unasked. Out of range (walkAway()) its link drops and a connection asked for
 * waits until it is back (comeBack()). It decodes frames itself, not with the app's classes.
 *   06 query status → A2 06 00 | 00 | 01 closed, 00 open | autoLock 01 | alarm 00
 *   02 open         → A2 02 00, and it is open
 * A frame for another mac or an unknown opcode → A2 | opcode | 01.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class SmartLockStandIn {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final byte[] mac = new byte[6];
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattService service;
    private BluetoothGatt gatt = null;
    private BluetoothGattCallback app = null;
    private boolean open = false;
    private boolean inRange = true;
    private BluetoothGatt waiting = null;

    /** A closed lock on bike bikeNbr ("BG" and 6 digits) with this mac, ready to be scanned. */
    public static SmartLockStandIn install(String bikeNbr, String mac) {
        return new SmartLockStandIn(bikeNbr, mac);
    }

    private SmartLockStandIn(String bikeNbr, String address) {
        name = bikeNbr;
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(bikeNbr);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement: every LE scan running now sees the lock, with its name in the record. */
    public void advertise() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** Whether the app holds a GATT connection to the lock. */
    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** The rider pushes the lock shut; a connected app is told unasked. */
    public void close() {
        open = false;
        if (isConnected()) {
            notifyApp(statusFrame());
        }
    }

    /** The rider walks out of range: the link drops and the lock can't be reached. */
    public void walkAway() {
        inRange = false;
        if (isConnected()) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
        }
    }

    /** Back in range: a connection the app asked for meanwhile is taken. */
    public void comeBack() {
        inRange = true;
        if (waiting != null) {
            accept(waiting);
            waiting = null;
        }
    }

    private void accept(BluetoothGatt newGatt) {
        if (!inRange) {
            waiting = newGatt;
            return;
        }
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        characteristic.getDescriptor(CCC).setValue(null);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                if (CHARACTERISTIC.equals(ch.getUuid())) {
                    onFrame(ch.getValue());
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private void onFrame(byte[] frame) {
        if (frame == null || frame.length < 8 || (frame[0] & 0xFF) != 0xA1) {
            return;
        }
        int opcode = frame[7] & 0xFF;
        boolean mine = Arrays.equals(Arrays.copyOfRange(frame, 1, 7), mac);
        if (mine && opcode == 0x06) {
            notifyApp(statusFrame());
        } else if (mine && opcode == 0x02) {
            open = true;
            notifyApp(new byte[]{(byte) 0xA2, 0x02, 0x00});
        } else {
            notifyApp(new byte[]{(byte) 0xA2, (byte) opcode, 0x01});
        }
    }

    private byte[] statusFrame() {
        return new byte[]{(byte) 0xA2, 0x06, 0x00, 0x00, (byte) (open ? 0x00 : 0x01), 0x01, 0x00};
    }

    // Only while the app has turned the characteristic's notifications on.
    private void notifyApp(byte[] frame) {
        if (Arrays.equals(characteristic.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            app.onCharacteristicChanged(gatt, characteristic, frame);
        }
    }
}
