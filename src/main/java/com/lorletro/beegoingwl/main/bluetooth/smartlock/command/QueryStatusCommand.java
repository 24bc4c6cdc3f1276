/*
 * Builds the status-query frame with fixed offsets: 0xA1 at index 0, the six input bytes at 1 to 6
 * and opcode 0x06 at 7; incoming packets are ignored.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

public class QueryStatusCommand extends PacketHandler {

    public QueryStatusCommand() {
        this.header = 0xA1;
        this.opcode = 6;
    }

    @Override
    public void onPacketIn(byte[] packet) {
        //无返回
    }

    @Override
    public void onPacketOut(byte[] packet) {
        // Only a non-null six-byte input replaces the buffer.
        if(packet != null && packet.length == 6){
            byte[] buffer = new byte[8];
            buffer[0] = (byte)0xa1;
            for(int i = 0; i < 6; i++) {
                buffer[1 + i] = packet[i];
            }
            buffer[7] = 0x06;
            this.buffer = buffer;
        }
    }
}
