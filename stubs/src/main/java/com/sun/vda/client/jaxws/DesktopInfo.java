/*
 * Stand-in for the desktop web service's JAX-WS client classes (a desktop or pool assignment): the service can't be had,
 * so these are written from the broker's calls and used over real SOAP/HTTP by jaxws-rt.
 */
package com.sun.vda.client.jaxws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A desktop assignment (with a desktop id) or a pool assignment (pool name only), and a started
 * desktop; its address is host:port.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "desktopInfo")
public class DesktopInfo {
    private String desktopId;
    private String desktopName;
    private String desktopType;
    private String poolName;
    private String address;
    private List<Property> optionalProperties;

    public String getDesktopId() {
        return desktopId;
    }

    public void setDesktopId(String desktopId) {
        this.desktopId = desktopId;
    }

    public String getDesktopName() {
        return desktopName;
    }

    public void setDesktopName(String desktopName) {
        this.desktopName = desktopName;
    }

    public String getDesktopType() {
        return desktopType;
    }

    public void setDesktopType(String desktopType) {
        this.desktopType = desktopType;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** @return the live list of optional properties, never null */
    public List<Property> getOptionalProperties() {
        if (optionalProperties == null) {
            optionalProperties = new ArrayList<Property>();
        }
        return optionalProperties;
    }
}
