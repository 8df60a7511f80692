/*
 * Stand-in for the session server's client class of the same name: a user's session on the
 * session server, as the web application's login makes it.
 */
package com.tarantella.tta.webservices.client.views;

import com.tarantella.tta.webservices.client.ServiceLocator;

/**
 * A user's session: its cookie, the user's display name and the locator of the session server's
 * services. It counts as authenticated while the session server still knows its cookie.
 */
public class SessionBean {
    private final ServiceLocator locator;
    private final String sessionCookie;
    private final String displayName;

    public SessionBean(ServiceLocator locator, String sessionCookie, String displayName) {
        this.locator = locator;
        this.sessionCookie = sessionCookie;
        this.displayName = displayName;
    }

    public boolean isAuthenticated() {
        return locator.isSessionValid(sessionCookie);
    }

    public boolean isReallyAuthenticated() {
        return isAuthenticated();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public ServiceLocator getLocator() {
        return locator;
    }
}
