package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

/** base class for anything that needs to be lazily retrieved */
public abstract class ToFetchBase {

}
