/*
 * Drives the broker the way the host does: loaded by class name, initialised with an identity and
 * a params string, then asked for candidates and to prepare one. A single DesktopService on a free
 * port serves every test. The params list an unreachable endpoint ahead of the service, so a
 * passing logon depends on the broker getting past that endpoint. The tests cover pool grouping,
 * preparation, destroy, wrong passwords, missing assignments, domain handling and session expiry.
 */
package com.oracle.sgd.vsbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tarantella.tta.webservices.vsbim.CandidateServer;
import com.tarantella.tta.webservices.vsbim.ICandidateServer;
import com.tarantella.tta.webservices.vsbim.IVirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerAuthException;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.desktopservice.DesktopService;

/**
 * The broker as the host drives it, with hosts from its parameters (no properties file): the
 * first preferred host is unreachable, the second is the desktop web service stand-in.
 */
public class BrokerTest {
    private static DesktopService service;
    private static String params;

    @BeforeClass
    public static void start() throws Exception {
        service = new DesktopService();
        // start(0, null, null) asks for a free port over plain http, and its URL goes after the
        // unreachable one. The spaces around the list and its entries must be tolerated:
        // parseCommaSeperatedStringOfHosts trims each entry, so " a , b " gives [a, b].
        params = "preferredhosts = \" http://localhost:1/vdi/ClientService , " + service.start(0, null, null) + " \"";
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    /** A broker loaded by class name and initialised, as the host does it. */
    static IVirtualServerBroker broker(String params) throws Exception {
        // Failing here means the class lacks an accessible no-argument constructor or does not
        // implement IVirtualServerBroker.
        IVirtualServerBroker broker = (IVirtualServerBroker) Class.forName(
                "com.oracle.sgd.vsbim.OracleVDIVirtualServerBroker").getDeclaredConstructor().newInstance();
        Map<String, String> props = new HashMap<String, String>();
        props.put("sgdIdentity", ".../_user/test");
        props.put("params", params);
        broker.initialise(props);
        return broker;
    }

    /**
     * A null domain is stored as a null value, which the tests use for logons without a domain.
     */
    static Map<String, String> credentials(String user, String password, String domain) {
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("vsbUsername", user);
        credentials.put("vsbPassword", password);
        credentials.put("vsbDomain", domain);
        return credentials;
    }

    @Test
    public void candidatesByPoolPreparedAndDestroyed() throws Exception {
        IVirtualServerBroker broker = broker(params);
        assertEquals(IVirtualServerBroker.Scope.SESSION, broker.getScope());
        assertTrue(broker.isAuthenticationRequired());

        // kiosk and guest assignments are dropped while alice has others
        Map<String, List<ICandidateServer>> candidates = broker.getCandidateServers(credentials("alice", "alice-pw", null));
        // The result is keyed by pool name, and each list holds one candidate whose host name is
        // the desktop's display name until it is prepared.
        assertEquals(2, candidates.size());
        ICandidateServer dev = candidates.get("Development").get(0);
        assertEquals("Alice Development", dev.getHostname());
        assertEquals("Alice Test", candidates.get("Test").get(0).getHostname());

        // Preparing swaps the display name for the real host, the port as a string and a user
        // qualified by the host; the double backslash in the literal is one backslash.
        ICandidateServer prepared = broker.prepareCandidate("alice", dev);
        assertEquals("dev1.desktops.test", prepared.getHostname());
        assertEquals("3389", prepared.getPort());
        assertEquals("dev1.desktops.test\\alice", prepared.getUsername());
        assertEquals("dev1-secret", prepared.getPassword());

        try {
            // A fresh CandidateServer with the same host name must be refused, so the broker has
            // to tell its own candidates apart from equal-named ones.
            broker.prepareCandidate("alice", new CandidateServer("Alice Development"));
            fail("foreign candidate prepared");
        } catch (IllegalArgumentException expected) {
            // only candidates this broker handed out
        }

        // After destroy, the same broker must not return candidates from its earlier logon.
        broker.destroy();
        try {
            broker.getCandidateServers(credentials("alice", "alice-pw", null));
            fail("still logged on after destroy");
        } catch (VirtualServerBrokerAuthException expected) {
            // the service ended the logon
        }
    }

    @Test
    public void guestPoolOnlyAsFallbackAndStartedFromPool() throws Exception {
        IVirtualServerBroker broker = broker(params);
        Map<String, List<ICandidateServer>> candidates = broker.getCandidateServers(credentials("erin", "erin-pw", null));
        // erin has only guest assignments, so the guest pool is offered. Its candidate is named
        // after the pool, and a desktop is assigned from the pool only when it is prepared.
        assertEquals(1, candidates.size());
        ICandidateServer guests = candidates.get("Guests").get(0);
        assertEquals("Guests", guests.getHostname());
        ICandidateServer prepared = broker.prepareCandidate("erin", guests);
        assertEquals("guest1.desktops.test", prepared.getHostname());
        assertEquals("guest1.desktops.test\\guest", prepared.getUsername());
    }

    @Test
    public void wrongPasswordAndNoAssignments() throws Exception {
        try {
            broker(params).getCandidateServers(credentials("alice", "wrong", null));
            fail("wrong password accepted");
        } catch (VirtualServerBrokerAuthException expected) {
            // The message has to carry the client exit code that the broker reports for a refused
            // logon.
            assertTrue(expected.getMessage().contains("Client exit code: 20"));
        }
        try {
            // frank has a kiosk assignment only
            broker(params).getCandidateServers(credentials("frank", "frank-pw", null));
            fail("no assignments, yet candidates");
        } catch (VirtualServerBrokerAuthException unexpected) {
            // The auth exception is caught first and rethrown so that an auth failure fails the
            // test instead of passing as the expected error below.
            throw unexpected;
        } catch (VirtualServerBrokerException expected) {
            assertTrue(expected.getMessage().contains("Did not receive any assignments"));
        }
    }

    @Test
    public void domainAppendedUnlessTurnedOff() throws Exception {
        // the service knows dave@SALES only
        assertTrue(broker(params).getCandidateServers(credentials("dave", "dave-pw", " SALES ")).containsKey("Sales"));
        try {
            // usedomain="false" is appended to the params string in the same key="value" form as
            // preferredhosts.
            broker(params + " usedomain=\"false\"").getCandidateServers(credentials("dave", "dave-pw", "SALES"));
            fail("logged on without the domain");
        } catch (VirtualServerBrokerAuthException expected) {
            // dave alone is unknown
        }
    }

    @Test
    public void expiredSessionLogsOnAgain() throws Exception {
        IVirtualServerBroker broker = broker(params);
        ICandidateServer test = broker.getCandidateServers(credentials("alice", "alice-pw", null)).get("Test").get(0);
        // Every session ends on the service side while the broker still holds its logon.
        service.expireSessions();
        try {
            broker.prepareCandidate("alice", test);
            fail("started a desktop on an expired session");
        } catch (VirtualServerBrokerAuthException expected) {
            // the broker forgets its logon
        }
        // A second getCandidateServers logs on afresh, so the new candidate, not the old one, can
        // be prepared.
        test = broker.getCandidateServers(credentials("alice", "alice-pw", null)).get("Test").get(0);
        assertEquals("test1.desktops.test", broker.prepareCandidate("alice", test).getHostname());
    }
}
