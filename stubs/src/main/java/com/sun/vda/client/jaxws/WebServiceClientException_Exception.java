/*
 * Stand-in for the desktop web service's JAX-WS client classes (the service fault): the service can't be had,
 * so these are written from the broker's calls and used over real SOAP/HTTP by jaxws-rt.
 */
package com.sun.vda.client.jaxws;

import javax.xml.ws.WebFault;

/**
 * A fault of the desktop web service; its detail crosses the wire.
 */
@WebFault(name = "WebServiceClientException", targetNamespace = VDICenterClientService.NAMESPACE)
public class WebServiceClientException_Exception extends Exception {
    private final WebServiceClientException faultInfo;

    public WebServiceClientException_Exception(String message, WebServiceClientException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public WebServiceClientException_Exception(String message, WebServiceClientException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public WebServiceClientException getFaultInfo() {
        return faultInfo;
    }
}
