/*
 * JAXB binds the Query XML element to the fields: the SelectAllProperties attribute and a nested
 * Properties element, and the getters and setters only read and write those fields.
 */
package com.ixsadex.connector.plugins.sharepoint.model.property;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Query")
@XmlAccessorType(XmlAccessType.FIELD)
public class Query {
    @XmlAttribute(name = "SelectAllProperties")
    private Boolean selectAllProperties;
    @XmlElement(name = "Properties")
    private Properties properties;

    public void setSelectAllProperties(boolean selectAllProperties) {
        this.selectAllProperties = selectAllProperties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * The field is a Boolean, so this unboxing throws NullPointerException if SelectAllProperties
     * was absent and no setter ran.
     */
    public boolean isSelectAllProperties() {
        return selectAllProperties;
    }

    public Properties getProperties() {
        return properties;
    }
}
