package com.oracle.sgd.webserver.printing;

/**
 * Types that can be encountered when receiving or sending data through the Print stream
 */
public class PrintPacketTypes {

    /**
     * A packet containing the printer configuration
     */
    public static final byte CONFIG = 1;
    
    /**
     * A packet signalling the start of a print job
     */
    public static final byte STARTJOB = 2;
    
    /**
     * A packet signalling the end of a print job
     */
    public static final byte ENDJOB = 3;
    
    /**
     * A packet containing actual job data
     */
    public static final byte DATA = 4;
    
    /**
     * Acknowledgement packet
     */
    public static final byte ACK = 5;
    
    /**
     * Negative acknowledgement packet
     */
    public static final byte NAK = 6;
    
    /**
     * Restart packet
     */
    public static final byte RESTART = 7;
    
    /**
     * Stop packet
     */
    public static final byte STOP = 8;
    
    /**
     * Disconnect packet, notifying the print services that no more communication will occur over the print stream
     */
    public static final byte BYE = 9;
    
    /**
     * Calibration packet
     */
    public static final byte CALIBRATION = 10;
    
    /**
     * Cancel packet, notifying the print services to cancel the current job
     */
    public static final byte CANCEL = 11;
    
    /**
     * Status packet
     */
    public static final byte STATUS = 12;
    
    /**
     * Packet requesting a print job from the print services
     */
    public static final byte REQUESTJOB = 13;
    
    /**
     * Init packet
     */
    public static final byte INIT = 14;
    
}
