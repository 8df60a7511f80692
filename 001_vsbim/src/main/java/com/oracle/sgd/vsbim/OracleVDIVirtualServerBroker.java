/*
 * Brokers desktop launches against a VDI web service: it logs the caller in over a JAX-WS port,
 * fetches their desktop assignments, turns them into candidate servers grouped by pool, and later
 * starts the chosen one and returns its host, port and logon details. initialise must run first;
 * it creates the port, builds the host load balancer once for all instances, and sets timeouts,
 * session upkeep and TLS trust on the port. getCandidateServers then takes an endpoint from the
 * shared balancer, logs in (moving on to another host when one fails) and filters the assignments,
 * recording each candidate's assignment in desktopCache. prepareCandidate depends on that cache,
 * so it accepts only candidates produced by an earlier getCandidateServers on the same instance.
 * Login state is kept per instance and is cleared whenever the service reports an authentication
 * failure, which forces a fresh logon on the next call.
 */
package com.oracle.sgd.vsbim;

import com.oracle.sgd.webserver.printing.CombinedX509TrustManager;
import com.sun.vda.client.jaxws.DesktopInfo;
import com.sun.vda.client.jaxws.Property;
import com.sun.vda.client.jaxws.VDICenterClientService;
import com.sun.vda.client.jaxws.VDIClientWebService;
import com.sun.vda.client.jaxws.WebServiceClientException_Exception;
import com.tarantella.tta.webservices.vsbim.CandidateServer;
import com.tarantella.tta.webservices.vsbim.ICandidateServer;
import com.tarantella.tta.webservices.vsbim.IVirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerAuthException;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

/**
 * Each instance owns its own web service port, endpoint, login state and candidate cache, while
 * the host load balancer is static and shared by every instance under balancerMonitor.
 */
public class OracleVDIVirtualServerBroker implements IVirtualServerBroker {

    /**
     * Declared before VERSION on purpose: static initialisers run in textual order, and
     * findBrokerVersion logs through this logger while VERSION is being set.
     */
    private static final Logger logger = Logger.getLogger(OracleVDIVirtualServerBroker.class.getName());

    private static final String SSL_CONTEXT_PROTOCOL = "TLS";

    /**
     * Both patterns are used with matches(), so the lazy prefix and suffix let the key sit
     * anywhere in the parameter string. Group 1 is the text between the first pair of quotes after
     * the key; for preferredhosts="h1,h2" failoverhosts="h3" the preferred group is h1,h2 and the
     * failover group is h3. Matching is case-sensitive, and since '.' does not match line
     * terminators by default, a parameter string that spans lines does not match.
     */
    private static final Pattern PREFERRED_HOSTS_PATTERN = Pattern.compile(".*?preferredhosts\\s*=\\s*\"(.*?)\".*?");
    private static final Pattern FAILOVER_HOSTS_PATTERN = Pattern.compile(".*?failoverhosts\\s*=\\s*\"(.*?)\".*?");

    /**
     * Same shape as the host patterns; for usedomain="false" group 1 is false.
     */
    private static final Pattern USE_DOMAIN_PATTERN = Pattern.compile(".*?usedomain\\s*=\\s*\"(.*?)\".*?");

    /**
     * Read once when the class loads and only used in the initialise log line.
     */
    private static final String VERSION = findBrokerVersion();

    //Shared by all broker instances
    private static WebServiceLoadBalancer balancer;
    /**
     * Guards creation of balancer and every call that selects, marks or removes hosts on it, so
     * concurrent instances never pick endpoints while another is changing the host list.
     */
    private static final Object balancerMonitor = new Object();

    /**
     * Created in initialise; every logon, assignment query and desktop start goes through it, so
     * the session it maintains carries the login between calls.
     */
    private VDIClientWebService port;
    /**
     * URL of the host this instance currently talks to; null until the first getCandidateServers,
     * after which it is reused until a failure moves it to another host.
     */
    private String endpoint;

    /**
     * Maps each candidate handed out by createCandidateServersFromUserAssignments to the
     * assignment it came from, so prepareCandidate can tell which desktop or pool to start.
     * Entries are added but never removed here.
     */
    private Map<ICandidateServer, DesktopInfo> desktopCache = new HashMap<ICandidateServer, DesktopInfo>();

    /**
     * Identity of the session this broker serves; used only in log and exception text.
     */
    private String sgdIdentity;
    /**
     * Username of the current logon; it is set only after login returns and reset to null together
     * with authenticated on any authentication or transport failure.
     */
    private String authenticatedAs;
    private boolean authenticated = false;
    /**
     * Whether getCandidateServers appends the caller's domain to a bare username; decided in
     * initialise.
     */
    private boolean useDomain = false;


    /**
     * Must be called before any other method, because it creates port and, on first use, the
     * shared balancer. Fails with VirtualServerBrokerException if no port can be made or no hosts
     * are configured anywhere.
     */
    @Override
    public void initialise(Map<String, String> props) throws VirtualServerBrokerAuthException, VirtualServerBrokerException {
        // props carries sgdIdentity and an optional "params" string from which host lists and the
        // usedomain flag are parsed.
        sgdIdentity = props.get("sgdIdentity");
        logger.log(Level.FINE, "Initialising the Oracle VDI Virtual Server Broker ({0}) for {1}.", new Object[]{VERSION, sgdIdentity});
        // A fresh service port per instance, so request context settings made below affect only
        // this broker.
        port = new VDICenterClientService().getVDICenterClientPort();

        if (port == null) {
            logger.log(Level.SEVERE, "Couldn't create a Webservice port");
            throw new VirtualServerBrokerException("Could not create a Port for the Web Service.");
        }

        //Create a loadbalancer
        synchronized (balancerMonitor) {
            // Only the first instance to get here builds the balancer; later instances reuse it,
            // so their own "params" host lists are ignored.
            if (balancer == null) {
                logger.log(Level.INFO, "Loadbalancer is null, creating a new one.");
                // Both sources are parsed before configureLoadBalancer chooses between them; the
                // property file lists win whenever either of them is non-empty.
                configureLoadBalancer(OracleVDIVirtualServerBrokerProperties.getInstance().getPreferredHosts(),
                OracleVDIVirtualServerBrokerProperties.getInstance().getFailoverHosts(),
                parseStringForPreferredHosts(props.get("params")),
                parseStringForFailoverHosts(props.get("params")));
            } else {
                logger.log(Level.FINER, "Reusing loadbalancer {0}", balancer);
            }
        }

        //Check the property file and parameters for 'UseDomain' setting and override our current settings if one is present
        Boolean propUseDomain = OracleVDIVirtualServerBrokerProperties.getInstance().getUseDomain();
        // Returns null when params is absent or has no usedomain entry, which lets the property
        // file or the default decide.
        Boolean paramsUseDomain = parseStringForUseDomain(props.get("params"));

        // The property file takes precedence over the parameters, and with neither set the domain
        // is used, so an instance with no configuration appends domains.
        if (propUseDomain != null) {
            useDomain = propUseDomain;
            logger.log(Level.FINEST, "Use domain value of {0} detected from property file.", propUseDomain);
        } else if (paramsUseDomain != null) {
            useDomain = paramsUseDomain;
            logger.log(Level.FINEST, "Use domain value of {0} detected from VSB parameters.", paramsUseDomain);
        } else {
            //If all else fails, default to using the domain.
            useDomain = true;
        }

        // Session maintenance keeps the service's session across calls, so one logon serves later
        // getAssignments and startDesktop calls. Connect and read timeouts come from the property
        // file and are passed under the JAX-WS runtime's keys, and the TLS trust setup
        // installed next applies only to this port.
        logger.log(Level.FINE, "Configuring web service.");
        //Set timeouts and session maintenance
        ((BindingProvider) port).getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        ((BindingProvider) port).getRequestContext().put("com.sun.xml.ws.connect.timeout", OracleVDIVirtualServerBrokerProperties.getInstance().getConnectionTimeout());
        ((BindingProvider) port).getRequestContext().put("com.sun.xml.ws.request.timeout", OracleVDIVirtualServerBrokerProperties.getInstance().getReadTimeout());

        //Configuring the trustmanager
        configureCustomTrustManager(OracleVDIVirtualServerBrokerProperties.getInstance().getTrustStore(),
                OracleVDIVirtualServerBrokerProperties.getInstance().getTrustStorePassword());
    }

    /**
     * Logs in as the caller if this instance is not already logged in as them, trying hosts in
     * turn on failure, then returns the filtered assignments grouped by pool. It never returns
     * null or an empty map; both cases end in VirtualServerBrokerException.
     */
    @Override
    public Map<String, List<ICandidateServer>> getCandidateServers(Map<String, String> callerCredentials) throws VirtualServerBrokerAuthException, VirtualServerBrokerException {
        // Credentials arrive under the vsbUsername, vsbPassword and vsbDomain keys; any may be
        // null.
        String username = callerCredentials.get("vsbUsername");
        String password = callerCredentials.get("vsbPassword");
        String domain = callerCredentials.get("vsbDomain");

        //Append domain if appropriate
        if (useDomain && username != null && domain != null && !username.contains("@")
                && domain.trim().length() > 0) {
            // Applies only when useDomain is on, the username has no '@' and the trimmed domain is
            // non-blank; for example user1 with domain " CORP " becomes user1@CORP, while
            // user1@CORP is left unchanged.
            username = username + "@" + domain.trim();
            logger.log(Level.FINER, "Appended domain to username, username is now: {0}", username);
        }

        logger.log(Level.INFO, "Retrieving candidate server(s) for SGD user {0} with username {1}", new Object[]{sgdIdentity, username});

        //Configure the endpoint if necessary
        if (this.endpoint == null) {
            // Only the first call on an instance picks a host; balancer is checked under the lock
            // because configureEndpointAddress calls it directly.
            synchronized (balancerMonitor) {
                if (balancer == null) {
                    logger.log(Level.SEVERE, "Invalid loadbalancer.  Can't get candidate servers.");
                    throw new VirtualServerBrokerException("Invalid loadbalancer instance.  Couldn't get candidate servers!");
                }

                configureEndpointAddress();
            }
        } else {
            // A host chosen earlier stays in use until a failure makes iterateEndpoint replace it.
            logger.log(Level.FINE, "Reusing last endpoint address: {0}", this.endpoint);
        }

        //If session has expired, mark that we have retried
        boolean retried = false;
        // Set before any logon attempt so the catch block can tell a failed logon from an error on
        // an existing session.
        boolean loggedIn = false;

        // The host this call started on; the loop ends once failures have moved endpoint round to
        // it again, so each host is tried about once per call.
        String currentHost = this.endpoint;
        Map<String, List<ICandidateServer>> candidateServers = null;

        //Keep trying until logged in or every host has been tried once
        do {
            // Both flags are reset each pass so a retry decision from one pass cannot carry into
            // the next.
            retried = false;
            loggedIn = false;

            try {
                logger.log(Level.FINER, "Are we currently authenticated? {0}", authenticated);
                logger.log(Level.FINER, "We are currently authenticated as {0}", authenticatedAs);
                logger.log(Level.FINER, "We have been provided with the username {0}", username);

                //Check for authentication status/Success
                if (!authenticated || (username != null && !authenticatedAs.equals(username))) {
                    // A logon is needed when nobody is logged in, or when a different username is
                    // supplied; a null username with an existing logon keeps the current session.
                    logger.log(Level.FINER, "We're not logged in as the user given.  Logging in...");
                    loggedIn = true;

                    // The previous user's session is closed before logging in as someone else;
                    // logout logs and swallows transport errors so they do not block the new
                    // logon.
                    if (authenticatedAs != null) {
                        logout();
                    }

                    // An empty or missing username fails here, before any network call, as an
                    // authentication error.
                    if (username != null && username.length() != 0) {
                        login(username, password);
                        // State is updated only after login returns without an exception, so a
                        // failed logon never leaves authenticated set.
                        authenticatedAs = username;
                        authenticated = true;
                    } else {
                        logger.log(Level.WARNING, "Username must not be null or empty");
                        throw new VirtualServerBrokerAuthException("Username must not be null or empty");
                    }
                }

                //Authenticated as the given user
                break;
            } catch (WebServiceClientException_Exception wscEx) {
                // Any service fault clears the login state first, so the next attempt or next call
                // logs in again.
                logger.log(Level.WARNING, "There was a problem logging in as {0} for SGD user {1}, exception was: {2}", new Object[]{username, sgdIdentity, UtilityFunctions.getExceptionStack(wscEx)});
                authenticatedAs = null;
                authenticated = false;

                // Fault codes in the authentication range decide between giving up and retrying;
                // any other fault is treated as a host problem.
                if (this.isAuthenticationException(wscEx)) {
                    logger.log(Level.WARNING, "Exception was an authentication failure!  Code: {0}", wscEx.getFaultInfo().getClientExitCode());

                    //if loggedin, then throw exception, else we are dealing with a session expiry which isnt a problem
                    if (loggedIn) {
                        // A failed logon with correct routing means the credentials were refused,
                        // so retrying on other hosts would not help and the auth exception goes to
                        // the caller.
                        logger.log(Level.FINER, "We have tried to login, must be an authentication error.");
                        throw new VirtualServerBrokerAuthException("Could not authenticate with Oracle VDI using username: " + username + "\nClient exit code: " + wscEx.getFaultInfo().getClientExitCode(), wscEx);
                    } else {
                        // An authentication fault without a logon attempt is taken as an expired
                        // session; retried keeps the loop running on the same host so the next
                        // pass logs in afresh.
                        retried = true;
                        logger.log(Level.FINER, "We haven't tried to login, must be a session expiry.  Trying again...");
                    }
                } else {
                    logger.log(Level.WARNING, "There was a problem contacting the Oracle VDI Host.");
                    // The current host is marked unavailable and a new endpoint chosen; the loop
                    // condition then decides whether another pass is made.
                    iterateEndpoint();
                }
            } catch (WebServiceException wsEx) {
                logger.log(Level.WARNING, "There was a web service exception while logging in as {0} for SGD user {1}, exception was: {2}", new Object[]{username, sgdIdentity, UtilityFunctions.getExceptionStack(wsEx)});
                // Transport-level failures (no connection, timeouts) always count as a host
                // problem and move to another host.
                authenticatedAs = null;
                authenticated = false;

                iterateEndpoint();
            }
        } while (retried || !this.endpoint.equalsIgnoreCase(currentHost));

        // If every host failed, the loop ends with authenticated false, candidateServers stays
        // null and the empty-result exception below is thrown.
        try {
            if (authenticated) {
                candidateServers = getCandidateServersFromVDI();
            }
        } catch (WebServiceClientException_Exception wscEx) {
            logger.log(Level.SEVERE, "There was a problem retrieving desktop assignments from Oracle VDI for user {0}, problem was: {1}.", new Object[]{sgdIdentity, wscEx.getMessage()});
            // An authentication fault here means the session was lost between logon and query, so
            // the state is cleared to force a logon on the next call.
            if (isAuthenticationException(wscEx) == true) {
                authenticatedAs = null;
                authenticated = false;
                throw new VirtualServerBrokerAuthException("An authentication exception occured whilst trying to get candidate servers from the Oracle VDI server for " + sgdIdentity);
            } else {
                throw new VirtualServerBrokerException("Couldn't get candidate servers for launch from the Oracle VDI server for " + sgdIdentity);
            }

        } catch (WebServiceException wsEx) {
            logger.log(Level.SEVERE, "An error occured whilst retrieving desktop assignments from Oracle VDI for user {0}, error was: {1}", new Object[]{sgdIdentity, wsEx.getMessage()});
            throw new VirtualServerBrokerException("An error occured whilst getting candidate servers for launch from the Oracle VDI server for " + sgdIdentity);
        }

        // A null result (no assignment list) and an empty map (every assignment filtered out) are
        // both reported as no assignments.
        if (candidateServers != null && !candidateServers.isEmpty()) {
            return candidateServers;
        } else {
            logger.log(Level.SEVERE, "Couldnt get any assignments from Oracle VDI for user: {0}", sgdIdentity);
            throw new VirtualServerBrokerException("Couldn't get candidate servers for launch.  Did not receive any assignments from Oracle VDI server for " + sgdIdentity);
        }
    }

    /**
     * Must be called with endpoint already set; it marks that host unavailable in the shared
     * balancer and, in the same locked block, picks a replacement so no other instance sees the
     * host list halfway through the change.
     */
    private void iterateEndpoint() throws VirtualServerBrokerException {
        //Host isn't responding, mark and iterate to next host if possible
        synchronized (balancerMonitor) {
            if (balancer == null) {
                logger.log(Level.SEVERE, "Invalid loadbalancer.  Can't get a Oracle VDI host to query.");
                throw new VirtualServerBrokerException("Invalid loadbalancerinstance.  Couldn't get a Oracle VDI host to query!");
            }

            logger.log(Level.FINER, "The SGD user {0} is requesting the host {1} be marked as unavailable.", new Object[]{sgdIdentity, endpoint});

            balancer.markHostAsUnavailable(this.endpoint);
            configureEndpointAddress();
        }
    }

    /**
     * Returns the caller's usable assignments: kiosk desktops are dropped, and guest-pool
     * assignments are returned only when the user has no other assignment. For example, with one
     * kiosk, one guest and one personal assignment, only the personal one becomes a candidate.
     */
    private Map<String, List<ICandidateServer>> getCandidateServersFromVDI() throws WebServiceClientException_Exception {
        logger.log(Level.FINEST, "Getting assignments from Oracle VDI.");

        // Relies on the session established by login; an expired session shows up as a
        // WebServiceClientException_Exception that getCandidateServers classifies.
        List<DesktopInfo> desktopInfos = port.getAssignments();

        logger.log(Level.FINEST, "Got assignments from Oracle VDI.");

        // A null list is passed up as null, which getCandidateServers turns into a no-assignments
        // exception.
        if (desktopInfos == null) {
            return null;
        }
        logger.log(Level.FINER, "Assignments received from Oracle VDI: {0}", getDesktopsDetails(desktopInfos));

        //Filter Kiosk session assignments
        List<DesktopInfo> kioskFilteredDesktops = new ArrayList<DesktopInfo>(desktopInfos.size());

        logger.log(Level.FINEST, "Start filtering of Kiosk session assignments.");
        // Null entries are dropped with a warning, and only entries whose type is exactly the
        // lower-case string kiosk are filtered out.
        for (DesktopInfo desktopInfo : desktopInfos) {
            if (desktopInfo != null) {
                //If we don't have a valid desktopname, we will just use the pool name in our logging
                logger.log(Level.FINEST, "Looking at assignment: {0}", (desktopInfo.getDesktopName() != null ? desktopInfo.getDesktopName() : desktopInfo.getPoolName()));
                String type = desktopInfo.getDesktopType();
                if (type != null) {
                    if (!type.equals("kiosk")) {
                        logger.log(Level.FINEST, "Assignment is not a Kiosk session");
                        kioskFilteredDesktops.add(desktopInfo);
                    } else {
                        //Skipping / Filtering kiosk mode assignments
                        logger.log(Level.FINE, "Filtered assignment {0}, because it is a kiosk session", (desktopInfo.getDesktopName() != null ? desktopInfo.getDesktopName() : desktopInfo.getPoolName()));
                    }
                } else {
                    //Null desktop type?
                    logger.log(Level.WARNING, "Couldn't get desktop type for assignment.  Not filtering it.");
                    // An assignment with no type is kept rather than discarded, since it cannot be
                    // shown to be a kiosk session.
                    kioskFilteredDesktops.add(desktopInfo);
                }
            } else {
                logger.log(Level.WARNING, "Got an invalid assignment from VDI!");
            }
        }
        logger.log(Level.FINEST, "Finished filtering of Kiosk session assignments.");
        logger.log(Level.FINER, "Assignments after filtering of Kiosk sessions: {0}", getDesktopsDetails(kioskFilteredDesktops));

        //Filter guest assignments
        List<DesktopInfo> guestAssignments = new ArrayList<DesktopInfo>(kioskFilteredDesktops.size());
        // Every remaining assignment goes into exactly one of these two lists.
        List<DesktopInfo> nonGuestAssignments = new ArrayList<DesktopInfo>(kioskFilteredDesktops.size());

        logger.log(Level.FINEST, "Start filtering of guest assignments");
        for (DesktopInfo desktopInfo : kioskFilteredDesktops) {
            boolean isGuestAssignment = false;
            // The first vda.guest.pool property decides; Boolean.valueOf gives true only for
            // "true" in any case, so a missing property or any other value counts as non-guest.
            for (Property prop : desktopInfo.getOptionalProperties()) {
                if (prop.getKey().equals("vda.guest.pool")) {
                    isGuestAssignment = Boolean.valueOf(prop.getValue());
                    break;
                }
            }

            if (isGuestAssignment) {
                guestAssignments.add(desktopInfo);
            } else {
                nonGuestAssignments.add(desktopInfo);
            }
        }

        logger.log(Level.FINEST, "Finished filtering of guest assignments");
        logger.log(Level.FINER, "Non-Guest assignments are: {0}", getDesktopsDetails(nonGuestAssignments));
        logger.log(Level.FINER, "Guest assignments are: {0}", getDesktopsDetails(guestAssignments));

        // Guest assignments are used only as a fallback; with both kinds present the guest ones
        // are discarded.
        if (!nonGuestAssignments.isEmpty()) {
            return createCandidateServersFromUserAssignments(nonGuestAssignments);
        } else {
            return createCandidateServersFromUserAssignments(guestAssignments);
        }
    }

    /**
     * This function is expected to perform any servers specific preparations
     * that need to occur. eg start a VM, login to a web service and obtain a
     * server specific session.
     * @param callerCredential caller credential
     * @param candidateServer to prepare
     * @return Candidate server with the address and logon credentials of the started desktop
     * @throws VirtualServerBrokerException
     */
    @Override
    public ICandidateServer prepareCandidate(String callerCredential, ICandidateServer candidateServer) throws VirtualServerBrokerException {
        logger.log(Level.INFO, "Preparing candidate {0} for {1}", new Object[]{candidateServer, sgdIdentity});

        // Only candidates produced by createCandidateServersFromUserAssignments on this instance
        // are found here, so a candidate from another broker instance fails the lookup.
        DesktopInfo desktop = this.desktopCache.get(candidateServer);
        if (desktop == null) {
            logger.log(Level.SEVERE, "Candidate provided for preparation is not one of the assignments we got from Oracle VDI.");
            // An unchecked exception is used here, so it is not wrapped in the broker exceptions
            // the catch blocks below produce.
            throw new IllegalArgumentException("The candidate that was provided for preparation is not one of those we got from Oracle VDI!");
        }

        try {
            DesktopInfo desktopInfo = null;
            // Assignments with a desktop ID start that exact desktop; pool-only assignments ask
            // the service to start one from the named pool.
            if (desktop.getDesktopId() != null) {
                desktopInfo = port.startDesktop(desktop.getDesktopId());
            } else {
                desktopInfo = port.startDesktopFromPool(desktop.getPoolName());
            }

            // The started desktop's details, not the cached assignment, supply the address and
            // credentials used below.
            if (desktopInfo == null) {
                logger.log(Level.SEVERE, "Couldnt start the chosen assignment: {0}", desktop);
                throw new VirtualServerBrokerException("Couldn't start the chosen assignment.");
            }

            logger.log(Level.FINE, "Details of desktop started: {0}", getDesktopDetails(desktopInfo));

            Map<String, String> optionalProps = new HashMap<String, String>();
            // Properties are copied into a map for lookup; with duplicate keys the last value
            // wins.
            for (Property p : desktopInfo.getOptionalProperties()) {
                optionalProps.put(p.getKey(), p.getValue());
            }

            String hostname = null;
            // From here to the end of the try block, port names this local string, not the web
            // service field.
            String port = null;
            String address = desktopInfo.getAddress();

            // Without an address there is nothing to launch to, so this is a hard failure.
            if (address == null) {
                throw new VirtualServerBrokerException("Could not retrieve the necessary details for launch from Oracle VDI's response.");
            }

            //Extract the hostname and port
            String[] split = address.split(":");
            // For "desk1:5000" split gives host desk1 and port 5000, and a bare "desk1" gives the
            // host only. An address of just ":" splits into no parts, which is the case this check
            // rejects.
            if (split.length < 1) {
                //This means we didnt get a hostname, we require a host to launch to!
                logger.log(Level.SEVERE, "Did not get a hostname for the desktop to launch from Oracle VDI.");
                throw new VirtualServerBrokerException("Could not retrieve the necessary details for launch from Oracle VDI's response.");
            } else {
                //We got at least the correct minimum, a host to connect to
                //Lets see if we got anything else.
                hostname = split[0];
                // Any parts after the second are ignored.
                if (split.length > 1) {
                    port = split[1];
                }
            }


            //Construct our return candidate information
            CandidateServer returnCandidate = new CandidateServer(hostname);
            // With no port in the address, the candidate keeps whatever port CandidateServer uses
            // by default.
            if (port != null) {
                returnCandidate.setPort(port);
            }

            //Login credentials
            if (optionalProps.containsKey("vda.subject")) {
                logger.log(Level.FINER, "Oracle VDI provided a username for the desktop");
                returnCandidate.setUsername(hostname + "\\" + optionalProps.get("vda.subject"));

                // A password is set only alongside a username; a credential without a subject is
                // ignored.
                if (optionalProps.containsKey("vda.credential")) {
                    logger.log(Level.FINER, "Oracle VDI provided a password for the desktop");
                    returnCandidate.setPassword(optionalProps.get("vda.credential"));
                }
            }

            logger.log(Level.INFO, "Candidate preparation of {0} completed for {1}", new Object[]{candidateServer, sgdIdentity});
            return returnCandidate;
        } catch (WebServiceClientException_Exception ex) {
            logger.log(Level.SEVERE,
                    "Could not start the chosen desktop.", ex);
            // Clearing the login state makes the next getCandidateServers log in again instead of
            // reusing a dead session.
            if (isAuthenticationException(ex) == true) {
                logger.log(Level.WARNING, "Exception is an auth exception.  The user's session has likely expired.");
                authenticatedAs = null;
                authenticated = false;
                throw new VirtualServerBrokerAuthException(
                        "Couldn't start the chosen desktop.  There was a problem authenticating.", ex);
            } else {
                throw new VirtualServerBrokerException(
                        "Could not start the chosen desktop.", ex);
            }
        } catch (WebServiceException ex) {
            // Transport failures leave the login state untouched and are reported as general
            // broker errors.
            logger.log(Level.SEVERE, "A web service exception occurred whilst preparing the desktop for SGD user {0} with username {1}, exception was: {2}", new Object[]{sgdIdentity, authenticatedAs, UtilityFunctions.getExceptionStack(ex)});
            throw new VirtualServerBrokerException("An error occurred during desktop preparation.", ex);
        }
    }

    /**
     * Obtain the scope of the Virtual Server Broker instance.
     *
     * @return Scope of the Virtual Server Broker
     */
    @Override
    public Scope getScope() {
        return Scope.SESSION;
    }

    /**
     * Indicate to the VSBIM that the consumer(s) of this implementations
     * getCandidateServers(...) method use caller credentials to authenticate
     * themselves to a back-end system so the broker can make an appropriate
     * choice of servers to present.
     *
     * @return true if the getCandidateServers(...) call will always require
     * credentials
     */
    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * Destroy any resources that require explicit disposal
     *
     * @throws VirtualServerBrokerException if the destruction fails
     */
    @Override
    public void destroy() throws VirtualServerBrokerException {
        // Calls logoff directly rather than through logout, so a WebServiceException here reaches
        // the caller instead of being logged and swallowed.
        logger.log(Level.FINE, "Destroying the Oracle VDI Virtual Server Broker for {0}.", sgdIdentity);
        port.logoff();
    }

    /**
     * Builds a TLS SSLContext whose only trust manager is a CombinedX509TrustManager, trusting
     * the given store when one is configured on top of the default trust, and installs its
     * socket factory on this port's request context so HTTPS calls to the service use it.
     */
    private void configureCustomTrustManager(File trustStore, String storePassword) throws VirtualServerBrokerException {
        logger.log(Level.FINE, "Configuring trust manager");
        TrustManager[] trustManager;

        try {
            //Configure a trust store if it exists
            if (trustStore != null) {
                logger.log(Level.FINE, "Trust manager will be configured to use the trust store located at: {0}", trustStore.getAbsolutePath());
                // The store password is passed on as given; it is only needed when a trust store
                // file is configured.
                trustManager = new TrustManager[]{new CombinedX509TrustManager(trustStore.getPath(), storePassword)};
            } else {
                logger.log(Level.FINE, "Trust manager will be configured with no additional trust store");
                trustManager = new TrustManager[]{new CombinedX509TrustManager(null, null)};
            }

            SSLContext sslContext = SSLContext.getInstance(SSL_CONTEXT_PROTOCOL);

            // No key managers are supplied, so no client certificate is offered, and null asks the
            // platform for its default random source.
            sslContext.init(null, trustManager, null);

            // The factory is set under the JAX-WS runtime's property key, which affects only this
            // port.
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();

            ((BindingProvider) port).getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", socketFactory);
        } catch (KeyManagementException ex) {
            logger.log(Level.SEVERE, "Couldn't configure the custom trustmanager.", ex);
            throw new VirtualServerBrokerException("No Provider supports a TrustManagerFactory implementation for the protocol: " + SSL_CONTEXT_PROTOCOL, ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.log(Level.SEVERE, "Couldn't configure the custom trustmanager.", ex);
            throw new VirtualServerBrokerException("Failed to initialise SSL context.", ex);
        }
    }

    /**
     * Chooses one host source as a whole: the property file lists if either of them is non-empty,
     * otherwise the lists from the broker parameters. The property lists are dereferenced, so they
     * must not be null. Called only from initialise while holding balancerMonitor.
     */
    private void configureLoadBalancer(List<String> propertyPreferred, List<String> propertyFailover, List<String> vsbPreferred, List<String> vsbFailover) throws VirtualServerBrokerException {
        logger.log(Level.FINE, "Configuring Load Balancer.");

        // For example, a property file with only failover hosts still wins, and any preferredhosts
        // in the parameters are then ignored.
        if (propertyPreferred.isEmpty() && propertyFailover.isEmpty()) {

            //If there are no preferred/failover hosts in the configured properties they may
            //exist in the vsb parameters
            if (vsbPreferred.isEmpty() && vsbFailover.isEmpty()) {

                //If we don't have at least a preferred or failover, we can't sensibly operate
                logger.log(Level.SEVERE, "Couldn't get details of any Oracle VDI hosts to query!");
                // With no hosts from either source the balancer stays null and initialise fails.
                throw new VirtualServerBrokerException("No host servers specified.");
            } else {
                //At least one is configured on the app server, so use it
                balancer = new WebServiceLoadBalancer(
                        vsbPreferred,
                        vsbFailover,
                        OracleVDIVirtualServerBrokerProperties.getInstance().getLoadBalancingPolicy());
                logger.log(Level.FINE, "Got hosts from the appserver config.");
            }
        } else {
            //We have at least a preferred or failover configured in the properties, so use them.
            balancer = new WebServiceLoadBalancer(
                    propertyPreferred,
                    propertyFailover,
                    OracleVDIVirtualServerBrokerProperties.getInstance().getLoadBalancingPolicy());
            logger.log(Level.FINE, "Got hosts from the properties file.");
        }
    }

    /**
     * Must be called holding balancerMonitor with balancer non-null. It keeps asking the balancer
     * for a host until the port accepts one as its endpoint address, and endpoint always holds the
     * last host requested.
     */
    private void configureEndpointAddress() throws VirtualServerBrokerException {

        boolean invalidEndpoint = true;

        do {
            //Get new host to query
            endpoint = balancer.requestHost();

            logger.log(Level.FINE, "Configuring endpoint address as {0} for SGD user {1}", new Object[]{endpoint, sgdIdentity});

            //Configure appropriately
            try {
                ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);

                //Worked, break loop
                invalidEndpoint = false;
            } catch (WebServiceException ex) {
                //If invalid URI remove from load balancer
                if (ex.getCause() instanceof URISyntaxException) {
                    // A host whose URL cannot be parsed is removed permanently, so it is never
                    // offered again to any instance.
                    logger.log(Level.SEVERE, "Invalid endpoint.", ex);
                    balancer.removeHost(endpoint);
                } else {
                    // Other configuration failures keep the host in the balancer and the loop
                    // simply asks for another host.
                    logger.log(Level.SEVERE, "A problem occured whilst configuring the endpoint.", ex);
                }
            } catch (IllegalArgumentException ex) {
                // An address the port rejects as illegal is removed just like a malformed URI.
                logger.log(Level.SEVERE, "Illegal endpoint.", ex);
                balancer.removeHost(endpoint);
            }

        } while (invalidEndpoint);
    }

    /**
     * Exceptions from logon propagate unchanged so getCandidateServers can sort authentication
     * faults from host faults.
     */
    private void login(String username, String password) throws WebServiceClientException_Exception {
        logger.log(Level.FINE, "Authenticating with Oracle VDI using username {0} for SGD user {1}", new Object[]{username, sgdIdentity});

        port.logon(username, password, null);

        logger.log(Level.INFO, "Logged into Oracle VDI successfully as {0} for SGD user {1}", new Object[]{username, sgdIdentity});
    }

    /**
     * Used only when switching users; a transport error while logging off is logged and ignored so
     * the following logon can still proceed.
     */
    private void logout() {
        try {
            port.logoff();
            logger.log(Level.FINE, "Logged out of Oracle VDI.");
        } catch (WebServiceException ex) {
            // A LogRecord is built because java.util.logging has no single log call that takes
            // both message parameters and a Throwable.
            LogRecord record = new LogRecord(Level.WARNING, "There was a problem logging out from the Oracle VDI server {0}");
            record.setParameters(new Object[]{endpoint});
            record.setThrown(ex);
            logger.log(record);
        }
    }

    /**
     * Classifies a service fault by its client exit code; callers use the result to decide between
     * an authentication error and a host or service error.
     */
    private Boolean isAuthenticationException(WebServiceClientException_Exception ex) {
        logger.log(Level.FINER, "Determining whether exception is an authentication exception.");

        // A null exception is never treated as an authentication failure.
        if (ex == null) {
            return false;
        }

        int exitCode = ex.getFaultInfo().getClientExitCode();
        logger.log(Level.FINER, "Exit code is {0}", exitCode);

        // Codes 20 through 26 inclusive count as authentication failures; 19 and 27 do not.
        if (exitCode >= 20 && exitCode <= 26) {
            logger.log(Level.FINER, "Exception is an authentication exception!");
            return true;
        }
        logger.log(Level.FINER, "Exception is not an authentication exception.");
        return false;
    }

    /**
     * Turns assignments into candidates keyed by pool name and records each candidate's assignment
     * in desktopCache for prepareCandidate.
     */
    private Map<String, List<ICandidateServer>> createCandidateServersFromUserAssignments(List<DesktopInfo> assignments) {
        logger.log(Level.FINER, "Creating candidate servers from user assignments");
        // A null list gives an empty map, which getCandidateServers reports as no assignments.
        if (assignments == null) {
            logger.log(Level.FINER, "Assignments list was null.");
            return new HashMap<String, List<ICandidateServer>>();
        }

        Map<String, List<ICandidateServer>> candidateServers = new HashMap<String, List<ICandidateServer>>(assignments.size());

        for (DesktopInfo assignment : assignments) {
            String candidateId;

            // Assignments with a desktop ID are named after the desktop, and pool-only ones after
            // the pool.
            if (assignment.getDesktopId() != null) {
                candidateId = assignment.getDesktopName();
            } else {
                candidateId = assignment.getPoolName();
            }
            //Create the candidate server
            CandidateServer server = new CandidateServer(candidateId);
            logger.log(Level.FINEST, "Set candidate hostname to: {0}", candidateId);

            //This will end up being presented to the user as the type of server
            String description = assignment.getPoolName();
            // The pool name serves as both description and type, so one pool's candidates share
            // both.
            server.setDescription(description);
            logger.log(Level.FINEST, "Description: {0}", description);

            //Candidates are grouped by their pool name
            String type = assignment.getPoolName();
            // The type is also the grouping key for the returned map.
            server.setType(type);
            logger.log(Level.FINEST, "Type: {0}", type);

            server.setPermanent(false);

            // For example, desktops d1 and d2 from pool P plus a pool-only assignment for pool Q
            // give {P: [d1, d2], Q: [Q]}.
            if (candidateServers.containsKey(type)) {
                candidateServers.get(type).add(server);
            } else {
                ArrayList servers = new ArrayList<ICandidateServer>();
                servers.add(server);
                candidateServers.put(type, servers);
            }

            // The candidate object itself is the key, so prepareCandidate finds the entry only for
            // a candidate that matches one stored here.
            desktopCache.put(server, assignment);
        }

        logger.log(Level.FINER, "List of candidate servers is: {0}", candidateServers);
        return candidateServers;
    }

    /**
     * Returns an empty list for absent or empty parameters or when no preferredhosts entry
     * matches; otherwise the quoted value goes to the shared comma-separated host parser.
     */
    private List<String> parseStringForPreferredHosts(String parameters) {
        if (parameters == null || parameters.length() == 0) {
            return new ArrayList<String>();
        }

        // For preferredhosts = "h1, h2" the spaces around '=' are allowed and group 1 is "h1, h2".
        Matcher matcher = PREFERRED_HOSTS_PATTERN.matcher(parameters);
        if (matcher.matches()) {
            return UtilityFunctions.parseCommaSeperatedStringOfHosts(matcher.group(1));
        } else {
            logger.log(Level.WARNING, "Preferred hosts could not be parsed from the string.  Either they are not present or they are not of the correct format.");
            return new ArrayList<String>();
        }
    }

    /**
     * Same rules as the preferred-host parser, using the failoverhosts key.
     */
    private List<String> parseStringForFailoverHosts(String parameters) {
        if (parameters == null || parameters.length() == 0) {
            return new ArrayList<String>();
        }

        Matcher matcher = FAILOVER_HOSTS_PATTERN.matcher(parameters);
        if (matcher.matches()) {
            return UtilityFunctions.parseCommaSeperatedStringOfHosts(matcher.group(1));
        } else {
            logger.log(Level.WARNING, "Failover hosts could not be parsed from the string.  Either they are not present or they are not of the correct format.");
            return new ArrayList<String>();
        }
    }

    /**
     * Returns null rather than false when no setting is present, so initialise can fall back to
     * the property file or the default.
     */
    private Boolean parseStringForUseDomain(String parameters) {
        if (parameters == null || parameters.length() == 0) {
            return null;
        }

        Matcher matcher = USE_DOMAIN_PATTERN.matcher(parameters);
        if (matcher.matches()) {
            // Only "true" in any case gives true; a value such as "yes" gives false, not null.
            return Boolean.valueOf(matcher.group(1));
        } else {
            return null;
        }
    }

    /**
     * Joins the details of each desktop with a separator line for log output; the list must not be
     * null.
     */
    private String getDesktopsDetails(List<DesktopInfo> infos) {
        StringBuilder desktopsDetails = new StringBuilder();
        for (DesktopInfo info : infos) {
            desktopsDetails.append(this.getDesktopDetails(info));
            desktopsDetails.append("\n    ********************");
        }

        return desktopsDetails.toString();
    }

    /**
     * Builds a multi-line description of one desktop for logs, including every optional property.
     */
    private String getDesktopDetails(DesktopInfo info) {
        StringBuilder details = new StringBuilder();

        details.append("\n");
        details.append("    Desktop ID: ");
        details.append(info.getDesktopId());
        details.append("\n");
        details.append("    Desktop Name: ");
        details.append(info.getDesktopName());
        details.append("\n");
        details.append("    Desktop Type: ");
        details.append(info.getDesktopType());
        details.append("\n");
        details.append("    Pool Name: ");
        details.append(info.getPoolName());
        details.append("\n");
        details.append("    Address: ");
        details.append(info.getAddress());

        for (Property prop : info.getOptionalProperties()) {
            // The vda.credential value is replaced by a placeholder so desktop passwords never
            // reach the logs.
            if (prop.getKey().equals("vda.credential")) {
                details.append("\n    ");
                details.append(prop.getKey());
                details.append(": *** REMOVED ***");
            } else {
                details.append("\n    ");
                details.append(prop.getKey());
                details.append(": ");
                details.append(prop.getValue());
            }
        }

        return details.toString();
    }
    
      /**
       * Reads the first line of the vsb.version resource on the class path; if the resource is
       * missing the fallback 0.0.0 is returned, and a read error keeps that fallback.
       */
      private static String findBrokerVersion() {
        String brokerVersion = "0.0.0";
        InputStream is = OracleVDIVirtualServerBroker.class.getResourceAsStream("/com/oracle/sgd/vsbim/vsb.version");
        if (is == null) {
            logger.log(Level.WARNING, "Failed to locate version information for the Oracle Virtual Server Broker.");
            return brokerVersion;
        }

        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader bufReader = null;

        try {
            bufReader = new BufferedReader(reader);
            // An empty resource makes readLine return null, so that null becomes the version.
            brokerVersion = bufReader.readLine();
            bufReader.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to obtain version information for the Oracle Virtual Server Broker.", e);
        } finally {
            // The reader is closed again here so it is released even when readLine throws; closing
            // an already closed BufferedReader has no effect.
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to close the version file correctly.", e);
            }
        }

        return brokerVersion;
    }
}
