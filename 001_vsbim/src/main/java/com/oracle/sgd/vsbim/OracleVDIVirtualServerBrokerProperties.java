package com.oracle.sgd.vsbim;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the broker plug-in {@code OracleVDIVirtualServerBroker}, read once from the properties file named by
 * the system property {@value #FILE_PROPERTY}. Keys: preferredhosts and failoverhosts (comma
 * separated endpoint URLs), usedomain (true or false), connectiontimeout and readtimeout
 * (milliseconds), truststore and truststorepassword, loadbalancingpolicy (ROUND_ROBIN or RANDOM).
 * Without the file or a key: empty host lists, no usedomain, no trust store, the default timeouts
 * and round robin.
 */
public final class OracleVDIVirtualServerBrokerProperties {

    /** System property naming the properties file */
    public static final String FILE_PROPERTY = "com.oracle.sgd.vsbim.properties";
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;

    private static final Logger logger = Logger.getLogger(OracleVDIVirtualServerBrokerProperties.class.getName());
    private static OracleVDIVirtualServerBrokerProperties instance;

    private final Properties properties = new Properties();

    private OracleVDIVirtualServerBrokerProperties() {
        String fileName = System.getProperty(FILE_PROPERTY);
        if (fileName == null) {
            logger.log(Level.FINE, "No properties file named by {0}; using the defaults", FILE_PROPERTY);
            return;
        }
        try (InputStream in = new FileInputStream(fileName)) {
            properties.load(in);
            logger.log(Level.FINE, "Read the properties file {0}", fileName);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not read the properties file {0}; using the defaults", fileName);
        }
    }

    /**
     * @return the settings, read on the first call
     */
    public static synchronized OracleVDIVirtualServerBrokerProperties getInstance() {
        if (instance == null) {
            instance = new OracleVDIVirtualServerBrokerProperties();
        }
        return instance;
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    private Integer getMillis(String key, int defaultValue) {
        return get(key) == null ? defaultValue : Integer.valueOf(get(key));
    }

    public List<String> getPreferredHosts() {
        return UtilityFunctions.parseCommaSeperatedStringOfHosts(get("preferredhosts"));
    }

    public List<String> getFailoverHosts() {
        return UtilityFunctions.parseCommaSeperatedStringOfHosts(get("failoverhosts"));
    }

    /** @return the usedomain setting, or null when there is none */
    public Boolean getUseDomain() {
        return get("usedomain") == null ? null : Boolean.valueOf(get("usedomain"));
    }

    public Integer getConnectionTimeout() {
        return getMillis("connectiontimeout", DEFAULT_CONNECTION_TIMEOUT);
    }

    public Integer getReadTimeout() {
        return getMillis("readtimeout", DEFAULT_READ_TIMEOUT);
    }

    /** @return the trust store file, or null when there is none */
    public File getTrustStore() {
        return get("truststore") == null ? null : new File(get("truststore"));
    }

    public String getTrustStorePassword() {
        return get("truststorepassword");
    }

    public WebServiceLoadBalancer.Policy getLoadBalancingPolicy() {
        return get("loadbalancingpolicy") == null ? WebServiceLoadBalancer.Policy.ROUND_ROBIN
                : WebServiceLoadBalancer.Policy.valueOf(get("loadbalancingpolicy").toUpperCase());
    }
}
