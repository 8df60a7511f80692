/*
 * Stand-in for the session server's client API: the print service.
 */
package com.tarantella.tta.webservices.client;

import java.rmi.RemoteException;

/**
 * Print calls; answers are in the text format that ResponseParser reads.
 */
public interface Print {

    /** Opens the print service for a job and answers where and how to connect to it. */
    String openPPE(String sessionCookie, String jobName) throws RemoteException;
}
