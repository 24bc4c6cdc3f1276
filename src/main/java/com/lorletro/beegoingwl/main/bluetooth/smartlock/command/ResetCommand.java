/*
 * Builds the reset frame from a six-byte input: eight bytes of 0xA1, the six address bytes and
 * opcode 0x08; onPacketIn does nothing.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

/**
 * 命令:
 1个字节的不变值 0xa1//
 6个字节的锁的唯一MAC地址//
 1个字节的操作码 0x08//
 */
public class ResetCommand extends PacketHandler {

    public ResetCommand() {
        this.header = 0xA1;
        this.opcode = 8;
    }
    @Override
    public void onPacketIn(byte[] packet) {

    }

    @Override
    public void onPacketOut(byte[] packet) {
        // Other lengths or null leave the inherited buffer untouched.
        if(packet != null && packet.length == 6) {
            byte[] buffer = new byte[8];
            buffer[0] = (byte)0xa1;
            for(int i = 0; i < 6; i++) {
                buffer[1 + i] = packet[i];
            }
            buffer[7] = 0x08;
            this.buffer = buffer;
        }
    }
}
