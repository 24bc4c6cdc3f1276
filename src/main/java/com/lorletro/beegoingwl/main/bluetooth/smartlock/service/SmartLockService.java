/*
 * Owns the SmartLockManager and listens to it. When a device reports a response and the service is
 * active, that response is sent back to the lock as the next command; while inactive, responses
 * are dropped. Removing a device disconnects it.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.service;

import android.content.Context;

import com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockManager;

/**
 * 智能锁服务：持有锁管理器，界面通过 notifyDeviceResponse 请求的命令在服务激活时发往锁
 */
public class SmartLockService implements SmartLockManager.SmartLockListener {

    private SmartLockManager lockManager = null;
    private boolean active = false;

    public SmartLockService(Context context) {
        lockManager = new SmartLockManager(context);
        // Registering in the constructor means callbacks can arrive as soon as the manager starts.
        lockManager.addListener(this);
    }

    public SmartLockManager getLockManager() {
        return lockManager;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onDeviceAdded(SmartLockDevice device) {
    }

    @Override
    public void onDeviceRemoved(SmartLockDevice device) {
        // 还车后断开与锁的连接
        lockManager.disconnect(device);
    }

    @Override
    public void onDeviceCommand(SmartLockDevice device, LockProtocol.LockCommand req) {
    }

    @Override
    public void onDeviceResponse(SmartLockDevice device, LockProtocol.LockCommand resp) {
        // Until setActive(true), responses are ignored and nothing is sent to the lock.
        if (active) {
            lockManager.sendCommand(device, resp);
        }
    }
}
