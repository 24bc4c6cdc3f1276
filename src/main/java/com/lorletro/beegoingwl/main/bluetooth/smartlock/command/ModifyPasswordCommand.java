/*
 * Builds the modify-password frame: twelve input bytes, six address bytes then six data bytes,
 * become fourteen bytes with 0xA1 first and opcode 0x07 between address and data.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

/**
 * 命令:
 1个字节的不变值 0xa1//
 6个字节的锁的唯一MAC地址//
 1个字节的操作码 0x07//
 6个字节的数据//
 */
public class ModifyPasswordCommand extends PacketHandler {

    public ModifyPasswordCommand() {
        this.header = 0xA1;
        this.opcode = 7;
    }
    @Override
    public void onPacketIn(byte[] packet) {

    }

    @Override
    public void onPacketOut(byte[] packet) {
        // A null or other-length input sets no buffer, so the previous one stays.
        if(packet != null && packet.length == 12) {
            byte[] buffer = new byte[14];
            buffer[0] = (byte)0xa1;
            int index = 1;
            for(int i = 0; i < 6; i++) {
                buffer[index++] = packet[i];
            }
            buffer[index++] = 0x07;
            //密码是后面6个字节
            for(int i = 6; i < 12; i++) {
                buffer[index++] = packet[i];
            }
            this.buffer = buffer;
        }
    }
}
