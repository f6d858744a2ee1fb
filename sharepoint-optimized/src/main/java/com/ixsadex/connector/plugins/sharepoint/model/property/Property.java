/*
 * JAXB binds the Property XML element straight to the fields, not the accessors: the Name and
 * ScalarProperty attributes and a nested Query element, which can in turn hold more properties.
 */
package com.ixsadex.connector.plugins.sharepoint.model.property;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Property")
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {
    @XmlAttribute(name = "Name")
    private String name;
    @XmlAttribute(name = "ScalarProperty")
    private Boolean scalarProperty;
    @XmlElement(name = "Query")
    private Query query;

    public void setScalarProperty(boolean scalarProperty) {
        this.scalarProperty = scalarProperty;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    /**
     * Unboxes the stored Boolean, so it throws NullPointerException when the ScalarProperty
     * attribute was never set or unmarshalled.
     */
    public boolean isScalarProperty() {
        return scalarProperty;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
