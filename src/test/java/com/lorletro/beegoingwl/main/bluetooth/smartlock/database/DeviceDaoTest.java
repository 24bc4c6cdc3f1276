package com.lorletro.beegoingwl.main.bluetooth.smartlock.database;

import static org.junit.Assert.assertEquals;

import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {

    private static DeviceDao open() {
        return new DeviceDao(new BeeGoingDbHelper(RuntimeEnvironment.getApplication()));
    }

    private static SmartLockDevice lock(String mac) {
        SmartLockDevice device = new SmartLockDevice();
        device.setMac(mac);
        return device;
    }

    @Test
    public void storeKeepsRowsAcrossOpensAndDeletesByMac() {
        SmartLockDevice rented = lock("AA:BB:CC:DD:EE:01");
        DeviceDao dao = open();
        assertEquals(0, dao.count());
        // the rental, then the main screen storing the same lock again: one row each
        dao.insert(rented);
        dao.insert(rented);
        dao.insert(lock("AA:BB:CC:DD:EE:02"));
        dao.close();

        dao = open();
        assertEquals(3, dao.count());
        // the return deletes every row of its lock
        dao.delete(rented);
        assertEquals(1, dao.count());
        dao.delete(lock(null));
        assertEquals(1, dao.count());
        // the lock list clears what is left when it opens
        dao.deleteAll();
        assertEquals(0, dao.count());
        dao.close();
    }
}
