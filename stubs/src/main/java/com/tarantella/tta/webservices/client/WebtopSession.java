/*
 * Stand-in for the session server's client API: the webtop session service.
 */
package com.tarantella.tta.webservices.client;

import java.rmi.RemoteException;

/**
 * Webtop session calls; answers are in the text format that ResponseParser reads.
 */
public interface WebtopSession {

    /** Answers {@code sessiontoken=...} for a known session; RemoteException otherwise. */
    String getSessionToken(String sessionCookie) throws RemoteException;
}
