/*
 * Stand-in for the session server's LAIP message: the frame PrintServlet writes and reads.
 */
package com.sco.tta.common.asad;

import com.sco.cid.genstruct.TvPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * An LAIP frame: the magic {@code LAIP}, the opcode (2 bytes), 4 reserved bytes and the parameter
 * length (2 bytes), all low byte first, making a 12-byte header; then the parameters.
 */
public class LAIPMessage extends TvPacket {
    /** Size of the header, magic included */
    public static final int HEADER_LENGTH = 12;
    private static final byte[] MAGIC = {'L', 'A', 'I', 'P'};

    private short opcode;
    private short paramLength;
    private TvPacket param = new TvPacket();

    public LAIPMessage() {
    }

    /**
     * Decodes a whole frame.
     *
     * @param packet header and parameters
     * @throws IOException if the magic is wrong or the frame is shorter than it says
     */
    public LAIPMessage(TvPacket packet) throws IOException {
        byte[] frame = packet.getData();
        if (frame.length < HEADER_LENGTH || !Arrays.equals(MAGIC, Arrays.copyOf(frame, 4))) {
            throw new IOException("Not an LAIP frame");
        }
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        opcode = header.getShort(4);
        paramLength = header.getShort(10);
        int length = paramLength & 0xffff;
        if (frame.length < HEADER_LENGTH + length) {
            throw new IOException("LAIP frame shorter than its parameter length " + length);
        }
        param = new TvPacket(Arrays.copyOfRange(frame, HEADER_LENGTH, HEADER_LENGTH + length));
    }

    public void opcode(short opcode) {
        this.opcode = opcode;
    }

    public short opcode() {
        return opcode;
    }

    public void param_length(short paramLength) {
        this.paramLength = paramLength;
    }

    public void param(TvPacket param) {
        this.param = param;
    }

    public TvPacket param() {
        return param;
    }

    @Override
    public byte[] getData() {
        byte[] params = param.getData();
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + params.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(MAGIC).putShort(opcode).putInt(0).putShort(paramLength).put(params);
        return frame.array();
    }
}
