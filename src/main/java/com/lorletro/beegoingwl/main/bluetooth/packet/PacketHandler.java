package com.lorletro.beegoingwl.main.bluetooth.packet;

/**
 * Subclasses handle raw packet bytes in each direction; header (the frame's first byte) and opcode
 * start at zero.
 */
abstract public class PacketHandler {

    public int header = 0;
    public int opcode = 0;
    public byte[] buffer = null;

    abstract public void onPacketIn(byte[] buff);
    abstract public void onPacketOut(byte[] buff);
}
