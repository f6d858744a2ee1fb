// Stands in for the classic connectors host: serves a crawled document's content to a user of the search app.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;

public interface AndaContentProvider {

  /**
   * The content (a stream) of the document with the id, read as the subject, up to maxSize bytes.
   */
  Object getContent(DataSource dataSource, String contentId, Subject subject, Long maxSize) throws Exception;

  /**
   * The type of data source this provider serves.
   */
  String getTypeName();
}
