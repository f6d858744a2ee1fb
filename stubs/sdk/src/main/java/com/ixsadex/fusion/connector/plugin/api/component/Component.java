// Stands in for the connector SDK: the common type of the components a plugin hands to the host.
package com.ixsadex.fusion.connector.plugin.api.component;

public interface Component {
}
