/*
 * Stand-in for the broker host's API (a server offered to the user): the host program that loads broker plug-ins can't be
 * had, so this holds only what the broker and the host example use.
 */
package com.tarantella.tta.webservices.vsbim;

/**
 * A server the user may launch to: what the host shows and connects to.
 */
public interface ICandidateServer {

    String getHostname();

    String getDescription();

    String getType();

    String getPort();

    String getUsername();

    String getPassword();
}
