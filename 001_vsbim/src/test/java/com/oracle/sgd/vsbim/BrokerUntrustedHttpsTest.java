/*
 * Checks two broker failures using one DesktopService served over https, with no trust store
 * supplied. An empty params string must fail with a message about missing host servers. Parameters
 * naming only the https URL must then fail with a broker error that is not an auth error. The
 * service is stopped in finally, so its port is released even when an assertion fails.
 */
package com.oracle.sgd.vsbim;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerAuthException;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.desktopservice.DesktopService;

/**
 * Without a trust store, the stand-in's self-signed https host is refused; with no hosts at all,
 * initialise fails.
 */
public class BrokerUntrustedHttpsTest {

    @Test
    public void httpsRefusedWithoutTrustStoreAndNoHostsRefused() throws Exception {
        File tls = new File(System.getProperty("stubs.tls"));
        String password = new String(Files.readAllBytes(new File(tls, "keystore.pass").toPath()), "UTF-8").trim();
        DesktopService service = new DesktopService();
        String url = service.start(0, new File(tls, "keystore.jks"), password.toCharArray());
        try {
            // broker() calls initialise, so the expected exception may come from initialise
            // itself, before getCandidateServers runs.
            BrokerTest.broker("").getCandidateServers(BrokerTest.credentials("alice", "alice-pw", null));
            fail("initialised without hosts");
        } catch (VirtualServerBrokerException expected) {
            assertTrue(expected.getMessage().contains("No host servers"));
        }
        try {
            BrokerTest.broker("preferredhosts=\"" + url + "\"").getCandidateServers(
                    BrokerTest.credentials("alice", "alice-pw", null));
            fail("untrusted host accepted");
        } catch (VirtualServerBrokerAuthException unexpected) {
            // Rethrowing keeps a credentials refusal from passing as the expected failure, which
            // must come from the connection.
            throw unexpected;
        } catch (VirtualServerBrokerException expected) {
            // every host failed, so no assignments
        } finally {
            service.stop();
        }
    }
}
