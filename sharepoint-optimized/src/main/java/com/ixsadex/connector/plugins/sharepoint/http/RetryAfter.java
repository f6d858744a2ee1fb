package com.ixsadex.connector.plugins.sharepoint.http;

import java.util.Date;
import java.util.OptionalLong;
import java.util.regex.Pattern;

import org.apache.http.client.utils.DateUtils;

/**
 * Converts an HTTP <code>Retry-After</code> header value into a wait, in milliseconds.
 *
 * <p>The header may carry either a number of seconds or an HTTP date. A date is read
 * relative to the response's <code>Date</code> header when one is present, and relative
 * to the caller's clock otherwise.
 *
 * <p>A header this code cannot read yields no wait.
 */
final class RetryAfter {

    /** An unsigned number of seconds, with no sign, decimal point or exponent. */
    private static final Pattern SECONDS = Pattern.compile("\\d+");

    private static final long MILLIS_PER_SECOND = 1_000;

    private RetryAfter() {
    }

    /**
     * @param headerValue the <code>Retry-After</code> header, or <code>null</code> when the
     *                    response did not carry one
     * @param dateValue   the <code>Date</code> header, or <code>null</code> when the response
     *                    did not carry one
     * @param nowMillis   the caller's clock, used only when <code>dateValue</code> is absent
     *
     * @return the requested wait, or {@link OptionalLong#empty()} when there is no
     * {@code headerValue} or it cannot be read
     */
    static OptionalLong toDelayMillis(String headerValue, String dateValue, long nowMillis) {
        if (headerValue == null) {
            return OptionalLong.empty();
        }

        // Surrounding whitespace is dropped before both the seconds check and date parsing.
        String value = headerValue.trim();
        // "-5" or "1.5" fail this check and go on to date parsing, which yields no wait.
        if (SECONDS.matcher(value).matches()) {
            try {
                // A digit string larger than Long.MAX_VALUE, such as one with 20 digits, throws
                // here.
                long seconds = Long.parseLong(value);
                // This avoids overflow in the multiplication. Example: "120" gives 120000.
                // Anything above Long.MAX_VALUE / 1000 is clamped.
                return OptionalLong.of(seconds > Long.MAX_VALUE / MILLIS_PER_SECOND
                        ? Long.MAX_VALUE
                        : seconds * MILLIS_PER_SECOND);
            } catch (NumberFormatException seconds) {
                // Round to the longest positive value rather than zero, so a field the
                // server controls cannot make the next retry immediate.
                return OptionalLong.of(Long.MAX_VALUE);
            }
        }

        Date retryAt = DateUtils.parseDate(value);
        if (retryAt == null) {
            return OptionalLong.empty();
        }

        // An unreadable Date header falls back to nowMillis, the same as a missing one.
        Date sentAt = dateValue == null ? null : DateUtils.parseDate(dateValue.trim());
        long referenceMillis = sentAt == null ? nowMillis : sentAt.getTime();
        // Example: a date 30 seconds after the Date header gives 30000. A date already in the past
        // gives 0, never a negative value.
        return OptionalLong.of(Math.max(0, retryAt.getTime() - referenceMillis));
    }
}
