/*
 * Builds and parses frames for the smart lock's BLE link. encode turns a device and command into a
 * frame through a PacketHandler. decode matches a received frame against the two known replies and
 * copies their results into the device.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.command.LockStatusResponse;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.command.OpenLockCommand;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.command.PairAckResponse;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.command.QueryStatusCommand;

import java.util.UUID;

/**
 * 智能锁通讯协议
 * 命令：0xA1 | 锁的MAC地址(6) | 操作码 | 数据
 * 响应：0xA2 | 操作码 | 业务状态(0x00 表示成功) | ...
 */
public class LockProtocol {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * The service and characteristic used for the lock link; the values are used as they stand.
     */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public enum LockCommand {
        CONNECTED,
        DISCONNECT,
        GET_LOCK_INFO,
        SM_UNLOCK,
        SET_EVENT_FAIL,
    }

    public static class LockResponse {
    }

    /**
     * 命令帧；不发往锁的命令返回 null
     */
    public static byte[] encode(SmartLockDevice device, LockCommand command) {
        PacketHandler handler;
        byte[] packet = new byte[6];
        // The MAC must be six colon-separated hex pairs; "0A" parses to 10. Fewer parts throw an
        // ArrayIndexOutOfBoundsException.
        String[] parts = device.getMac().split(":");
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        if (command == LockCommand.GET_LOCK_INFO) {
            handler = new QueryStatusCommand();
        } else if (command == LockCommand.SM_UNLOCK) {
            handler = new OpenLockCommand();
            // Unlock sends the six MAC bytes plus the ordinal of device.action as a seventh byte,
            // while a status query sends the MAC alone.
            byte[] data = new byte[7];
            System.arraycopy(packet, 0, data, 0, 6);
            data[6] = (byte) device.action.ordinal();
            packet = data;
        } else {
            return null;
        }
        // The handler frames the payload, and its buffer holds the finished frame that is
        // returned.
        handler.onPacketOut(packet);
        return handler.buffer;
    }

    /**
     * 将响应写入设备。返回该响应所答复的命令，业务状态失败时返回 SET_EVENT_FAIL，无法识别的帧返回 null
     */
    public static LockCommand decode(SmartLockDevice device, byte[] frame) {
        // A frame must hold at least a header and an opcode to be matched.
        if (frame == null || frame.length < 2) {
            return null;
        }
        LockStatusResponse status = new LockStatusResponse();
        PairAckResponse pairAck = new PairAckResponse();
        if (isReply(status, frame)) {
            status.onPacketIn(frame);
            // A reply that is not acknowledged changes nothing on the device and is reported as
            // SET_EVENT_FAIL.
            if (!status.acked) {
                return LockCommand.SET_EVENT_FAIL;
            }
            device.setState(status.lockState);
            device.autoLock = status.autoLock;
            return LockCommand.GET_LOCK_INFO;
        } else if (isReply(pairAck, frame)) {
            pairAck.onPacketIn(frame);
            if (!pairAck.acked) {
                return LockCommand.SET_EVENT_FAIL;
            }
            device.setState(SmartLockDevice.LockState.UNLOCK);
            return LockCommand.SM_UNLOCK;
        }
        return null;
    }

    // 首字节为响应的 header，第2个字节为其操作码 opcode
    private static boolean isReply(PacketHandler response, byte[] frame) {
        // Masking with 0xFF compares the bytes as 0 to 255, so header values above 0x7F still
        // match.
        return (frame[0] & 0xFF) == response.header && (frame[1] & 0xFF) == response.opcode;
    }
}
