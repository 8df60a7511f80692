/*
 * Stand-in for the session server's LAIP initialise message: what PrintServlet sends first to
 * the print service, and what the print service stand-in reads back.
 */
package com.sco.tta.common.asad;

import com.sco.cid.genstruct.TvPacket;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The initialise parameters: major and minor id (a byte each), session id, credential type
 * (4 bytes), user name, credential value, external name, peer name and client address. Numbers
 * are low byte first; each value is its length (2 bytes) and its UTF-8 bytes.
 */
public class LAIPInitialise extends TvPacket {
    private byte majorid;
    private byte minorid;
    private int credentialType;
    private final String[] values = new String[6];

    public LAIPInitialise() {
    }

    /**
     * Decodes the parameters of an initialise message.
     *
     * @param packet the parameters
     * @throws IOException if they are cut short
     */
    public LAIPInitialise(TvPacket packet) throws IOException {
        try {
            ByteBuffer in = ByteBuffer.wrap(packet.getData()).order(ByteOrder.LITTLE_ENDIAN);
            majorid = in.get();
            minorid = in.get();
            values[0] = readValue(in);
            credentialType = in.getInt();
            for (int i = 1; i < values.length; i++) {
                values[i] = readValue(in);
            }
        } catch (BufferUnderflowException ex) {
            throw new IOException("LAIP initialise message cut short", ex);
        }
    }

    private static String readValue(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xffff];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void majorid(byte majorid) {
        this.majorid = majorid;
    }

    public void minorid(byte minorid) {
        this.minorid = minorid;
    }

    public void session_id(AsadName sessionId) {
        values[0] = sessionId.toString();
    }

    public String session_id() {
        return values[0];
    }

    public void credential_type(int credentialType) {
        this.credentialType = credentialType;
    }

    public void username(AsadName username) {
        values[1] = username.toString();
    }

    public String username() {
        return values[1];
    }

    public void credential_value(AsadBinary credential) {
        values[2] = credential.toString();
    }

    public String credential_value() {
        return values[2];
    }

    public void external_name(AsadString externalName) {
        values[3] = externalName.toString();
    }

    public void peer_name(AsadString peerName) {
        values[4] = peerName.toString();
    }

    public void client_ip_address(AsadString clientIpAddress) {
        values[5] = clientIpAddress.toString();
    }

    @Override
    public byte[] getData() {
        byte[][] encoded = new byte[values.length][];
        int size = 2 + 4;
        for (int i = 0; i < values.length; i++) {
            encoded[i] = (values[i] == null ? "" : values[i]).getBytes(StandardCharsets.UTF_8);
            size += 2 + encoded[i].length;
        }
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.put(majorid).put(minorid);
        for (int i = 0; i < values.length; i++) {
            out.putShort((short) encoded[i].length).put(encoded[i]);
            if (i == 0) {
                out.putInt(credentialType);
            }
        }
        return out.array();
    }
}
