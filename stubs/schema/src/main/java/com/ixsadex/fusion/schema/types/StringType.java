// Stands in for the connector SDK's schema library: a string with length, pattern and format limits.
package com.ixsadex.fusion.schema.types;

public class StringType extends AnyType<String, StringType> {

  private Integer minLength;
  private Integer maxLength;
  private String pattern;
  private String format;

  public Integer getMinLength() {
    return minLength;
  }

  public StringType withMinLength(Integer minLength) {
    this.minLength = minLength;
    return this;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public StringType withMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
    return this;
  }

  public String getPattern() {
    return pattern;
  }

  public StringType withPattern(String pattern) {
    this.pattern = pattern;
    return this;
  }

  /**
   * A name known to validator.StringFormats, or null.
   */
  public String getFormat() {
    return format;
  }

  @Override
  protected StringType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.String;
  }
}
