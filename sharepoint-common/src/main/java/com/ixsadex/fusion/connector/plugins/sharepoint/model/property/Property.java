/*
 * Maps an XML Property element for JAXB. Its Name and ScalarProperty attributes and an optional
 * nested Query child are bound straight to the fields, so unmarshalling fills them without calling
 * the setters.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.property;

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

  @SuppressWarnings("unused")
  public Property() {

  }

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
   * Unboxes the Boolean field, so it throws NullPointerException if neither the setter nor an
   * unmarshalled ScalarProperty attribute has set it.
   */
  public boolean isScalarProperty() {
    return scalarProperty;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
