/*
 * Stand-in for the session server's client class of the same name: the object that the web
 * application's login stores in the HTTP session. It only hands on the session bean.
 */
package com.tarantella.tta.webservices.client.views;

/**
 * Holds the session bean of one logged-in browser session.
 */
public class LWReplicator {
    private final SessionBean session;

    public LWReplicator(SessionBean session) {
        this.session = session;
    }

    public SessionBean getSession() {
        return session;
    }
}
