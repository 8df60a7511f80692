/*
 * Stand-in for the session server's packet base class: a block of bytes on the wire.
 */
package com.sco.cid.genstruct;

/**
 * A packet: its encoded bytes. Subclasses build their bytes from their fields.
 */
public class TvPacket {
    private final byte[] data;

    public TvPacket() {
        this(new byte[0]);
    }

    public TvPacket(byte[] data) {
        this.data = data;
    }

    /** @return the encoded size in bytes */
    public int howBig() {
        return getData().length;
    }

    /** @return the encoded bytes */
    public byte[] getData() {
        return data;
    }
}
