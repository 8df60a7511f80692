/*
 * Stand-in for the desktop web service's JAX-WS client classes (a key and value): the service can't be had,
 * so these are written from the broker's calls and used over real SOAP/HTTP by jaxws-rt.
 */
package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An optional property of a desktop, such as vda.subject or vda.guest.pool.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "property")
public class Property {
    private String key;
    private String value;

    public Property() {
    }

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
