/*
 * Checks LockProtocol against fixed frames for a lock with MAC AA:BB:CC:DD:EE:01. encode turns a
 * device and a command into a request frame, or null when the command has none. decode reads a
 * reply frame, returns the command it answers, SET_EVENT_FAIL, or null, and updates the device's
 * state and autoLock. frame and hex let frames be written as int lists and compared as hex text.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock;

import static com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol.LockCommand.CONNECTED;
import static com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol.LockCommand.GET_LOCK_INFO;
import static com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol.LockCommand.SET_EVENT_FAIL;
import static com.lorletro.beegoingwl.main.bluetooth.smartlock.LockProtocol.LockCommand.SM_UNLOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice.LockState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockProtocolTest {

    private static SmartLockDevice lock() {
        SmartLockDevice device = new SmartLockDevice();
        device.setMac("AA:BB:CC:DD:EE:01");
        return device;
    }

    /**
     * Casting each int to a byte lets values above 0x7F, such as 0xA2, be written as they read.
     */
    private static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // For a negative byte, %X adds 256, so (byte) 0xA1 prints as A1.
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Test
    public void commandsBuildRequestFrames() {
        SmartLockDevice device = lock();
        // Request frames start with A1 followed by the six MAC bytes in order.
        assertEquals("A1AABBCCDDEE0106", hex(LockProtocol.encode(device, GET_LOCK_INFO)));
        // The unlock frame carries 01 by default and 00 once device.action is LOCK.
        assertEquals("A1AABBCCDDEE010201", hex(LockProtocol.encode(device, SM_UNLOCK)));
        device.action = LockState.LOCK;
        assertEquals("A1AABBCCDDEE010200", hex(LockProtocol.encode(device, SM_UNLOCK)));
        assertNull(LockProtocol.encode(device, CONNECTED));
    }

    @Test
    public void statusRepliesSetTheLockState() {
        SmartLockDevice device = lock();
        // These two seven-byte A2 06 replies differ only in their fifth and sixth bytes, and they
        // set opposite states.
        assertEquals(GET_LOCK_INFO, LockProtocol.decode(device, frame(0xA2, 0x06, 0x00, 0x00, 0x00, 0x01, 0x00)));
        assertEquals(LockState.UNLOCK, device.getState());
        assertTrue(device.autoLock);
        assertEquals(GET_LOCK_INFO, LockProtocol.decode(device, frame(0xA2, 0x06, 0x00, 0x00, 0x01, 0x00, 0x00)));
        assertEquals(LockState.LOCK, device.getState());
        // a failure status or a frame of the wrong length fails and leaves the state
        assertEquals(SET_EVENT_FAIL, LockProtocol.decode(device, frame(0xA2, 0x06, 0x01, 0x00, 0x00, 0x00, 0x00)));
        // A five-byte reply fails even though it starts with the same A2 06.
        assertEquals(SET_EVENT_FAIL, LockProtocol.decode(device, frame(0xA2, 0x06, 0x00, 0x00, 0x00)));
        assertEquals(LockState.LOCK, device.getState());
    }

    @Test
    public void unlockAckOpensTheLockOtherFramesAreNoReply() {
        SmartLockDevice device = lock();
        // Only the exact three-byte A2 02 00 acknowledges an unlock; a nonzero third byte or an
        // extra byte fails and leaves the fresh device at LOCK.
        assertEquals(SET_EVENT_FAIL, LockProtocol.decode(device, frame(0xA2, 0x02, 0x01)));
        assertEquals(SET_EVENT_FAIL, LockProtocol.decode(device, frame(0xA2, 0x02, 0x00, 0x00)));
        assertEquals(LockState.LOCK, device.getState());
        assertEquals(SM_UNLOCK, LockProtocol.decode(device, frame(0xA2, 0x02, 0x00)));
        assertEquals(LockState.UNLOCK, device.getState());
        // an opcode no flow sends, a request echoed back, a cut frame
        assertNull(LockProtocol.decode(device, frame(0xA2, 0x04, 0x00)));
        assertNull(LockProtocol.decode(device, frame(0xA1, 0x06, 0x00)));
        assertNull(LockProtocol.decode(device, frame(0xA2)));
    }
}
