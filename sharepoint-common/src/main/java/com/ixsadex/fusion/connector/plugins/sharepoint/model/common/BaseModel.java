package com.ixsadex.fusion.connector.plugins.sharepoint.model.common;

abstract public class BaseModel {

  @Override
  public abstract String toString(); // just make it abstract to force children classes implement this method explicitly

  abstract public static class Builder {
    /**
     * Each subclass builder picks the concrete return type; the type is not checked here, so
     * callers must assign the result to what that builder actually returns.
     */
    public abstract <O> O create();
  }
}
