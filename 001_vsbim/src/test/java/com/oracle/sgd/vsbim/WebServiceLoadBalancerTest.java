/*
 * Exercises WebServiceLoadBalancer directly, with plain strings as hosts and no network. Covered:
 * round-robin order, the fall back to failover hosts, the clearing of marks, the random policy
 * keeping to available hosts, and the exception once every host is removed.
 */
package com.oracle.sgd.vsbim;

import static org.junit.Assert.assertEquals;

import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The balancer's rules.
 */
public class WebServiceLoadBalancerTest {

    @Test
    public void preferredInTurnThenFailoverThenMarksCleared() throws Exception {
        WebServiceLoadBalancer balancer = new WebServiceLoadBalancer(Arrays.asList("p1", "p2"),
                Arrays.asList("f1"), WebServiceLoadBalancer.Policy.ROUND_ROBIN);
        // Round robin starts at index 0 and nextPreferred moves past each pick, so p1 comes first
        // and then p2.
        assertEquals("p1", balancer.requestHost());
        assertEquals("p2", balancer.requestHost());
        balancer.markHostAsUnavailable("p1");
        // nextPreferred is 2 here, so the scan wraps (2 mod 2 = 0) to p1, skips it as marked, and
        // returns p2.
        assertEquals("p2", balancer.requestHost());
        balancer.markHostAsUnavailable("p2");
        // No preferred host is available, so choose returns null for that list and the failover
        // list gives f1.
        assertEquals("f1", balancer.requestHost());
        // every host marked: all available again
        balancer.markHostAsUnavailable("f1");
        // Marking f1 leaves every host marked, so all marks are cleared. nextPreferred is still 2
        // from the pick of p2, so the scan wraps to p1 and then reaches p2.
        assertEquals("p1", balancer.requestHost());
        assertEquals("p2", balancer.requestHost());
    }

    @Test
    public void randomStaysAmongAvailablePreferred() throws Exception {
        WebServiceLoadBalancer balancer = new WebServiceLoadBalancer(Arrays.asList("p1", "p2", "p3"),
                Arrays.asList("f1"), WebServiceLoadBalancer.Policy.RANDOM);
        // p2 is only marked and p3 is gone, so p1 is the one available preferred host and f1 is
        // never reached; twenty draws make any stray pick likely to show.
        balancer.markHostAsUnavailable("p2");
        balancer.removeHost("p3");
        for (int i = 0; i < 20; i++) {
            assertEquals("p1", balancer.requestHost());
        }
    }

    @Test(expected = VirtualServerBrokerException.class)
    public void noHostLeftAfterRemoval() throws Exception {
        WebServiceLoadBalancer balancer = new WebServiceLoadBalancer(Arrays.asList("p1"),
                Collections.<String>emptyList(), WebServiceLoadBalancer.Policy.ROUND_ROBIN);
        // Removing the only host empties both lists, so requestHost throws before any choice is
        // made.
        balancer.removeHost("p1");
        balancer.requestHost();
    }
}
