package com.lorletro.beegoingwl.main.bluetooth.packet;

/**
 * Subclasses handle raw packet bytes in each direction; offset and length start at zero.
 */
abstract public class PacketHandler {

    public int offset = 0;
    public int length = 0;
    public byte[] buffer = null;

    abstract public void onPacketIn(byte[] buff);
    abstract public void onPacketOut(byte[] buff);
}
