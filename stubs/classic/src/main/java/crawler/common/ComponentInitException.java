// Stands in for the classic crawler: a crawl component that could not start.
package crawler.common;

public class ComponentInitException extends Exception {

  public ComponentInitException(String message) {
    super(message);
  }
}
