/*
 * Maps a Properties XML element to a list of Property children through JAXB field access, so the
 * getter and setter are plain accessors that the binding does not use.
 */
package com.ixsadex.connector.plugins.sharepoint.model.property;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Properties element of a query: the Property elements it selects.
 */
@XmlRootElement(name = "Properties")
@XmlAccessorType(XmlAccessType.FIELD)
public class Properties {
    /**
     * Each Property child element becomes one entry in this list, in document order.
     */
    @XmlElement(name = "Property")
    private List<Property> properties;

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public List<Property> getProperties() {
        return properties;
    }
}
