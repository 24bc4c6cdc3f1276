/*
 * Reads and writes saved locks in the BeeGoing table, mapping each row to a SmartLockDevice
 * through mac, name, password and the notify flag. One database handle is obtained in the
 * constructor and used by every method until close().
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao {
    private SQLiteDatabase db = null;

    public DeviceDao(BeeGoingDbHelper helper) {
        db = helper.getReadableDatabase();
    }

    public List<SmartLockDevice> queryDevices(int offset, int itemCount) {
        // Skips offset rows, then returns at most itemCount rows: offset 10 and itemCount 5 yield
        // the 11th through 15th rows. Without ORDER BY, the row order is whatever SQLite returns.
        String sql = "select * from BeeGoing limit ?,?";
        String[] selectionArgs = {
                String.valueOf(offset), String.valueOf(itemCount)
        };
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        List<SmartLockDevice> devices = new ArrayList<>();
        while (cursor.moveToNext()) {
            SmartLockDevice device =  new SmartLockDevice();
                device.setMac(cursor.getString(cursor.getColumnIndex("mac")));
                device.setName(cursor.getString(cursor.getColumnIndex("name")));
                device.setPassword(cursor.getString(cursor.getColumnIndex("password")));

            int is_notify = cursor.getInt(cursor.getColumnIndex("is_notify"));
            // Only 1 reads as on; 2, or any other stored number, reads as off.
            if ( is_notify== 1) {
                device.setNotify(true);
            }else{
                device.setNotify(false);
            }
            devices.add(device);
        }
        cursor.close();
        return devices;
    }

    public void deleteAll(){
        db.execSQL("DELETE FROM BeeGoing");
    }

    public void insert(SmartLockDevice device) {
        // is_notify is stored as 1 for on and 2 for off
        int is_notify = 2;
        if (device.isNotify()) {
            is_notify = 1;
        }
       // Passing null for _ID lets SQLite assign the next key; mac has no unique constraint, so
       // inserting the same lock twice stores two rows.
       db.execSQL("insert into BeeGoing(_ID,mac,name,password,is_notify)" + "values(?,?,?,?,?)", new Object[]{null, device.getMac(),device.getName(),device.getPassword(),is_notify});
    }

    public int count() {
        String sql = "select count(*) from BeeGoing";
        Cursor cursor = db.rawQuery(sql, null);
        // count(*) always returns exactly one row, so this move lands on it.
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void delete(SmartLockDevice device) {
        // Removes every row with this mac.
        db.execSQL("delete from BeeGoing where mac=?", new Object[]{device.getMac()});
    }
    public void close() {
        db.close();
    }



    public void update(SmartLockDevice device) {

        int is_notify = 2;
        if (device.isNotify()) {
            is_notify = 1;
        }
        // Rows are matched by mac, so the mac cannot be changed here, and a lock with no stored
        // row is not added.
        db.execSQL("update BeeGoing set name=?,password=?,is_notify=?where mac=?", new Object[]{device.getName(),device.getPassword(), is_notify,device.getMac()});

    }
}
