/*
 * Holds the name, value and lifetime in seconds of a forms-based login cookie; the setters return
 * the same instance so calls can be chained.
 */
package crawler.common.sharepoint.fba;

public class FBACookie {

    private String cookieName;

    private String cookieValue;

    /**
     * Lifetime reported by the login service; SharepointHeaderUtil turns it into a stored expiry
     * two seconds early.
     */
    private int timeoutSeconds;

    public FBACookie(String cookieName, String cookieValue, int timeoutSeconds) {
        this.cookieName = cookieName;
        this.cookieValue = cookieValue;
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getCookieName() {
        return cookieName;
    }

    public FBACookie setCookieName(String cookieName) {
        this.cookieName = cookieName;
        return this;
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public FBACookie setCookieValue(String cookieValue) {
        this.cookieValue = cookieValue;
        return this;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public FBACookie setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }
}
