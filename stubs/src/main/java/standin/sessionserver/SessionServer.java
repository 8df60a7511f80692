/*
 * Stand-in for the session server that the web application's servlets call (not a product
 * class): it runs in the web application's own process. Users and passwords come from the data
 * file users.properties beside this class; a login makes a session with a cookie and a session
 * token; a launch builds the client code fragment; openPPE starts a one-shot print service
 * stand-in (PrintService) for a job in the user's spool folder.
 */
package standin.sessionserver;

import com.tarantella.tta.webservices.client.Print;
import com.tarantella.tta.webservices.client.ServiceLocator;
import com.tarantella.tta.webservices.client.WebtopSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sessions of the stand-in session server, keyed by their cookie.
 */
public class SessionServer implements ServiceLocator, WebtopSession, Print {
    private static final Logger logger = Logger.getLogger(SessionServer.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One logged-in user's session */
    private static final class Session {
        final String user;
        final String sessionId = newSecret();
        final String token = newSecret();

        Session(String user) {
            this.user = user;
        }
    }

    private final Properties users = new Properties();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final File spoolDir;
    private final File printKeyStore;
    private final char[] printKeyStorePassword;

    /**
     * @param spoolDir folder holding a folder of print jobs for each user
     * @param printKeyStore key store of the print service, or null for plain sockets
     * @param printKeyStorePassword its password
     * @throws IOException if the users file cannot be read
     */
    public SessionServer(File spoolDir, File printKeyStore, char[] printKeyStorePassword) throws IOException {
        try (InputStream in = SessionServer.class.getResourceAsStream("users.properties")) {
            users.load(in);
        }
        this.spoolDir = spoolDir;
        this.printKeyStore = printKeyStore;
        this.printKeyStorePassword = printKeyStorePassword;
    }

    private static String newSecret() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    /**
     * @return the new session's cookie, or null when the user or password is wrong
     */
    public String login(String user, String password) {
        if (user == null || password == null || !password.equals(users.getProperty(user))) {
            logger.log(Level.INFO, "Login refused for {0}", user);
            return null;
        }
        String cookie = newSecret();
        sessions.put(cookie, new Session(user));
        logger.log(Level.INFO, "Logged in {0}", user);
        return cookie;
    }

    public void logout(String cookie) {
        sessions.remove(cookie);
    }

    @Override
    public boolean isSessionValid(String cookie) {
        return cookie != null && sessions.containsKey(cookie);
    }

    private Session session(String cookie) throws RemoteException {
        Session session = cookie == null ? null : sessions.get(cookie);
        if (session == null) {
            throw new RemoteException("No session for that cookie");
        }
        return session;
    }

    /**
     * Builds the client code fragment for launching an application.
     *
     * @param helperType {@code webstart} for a JNLP document, {@code standalone} for a URL
     * @param baseUrl the web application's URL
     * @return the fragment, or null for another helper type
     */
    public String launch(String cookie, String application, String helperType, String baseUrl)
            throws RemoteException, UnsupportedEncodingException {
        Session session = session(cookie);
        String launchId = newSecret();
        if ("standalone".equals(helperType)) {
            return baseUrl + "/launch?app=" + URLEncoder.encode(application, "UTF-8") + "&user="
                    + URLEncoder.encode(session.user, "UTF-8") + "&token=" + session.token + "&launch=" + launchId;
        } else if ("webstart".equals(helperType)) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<jnlp spec=\"1.0+\" codebase=\"" + xml(baseUrl) + "\">\n"
                    + "  <information><title>" + xml(application) + "</title></information>\n"
                    + "  <application-desc>\n"
                    + "    <argument>-app</argument><argument>" + xml(application) + "</argument>\n"
                    + "    <argument>-user</argument><argument>" + xml(session.user) + "</argument>\n"
                    + "    <argument>-token</argument><argument>" + session.token + "</argument>\n"
                    + "    <argument>-launch</argument><argument>" + launchId + "</argument>\n"
                    + "  </application-desc>\n"
                    + "</jnlp>\n";
        }
        return null;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public WebtopSession getWebtopSession() {
        return this;
    }

    @Override
    public Print getPrint() {
        return this;
    }

    @Override
    public String getSessionToken(String cookie) throws RemoteException {
        return "sessiontoken=" + session(cookie).token + "\n";
    }

    /**
     * For a job in the session user's spool folder, starts a print service stand-in on a free
     * loopback port and answers how to reach it; for any other job, answers the job name alone.
     */
    @Override
    public String openPPE(String cookie, String jobName) throws RemoteException {
        Session session = session(cookie);
        File job = new File(new File(spoolDir, session.user), jobName);
        if (!job.getName().equals(jobName) || !job.isFile()) {
            logger.log(Level.INFO, "No print job {0} for {1}", new Object[] {jobName, session.user});
            return "jobname=" + jobName + "\n";
        }
        String printCookie = newSecret();
        try {
            PrintService service = new PrintService(job, session.sessionId, session.user, printCookie,
                    printKeyStore, printKeyStorePassword);
            new Thread(service, "print-service-standin").start();
            return "scottasessionport=" + service.getPort() + "\n"
                    + "scottaprintpeextdnsname=127.0.0.1\n"
                    + "scottasessionid=" + session.sessionId + "\n"
                    + "scottaprintcookie=" + printCookie + "\n"
                    + "scottasessionowner=" + session.user + "\n"
                    + "scottasessionpeerdnsname=localhost\n"
                    + "scottasessionsecurity=" + (printKeyStore == null ? "std" : "ssl") + "\n"
                    + "jobname=" + jobName + "\n";
        } catch (IOException | java.security.GeneralSecurityException ex) {
            throw new RemoteException("Could not start the print service", ex);
        }
    }
}
