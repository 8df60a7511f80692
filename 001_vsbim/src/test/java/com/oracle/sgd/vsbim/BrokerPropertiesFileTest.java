/*
 * Checks that settings read from the properties file take precedence over the broker parameters.
 * Setup starts DesktopService over https with the key store from the stubs.tls directory. It
 * writes a properties file naming that URL, usedomain=false and the matching trust store, and
 * points the FILE_PROPERTY system property at it. The test then passes parameters naming an
 * unreachable port and usedomain=true, and expects the file's values to apply instead.
 */
package com.oracle.sgd.vsbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tarantella.tta.webservices.vsbim.ICandidateServer;
import com.tarantella.tta.webservices.vsbim.IVirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerAuthException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.desktopservice.DesktopService;

/**
 * The broker with a properties file naming an https host, its trust store and usedomain; the
 * parameters name an unreachable host and usedomain="true", and the file wins.
 */
public class BrokerPropertiesFileTest {
    private static DesktopService service;

    @BeforeClass
    public static void start() throws Exception {
        File tls = new File(System.getProperty("stubs.tls"));
        // The bytes are trimmed so that a trailing line end is not part of the password; the same
        // text opens the key store and is written as truststorepassword.
        String password = new String(Files.readAllBytes(new File(tls, "keystore.pass").toPath()), "UTF-8").trim();
        service = new DesktopService();
        String url = service.start(0, new File(tls, "keystore.jks"), password.toCharArray());
        File properties = new File("target/https-broker.properties");
        // Backslashes become forward slashes because Properties.load reads a backslash as an
        // escape, which would corrupt a Windows path.
        Files.write(properties.toPath(), ("preferredhosts=" + url + "\nusedomain=false\ntruststore="
                + new File(tls, "truststore.jks").getAbsolutePath().replace('\\', '/') + "\ntruststorepassword="
                + password + "\n").getBytes("UTF-8"));
        // getInstance reads the file only on its first call in the JVM, so this setting takes
        // effect only if no earlier code in the same JVM has already called it.
        System.setProperty(OracleVDIVirtualServerBrokerProperties.FILE_PROPERTY, properties.getPath());
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    @Test
    public void fileHostsOverHttpsWithTrustStore() throws Exception {
        // Were these parameters used, the broker would get only an unreachable host and would
        // append the domain.
        String params = "preferredhosts=\"http://localhost:1/vdi/ClientService\" usedomain=\"true\"";
        IVirtualServerBroker broker = BrokerTest.broker(params);
        Map<String, List<ICandidateServer>> candidates =
                broker.getCandidateServers(BrokerTest.credentials("alice", "alice-pw", "SALES"));
        assertEquals("Alice Test", candidates.get("Test").get(0).getHostname());
        try {
            BrokerTest.broker(params).getCandidateServers(BrokerTest.credentials("dave", "dave-pw", "SALES"));
            fail("domain appended although the file says usedomain=false");
        } catch (VirtualServerBrokerAuthException expected) {
            // dave alone is unknown
        }
    }
}
