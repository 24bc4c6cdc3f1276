package com.lorletro.beegoingwl.main.bluetooth.smartlock;

import java.util.ArrayList;

/**
 * Keeps devices unique by mac and listeners unique by equals, and fans each event out to every
 * listener in registration order.
 */
public class SmartLockManager {

    private ArrayList<SmartLockDevice> devices = new ArrayList<>();
    private ArrayList<SmartLockListener> listeners = new ArrayList<>();
    private String tag = "SmartLockManager";

    /**
     * A null mac never matches. Devices whose mac is null are also skipped during the scan.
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
     * An out-of-range index returns null instead of throwing.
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
     * A second device with an already-held mac is ignored, even if it is a different object. A
     * device with a null mac is always added.
     */
    public void addDevice(SmartLockDevice device) {
        if (!containsDevice(device))
            devices.add(device);
    }

    /**
     * The check matches by mac, but the list removes by equals. SmartLockDevice does not override
     * equals, so only the same instance is removed.
     */
    public void removeDevice(SmartLockDevice device) {
        if (containsDevice(device))
            devices.remove(device);
    }
    public void notifyStarted() {
        // The size is reread on every pass, so a listener added during a callback is also called
        // in this pass.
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
     * Returns the first device with this mac, or null if none matches or mac is null.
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


    public interface SmartLockListener {
        void onStarted();
        void onStopped();
        void onDeviceAdded(SmartLockDevice device);
        void onDeviceRemoved(SmartLockDevice device);
        void onDeviceCommand(SmartLockDevice device, LockProtocol.LockCommand req);
        void onDeviceResponse(SmartLockDevice device, LockProtocol.LockCommand resp);
    }
}
