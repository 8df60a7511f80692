/*
 * Stand-in for the desktop web service's JAX-WS client classes (the service endpoint interface): the service can't be had,
 * so these are written from the broker's calls and used over real SOAP/HTTP by jaxws-rt.
 */
package com.sun.vda.client.jaxws;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The desktop web service's client port. The logon lives in the HTTP session (a cookie), so the
 * client must keep its session between calls.
 */
@WebService(name = "VDIClientWebService", targetNamespace = VDICenterClientService.NAMESPACE)
public interface VDIClientWebService {

    @WebMethod
    void logon(@WebParam(name = "user") String user, @WebParam(name = "password") String password,
            @WebParam(name = "domain") String domain) throws WebServiceClientException_Exception;

    @WebMethod
    void logoff();

    @WebMethod
    @WebResult(name = "desktop")
    List<DesktopInfo> getAssignments() throws WebServiceClientException_Exception;

    @WebMethod
    @WebResult(name = "desktop")
    DesktopInfo startDesktop(@WebParam(name = "desktopId") String desktopId) throws WebServiceClientException_Exception;

    @WebMethod
    @WebResult(name = "desktop")
    DesktopInfo startDesktopFromPool(@WebParam(name = "poolName") String poolName)
            throws WebServiceClientException_Exception;
}
