/*
 * Parses the pairing acknowledgement (header 0xa2, the same value as 0xA2, opcode 2): acked turns
 * true only for a three-byte reply whose third byte is 0x00.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

/**
 * 响应：3个字节，第3个字节为业务状态，0x00 表示成功
 */

public class PairAckResponse extends PacketHandler {
    public boolean acked = false;

    public PairAckResponse() {
        this.header = 0xa2;
        this.opcode = 2;
    }

    @Override
    public void onPacketIn(byte[] packet) {
        if (packet.length == 3) {
            if (packet[2] == 0x00) {
                this.acked = true;
            }
        }
    }

    @Override
    public void onPacketOut(byte[] packet) {

    }
}
