/*
 * Builds the set-key frame: fifteen input bytes, six address bytes then nine key bytes, become a
 * nineteen-byte buffer holding 0xA1, the address, opcode 0x05, the fixed bytes prefixA and
 * prefixB, then the key.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

/**
 * 发送给门锁设置密钥

 命令：
 1个字节的不变值 0xA1//
 6个字节的锁的唯一MAC地址//
 1个字节的操作码 0x05//
 1个字节的业务AA//
 1个字节的业务77//
 9个字节的密钥数据//
 */
public class SetKeyCommand extends PacketHandler {
    /**
     * These two constants sit between the opcode and the key, which is why the output is four
     * bytes longer than the input: 15 + 1 header + 1 opcode + 2 = 19.
     */
    public final byte prefixA = 0x78;//业务AA=0X78
    public final byte prefixB = (byte) 0x9A;//业务77=0X9A

    public String defaultPassword = "741689";

    public SetKeyCommand() {
        this.header = 0xA1;
        this.opcode = 5;
    }

    @Override
    public void onPacketIn(byte[] packet) {

    }

    @Override
    public void onPacketOut(byte[] packet) {
        // A null or other-length input sets no buffer.
        if (packet != null && packet.length == 15) {
            byte[] buffer = new byte[19];
            buffer[0] = (byte) 0xa1;
            int index = 1;
            for (int i = 0; i < 6; i++) {
                buffer[index++] = packet[i];
            }
            buffer[index++] = 0x05;
            buffer[index++] = prefixA;
            buffer[index++] = prefixB;
            //密钥是后面9个字节
            for (int i = 6; i < 15; i++) {
                buffer[index++] = packet[i];
            }
            this.buffer = buffer;
        }
    }
}
