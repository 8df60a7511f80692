/*
 * Stand-in for the session server's LAIP value type of the same name.
 */
package com.sco.tta.common.asad;

/**
 * An LAIP value holding an opaque value, such as a credential; encoded by LAIPInitialise.
 */
public class AsadBinary {
    private final String value;

    public AsadBinary(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
