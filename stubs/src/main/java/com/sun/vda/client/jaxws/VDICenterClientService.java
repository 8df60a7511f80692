/*
 * Stand-in for the desktop web service's JAX-WS client classes (the service class): the service can't be had,
 * so these are written from the broker's calls and used over real SOAP/HTTP by jaxws-rt.
 */
package com.sun.vda.client.jaxws;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Makes client ports of the desktop web service from the WSDL beside this class; the caller sets
 * the endpoint address on the port's request context.
 */
public class VDICenterClientService {
    /** XML namespace of the service */
    public static final String NAMESPACE = "http://jaxws.client.vda.sun.com/";
    private static final QName SERVICE = new QName(NAMESPACE, "VDICenterClientService");
    private static final QName PORT = new QName(NAMESPACE, "VDIClientWebServicePort");

    private final Service service =
            Service.create(VDICenterClientService.class.getResource("VDICenterClientService.wsdl"), SERVICE);

    public VDIClientWebService getVDICenterClientPort() {
        return service.getPort(PORT, VDIClientWebService.class);
    }
}
