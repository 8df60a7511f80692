/*
 * Tests KeyTools against a PKCS12 store built at run time. The store holds one trusted certificate
 * entry from the stubs module's server.cer and is saved under a known password. The test checks
 * that the password read back from a file matches and opens the store with the entry intact. It
 * also expects a wrong password to surface as KeyStoreException, and a password file larger than
 * MAX_PASSWORDFILE_SIZE to be refused with IOException.
 */
package com.oracle.sgd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading a key store and reading its password file.
 */
public class KeyToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsKeyStoreWithPasswordFromFile() throws Exception {
        File store = folder.newFile("store.p12");
        KeyStore made = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; setCertificateEntry throws
        // KeyStoreException on a store that has not been loaded.
        made.load(null, null);
        // The relative path needs the working directory to be this module's root, next to a stubs
        // module whose build has already written the certificate.
        try (InputStream certificate = Files.newInputStream(new File("../stubs/target/tls/server.cer").toPath());
                OutputStream out = Files.newOutputStream(store.toPath())) {
            made.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
            made.store(out, "secret".toCharArray());
        }
        File passwordFile = folder.newFile("store.pass");
        // The file holds the bare password with no line end, so the comparison does not depend on
        // how readPasswordFromFile treats line ends.
        Files.write(passwordFile.toPath(), "secret".getBytes());

        char[] password = KeyTools.readPasswordFromFile(passwordFile);
        assertArrayEquals("secret".toCharArray(), password);
        KeyStore loaded = KeyTools.loadKeyStore("PKCS12", store.getPath(), password);
        assertTrue(loaded.isCertificateEntry("ca"));

        try {
            KeyTools.loadKeyStore("PKCS12", store.getPath(), "wrong".toCharArray());
            fail("wrong password accepted");
        } catch (KeyStoreException expected) {
            // wrapped load failure
        }
    }

    @Test(expected = IOException.class)
    public void refusesPasswordFileOver1024Bytes() throws Exception {
        File passwordFile = folder.newFile("big.pass");
        // The file is one byte longer than the limit, so it must be refused on its size alone.
        Files.write(passwordFile.toPath(), new byte[KeyTools.MAX_PASSWORDFILE_SIZE + 1]);
        KeyTools.readPasswordFromFile(passwordFile);
    }
}
