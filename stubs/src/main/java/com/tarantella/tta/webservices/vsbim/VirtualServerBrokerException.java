/*
 * Stand-in for the broker host's API (a broker failure): the host program that loads broker plug-ins can't be
 * had, so this holds only what the broker and the host example use.
 */
package com.tarantella.tta.webservices.vsbim;

/**
 * Thrown by a broker for a broker failure.
 */
public class VirtualServerBrokerException extends Exception {

    public VirtualServerBrokerException(String message) {
        super(message);
    }

    public VirtualServerBrokerException(String message, Throwable cause) {
        super(message, cause);
    }
}
