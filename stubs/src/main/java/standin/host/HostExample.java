/*
 * Stand-in for the host program that loads broker plug-ins (not a product class): a short
 * example that does the host's part. It loads the broker by class name, initialises it, asks for
 * the candidate servers with the user's credentials, prepares the one asked for, and destroys it.
 * Its settings are system properties (mvn -pl 001_vsbim exec:java@host-example -D...):
 *   vsb.params     the broker's parameter string, e.g. preferredhosts="URL,URL" usedomain="true"
 *   vsb.user, vsb.password, vsb.domain   the user's credentials
 *   vsb.candidate  the candidate's host name to prepare (default: the first one)
 */
package standin.host;

import com.tarantella.tta.webservices.vsbim.ICandidateServer;
import com.tarantella.tta.webservices.vsbim.IVirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host example.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        String brokerClass = "com.oracle.sgd.vsbim.OracleVDIVirtualServerBroker";
        // The broker's scope is SESSION: this one instance serves the whole user session
        IVirtualServerBroker broker = (IVirtualServerBroker) Class.forName(brokerClass).getDeclaredConstructor().newInstance();
        System.out.println("Broker " + brokerClass + ", scope " + broker.getScope());
        Map<String, String> props = new HashMap<String, String>();
        props.put("sgdIdentity", ".../_user/" + System.getProperty("vsb.user"));
        props.put("params", System.getProperty("vsb.params"));
        try {
            broker.initialise(props);
        } catch (VirtualServerBrokerException ex) {
            System.out.println(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return;
        }
        try {
            Map<String, String> credentials = new HashMap<String, String>();
            if (broker.isAuthenticationRequired()) {
                credentials.put("vsbUsername", System.getProperty("vsb.user"));
                credentials.put("vsbPassword", System.getProperty("vsb.password"));
                credentials.put("vsbDomain", System.getProperty("vsb.domain"));
            }
            Map<String, List<ICandidateServer>> candidates = broker.getCandidateServers(credentials);
            ICandidateServer chosen = null;
            for (Map.Entry<String, List<ICandidateServer>> pool : candidates.entrySet()) {
                System.out.println("Pool " + pool.getKey() + ":");
                for (ICandidateServer candidate : pool.getValue()) {
                    System.out.println("  " + candidate.getHostname() + " - " + candidate.getDescription());
                    if (chosen == null || candidate.getHostname().equals(System.getProperty("vsb.candidate"))) {
                        chosen = candidate;
                    }
                }
            }
            ICandidateServer prepared = broker.prepareCandidate(System.getProperty("vsb.user"), chosen);
            System.out.println("Prepared " + chosen.getHostname() + ": host " + prepared.getHostname() + ", port "
                    + prepared.getPort() + ", user " + prepared.getUsername() + ", password " + prepared.getPassword());
        } catch (VirtualServerBrokerException ex) {
            System.out.println(ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            try {
                broker.destroy();
            } catch (RuntimeException ex) {
                System.out.println("destroy: " + ex);
            }
        }
    }
}
