// Stands in for the connector SDK: a plugin's builder of a user's security filter.
package com.ixsadex.fusion.connector.plugin.api.security;

import com.ixsadex.fusion.connector.plugin.api.component.Component;

public interface SecurityFilterComponent extends Component {
  SecurityFilter buildSecurityFilter(Subject subject);
}
