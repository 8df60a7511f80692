/*
 * Stand-in for the session server's LAIP value type of the same name.
 */
package com.sco.tta.common.asad;

/**
 * An LAIP value holding a text, such as a host name; encoded by LAIPInitialise.
 */
public class AsadString {
    private final String value;

    public AsadString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
