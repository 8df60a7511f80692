/*
 * Part of the stand-ins (not a product class): the TLS context of the stand-in servers, from the
 * key store made by stubs/make-keystores.sh.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Makes a server's TLS context.
 */
public final class ServerTls {

    private ServerTls() {
    }

    /**
     * @param keyStore a JKS key store holding the server's key
     * @param password the store's and the key's password
     * @return a TLS context serving that key
     */
    public static SSLContext context(File keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
