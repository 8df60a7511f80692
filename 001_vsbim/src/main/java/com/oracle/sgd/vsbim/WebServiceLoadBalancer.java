package com.oracle.sgd.vsbim;

import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chooses the web service host (an endpoint URL as written) for the next request. Preferred hosts
 * are chosen first, by the policy; a failover host only when no preferred host is available. A host
 * marked unavailable is left out of the choice until every host is marked, when all the marks are
 * cleared. Callers synchronise on their own monitor.
 */
public class WebServiceLoadBalancer {

    /** How a host is chosen among the available ones */
    public enum Policy {
        /** In turn, starting after the host chosen last */
        ROUND_ROBIN,
        /** At random */
        RANDOM
    }

    private static final Logger logger = Logger.getLogger(WebServiceLoadBalancer.class.getName());

    private final List<String> preferredHosts;
    private final List<String> failoverHosts;
    private final Policy policy;
    private final Set<String> unavailableHosts = new HashSet<String>();
    private final Random random = new Random();
    private int nextPreferred = 0;
    private int nextFailover = 0;

    public WebServiceLoadBalancer(List<String> preferredHosts, List<String> failoverHosts, Policy policy) {
        this.preferredHosts = new ArrayList<String>(preferredHosts);
        this.failoverHosts = new ArrayList<String>(failoverHosts);
        this.policy = policy;
    }

    /**
     * @return an available preferred host, else an available failover host
     * @throws VirtualServerBrokerException when no host is left
     */
    public String requestHost() throws VirtualServerBrokerException {
        if (preferredHosts.isEmpty() && failoverHosts.isEmpty()) {
            throw new VirtualServerBrokerException("No desktop web service hosts are left to query.");
        }
        String host = choose(preferredHosts, true);
        if (host == null) {
            host = choose(failoverHosts, false);
        }
        logger.log(Level.FINE, "Load balancer chose host {0}", host);
        return host;
    }

    private String choose(List<String> hosts, boolean preferred) {
        List<String> available = new ArrayList<String>();
        for (String host : hosts) {
            if (!unavailableHosts.contains(host)) {
                available.add(host);
            }
        }
        if (available.isEmpty()) {
            return null;
        }
        if (policy == Policy.RANDOM) {
            return available.get(random.nextInt(available.size()));
        }
        int next = preferred ? nextPreferred : nextFailover;
        for (int i = 0; i < hosts.size(); i++) {
            int index = (next + i) % hosts.size();
            if (!unavailableHosts.contains(hosts.get(index))) {
                if (preferred) {
                    nextPreferred = index + 1;
                } else {
                    nextFailover = index + 1;
                }
                return hosts.get(index);
            }
        }
        return null;
    }

    /**
     * Leaves a host out of the choice; when every host is then marked, all marks are cleared.
     */
    public void markHostAsUnavailable(String host) {
        logger.log(Level.INFO, "Marking host {0} as unavailable", host);
        unavailableHosts.add(host);
        if (unavailableHosts.containsAll(preferredHosts) && unavailableHosts.containsAll(failoverHosts)) {
            logger.log(Level.INFO, "Every host is marked unavailable; clearing the marks");
            unavailableHosts.clear();
        }
    }

    /**
     * Drops a host for good.
     */
    public void removeHost(String host) {
        logger.log(Level.WARNING, "Removing host {0}", host);
        preferredHosts.remove(host);
        failoverHosts.remove(host);
        unavailableHosts.remove(host);
    }

    @Override
    public String toString() {
        return "WebServiceLoadBalancer[preferred=" + preferredHosts + ", failover=" + failoverHosts + ", policy="
                + policy + ", unavailable=" + unavailableHosts + "]";
    }
}
