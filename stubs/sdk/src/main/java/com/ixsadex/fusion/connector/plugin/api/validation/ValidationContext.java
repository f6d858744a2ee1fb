// Stands in for the connector SDK: tells a config validator whether it may reach the source (true when validating before a run).
package com.ixsadex.fusion.connector.plugin.api.validation;

public interface ValidationContext {
  boolean isRun();
}
