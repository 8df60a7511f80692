package com.oracle.sgd.webserver.printing;

import com.sco.cid.genstruct.TvPacket;
import com.sco.tta.common.asad.AsadBinary;
import com.sco.tta.common.asad.AsadName;
import com.sco.tta.common.asad.AsadString;
import com.sco.tta.common.asad.LAIPInitialise;
import com.sco.tta.common.asad.LAIPMessage;
import com.tarantella.tta.webservices.client.views.LWReplicator;
import com.tarantella.tta.webservices.client.views.SessionBean;
import com.tarantella.tta.webservices.parser.IResponse;
import com.tarantella.tta.webservices.parser.ResponseParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that deals with incoming print requests
 */
public class PrintServlet extends HttpServlet {
    /** Logger to use */
    private static final Logger logger = Logger.getLogger(
            PrintServlet.class.getName());
    /** URL parameter giving the name of the print job */
    private static final String JOB_NAME = "jobName";
    /** web.xml tag for the list of Chrome versions that will not require to be
     * delayed before loading */
    private static final String WORKING_CHROME_VERSIONS =
            "chrome-android-working-versions";
    /** Key to use to get the SessionBean from the HTTPSession */
    private static final String SESSION_OBJ = "TTA_SESSION_OBJECT";
    /** Indicates that we want to use the standard security type */
    private static final String SECURITY_STD = "std";
    /** Indicates that we want to use the SSL security type */
    private static final String SECURITY_SSL = "ssl";
    /** Pattern to match mobile Chrome User-Agent strings*/
    private static Pattern CHROME_ANDROID_USER_AGENT_REGEX =
            Pattern.compile("^.*Android.*Chrome/[.0-9]+.*$");
    /** Resource bundle to localise the strings */
    private static final String BUNDLE_NAME =
            "com.tarantella.tta.resources.strings.JSPResources";
    /** The key to check for in the HTTP session when requesting resources bundle */
    private static final String LOCALE_KEY = "localeKey";
    /** The number of supported languages */
    private static int NUM_SUPPORTED_LANGS = 9;
    /** Cache of resource bundles by locale */
    private static Map<Locale, ResourceBundle> localisedResources;
    /** Key for resource entry when JOB_NAME cannot be retrieved from request */
    private static final String KEY_NO_JOB = "I0_NoPrintJob";
    /** Key for resource entry when the session cannot be retrieved */
    private static final String KEY_NO_SESSION = "I0_NoSession";
    /** Key for resource entry when openPPE does not return the mandatory parameters */
    private static final String KEY_PPE_ERROR = "I0_PPEErr";
    /** Key for resource entry when a bad security type is encountered */
    private static final String KEY_BAD_SEC_TYPE = "I0_BadSecType";
    /** Filename of the keystore file to be used */
    private static final String KEYSTOREFILE = "keystorefile";
    /** Filename of the password file to be used to gain access to to the
     * keystore file */
    private static final String PASSWORDFILE = "passwordfile";
    /** The trustmanager to use for SSL connectivity */
    private TrustManager[] customTrustManager;

    /**
     * Sets up the certificates stored in the truststore, so that we can check
     * against them later. This also sets up a custom trust manager which we can
     * then ask if a certificate is known, assuming the entries in the truststore
     * are marked as trusted certificates
     * @throws ServletException if the servlet cannot be initialised
     */
    @Override
    public void init() throws ServletException {
        BufferedReader reader = null;
        // Get the location of the truststore
        String passwordFileName =
                getServletContext().getInitParameter(PASSWORDFILE);
        String keyStoreFileName =
                getServletContext().getInitParameter(KEYSTOREFILE);
        try {
            // Read the password from the password file
            reader = new BufferedReader(new FileReader(passwordFileName));
            String keystorePassword = reader.readLine();
            reader.close();
            customTrustManager = new TrustManager[] {
                    new CombinedX509TrustManager(keyStoreFileName,
                            keystorePassword)};
        } catch (IOException ex) {
            logger.log(Level.WARNING,
                    "There was a problem reading the truststore password " +
                    "file: {0}", ex);
            //It may not exist, then we would use a default
        }
    }

    /**
     * Retrieves a resource bundle for the requested locale. A cache is implemented
     * and will be queried first. A new resource bundle is only created if one
     * is not found in the cache.
     *
     * @param locale The locale for which we want the translation
     * @return resource bundle containing translations in the selected locale
     */
    private static synchronized ResourceBundle getResourceBundle(Locale locale) {
        if (localisedResources == null) {
            localisedResources = new HashMap<Locale, ResourceBundle>(
                    NUM_SUPPORTED_LANGS);
        }
        ResourceBundle resourceBundle = localisedResources.get(locale);
        if (resourceBundle == null) {
            logger.log(Level.FINE,
                    "No cached resource bundle for {0}.  Loading a new one...",
                    locale);
            resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            localisedResources.put(locale, resourceBundle);
        }
        return resourceBundle;
    }

    /**
     * Tries to work out the locale, based on the httpsession, and if that fails
     * reverts back to the default locale
     *
     * @param request the HTTPRequest
     * @return the locale able to be determined from the HTTPRequest
     */
    private Locale getLocale(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Locale locale = Locale.getDefault();
        if (session != null) {
            Object sessionLocale = session.getAttribute(LOCALE_KEY);
            if (sessionLocale != null) {
                locale = (Locale) sessionLocale;
            }
        }
        logger.log(Level.FINE, "Locale is: {0}", locale);
        return locale;
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException 
     * @throws IOException 
     */
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {

        // Check that the user has permission to print
        HttpSession session = request.getSession(false);
        if (!isLoggedIn(session)) {
            logger.log(Level.WARNING,
                    "Received request from unauthenticated user");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Make sure we have a print job to print before we get started
        String jobNameParm = request.getParameter(JOB_NAME);
        if (jobNameParm == null) {
            logger.log(Level.INFO, "Received request which did not specify a " +
                "print job");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    getResourceBundle(getLocale(request)).getString(
                    KEY_NO_JOB));
            return;
        }
        String printJob = URLDecoder.decode(jobNameParm, "UTF-8");

        // Detect if Chrome on Android is being used
        String userAgent = request.getHeader("User-Agent");
        boolean chromeAndroid = false;
        if (userAgent != null) {
            chromeAndroid = CHROME_ANDROID_USER_AGENT_REGEX.
                    matcher(userAgent).matches();
        }
        if (chromeAndroid == true) {
            // Set this flag to true to indicate that a working version was found
            boolean workingVersionFound = false;
            String[] workingChromeVersions = null;
            // If "chrome-android-working-versions" is not defined then we will
            // always wait-reload Chrome requests
            if ((getServletConfig().getInitParameter(
                    WORKING_CHROME_VERSIONS) != null) &&
                    (getServletConfig().getInitParameter(
                    WORKING_CHROME_VERSIONS).trim().length() > 0)) {
                workingChromeVersions = getServletConfig().getInitParameter(
                    WORKING_CHROME_VERSIONS).split(",");
                // State is wait-reload by default
                // If a list of working versions is specified and we find a working version let it pass through

                for (String workingVersion : workingChromeVersions) {
                    if (userAgent.contains("Chrome/" + workingVersion.trim())) {
                        workingVersionFound = true;
                    }
                }
            }            
            // Apply workaround
            if (workingVersionFound == false) {
                logger.log(Level.FINE, "Detected Chrome on Android that requires special handling: {0}",
                        userAgent);
            } else {
                logger.log(Level.FINE, "Detected Chrome on Android that doesn't require special handling: {0}",
                        userAgent);
            }
            if (workingVersionFound == false) {
                session = request.getSession(false);
                String attribute = (String) session.getAttribute(printJob);
                if (attribute == null) {
                    // Need to defer this job
                    logger.log(Level.INFO, "Deferring print job {0}", printJob);
                    session.setAttribute(printJob, printJob);
                    // Send dummy response and wait for second GET request
                    response.setContentType("application/pdf");
                    response.setIntHeader("Content-Length", 1);
                    response.getOutputStream().write(0);
                    return;
                } else {
                    // Reload detected. Process deferred job
                    logger.log(Level.INFO, "Processing deferred print job {0}",
                            printJob);
                    session.removeAttribute(printJob);
                    // Fall through
                }
            }
        }

        PDE pde = null;
        ServletOutputStream out = null;
        try {
            SessionBean sessionBean = getSessionBean(request.getSession(false));
            if (sessionBean == null) {
                logger.log(Level.SEVERE,
                        "Failed to retrieve session bean. Cannot continue " +
                        "printing");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        getResourceBundle(getLocale(request)).getString(
                        KEY_NO_SESSION));
                return;
            }

            String ppeinfo = sessionBean.getLocator().getPrint().openPPE(
                    sessionBean.getSessionCookie(), printJob);

            // Parse the connection details for the print services
            IResponse resp = new ResponseParser().parse(ppeinfo);

            Integer port = null;

            String portString = resp.getAttribute("scottasessionport")[0];
            try {
                port = Integer.valueOf(portString);
            } catch (NumberFormatException nfe) {
                logger.log(Level.WARNING, "openPPE port not a number : {0}",
                    portString);
            }
            String printHostAndPort = resp.getAttribute(
                    "scottaprintpeextdnsname")[0];
            String sessionId = resp.getAttribute("scottasessionid")[0];
            String printCookie = resp.getAttribute("scottaprintcookie")[0];
            String sessionOwner = resp.getAttribute("scottasessionowner")[0];
            String peerName = resp.getAttribute("scottasessionpeerdnsname")[0];
            String secType = resp.getAttribute("scottasessionsecurity")[0];
            String printFileName = resp.getAttribute("jobname")[0];



            if (printHostAndPort == null || port == null || sessionId == null ||
                    printCookie == null || sessionOwner == null ||
                    peerName == null || secType == null ||
                    printFileName == null) {
                logger.log(Level.SEVERE, "openPPE did not return mandatory " +
                        "parameters");
                response.sendError(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        getResourceBundle(getLocale(request)).getString(
                        KEY_PPE_ERROR));
                return;
            }

            logger.log(Level.INFO, "Got print pe info {0}:{1} ({2})",
                    new Object[] {printHostAndPort, port, secType });

            Socket s = null;
            BufferedInputStream printInputStream = null;
            BufferedOutputStream printOutputStream = null;

            
            if (secType.equalsIgnoreCase(SECURITY_STD)) {
                s = new Socket(printHostAndPort, port);
                printInputStream = new BufferedInputStream(s.getInputStream());
                printOutputStream = new BufferedOutputStream(s.
                        getOutputStream());
            } else if (secType.equalsIgnoreCase(SECURITY_SSL)) {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, customTrustManager, null);
                SSLSocketFactory factory = sc.getSocketFactory();
                s = factory.createSocket(printHostAndPort, port);

                if (s instanceof SSLSocket) {
                    SSLSocket sslSocket = (SSLSocket) s;
                    // Kept in sorted order for the binary search below
                    String[] disabledProtocols = {"sslv2", "sslv2hello", "sslv3"};
                    String[] supportedProtocols = sslSocket.
                            getSupportedProtocols();
                    // List of enabled protocols, will be set
                    List<String> enabled = new ArrayList<String>();
                    for (String proto : supportedProtocols) {
                        // Add all supported protocols, which are not explicitly disabled
                        if (Arrays.binarySearch(disabledProtocols,
                                proto.toLowerCase()) < 0) {
                            enabled.add(proto);
                        }
                    }
                    sslSocket.setEnabledProtocols(enabled.toArray(
                            new String[enabled.size()]));
                }
                printInputStream = new BufferedInputStream(s.getInputStream());
                printOutputStream = new BufferedOutputStream(s.
                        getOutputStream());
            } else {
                logger.log(Level.SEVERE,
                        "Unknown security type received from openPPE: {0}",
                        secType);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        getResourceBundle(getLocale(request)).getString(
                        KEY_BAD_SEC_TYPE));
                return;
            }

            // Stop the print socket from buffering writes. This stops
            // the TCP socket from batching up packets over a short period of time, leading to lower latencies
            s.setTcpNoDelay(true);

            // Stop the kernel socket buffer from batching up packets over a short period of time,
            // leading to lower latencies
            s.setSendBufferSize(10);
            

            // Step 3, Launch LAIP
            // Generate packet LAIP packet and send it
            logger.log(Level.FINER, "Starting LAIP...");
            LAIPInitialise init = new LAIPInitialise();
            init.majorid((byte) 0);
            init.minorid((byte) 1);
            init.session_id(new AsadName(sessionId));
            init.credential_type(0);
            init.username(new AsadName(sessionOwner));
            init.credential_value(new AsadBinary(printCookie));
            init.external_name(new AsadString(printHostAndPort));
            init.peer_name(new AsadString(peerName));
            init.client_ip_address(new AsadString(""));
            sendLAIPMessage(1, init, printOutputStream);
            
            // Step 4, Read launch packets until the launch acknowledgement arrives
            logger.log(Level.FINER, "Begin reading launch packets");
            boolean launchReadDone = false;

            while (launchReadDone == false) {
                LAIPMessage msg = readLAIPMessage(printInputStream);
                logger.log(Level.FINER, "Read laip msg (type:{0})", msg.opcode());
                if (msg.opcode() == 6) {
                    launchReadDone = true;
                }
            }
            logger.log(Level.FINER, "Finished LAIP");

            // Register with PDE
            // Initialise PDE and IO class for communication with Print Service Extension
            try {
                pde = new PDE(s);
                pde.initialise();

                // Step 5, get packets from print stream
                while (!pde.isReadyToPrint()) {
                    // Wait for connection to be established & configuration to
                    // have been processed
                    try {
                        Thread.sleep(10);
                    } catch (java.lang.InterruptedException ex) {
                    }
                }

                pde.startPrintJob(printFileName);

                // Get new incoming files
                out = response.getOutputStream();
                response.setContentType("application/pdf");

                while ((pde.isPrintInProgress() ||
                            pde.hasPrintJobData()) && !pde.hasErrorOccurred()) {
                    byte[] data = pde.getPrintJobData();
                    if (data.length > 0) {
                        out.write(data);
                        out.flush();
                        // Flush the stream out so data is written to the client in real time
                        response.flushBuffer();
                    }
                }

                // Check for an error
                if (pde.hasErrorOccurred()) {
                    logger.log(Level.SEVERE, "Error occurred while printing",
                            pde.getError());
                    if (!response.isCommitted()) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }
            } catch (PrintException pe) {
                logger.log(Level.SEVERE, "Exception occurred while printing", pe);
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } finally {
                if (pde != null) {
                    // Destroy the PDE which ensures the IO streams are closed also
                    pde.destroy();
                }
            }
        } catch (Exception e) {
            // Log any other error, and report it while the response can still carry it
            logger.log(Level.SEVERE, "Exception occurred in servlet", e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Retrieves the session bean from a HttpSession object using the constant value SESSION_OBJ
     *
     * @param session Session to retrieve the session bean from
     * @return session bean if it exists, otherwise <code>null</code>
     */
    public static SessionBean getSessionBean(HttpSession session) {
	    if (session == null) {
		return null;
	    }

	    LWReplicator replicator = (LWReplicator) session.getAttribute(SESSION_OBJ);
	    if (replicator == null) {
		return null;
	    }

	    return replicator.getSession();
    }

    /**
     * Checks if a user is logged in by checking that the users session is still valid and if a user is currently
     * logged into the session
     *
     * @param session Session from the currently logged in user
     * @return <code>true</code> if the user is logged in, otherwise <code>false</code>
     */
    public static boolean isLoggedIn(HttpSession session) {
        if (session == null) {
            return false;
        }

        SessionBean bean = getSessionBean(session);
        if (bean == null) {
            return false;
        }

        return bean.isReallyAuthenticated();
    }

    void sendLAIPMessage(int id, TvPacket data, BufferedOutputStream os) throws IOException {
        LAIPMessage msg = new LAIPMessage();
        msg.opcode((short) id);
        msg.param_length((short) data.howBig());
        msg.param(data);

        msg.howBig();

        byte[] buffer = msg.getData();
        os.write(buffer);
        os.flush();

        return;
    }

    private LAIPMessage readLAIPMessage(BufferedInputStream is) throws IOException {
        byte AIPLMagic[] = {'L', 'A', 'I', 'P'};
        int AIPLMagicLen = AIPLMagic.length;
        int AIPLHeadLen  = 12;
        byte[]  buffer = new byte[AIPLHeadLen];
        int bufferBytes = 0;
        int     iTestByte;
        boolean badHeader = false;

        System.out.println ("Read magic");
        System.out.flush();

        for (bufferBytes = 0; bufferBytes < AIPLMagicLen; bufferBytes++) {
            iTestByte = is.read();
            if (iTestByte == -1)
                throw new IOException("EOF on AIP/L circuit, reading header byte " + bufferBytes);
            buffer[bufferBytes] = (byte) iTestByte;
            // Set when the magic does not match
            if (buffer[bufferBytes] != AIPLMagic[bufferBytes])
                badHeader = true;
        }
        if (badHeader) {
            // read the size of the packet (an int)
            // NB input stream may be blocking
            byte[] sizeBuffer = new byte[4];
            is.read(sizeBuffer, 0, 4);
            int size = 0;
            size |= (sizeBuffer[0] >= 0) ? (int) sizeBuffer[0]:(256+sizeBuffer[0]);
            size |= (sizeBuffer[1] >= 0) ? (((int) sizeBuffer[1]) << 8) : (256+(sizeBuffer[1]) << 8);
            size |= (sizeBuffer[2] >= 0) ? (((int) sizeBuffer[2]) << 16) : (256+(sizeBuffer[2]) << 16);
            size |= (sizeBuffer[3] >= 0) ? (((int) sizeBuffer[3]) << 24) : (256+(sizeBuffer[3]) << 24);
            byte[] buffer1 = new byte[size];
            System.arraycopy(buffer, 0, buffer1, 0, 4);
            System.arraycopy(sizeBuffer, 0, buffer1, 4, 4);

            is.read(buffer1, 8, (size-8)); // read rest of packet blocking

            new TvPacket(buffer1);
            throw new IOException("AIP/L Protocol bad Header: " + new String(buffer, 0, buffer.length));
        }

        // Read remaining header
        System.err.println ("Read remaining header");
        System.err.flush();

        while (bufferBytes < AIPLHeadLen) {
            int cntThisTime = is.read(buffer, bufferBytes,                // where to put it
                    AIPLHeadLen - bufferBytes);                // how many bytes to get
            if (cntThisTime >= 0)
                bufferBytes += cntThisTime;
            else
                break;                                // breaks out of loop at EOF
        }
        int datalength = ((buffer[AIPLHeadLen-1] & 0xff) << 8) |
                (buffer[AIPLHeadLen-2] & 0xff);
        byte[] msgbuffer = new byte[AIPLHeadLen+datalength];

        System.arraycopy(buffer, 0, msgbuffer, 0, AIPLHeadLen);

        int dataRead = AIPLHeadLen;

        System.err.println ("Read data");
        System.err.flush();

        while (dataRead < msgbuffer.length) {
            int cntThisTime = is.read(msgbuffer, dataRead,                // where to put it
                    msgbuffer.length - dataRead);              // how many bytes to get
            if (cntThisTime >= 0)
                dataRead += cntThisTime;
            else
                break;                                // breaks out of loop at EOF
        }

        System.err.println ("Create Tv packet");
        System.err.flush();

        TvPacket pack = new TvPacket(msgbuffer);

        return new LAIPMessage(pack);
    }


    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "SGD Print Servlet";
    }

}
