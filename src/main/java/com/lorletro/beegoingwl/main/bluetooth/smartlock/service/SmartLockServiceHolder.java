/*
 * Holds one SmartLockService for the whole process. init creates the service, and getService
 * returns null until init has run.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.service;

import android.content.Context;

public class SmartLockServiceHolder {

    private static final SmartLockServiceHolder instance = new SmartLockServiceHolder();
    private volatile SmartLockService service = null;

    public static SmartLockServiceHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Each call replaces the service with a new one and its own lock manager.
        service = new SmartLockService(context);
    }

    public SmartLockService getService() {
        return service;
    }
}
