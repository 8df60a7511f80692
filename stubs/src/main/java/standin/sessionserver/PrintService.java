/*
 * Stand-in for the session server's print service (not a product class): a one-shot listener on
 * a free loopback port that serves one print job file. It reads the LAIP initialise message and
 * checks it against what openPPE issued, ends the launch with LAIP opcode 6, then speaks the print
 * packet protocol: CONFIG after the client's INIT, and on REQUESTJOB the job as STARTJOB, DATA
 * (deflated when both sides support it) and ENDJOB; BYE closes.
 */
package standin.sessionserver;

import com.sco.cid.genstruct.TvPacket;
import com.sco.tta.common.asad.LAIPInitialise;
import com.sco.tta.common.asad.LAIPMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import standin.ServerTls;

/**
 * Serves one print job to one connection, then stops listening.
 */
public class PrintService implements Runnable {
    private static final Logger logger = Logger.getLogger(PrintService.class.getName());

    private static final byte CONFIG = 1, STARTJOB = 2, ENDJOB = 3, DATA = 4, BYE = 9, REQUESTJOB = 13, INIT = 14;
    private static final byte FLAG_NEED_ACK = 1;
    private static final int VERSION = 560567;
    private static final int CHUNK = 16384;

    private final ServerSocket server;
    private final File job;
    private final String sessionId;
    private final String owner;
    private final String printCookie;
    private int seqNo;

    /**
     * Starts listening on a free loopback port, over TLS when a key store is given.
     */
    public PrintService(File job, String sessionId, String owner, String printCookie, File keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        this.job = job;
        this.sessionId = sessionId;
        this.owner = owner;
        this.printCookie = printCookie;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (keyStore == null) {
            server = new ServerSocket(0, 1, loopback);
        } else {
            server = ServerTls.context(keyStore, password).getServerSocketFactory().createServerSocket(0, 1, loopback);
        }
        server.setSoTimeout(60000);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try (ServerSocket listener = server; Socket socket = listener.accept()) {
            socket.setSoTimeout(60000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (!checkInitialise(in)) {
                return;
            }
            sendLaip(out, 2);
            sendLaip(out, 6);
            servePackets(in, out);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Print service stand-in stopped: {0}", ex.toString());
        }
    }

    /** Reads the LAIP initialise message; true when it names this session, owner and cookie. */
    private boolean checkInitialise(DataInputStream in) throws IOException {
        byte[] header = new byte[LAIPMessage.HEADER_LENGTH];
        in.readFully(header);
        int length = (header[10] & 0xff) | ((header[11] & 0xff) << 8);
        byte[] frame = Arrays.copyOf(header, header.length + length);
        in.readFully(frame, header.length, length);
        LAIPMessage msg = new LAIPMessage(new TvPacket(frame));
        LAIPInitialise init = new LAIPInitialise(msg.param());
        if (msg.opcode() != 1 || !sessionId.equals(init.session_id()) || !owner.equals(init.username())
                || !printCookie.equals(init.credential_value())) {
            logger.log(Level.WARNING, "LAIP initialise refused for {0}", init.username());
            return false;
        }
        return true;
    }

    private static void sendLaip(OutputStream out, int opcode) throws IOException {
        LAIPMessage msg = new LAIPMessage();
        msg.opcode((short) opcode);
        out.write(msg.getData());
        out.flush();
    }

    private void servePackets(DataInputStream in, OutputStream out) throws IOException {
        boolean clientCompresses = false;
        byte[] header = new byte[10];
        while (true) {
            in.readFully(header);
            byte[] data = new byte[((header[1] & 0xff) | ((header[2] & 0xff) << 8)) - 7];
            in.readFully(data);
            switch (header[0]) {
                case INIT:
                    byte[] config = new byte[10];
                    config[1] = 1;
                    config[4] = (byte) VERSION;
                    config[5] = (byte) (VERSION >> 8);
                    config[6] = (byte) (VERSION >> 16);
                    config[7] = (byte) (VERSION >> 24);
                    send(out, CONFIG, FLAG_NEED_ACK, config);
                    break;
                case CONFIG:
                    clientCompresses = data.length > 1 && data[1] == 1;
                    break;
                case REQUESTJOB:
                    sendJob(out, new String(data, StandardCharsets.UTF_8), clientCompresses);
                    break;
                case BYE:
                    return;
                default:
                    // ACKs and anything else need no answer
                    break;
            }
        }
    }

    private void sendJob(OutputStream out, String name, boolean compress) throws IOException {
        byte[] bytes = name.equals(job.getName()) ? Files.readAllBytes(job.toPath()) : new byte[0];
        byte[] payload = bytes;
        if (compress) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
                z.write(bytes);
            }
            payload = deflated.toByteArray();
        }
        int size = bytes.length;
        send(out, STARTJOB, FLAG_NEED_ACK, new byte[] {(byte) (compress ? 1 : 0), 0, 0, 0,
                (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
        for (int offset = 0; offset < payload.length; offset += CHUNK) {
            send(out, DATA, (byte) 0, Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + CHUNK)));
        }
        send(out, ENDJOB, (byte) 0, new byte[0]);
        logger.log(Level.INFO, "Sent print job {0} ({1} bytes)", new Object[] {name, size});
    }

    /** Writes a packet: type, length (data + 7), flags, printer id 1, sequence number. */
    private void send(OutputStream out, byte type, byte flags, byte[] data) throws IOException {
        int length = data.length + 7;
        int seq = seqNo++;
        out.write(new byte[] {type, (byte) length, (byte) (length >> 8), flags, 1, 0,
                (byte) seq, (byte) (seq >> 8), (byte) (seq >> 16), (byte) (seq >> 24)});
        out.write(data);
        out.flush();
    }
}
