/*
 * Maps an XML Query element for JAXB with field access, binding the SelectAllProperties attribute
 * and an optional Properties child element directly to fields. A Property element holds one of
 * these as its Query child.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.property;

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

  @SuppressWarnings("unused")
  public Query() {

  }

  public void setSelectAllProperties(boolean selectAllProperties) {
    this.selectAllProperties = selectAllProperties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  /**
   * Unboxing the Boolean throws NullPointerException when the attribute was absent from the XML
   * and the setter was never called.
   */
  public boolean isSelectAllProperties() {
    return selectAllProperties;
  }

  public Properties getProperties() {
    return properties;
  }
}
