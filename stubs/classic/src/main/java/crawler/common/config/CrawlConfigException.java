// Stands in for the classic crawler: a data source configuration that is refused, with an error per property.
package crawler.common.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrawlConfigException extends Exception {

  private final Map<String, String> errors;

  public CrawlConfigException(String key, String message) {
    this(key, message, null);
  }

  public CrawlConfigException(String key, String message, Throwable cause) {
    super(key + ": " + message, cause);
    this.errors = Collections.singletonMap(key, message);
  }

  public CrawlConfigException(Map<String, String> errors) {
    super(errors.toString());
    this.errors = new LinkedHashMap<>(errors);
  }

  public Map<String, String> getErrors() {
    return errors;
  }
}
