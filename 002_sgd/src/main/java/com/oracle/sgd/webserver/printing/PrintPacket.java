package com.oracle.sgd.webserver.printing;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A print packet which has been sent to, or has been received from the Print stream.
 */
public class PrintPacket {

    /**
     * Logger for PrintPacket
     */
    private static final Logger logger = Logger.getLogger(PrintPacket.class.getName());
    
    /**
     * Flag specifying that the packet does not need to be acknowledged when it has arrived at its destination
     */
    private static final byte FLAG_NO_ACK = 0;
    
    /**
     * Flag specifying that the packet needs to be acknowledged when it has arrived at its destination
     */
    private static final byte FLAG_NEED_ACK = 1;
    
    /**
     * The default value for the printer id
     */
    private static final byte DEFAULT_PRINTER_ID = 1;
    
    /**
     * The default value for the sequence number
     */
    private static final byte DEFAULT_SEQ_NO = 0;
    
    /**
     * The maximum size of the data in this packet
     */
    private static final short MAX_DATA_LENGTH = Short.MAX_VALUE - 7;
    
    /**
     * Type of the packet
     */
    private byte type;
    
    /**
     * Flags for the packet
     */
    private byte flags;
    
    /**
     * Id of the printer associated with this packet
     */
    private int printerId;
    
    /**
     * Sequence number of the packet   
     */
    private int seqNo;
    
    /**
     * Data contained within the packet 
     */
    private byte[] data;
    
    /**
     * Constructs a new PrintPacket using all required packet parameters
     * 
     * @param type packet type
     * @param flags packet flags
     * @param printerId id of the printer used for printing
     * @param seqNo sequence number of the packet 
     * @param data optional data associated with the packet
     */
    public PrintPacket(byte type, byte flags, int printerId, int seqNo, byte[] data) {
        if (data != null && data.length > MAX_DATA_LENGTH) {
            logger.log(Level.WARNING, "Print packets cannot hold more than {0} bytes of data", MAX_DATA_LENGTH);
        }
        
        this.type = type;
        this.flags = flags;
        this.printerId = printerId;
        this.seqNo = seqNo;
        this.data = data;
    }
    
    /**
     * Constructs a new PrintPacket
     * 
     * @param type the type of the packet
     */
    public PrintPacket(byte type) {
        this(type, FLAG_NO_ACK, DEFAULT_PRINTER_ID, DEFAULT_SEQ_NO, null);
    }
    
    /**
     * Constructs a new PrintPacket
     * 
     * @param type the type of the packet
     * @param data associated data
     */
    public PrintPacket(byte type, byte[] data) {
        this(type);
        if (data != null && data.length > MAX_DATA_LENGTH) {
            logger.log(Level.WARNING, "Print packets cannot hold more than {0} bytes of data", MAX_DATA_LENGTH);
        }
        
        this.data = data;
    }

    /**
     * Returns the packet type
     * 
     * @return packet type
     */
    public final byte getType() {
        return type;
    }
    
    /**
     * Returns the packet flags
     * 
     * @return packet flags
     */
    public byte getFlags() {
        return flags;
    }
    
    /**
     * Returns the printer id associated with the packet
     * 
     * @return printer id
     */
    public int getPrinterId() {
        return printerId;
    }
    
    /**
     * Returns the sequence number for the packet
     * 
     * @return sequence number for the packet
     */
    public int getSeqNo() {
        return seqNo;
    }

    /**
     * Retrieves the signed byte value at the specified index.
     * 
     * @param index index of the byte
     * @return signed byte
     * @throws ArrayIndexOutOfBoundsException
     *             if the index into the packets data is more than the size of the packets data.
     */
    public byte getSignedByte(int index) {
        return this.data[index];
    }

    /**
     * Retrieves the unsigned byte value stored at the specified index
     * 
     * @param index The index to retrieve the unsigned byte from
     * @return unsigned byte
     * @throws ArrayIndexOutOfBoundsException
     *             if the index into the packets data is more than the size of the packets data.
     */
    public int getUnsignedByte(int index) {
        return (this.data[index] & 0xff);
    }

    /**
     * Returns a 4 byte number from the data
     * 
     * @param offset
     *            the offset through the data
     * @return 4 byte number
     * @throws IndexOutOfBoundsException
     *             if the offset goes beyond the length of the internal data structure
     */
    public int getInteger(int offset) {
        if ((offset + 3) >= this.data.length) {
            throw new IndexOutOfBoundsException("The offset goes beyond the length of the packets internal data structure");
        }
        return (this.data[offset] & 0xff) | ((this.data[offset + 1] & 0xff) << 8) | ((this.data[offset + 2] & 0xff) << 16)
                | ((this.data[offset + 3] & 0xff) << 24);
    }

    /**
     * Returns the data associated with this packet
     * 
     * @return packets data
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Checks if the packet has any data
     * 
     * @return <code>true</code> if the packet has data, otherwise <code>false</code>
     */
    public boolean hasData() {
        return this.data != null;
    }

    /**
     * Returns the size of the packets data
     * 
     * @return size of the packets data
     */
    public int getDataSize() {
        return this.data != null ? this.data.length : 0;
    }

    
    /**
     * Returns a string representation of the packet information
     * 
     * @return a string containing the type, size, flags, printer id, and sequence number contained within the packet
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("\n\tType: ");
        sb.append(this.type);
        
        sb.append("\n\tSize: ");
        sb.append(this.getDataSize());
        
        sb.append("\n\tFlags: ");
        sb.append(this.flags);
        
        sb.append("\n\tPrinter Id: ");
        sb.append(this.printerId);
        
        sb.append("\n\tSequence Number: ");
        sb.append(this.seqNo);
        
        return sb.toString();
    }

    
    /**
     * Checks if the current packet is of the specified type
     * 
     * @param type type of packet to check against
     * @return <code>true</code> if this packets type matches <code>type</code>, otherwise <code>false</code>
     */
    public boolean isType(byte type) {
        return this.type == type;
    }

    /**
     * Checks if the current packet needs to be acknowledged when it arrives at its destination
     * 
     * @return <code>true</code> if the packet needs to be acknowledged, otherwise <code>false</code>
     */
    public boolean needsAcknowledgement() {
        if ((this.getFlags() & FLAG_NEED_ACK) == FLAG_NEED_ACK) {
            return true;
        }
        return false;
    }
}
