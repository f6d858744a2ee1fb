// Stands in for the connector SDK: a node of the access-control graph (user, group, role, document ACL).
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import java.util.Collection;

public interface AccessControlItem {

  interface Emitter {
    Emitter withOutbound(Collection<String> outbound);

    void emit();
  }
}
