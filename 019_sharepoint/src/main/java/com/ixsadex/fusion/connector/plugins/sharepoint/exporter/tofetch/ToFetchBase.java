/*
 * Empty Serializable supertype that every ToFetch work item in this package extends.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import java.io.Serializable;

public abstract class ToFetchBase implements Serializable {

}
