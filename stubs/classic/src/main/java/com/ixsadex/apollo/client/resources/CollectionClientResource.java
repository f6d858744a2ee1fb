// Stands in for the search platform's REST client: its collections resource.
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.Collection;

public interface CollectionClientResource {

  /**
   * Creates the collection; an existing one fails unless ignoreExisting.
   */
  Collection createCollection(Collection collection, boolean ignoreExisting);
}
