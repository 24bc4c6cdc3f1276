/*
 * Builds the outgoing close-lock frame: a seven-byte input becomes nine bytes, laid out as 0xA1,
 * the six leading input bytes, opcode 0x03 and then the seventh input byte; incoming packets are
 * ignored.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

public class CloseLockCommand extends PacketHandler {

    public CloseLockCommand() {
        this.header = 0xA1;
        this.opcode = 3;
    }
    @Override
    public void onPacketIn(byte[] packet) {
        //无返回
    }

    @Override
    public void onPacketOut(byte[] packet) {
        // A null or other-length input sets no new buffer, so whatever the inherited buffer held
        // stays.
        if(packet != null && packet.length == 7) {
            byte[] buffer = new byte[9];
            buffer[0] = (byte)0xA1;
            int index = 1;
            for(int i = 0; i < 6; i++) {
                buffer[index++] = packet[i];
            }
            buffer[index++] = 0x03;
            buffer[index] = packet[6];
            this.buffer = buffer;
        }
    }
}
