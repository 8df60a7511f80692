/*
 * Drives the client side of a packet-based print protocol over a socket. The constructor wraps the
 * socket in a PrintServerIO that runs on its own thread; onPrintPacket and onError are the
 * protected hooks it is handed. initialise starts the thread and sends INIT. The CONFIG reply
 * settles compression and version and marks the engine ready. startPrintJob sends REQUESTJOB,
 * STARTJOB picks the compression mode and opens a fresh buffer, DATA packets are appended to it
 * (inflated when compressed), and ENDJOB clears the in-progress flag and sends BYE. Other threads
 * poll the volatile flags and drain the buffer with getPrintJobData under the instance lock.
 */
package com.oracle.sgd.webserver.printing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PDE {

	private static final Logger logger = Logger.getLogger(PDE.class.getName());
	/**
	 * Compared with byte 1 of a CONFIG payload and byte 0 of a STARTJOB payload.
	 */
	private static final byte COMPRESSION_ZLIB = 1;

	/**
	 * Every outgoing packet goes through its write method.
	 */
	private PrintServerIO ppe = null;
	private Thread ioThread = null;

	/**
	 * One inflater serves every job: a compressed STARTJOB resets it and destroy ends it, after
	 * which it must not be used.
	 */
	private Inflater inflater = new Inflater();
	/**
	 * Null until the first STARTJOB; each STARTJOB replaces it, dropping bytes that were never
	 * drained.
	 */
	private ByteArrayOutputStream printJob = null;

	/**
	 * Volatile so polling threads can read the flags without taking the lock.
	 */
	private volatile boolean isReadyToPrint = false;

	private volatile boolean isProcessingPrintJob = false;
	/**
	 * Set by STARTJOB and read by DATA, both under the instance lock.
	 */
	private boolean isPrintJobCompressed = false;

	/**
	 * Keeps only the latest error; no method shown here resets it.
	 */
	private volatile Throwable lastError = null;

	/**
	 * Creates the I/O thread but does not start it; initialise must be called next.
	 */
	public PDE(Socket socket) throws PrintException {

		logger.log(Level.INFO, "Initialising the PDE");
		this.ppe = new PrintServerIO(socket, this);
		this.ioThread = new Thread(ppe, "PDE-PPE-IO");
	}

	/**
	 * The thread is started before INIT goes out so that the reply can be read.
	 */
	public void initialise() throws PrintException {
		logger.log(Level.FINER, "Starting I/O thread");
		ioThread.start();
		logger.log(Level.FINER, "Sending init to PPE");
		sendINIT();
	}

	public void destroy() {
		logger.log(Level.INFO, "Destroying the PDE");
		if (ppe != null) {
			ppe.stop();
		}
		inflater.end();
	}

	public boolean isReadyToPrint() {
		return isReadyToPrint;
	}

	public boolean isPrintInProgress() {
		return isProcessingPrintJob;
	}

	/**
	 * False before the first STARTJOB and right after a drain.
	 */
	public boolean hasPrintJobData() {
		synchronized (this) {
			if (printJob == null) {
				return false;
			}
			return (printJob.size() > 0);
		}
	}

	protected synchronized void onError(Throwable e) {
		this.lastError = e;
	}

	public boolean hasErrorOccurred() {
		return (lastError != null);
	}

	public Throwable getError() {
		return lastError;
	}

	/**
	 * Copies and resets under the lock so that a DATA packet cannot slip in between the two steps,
	 * which would lose or repeat bytes; before any job it returns an empty array.
	 */
	public byte[] getPrintJobData() {
		synchronized (this) {
			if (printJob == null) {
				return new byte[0];
			}
			byte[] data = printJob.toByteArray();
			printJob.reset();
			return data;
		}
	}

	/**
	 * Rejects a second job while the flag is set; the name goes out as its UTF-8 bytes in the
	 * REQUESTJOB payload.
	 */
	public void startPrintJob(String name) throws PrintException {

		logger.log(Level.INFO, "Processing request to start print job with name: {0}", name);

		if (isProcessingPrintJob) {
			throw new PrintException("Cannot begin new print job because another print job is already being processed");
		}
		try {
			byte[] bytes = name.getBytes("UTF8");
			// Set before the request goes out, so that an early ENDJOB clears it
			isProcessingPrintJob = true;
			ppe.write(new PrintPacket(PrintPacketTypes.REQUESTJOB, bytes));
		} catch (UnsupportedEncodingException ex) {
			throw new PrintException(ex);
		}
	}

	private void sendINIT() throws PrintException {
		logger.log(Level.FINE, "Sending INIT to PPE");
		if (ppe == null) {
			throw new PrintException("Cannot send INIT because PPE is not initialised");
		}
		ppe.write(new PrintPacket(PrintPacketTypes.INIT));
	}

	private void sendBYE() throws PrintException {
		logger.log(Level.FINE, "Sending BYE to PPE");
		if (ppe == null) {
			throw new PrintException("Cannot send BYE because PPE is not initialised");
		}
		ppe.write(new PrintPacket(PrintPacketTypes.BYE));
	}

	/**
	 * Synchronized, so packet handling never overlaps with hasPrintJobData or getPrintJobData;
	 * unknown types are logged and dropped. Every handler checks the type again and ignores a
	 * mismatched packet.
	 */
	protected synchronized void onPrintPacket(PrintPacket packet) throws PrintException {
		switch (packet.getType()) {
			case PrintPacketTypes.ACK:
				processACK(packet);
				break;
			case PrintPacketTypes.BYE:
				processBYE(packet);
				break;
			case PrintPacketTypes.CALIBRATION:
				processCALIBRATION(packet);
				break;
			case PrintPacketTypes.CANCEL:
				processCANCEL(packet);
				break;
			case PrintPacketTypes.CONFIG:
				processCONFIG(packet);
				break;
			case PrintPacketTypes.DATA:
				processDATA(packet);
				break;
			case PrintPacketTypes.ENDJOB:
				processENDJOB(packet);
				break;
			case PrintPacketTypes.INIT:
				processINIT(packet);
				break;
			case PrintPacketTypes.NAK:
				processNAK(packet);
				break;
			case PrintPacketTypes.RESTART:
				processRESTART(packet);
				break;
			case PrintPacketTypes.REQUESTJOB:
				processREQUESTJOB(packet);
				break;
			case PrintPacketTypes.STARTJOB:
				processSTARTJOB(packet);
				break;
			case PrintPacketTypes.STATUS:
				processSTATUS(packet);
				break;
			case PrintPacketTypes.STOP:
				processSTOP(packet);
				break;
			default:
				logger.log(Level.WARNING, "Received an unknown type of print packet. It will be ignored. Packet details - {0}", packet);
				break;
		}
	}

	/**
	 * Replies with ACK only when the incoming packet asks to be acknowledged.
	 */
	private void processACK(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.ACK)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type ACK. It will be ignored. Packet details - {0}", packet);
			return;
		}
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processBYE(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.BYE)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type BYE. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type BYE. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
		// Readiness stays false until another CONFIG arrives.
		isReadyToPrint = false;
		isProcessingPrintJob = false;
	}

	private void processCALIBRATION(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.CALIBRATION)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type CALIBRATION. It will be ignored. Packet details - {0}", packet);
			return;
		}
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processCANCEL(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.CANCEL)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type CANCEL. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type CANCEL. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processCONFIG(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.CONFIG)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type CONFIG. It will be ignored. Packet details - {0}", packet);
			return;
		}

		// The server advertises zlib by putting COMPRESSION_ZLIB in byte 1.
		boolean serverSupportsCompression = (packet.getSignedByte(1) == COMPRESSION_ZLIB);
		boolean clientSupportsCompression = false;
		if (serverSupportsCompression) {
			logger.log(Level.FINER, "Server does support compression");
			try {
				// Inflater is part of the standard library, so on a standard JVM this lookup
				// succeeds and compression is requested whenever the server offers it.
				Class.forName("java.util.zip.Inflater");
				clientSupportsCompression = true;
				logger.log(Level.FINER, "Client does support compression");
			} catch (Exception e) {
				logger.log(Level.FINER, "Client does not support compression");
			}
		} else {
			logger.log(Level.FINER, "Server does not support compression. Client will not request jobs be compressed as a result");
		}

		// Little-endian: payload bytes 4 to 7 holding 0x01, 0x02, 0x00, 0x00 give 0x0201, which is
		// 513.
		int serverVersion = (
			(packet.getUnsignedByte(4)) |
			(packet.getUnsignedByte(5) << 8) |
			(packet.getUnsignedByte(6) << 16) |
			(packet.getUnsignedByte(7) << 24)
		);
		int clientVersion = 560567;

		// A version mismatch is only logged; the handshake carries on.
		if (clientVersion != serverVersion) {
			logger.log(Level.WARNING, "Client version [{0}] does not match server version [{1}]", new Object[]{clientVersion, serverVersion});
		}

		// Ten-byte reply: byte 1 holds the compression choice (1 or 0), bytes 4 to 7 hold
		// clientVersion least significant byte first, and the other bytes are fixed values.
		byte[] bytes = new byte[10];
		bytes[0] = 7;
		bytes[1] = (clientSupportsCompression ? COMPRESSION_ZLIB : (byte) 0);
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = (byte) (clientVersion & 0x000000FF);
		bytes[5] = (byte) ((clientVersion >> 8) & 0x000000FF);
		bytes[6] = (byte) ((clientVersion >> 16) & 0x000000FF);
		bytes[7] = (byte) ((clientVersion >> 24) & 0x000000FF);
		bytes[8] = 0;
		bytes[9] = 0;

		// The ACK goes out before the CONFIG reply, and the ready flag is set only after the reply
		// has been written.
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}

		ppe.write(new PrintPacket(PrintPacketTypes.CONFIG, bytes));
		isReadyToPrint = true;
	}

	/**
	 * Relies on an earlier STARTJOB having created printJob and set the compression mode.
	 */
	private void processDATA(PrintPacket packet) throws PrintException {
		synchronized (this) {
			logger.log(Level.FINEST, "Packet details - {0}", packet);
			if (!packet.isType(PrintPacketTypes.DATA)) {
				logger.log(Level.WARNING, "Cannot process packet because it is not of type DATA. It will be ignored. Packet details - {0}", packet);
				return;
			}

			try {
				if (isPrintJobCompressed) {
					// The inflater is not reset between DATA packets, so one compressed stream can
					// span many packets; setInput hands it just this packet's bytes.
					inflater.setInput(packet.getData());
					// Each inflate call writes at most 16384 bytes, so output of 40000 bytes takes
					// at least three passes; the loop stops once the inflater needs more input,
					// has finished, or needs a dictionary.
					do {
						byte[] buffer = new byte[16384];
						int n = inflater.inflate(buffer);
						printJob.write(buffer, 0, n);
					} while (!inflater.needsInput() && !inflater.finished() && !inflater.needsDictionary());
				} else {
					printJob.write(packet.getData());
				}
			} catch (DataFormatException e) {
				throw new PrintException("Error occurred while decompressing print job data", e);
			} catch (IOException e) {
				throw new PrintException("Error occured while writing print job data", e);
			}

			if (packet.needsAcknowledgement()) {
				sendAcknowledgement();
			}
		}
	}

	private void processENDJOB(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.ENDJOB)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type ENDJOB. It will be ignored. Packet details - {0}", packet);
			return;
		}
		// Cleared before the ACK and BYE are sent, so the job counts as ended even if either send
		// throws.
		isProcessingPrintJob = false;

		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
		sendBYE();
	}

	private void processINIT(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.INIT)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type INIT. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type INIT. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processNAK(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.NAK)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type NAK. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type NAK. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processRESTART(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.RESTART)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type RESTART. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type RESTART. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processREQUESTJOB(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.REQUESTJOB)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type REQUESTJOB. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type REQUESTJOB. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processSTARTJOB(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.STARTJOB)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type STARTJOB. It will be ignored. Packet details - {0}", packet);
			return;
		}

		// Byte 0 of the STARTJOB payload carries the compression flag.
		if (packet.getSignedByte(0) == COMPRESSION_ZLIB) {
			inflater.reset();
			isPrintJobCompressed = true;
			logger.log(Level.FINE, "Print job is compressed");
		} else {
			isPrintJobCompressed = false;
			logger.log(Level.FINE, "Print job is not compressed");
		}

		// The size is read from the last four payload bytes and only logged; the buffer starts at
		// 1024 bytes and grows as needed.
		int printJobSize = packet.getInteger(packet.getDataSize() - 4);
		logger.log(Level.FINE, "Print job size is {0} bytes", printJobSize);

		printJob = new ByteArrayOutputStream(1024);

		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processSTATUS(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.STATUS)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type STATUS. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type STATUS. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	private void processSTOP(PrintPacket packet) throws PrintException {
		logger.log(Level.FINEST, "Packet details - {0}", packet);
		if (!packet.isType(PrintPacketTypes.STOP)) {
			logger.log(Level.WARNING, "Cannot process packet because it is not of type STOP. It will be ignored. Packet details - {0}", packet);
			return;
		}
		logger.log(Level.INFO, "PDE received a print packet of type STOP. This is not expected...");
		if (packet.needsAcknowledgement()) {
			sendAcknowledgement();
		}
	}

	/**
	 * Sends a payload-less ACK and fails if no I/O object exists.
	 */
	private void sendAcknowledgement() throws PrintException {
		if (ppe == null) {
			throw new PrintException("Cannot send ACK because PPE is not initialised");
		}
		ppe.write(new PrintPacket(PrintPacketTypes.ACK));
	}
}
