/*
 * Stand-in for the broker host's API (the broker interface): the host program that loads broker plug-ins can't be
 * had, so this holds only what the broker and the host example use.
 */
package com.tarantella.tta.webservices.vsbim;

import java.util.List;
import java.util.Map;

/**
 * A virtual server broker plug-in, as the host calls it.
 */
public interface IVirtualServerBroker {

    /** How long the host keeps one broker instance. */
    enum Scope {
        /** One instance for a user's session */
        SESSION
    }

    void initialise(Map<String, String> props) throws VirtualServerBrokerAuthException, VirtualServerBrokerException;

    Map<String, List<ICandidateServer>> getCandidateServers(Map<String, String> callerCredentials)
            throws VirtualServerBrokerAuthException, VirtualServerBrokerException;

    ICandidateServer prepareCandidate(String callerCredential, ICandidateServer candidateServer)
            throws VirtualServerBrokerException;

    Scope getScope();

    boolean isAuthenticationRequired();

    void destroy() throws VirtualServerBrokerException;
}
