/*
 * Stand-in for the session server's client API: a parsed answer of the session server.
 */
package com.tarantella.tta.webservices.parser;

/**
 * The attributes of one answer.
 */
public interface IResponse {

    /**
     * @param name attribute name
     * @return the attribute's values in order; for an absent attribute a one-element array
     *         holding null
     */
    String[] getAttribute(String name);
}
