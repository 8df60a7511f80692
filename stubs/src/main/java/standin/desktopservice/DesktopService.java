/*
 * Stand-in for the desktop web service that the broker plug-in talks to (not a product class):
 * it publishes VDIClientWebService over SOAP on a loopback URL, over http or, with a key store,
 * https. Users, passwords, desktops, pools and assignments come from the data file
 * desktops.properties beside this class. A logon lives in an HTTP session kept by a cookie.
 *   DesktopService PORT [KEYSTORE PASSWORDFILE]   (mvn -pl stubs exec:java@desktop-service)
 */
package standin.desktopservice;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.vda.client.jaxws.DesktopInfo;
import com.sun.vda.client.jaxws.Property;
import com.sun.vda.client.jaxws.VDIClientWebService;
import com.sun.vda.client.jaxws.WebServiceClientException;
import com.sun.vda.client.jaxws.WebServiceClientException_Exception;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import standin.ServerTls;

/**
 * The desktop web service stand-in.
 */
@WebService(endpointInterface = "com.sun.vda.client.jaxws.VDIClientWebService",
        targetNamespace = "http://jaxws.client.vda.sun.com/",
        serviceName = "VDICenterClientService", portName = "VDIClientWebServicePort")
public class DesktopService implements VDIClientWebService {
    private static final Logger logger = Logger.getLogger(DesktopService.class.getName());
    private static final String COOKIE = "VDISESSION";
    /** Path of the service on its server */
    public static final String PATH = "/vdi/ClientService";

    private final Properties data = new Properties();
    /** Logged-in user of each session cookie */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Desktops started from a pool, which are no longer free */
    private final Set<String> taken = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    @Resource
    private WebServiceContext context;

    public DesktopService() throws IOException {
        try (InputStream in = DesktopService.class.getResourceAsStream("desktops.properties")) {
            data.load(in);
        }
    }

    /**
     * Publishes the service on a loopback port (0 for a free one).
     *
     * @param keyStore key store for https, or null for http
     * @return the service's URL
     */
    public String start(int port, File keyStore, char[] password) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ServerTls.context(keyStore, password)));
            server = https;
        }
        Endpoint.create(this).publish(server.createContext(PATH));
        server.start();
        return (keyStore == null ? "http" : "https") + "://localhost:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends every logon, as the service does when its sessions time out. */
    public void expireSessions() {
        sessions.clear();
    }

    private static WebServiceClientException_Exception fault(String message, int code) {
        return new WebServiceClientException_Exception(message, new WebServiceClientException(code));
    }

    /** The session cookie the request carries, or null. */
    private String cookie() {
        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers =
                (Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    for (String cookie : value.split(";")) {
                        if (cookie.trim().startsWith(COOKIE + "=")) {
                            return cookie.trim().substring(COOKIE.length() + 1);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The logged-in user of this request's session; fault 21 without a logon. */
    private String user() throws WebServiceClientException_Exception {
        String cookie = cookie();
        String user = cookie == null ? null : sessions.get(cookie);
        if (user == null) {
            throw fault("Not logged on", 21);
        }
        return user;
    }

    @Override
    public void logon(String user, String password, String domain) throws WebServiceClientException_Exception {
        if (user == null || password == null || !password.equals(data.getProperty("user." + user))) {
            logger.log(Level.INFO, "Logon refused for {0}", user);
            throw fault("Wrong user name or password", 20);
        }
        String cookie = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(cookie, user);
        context.getMessageContext().put(MessageContext.HTTP_RESPONSE_HEADERS,
                Collections.singletonMap("Set-Cookie", Collections.singletonList(COOKIE + "=" + cookie + "; Path=/")));
        logger.log(Level.INFO, "Logged on {0}", user);
    }

    @Override
    public void logoff() {
        String cookie = cookie();
        if (cookie != null && sessions.remove(cookie) != null) {
            logger.log(Level.INFO, "Logged off");
        }
    }

    @Override
    public List<DesktopInfo> getAssignments() throws WebServiceClientException_Exception {
        List<DesktopInfo> assignments = new ArrayList<DesktopInfo>();
        for (String entry : data.getProperty("assign." + user(), "").split(",")) {
            entry = entry.trim();
            if (entry.startsWith("pool:")) {
                DesktopInfo pool = new DesktopInfo();
                pool.setPoolName(entry.substring(5));
                pool.setDesktopType("pool");
                markGuest(pool);
                assignments.add(pool);
            } else if (!entry.isEmpty()) {
                assignments.add(desktop(entry, false));
            }
        }
        return assignments;
    }

    private void markGuest(DesktopInfo info) {
        if (Arrays.asList(data.getProperty("guestpools", "").split(",")).contains(info.getPoolName())) {
            info.getOptionalProperties().add(new Property("vda.guest.pool", "true"));
        }
    }

    /** A desktop of the data file; with its address and logon details when started. */
    private DesktopInfo desktop(String id, boolean started) throws WebServiceClientException_Exception {
        String entry = data.getProperty("desktop." + id);
        if (entry == null) {
            throw fault("No desktop " + id, 5);
        }
        String[] fields = entry.split("\\|", -1);
        DesktopInfo info = new DesktopInfo();
        info.setDesktopId(id);
        info.setDesktopName(fields[0]);
        info.setDesktopType(fields[1]);
        info.setPoolName(fields[2]);
        markGuest(info);
        if (started) {
            info.setAddress(fields[3]);
            if (!fields[4].isEmpty()) {
                info.getOptionalProperties().add(new Property("vda.subject", fields[4]));
                info.getOptionalProperties().add(new Property("vda.credential", fields[5]));
            }
        }
        return info;
    }

    private List<String> assigned(String user) {
        return Arrays.asList(data.getProperty("assign." + user, "").split(","));
    }

    @Override
    public DesktopInfo startDesktop(String desktopId) throws WebServiceClientException_Exception {
        String user = user();
        if (!assigned(user).contains(desktopId)) {
            throw fault("Desktop " + desktopId + " is not assigned to " + user, 5);
        }
        logger.log(Level.INFO, "Started desktop {0} for {1}", new Object[] {desktopId, user});
        return desktop(desktopId, true);
    }

    @Override
    public DesktopInfo startDesktopFromPool(String poolName) throws WebServiceClientException_Exception {
        String user = user();
        if (!assigned(user).contains("pool:" + poolName)) {
            throw fault("Pool " + poolName + " is not assigned to " + user, 5);
        }
        for (String key : new TreeSet<String>(data.stringPropertyNames())) {
            String id = key.substring(key.indexOf('.') + 1);
            if (key.startsWith("desktop.") && data.getProperty(key).split("\\|")[2].equals(poolName) && taken.add(id)) {
                logger.log(Level.INFO, "Started desktop {0} of pool {1} for {2}", new Object[] {id, poolName, user});
                return desktop(id, true);
            }
        }
        throw fault("No free desktop in pool " + poolName, 6);
    }

    /**
     * Runs the stand-in until stopped.
     *
     * @param args port; for https also the key store and the file holding its password
     */
    public static void main(String[] args) throws Exception {
        DesktopService service = new DesktopService();
        File keyStore = args.length > 2 && args[1] != null && !args[1].isEmpty() ? new File(args[1]) : null;
        char[] password = keyStore == null ? null
                : new String(Files.readAllBytes(new File(args[2]).toPath()), "UTF-8").trim().toCharArray();
        System.out.println("Desktop web service stand-in at " + service.start(Integer.parseInt(args[0]), keyStore, password));
        Thread.currentThread().join();
    }
}
