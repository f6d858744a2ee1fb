/*
 * Root of the model types: each subclass must supply its own toString, and each nested builder a
 * generic create.
 */
package com.ixsadex.connector.plugins.sharepoint.model.common;

public abstract class BaseModel {
    @Override
    abstract public String toString();

    public static abstract class Builder {
        abstract public <O> O create();
    }
}
