/*
 * Stand-in for the desktop web service's JAX-WS client classes (the fault's detail): the service can't be had,
 * so these are written from the broker's calls and used over real SOAP/HTTP by jaxws-rt.
 */
package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The detail of a service fault: the client exit code, 20 to 26 for authentication failures.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WebServiceClientException")
public class WebServiceClientException {
    private int clientExitCode;

    public WebServiceClientException() {
    }

    public WebServiceClientException(int clientExitCode) {
        this.clientExitCode = clientExitCode;
    }

    public int getClientExitCode() {
        return clientExitCode;
    }
}
