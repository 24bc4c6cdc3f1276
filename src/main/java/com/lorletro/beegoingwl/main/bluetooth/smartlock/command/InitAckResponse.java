/*
 * Parses the init acknowledgement (header 0xA2, opcode 1), setting acked only for a three-byte
 * reply whose third byte is 0x00.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

/**
 * 响应：3个字节，第3个字节为业务状态，0x00 表示成功
 */
public class InitAckResponse extends PacketHandler {

    /**
     * Starts false and is never cleared by this class, so a reused instance stays acked.
     */
    public boolean acked = false;
    public InitAckResponse() {
        this.header = 0xA2;
        this.opcode = 1;
    }

    @Override
    public void onPacketIn(byte[] packet) {
        if(packet.length == 3){
            if(packet[2] == 0x00) {
                this.acked = true;
            }
        }
    }

    @Override
    public void onPacketOut(byte[] packet) {

    }
}
