/*
 * Holds one lock's identity, stored settings and live link flags as a plain mutable object. The
 * manager sets the connection, authorization and visibility flags as links open and drop, and the
 * database layer fills in mac, name, password and the notify flag.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock;

public class SmartLockDevice {

    /**
     * The lookup key: the manager and the database match devices by this value, so two objects
     * with equal macs count as the same lock.
     */
    private String mac = null;
    private String name = "SmartLock";
    /**
     * Default password, used until one is set or loaded from a stored row.
     */
    private String password = "123456";
    private String remark = null;
    private LockState state = LockState.LOCK;
    private boolean notify = false;

    private boolean connected = false;
    private boolean paired = false;
    /**
     * Cleared whenever a link drops; the manager reads it before clearing it so that a reconnect
     * can keep the lock's authorization.
     */
    private boolean authorized = false;
    private int signal = 0;
    /**
     * Starts true and is set again each time a link opens.
     */
    private boolean visible = true;

    public String alias = "";
    public String model = "";
    public LockState action = LockState.UNLOCK;
    public boolean autoLock = false;
    public boolean verified = false;


    private LockProtocol.LockResponse response = null;

    public enum LockState {
        LOCK,
        UNLOCK,
        STAY_LOCK,
    }



    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public LockState getState() {
        return state;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setState(LockState state) {
        this.state = state;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }
}
