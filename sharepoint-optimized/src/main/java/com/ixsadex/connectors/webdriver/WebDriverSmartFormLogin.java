/*
 * Signs a browser in through login forms and then hands its cookies to an HTTP client. Each
 * credential of type "smartForm" with at least one parameter is tried on the page the driver is
 * showing. Every parameter key must match an element by name or else by id. When all of them
 * match, the values are typed in, the last field is submitted, and the method polls until the URL
 * changes or the timeout passes. Afterwards, if copying is on, every browser cookie is added to
 * the shared cookie store.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Logs a browser in through its login forms: for each smart-form credential whose fields the current page shows,
 * it enters the values and submits, then waits until the page leaves the form. The browser's cookies of the host
 * are copied into the cookie store when asked.
 */
@Slf4j
public class WebDriverSmartFormLogin {

    private final List<HttpCredential> credentials;
    private final long loginTimeoutMs;
    private final long fieldWaitSeconds;
    private final boolean diagnosticMode;
    private final BasicCookieStore cookieStore;
    private final boolean copyCookies;
    private final String cookieHost;

    public WebDriverSmartFormLogin(List<HttpCredential> credentials, long loginTimeoutMs, long fieldWaitSeconds,
                                   boolean diagnosticMode, BasicCookieStore cookieStore, boolean copyCookies,
                                   String cookieHost) {
        this.credentials = credentials;
        this.loginTimeoutMs = loginTimeoutMs;
        this.fieldWaitSeconds = fieldWaitSeconds;
        this.diagnosticMode = diagnosticMode;
        this.cookieStore = cookieStore;
        this.copyCookies = copyCookies;
        this.cookieHost = cookieHost;
    }

    public void loginIfNeeded(WebDriver driver) {
        // With an implicit wait, findElements waits up to this long before returning an empty
        // list. A missing field can therefore cost up to twice this time, once for the name lookup
        // and once for the id lookup.
        driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(fieldWaitSeconds));
        for (HttpCredential credential : credentials) {
            if (!"smartForm".equals(credential.getType()) || credential.getParams().isEmpty()) {
                continue;
            }
            // Holds the field that was filled last, or null when the form was not found. Null
            // means nothing gets submitted.
            WebElement last = null;
            for (Map.Entry<String, String> field : credential.getParams().entrySet()) {
                List<WebElement> found = driver.findElements(By.name(field.getKey()));
                if (found.isEmpty()) {
                    found = driver.findElements(By.id(field.getKey()));
                }
                if (found.isEmpty()) {
                    log.info("Login field {} is not on {}; the login form is not shown", field.getKey(), driver.getCurrentUrl());
                    // Fields before this one have already been filled, but clearing last stops the
                    // partly filled form from being submitted.
                    last = null;
                    break;
                }
                // Only the first matching element is used. Clearing it first keeps a prefilled
                // value from being joined to the typed one.
                found.get(0).clear();
                found.get(0).sendKeys(field.getValue());
                last = found.get(0);
            }
            if (last != null) {
                // The URL before the submit is the signal: the page counts as having left the form
                // once the URL differs from it.
                String formUrl = driver.getCurrentUrl();
                last.submit();
                // For example, a loginTimeoutMs of 10000 allows about 40 polls of 250 ms each. A
                // login that stays on the same URL simply waits out the full timeout, and no error
                // is raised.
                long deadline = System.currentTimeMillis() + loginTimeoutMs;
                while (formUrl.equals(driver.getCurrentUrl()) && System.currentTimeMillis() < deadline) {
                    sleep();
                }
                if (diagnosticMode) {
                    log.info("After the login form of {} the browser is on {}", formUrl, driver.getCurrentUrl());
                }
            }
        }
        // This runs after all credentials, even when no form was submitted. A cookie with no
        // domain gets cookieHost as its domain.
        if (copyCookies) {
            for (Cookie cookie : driver.manage().getCookies()) {
                BasicClientCookie copy = new BasicClientCookie(cookie.getName(), cookie.getValue());
                copy.setDomain(cookie.getDomain() == null ? cookieHost : cookie.getDomain());
                copy.setPath(cookie.getPath());
                copy.setExpiryDate(cookie.getExpiry());
                cookieStore.addCookie(copy);
            }
        }
    }

    /**
     * Catching the interrupt resets the thread's interrupt flag, so callers further up can still
     * see it.
     */
    private static void sleep() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
