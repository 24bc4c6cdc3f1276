/*
 * Decodes the key-info reply (header 0xA2, opcode 5): a 19-byte packet with status 0x00 sets acked
 * and copies six address bytes and ten data bytes into the fixed arrays.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

/**
 * 响应：19个字节
 第3个字节：业务状态，0x00 表示成功
 第4-9个字节：锁的唯一MAC地址
 第10-19个字节：数据
 */
public class KeyInfoResponse extends PacketHandler {
    public boolean acked = false;
    public byte[] address = new byte[6];
    public byte[] payload = new byte[10];

    public KeyInfoResponse() {
        this.header = 0xA2;
        this.opcode = 5;
    }

    @Override
    public void onPacketIn(byte[] packet) {
        // Any other length or a nonzero status leaves acked, address and payload as they were.
        if(packet != null && packet.length == 19) {
            if(packet[2] == 0x00) {
                this.acked = true;
                // Bytes 3 to 8 go to address and bytes 9 to 18 to payload, so 3 + 6 + 10 covers
                // all 19 bytes.
                for(int i = 0; i < 6; i++) {
                    this.address[i] = packet[3 + i];
                }
                for(int i = 0; i < 10; i++) {
                    this.payload[i] = packet[9 + i];
                }
            }
        }
    }

    @Override
    public void onPacketOut(byte[] packet) {

    }
}
