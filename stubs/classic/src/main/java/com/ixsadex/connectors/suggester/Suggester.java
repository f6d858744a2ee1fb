// Stands in for the classic connectors host: the checks that tell which connector type fits a link a user enters.
package com.ixsadex.connectors.suggester;

import java.net.URI;
import java.util.function.Predicate;

public class Suggester {

  public enum DataSourceSuggestionChecker implements Predicate<String> {
    /** A web link to an on-premises SharePoint server. */
    SHAREPOINT {
      @Override
      public boolean test(String input) {
        String host = host(input);
        return host != null && !host.endsWith(".sharepoint.com");
      }
    },
    /** A web link to SharePoint Online. */
    SHAREPOINT_ONLINE {
      @Override
      public boolean test(String input) {
        String host = host(input);
        return host != null && host.endsWith(".sharepoint.com");
      }
    };

    /** The host of an http or https link in lower case, else null. */
    static String host(String input) {
      try {
        URI uri = new URI(input.trim());
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null
            ? uri.getHost().toLowerCase() : null;
      } catch (Exception e) {
        return null;
      }
    }
  }
}
