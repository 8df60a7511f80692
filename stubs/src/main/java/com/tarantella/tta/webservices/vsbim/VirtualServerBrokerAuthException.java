/*
 * Stand-in for the broker host's API (a broker failure to authenticate the caller): the host program that loads broker plug-ins can't be
 * had, so this holds only what the broker and the host example use.
 */
package com.tarantella.tta.webservices.vsbim;

/**
 * Thrown by a broker for a broker failure to authenticate the caller.
 */
public class VirtualServerBrokerAuthException extends VirtualServerBrokerException {

    public VirtualServerBrokerAuthException(String message) {
        super(message);
    }

    public VirtualServerBrokerAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
