/*
 * Builds the query-lock frame: a six-byte address becomes eight bytes, 0xA1, the address, then
 * opcode 0x01; incoming packets are ignored.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

public class QueryLockCommand extends PacketHandler {

    public QueryLockCommand() {
        this.header = 0xA1;
        this.opcode = 1;
    }
    @Override
    public void onPacketIn(byte[] packet) {
        //无返回
    }

    @Override
    public void onPacketOut(byte[] packet) {
        if(packet != null && packet.length == 6) {
            byte[] buffer = new byte[8];
            buffer[0] = (byte)0xa1;
            int index = 1;
            for(int i = 0; i < 6; i++) {
                buffer[index++] = packet[i];
            }
            // The opcode closes the frame, so index 7 is the last of the eight bytes.
            buffer[index] = 0x01;
            this.buffer = buffer;
        }
    }
}
