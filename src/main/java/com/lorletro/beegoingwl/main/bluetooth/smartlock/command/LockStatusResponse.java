/*
 * Decodes the lock status reply (header 0xA2, opcode 6) from a seven-byte packet into public
 * fields once byte 2 reports 0x00. Byte 3 is the status code, byte 4 the lock code, byte 5 the
 * auto-lock flag and byte 6 the alarm flag.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;

/**
 * 查询门锁运行状态的响应

 响应：7个字节
 第3个字节：业务状态，0x00 表示成功
 第4个字节：状态码
 第5个字节：开锁状态，0x01 上锁，0x00 开锁
 第6个字节：自动上锁状态
 第7个字节：报警状态
 */
public class LockStatusResponse extends PacketHandler {
    public boolean acked = false;
    public int statusCode = 0;
    private int lockCode = 0;
    /**
     * Stays STAY_LOCK when byte 4 is neither 0x01 nor 0x00.
     */
    public SmartLockDevice.LockState lockState = SmartLockDevice.LockState.STAY_LOCK;
    public boolean autoLock = false; //0x00 自动上锁已经关闭 0x01 自动上锁已开启
    public boolean alarm = false; //0x00 报警关闭 0x01 报警开启

    public LockStatusResponse() {
        this.header = 0xA2;
        this.opcode = 6;
    }

    @Override
    public void onPacketIn(byte[] packet) {
        if (packet.length == 7) {
            if(packet[2] == 0x00) {
                this.acked = true;
                // The byte is sign-extended, so a status of 0x80 or above is stored as a negative
                // int, e.g. 0xFF becomes -1.
                this.statusCode = packet[3];
                this.lockCode = packet[4];
                if(this.lockCode == 0x01) {
                    this.lockState = SmartLockDevice.LockState.LOCK;
                }
                else if(this.lockCode == 0x00) {
                    this.lockState = SmartLockDevice.LockState.UNLOCK;
                }
                // Only exactly 0x01 sets a flag; any other value leaves it as it was, which is
                // false on a fresh instance.
                if(packet[5] == 0x01){
                    this.autoLock = true;
                }
                if(packet[6] == 0x01){
                    this.alarm = true;
                }
            }
        }
    }

    @Override
    public void onPacketOut(byte[] packet) {

    }
}
