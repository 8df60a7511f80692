/*
 * Builds an X509 trust manager that checks certificates against a JKS trust store loaded from a
 * file first, then against the JVM's default trust material, and installs itself as the JVM-wide
 * default TLS 1.2 SSLContext while it is being constructed. The constructor creates an empty
 * keystore, then the default manager, then the custom manager, which fills that keystore from the
 * file. Each check method tries the custom manager first and falls back to the default manager on
 * any CertificateException. After either manager accepts, every certificate in the chain must also
 * be within its validity dates. getAcceptedIssuers lists the custom issuers ahead of the default
 * ones.
 */
package com.oracle.sgd.webserver.printing;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CombinedX509TrustManager implements X509TrustManager {

	/**
	 * Path opened with FileInputStream when the custom manager is built; the password may be null,
	 * in which case KeyStore.load receives a null char array.
	 */
	private final String trustStoreFileName;
	private final String trustStorePassword;

	/**
	 * Built from the JVM's default trust store; it is the fallback whenever the custom check
	 * fails.
	 */
	private final X509TrustManager defaultTrustManager;
	/**
	 * Null when the file cannot be loaded; both check methods treat null as a failed custom check
	 * and fall through to the default manager.
	 */
	private final X509TrustManager customTrustManager;

	/**
	 * Empty JKS instance, filled only by createCustomTrustManager; if it is null, load throws
	 * inside that method's catch-all and the custom manager stays null.
	 */
	private final KeyStore keyStore;

	private static final String KEY_STORE_TYPE = "JKS";
	private static final String TRUST_MANAGER_ALGORITHM = "PKIX";
	private static final Logger LOG = Logger.getLogger(CombinedX509TrustManager.class.getName());

	public CombinedX509TrustManager(final String trustStoreFileName, final String trustStorePassword) {

		this.trustStoreFileName = trustStoreFileName;
		this.trustStorePassword = trustStorePassword;

		// Order matters: createCustomTrustManager reads keyStore and the file fields, so they must
		// be set before it runs.
		this.keyStore = createKeyStore(KEY_STORE_TYPE);
		this.defaultTrustManager = createDefaultTrustManager();
		this.customTrustManager = createCustomTrustManager();

		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			// Null key managers and a null SecureRandom select the provider defaults; this
			// instance is the only trust manager, so every later SSLContext.getDefault() caller in
			// the JVM uses the combined checks.
			sslContext.init(null, new TrustManager[]{this}, null);
			SSLContext.setDefault(sslContext);
		} catch (KeyManagementException e) {
			LOG.log(Level.SEVERE, "Couldn't configure the combined trustmanager: {0}", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.log(Level.SEVERE, "Couldn't configure the combined trustmanager: {0}", e);
		}
	}

	/**
	 * Returns null instead of throwing when the keystore type is unavailable.
	 */
	private KeyStore createKeyStore(final String type) {
		KeyStore store = null;
		try {
			store = KeyStore.getInstance(type);
		} catch (KeyStoreException e) {
			LOG.log(Level.SEVERE, "Failed to create keystore: {0}", e);
		}
		return store;
	}

	private X509TrustManager createDefaultTrustManager() {
		X509TrustManager manager = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TRUST_MANAGER_ALGORITHM);
			// The cast chooses the KeyStore overload of init; a null store makes the PKIX factory
			// fall back to the JVM's default trust store.
			factory.init((KeyStore)null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					manager = (X509TrustManager)trustManager;

					LOG.log(Level.FINEST, "Default trust manager created.");

					break;
				}
			}
			if (manager == null) {
				LOG.log(Level.SEVERE, "Failed to create the default trust manager");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Couldn't create default trust manager.", e);
		}
		return manager;
	}

	/**
	 * Loads the trust store file into keyStore and wraps it in a PKIX manager; errors are logged
	 * only at FINEST, so a missing or unreadable file quietly leaves the custom manager null.
	 */
	private X509TrustManager createCustomTrustManager() {
		X509TrustManager manager = null;
		try {
			keyStore.load(
				new FileInputStream(trustStoreFileName),
				(this.trustStorePassword != null ? this.trustStorePassword.toCharArray() : null)
			);
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TRUST_MANAGER_ALGORITHM);
			factory.init(keyStore);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					manager = (X509TrustManager)trustManager;
					LOG.log(Level.FINEST, "Custom trust manager created.");
					break;
				}
			}
			if (manager == null) {
				LOG.log(Level.FINEST, "Failed to create the custom trust manager");
			}
		} catch (Exception e) {
			LOG.log(Level.FINEST, "Couldn't create the custom trust manager.", e);
		}
		return manager;
	}

	/**
	 * Tests each certificate against the current time and rethrows the first expired or
	 * not-yet-valid one after logging its subject; an empty array passes.
	 */
	private void checkCertificateChainValidity(X509Certificate[] certificates) throws CertificateExpiredException, CertificateNotYetValidException {
		for (X509Certificate certificate : certificates) {
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				LOG.log(Level.SEVERE, "Detected an expired certificate: " + certificate.getSubjectX500Principal().getName(), e);
				throw e;
			} catch (CertificateNotYetValidException e) {
				LOG.log(Level.SEVERE, "Detected a certificate that is not yet valid: " + certificate.getSubjectX500Principal().getName(), e);
				throw e;
			}
		}
	}

	/**
	 * If the default manager also rejects the chain, its exception leaves the method and the date
	 * check is skipped.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {

		try {
			LOG.log(Level.FINEST, "Attempting to verify client with the custom trust manager");
			if (customTrustManager == null) {
				LOG.log(Level.FINEST, "Custom trust manager was not configured");
				// Throwing here sends the unconfigured case down the same fallback path as a
				// rejected chain.
				throw new CertificateException();
			}
			customTrustManager.checkClientTrusted(certificates, authType);
			LOG.log(Level.FINEST, "Custom trust manager verified client");
		} catch (CertificateException e) {
			LOG.log(Level.FINEST, "Verification failed with custom trust manager, attempting to verify client with default trust manager");
			defaultTrustManager.checkClientTrusted(certificates, authType);
			LOG.log(Level.FINEST, "Default trust manager verified client");
		}

		LOG.log(Level.FINEST, "Checking validity of client certificate chain");
		// Runs only after one manager accepted the chain, so an accepted but expired certificate
		// is still rejected.
		checkCertificateChainValidity(certificates);
		LOG.log(Level.FINEST, "Client certificate chain has been validated");
	}

	/**
	 * Same flow as checkClientTrusted, applied to server chains.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {

		try {
			LOG.log(Level.FINEST, "Attempting to verify server with the custom trust manager");
			if (customTrustManager == null) {
				LOG.log(Level.FINEST, "Custom trust manager was not configured");
				throw new CertificateException();
			}
			customTrustManager.checkServerTrusted(certificates, authType);
			LOG.log(Level.FINEST, "Custom trust manager verified server");
		} catch (CertificateException e) {
			LOG.log(Level.FINEST, "Verification failed with custom trust manager, attempting to verify server with default trust manager");
			defaultTrustManager.checkServerTrusted(certificates, authType);
			LOG.log(Level.FINEST, "Default trust manager verified server");
		}

		LOG.log(Level.FINEST, "Checking validity of server certificate chain");
		checkCertificateChainValidity(certificates);
		LOG.log(Level.FINEST, "Server certificate chain has been validated");
	}

	/**
	 * Without a custom manager only the default issuers are returned.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {

		LOG.log(Level.FINEST, "Retrieving accepted issuers");

		if (customTrustManager == null) {
			return defaultTrustManager.getAcceptedIssuers();
		}

		X509Certificate[] customIssuers = customTrustManager.getAcceptedIssuers();
		int customLength = customIssuers.length;

		X509Certificate[] defaultIssuers = defaultTrustManager.getAcceptedIssuers();
		int defaultLength = defaultIssuers.length;

		// Example: 3 custom and 150 default issuers give a 153-slot array, custom at indexes 0 to
		// 2 and default at 3 to 152; duplicates are kept.
		X509Certificate[] certificates = new X509Certificate[customLength + defaultLength];

		System.arraycopy(customIssuers, 0, certificates, 0, customLength);
		System.arraycopy(defaultIssuers, 0, certificates, customLength, defaultLength);

		return certificates;
	}
}
