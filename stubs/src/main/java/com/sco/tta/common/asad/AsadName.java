/*
 * Stand-in for the session server's LAIP value type of the same name.
 */
package com.sco.tta.common.asad;

/**
 * An LAIP value holding a name, such as a session id or user name; encoded by LAIPInitialise.
 */
public class AsadName {
    private final String value;

    public AsadName(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
