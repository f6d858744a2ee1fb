// Stands in for the connector SDK: the type of the fetcher classes a plugin registers.
package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.ixsadex.fusion.connector.plugin.api.component.Component;

public interface Fetcher extends Component {
}
