/*
 * Builds a twenty-byte frame from eighteen input bytes in the same layout as the set-password
 * frame but with opcode 0x09: 0xA1, six address bytes, the opcode, then twelve data bytes.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.command;

import com.lorletro.beegoingwl.main.bluetooth.packet.PacketHandler;

/**
 * 发送给门锁设置密码帧

 命令：
 1个字节的不变值 0xA1//
 6个字节的锁的唯一MAC地址//
 1个字节的操作码 0x09//
 12个字节的数据//
 */
public class UpdatePasswordCommand extends PacketHandler {
    public String defaultPassword = "741689"; //默认密码是 741689
    public byte[] address = new byte[6];
    public byte[] key = new byte[12];

    public UpdatePasswordCommand() {
        this.header = 0xA1;
        this.opcode = 9;
    }
    @Override
    public void onPacketIn(byte[] packet) {

    }

    @Override
    public void onPacketOut(byte[] packet) {
        // A null or other-length input leaves the buffer unchanged.
        if(packet != null && packet.length == 18) {
            byte[] buffer = new byte[20];
            buffer[0] = (byte)0xa1;
            int index = 1;
            for(int i = 0; i < 6; i++) {
                buffer[index++] = packet[i];
            }
            buffer[index++] = 0x09;
            //密码是后面12个字节
            for(int i = 6; i < 18; i++) {
                buffer[index++] = packet[i];
            }
            this.buffer = buffer;
        }
    }
}
