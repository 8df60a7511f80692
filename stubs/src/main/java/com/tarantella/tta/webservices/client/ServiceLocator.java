/*
 * Stand-in for the session server's client API: how a session reaches the server's services.
 */
package com.tarantella.tta.webservices.client;

/**
 * The session server's services that the web application calls.
 */
public interface ServiceLocator {

    /** The webtop session service. */
    WebtopSession getWebtopSession();

    /** The print service. */
    Print getPrint();

    /** Whether the server still knows the session with this cookie. */
    boolean isSessionValid(String sessionCookie);
}
