// Stands in for the classic crawler: makes a metadata name usable as a search index field name.
package crawler.common.util;

public final class FieldNameUtil {

  private FieldNameUtil() {
  }

  /**
   * The name with each character other than a letter, digit or underscore replaced by an
   * underscore; "Created By" becomes "Created_By".
   */
  public static String normalize(String name) {
    return name == null ? null : name.trim().replaceAll("[^A-Za-z0-9_]", "_");
  }
}
