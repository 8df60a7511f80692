/*
 * Stand-in for the broker host's API (the candidate server class): the host program that loads broker plug-ins can't be
 * had, so this holds only what the broker and the host example use.
 */
package com.tarantella.tta.webservices.vsbim;

/**
 * A candidate server built by a broker. It keeps the identity equality of Object, so a broker
 * can key a cache on the object itself.
 */
public class CandidateServer implements ICandidateServer {
    private final String hostname;
    private String description;
    private String type;
    private boolean permanent;
    private String port;
    private String username;
    private String password;

    public CandidateServer(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    @Override
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return hostname + " (" + type + (permanent ? ", permanent" : "") + ")";
    }
}
