package com.oracle.sgd.webserver.printing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes print packets from the print services
 */
public class PrintServerIO implements Runnable {

    /**
     * Logger for the print servers input/output stream
     */
    private static final Logger logger = Logger.getLogger(PrintServerIO.class.getName());

    /**
     * Socket for the print services
     */
    private Socket socket;

    /**
     * Interface for notifying the caller when an packet has been created, or when and error has occurred
     */
    private PDE pde;

    /**
     * Input stream for receiving packets from the print services
     */
    private BufferedInputStream inputStream;

    /**
     * Output stream for sending packets to the print services  
     */
    private BufferedOutputStream outputStream;
    
    /**
     * Flag specifying when the I/O system is enabled
     */
    private volatile boolean enabled = true;

    /**
     * Constructs a new PrintServerIO
     * 
     * @param socket socket used to connect to the print services
     * @param pde interface for notifying the caller when events occur 
     * @throws PrintException exception if the streams cannot be obtained 
     */
    public PrintServerIO(Socket socket, PDE pde) throws PrintException {

        logger.log(Level.FINE, "Initialising I/O with PPE");

        if (socket == null) {
            throw new NullPointerException("Socket cannot be null");
        }

        if (pde == null) {
            throw new NullPointerException("PDE cannot be null");
        }

        this.socket = socket;
        this.pde = pde;

        try {
            this.inputStream = new BufferedInputStream(this.socket.getInputStream());
            this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
        } catch (IOException ex) {
            close();
            throw new PrintException("Failed to create I/O streams to PPE", ex);
        }
    }

    /**
     * Stops the I/O system
     */
    public void stop() {
        synchronized (this) {
            this.enabled = false;
        }
    }    
    
    /**
     * Reads print packets from the print socket and passes them to the PDE
     */
    @Override
    public void run() {

        logger.log(Level.FINE, "Starting I/O with PPE");

        try {
            while (this.enabled) {
                PrintPacket pp = read();
                if (pp != null) {
                    // Give the packet to the packet handler
                    this.pde.onPrintPacket(pp);
                } else {
                    this.enabled = false;
                }
            }
        } catch (Exception ex) {
            this.pde.onError(ex);
        } finally {
            // Always ensure the socket is closed
            close();

            this.enabled = false;

            logger.log(Level.FINE, "End of I/O with PPE");
        }
    }

    /**
     * Reads a packet from the input stream
     * 
     * @return print packet received from the print services
     * @throws PrintException exception if an I/O error occurs while reading the packet
     */
    public PrintPacket read() throws PrintException {
    	 PrintPacket returnPP;

        try {
            int[] pktBuff = new int[10];

            pktBuff[0] = inputStream.read(); /* Packet Type */
            pktBuff[1] = inputStream.read(); /* Packet Length */
            pktBuff[2] = inputStream.read();
            pktBuff[3] = inputStream.read(); /* Flags */
            pktBuff[4] = inputStream.read(); /* Printer ID */
            pktBuff[5] = inputStream.read();
            pktBuff[6] = inputStream.read(); /* Sequence Number */
            pktBuff[7] = inputStream.read();
            pktBuff[8] = inputStream.read();
            pktBuff[9] = inputStream.read();

            /* Check input stream isn't closed */
            for (int b : pktBuff) {
                if (b < 0) {
                    return null;
                }
            }

            /* Work out length of packet data */
            int dataLength = (pktBuff[1] & 0xFF) | ((pktBuff[2] & 0xFF) << 8); // -7 to correct for req header

            dataLength -= 7;

            if (dataLength < 0) {
                throw new PrintException("Invalid packet length received. Length " + (dataLength + 7) + " is shorter than the packet header");
            }

            int total = 0;

            byte[] dataBuff = new byte[dataLength];

            while (total < dataLength) {
                int count = this.inputStream.read(dataBuff, total, dataLength - total);
                if (count >= 0) {
                    total += count;
                } else {
                    break;
                }
            }

            if (total == dataLength) {
                byte type = (byte) pktBuff[0];
                byte flags = (byte) pktBuff[3];
                int printerId = (pktBuff[4] & 0xFF) | ((pktBuff[5] & 0xFF) << 8);
                int seqNo = (pktBuff[6] & 0xFF) | ((pktBuff[7] & 0xFF) << 8) | ((pktBuff[8] & 0xFF) << 16)
                        | ((pktBuff[9] & 0xFF) << 24);
                
                returnPP = new PrintPacket(type, flags, printerId, seqNo, dataBuff);
                
            } else {
                throw new PrintException("Failed to read all of the packets data. Expected to read " + dataLength + " bytes, actually read " + total + " bytes");
            }
        } catch (IOException e) {
            throw new PrintException("Error while reading print packet", e);
        }
        
        return returnPP;
    }

    /**
     * Writes the specified print packet to the output stream
     * 
     * @param packet packet to send
     * @throws PrintException exception if an I/O error occurs while writing the packet
     */
    public synchronized void write(PrintPacket packet) throws PrintException {
        
        try {
            byte type = packet.getType();
            byte flags = packet.getFlags();
            int length = packet.getDataSize() + 7; /*Length stored in header is packet header + data*/
            int printerId = packet.getPrinterId();
            int seqNo = packet.getSeqNo();
            
            byte[] packetHeader = new byte[10];
            
            packetHeader[0] = type;
            packetHeader[1] = (byte) (length);
            packetHeader[2] = (byte) (length >> 8);
            packetHeader[3] = flags;
            packetHeader[4] = (byte) (printerId);
            packetHeader[5] = (byte) (printerId >> 8);
            packetHeader[6] = (byte) (seqNo);
            packetHeader[7] = (byte) (seqNo >> 8);
            packetHeader[8] = (byte) (seqNo >> 16);
            packetHeader[9] = (byte) (seqNo >> 24);
            
            this.outputStream.write(packetHeader);
            if (packet.hasData()) {
                this.outputStream.write(packet.getData());
            }
            this.outputStream.flush();
            
        } catch (IOException e) {
            throw new PrintException("Error writing print packet", e);
        }
        
    }
    
    /**
     * Closes the socket and releases the streams used to communicate with the print services
     */
    private void close() {

        logger.log(Level.FINE, "Closing I/O with PPE");


        // Close the socket
        try {
            socket.close();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Failed to close resources cleanly", ex);
        }

        socket = null;
        inputStream = null;
        outputStream = null;

    }
}
