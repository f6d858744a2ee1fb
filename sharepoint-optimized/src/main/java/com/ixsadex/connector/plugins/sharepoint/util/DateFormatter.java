/*
 * Turns SharePoint date strings into java.util.Date values wrapped in Optional. "/Date(...)/"
 * values are unwrapped first. Comma-separated field lists are read as local date-times in a zone,
 * and other values are read as epoch milliseconds. HTTP header dates are parsed with their own
 * zone name. Every failure is logged and returns an empty Optional instead of throwing. The public
 * entry points use the JVM default zone, and package-private overloads take the zone explicitly.
 */
package com.ixsadex.connector.plugins.sharepoint.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses different date strings from sharepoint into Java Dates.
 *
 */
public class DateFormatter {

  private static final Logger logger = LoggerFactory.getLogger(DateFormatter.class);

  /**
   * Greedy group used with matches(), so input must start with "/Date(" and end with ")/".
   */
  private static final Pattern DATE_FROM_STRING_PATTERN = Pattern.compile("\\/Date\\((.*)\\)\\/");

  /**
   * Single-letter fields accept unpadded numbers, so "2018-5-2 4:8:5" parses.
   */
  private static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");
  /**
   * The English locale fixes the day and month abbreviations, and zzz reads zone names such as
   * GMT.
   */
  private static final DateTimeFormatter HEADER_DATE_PATTERN = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

  private DateFormatter() {}

  public static Optional<Date> getDateFromSharePointFormat(String dateString) {
    Optional<String> opRawValue = getDateRawValue(dateString);
    if (!opRawValue.isPresent()) {
      return Optional.empty();
    }

    String rawValue = opRawValue.get();
    // "/Date(0)/" goes to the millisecond branch and gives the Unix epoch. A raw value with any
    // comma goes to the field-list branch.
    if(rawValue.contains(",")) {
      return getDateFromCommaSeparatedString(rawValue);
    }

    return getDateFromLongString(rawValue);
  }

  /**
   * A null dateString makes matcher() throw. That is caught, logged and returned as empty.
   */
  static Optional<String> getDateRawValue(String dateString) {
    try {
      Matcher matcher = DATE_FROM_STRING_PATTERN.matcher(dateString);

      if (!matcher.matches()) {
        return Optional.empty();
      }

      return Optional.of(matcher.group(1));
    } catch (Exception e) {
      logger.error("Error while parsing date {}", dateString);
    }

    return Optional.empty();
  }

  private static Optional<Date> getDateFromLongString(String rawValue) {
    return getDateFromLongString(rawValue, ZoneId.systemDefault());
  }

  /**
   * Negative values give instants before 1970. Text that is not a plain long, such as "0+0000",
   * fails parseLong and returns empty.
   */
  static Optional<Date> getDateFromLongString(String rawValue, ZoneId zoneId) {
    try {
      long longValue = Long.parseLong(rawValue);

      LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(longValue), zoneId);
      Date date = Date.from(localDateTime.atZone(zoneId).toInstant());

      return Optional.of(date);
    } catch (Exception ex) {
      logger.error("Could not parse date={}", rawValue, ex);
    }

    return Optional.empty();
  }

  /**
   * Uses the JVM default zone, so the same string can give different instants on differently
   * configured hosts.
   */
  static Optional<Date> getDateFromCommaSeparatedString(String date) {
    return getDateFromCommaSeparatedString(date, ZoneId.systemDefault());
  }

  /**
   * Parse a string like: 2018,4,24,14,8,5,0 into a date
   */
  static Optional<Date> getDateFromCommaSeparatedString(String date, ZoneId zoneId) {
    try {
      // Only the first six fields are used, and a trailing milliseconds field is ignored.
      String[] strings = date.split(",");

      // A short list returns empty without logging, unlike parse failures.
      if (strings.length < 6) {
        return Optional.empty();
      }

      int year = Integer.parseInt(strings[0]);
      // Note fields in Calendar Starts counting at zero.
      int month = Integer.parseInt(strings[1]) + 1;
      int day = Integer.parseInt(strings[2]);

      int hour = Integer.parseInt(strings[3]);
      int minute = Integer.parseInt(strings[4]);
      int second = Integer.parseInt(strings[5]);

      // Fields "Y,4,D,14,8,5" become "Y-5-D 14:8:5": the month is shifted from zero-based to
      // one-based, and minute 8 and second 5 stay unpadded.
      String dateStringFormatted = String.format("%d-%d-%d %d:%d:%d",
          year, month, day, hour, minute, second
      );

      // A month field of 12 becomes 13 and fails, returning empty. Under default smart resolving,
      // a day past month end, such as 31 for April, moves to the last valid day.
      LocalDateTime localDateTime = LocalDateTime.parse(dateStringFormatted, DATE_PATTERN);

      // The fields are wall-clock time in zoneId, and only then converted to an instant.
      return Optional.of(Date.from(localDateTime.atZone(zoneId).toInstant()));

    } catch (Exception ex) {
      logger.error("Could not parse comma separated date={}", date, ex);
    }

    return Optional.empty();
  }

  /**
   * Parse date sent by microsoft servers inside the response headers.
   * Header date patter example: Tue, 07 Nov 2017 16:11:11 GMT
   */
  public static Optional<Date> getDateFromHeader(String date) {
    try {
      // The zone text is parsed and kept, so the instant follows the zone given in the header.
      ZonedDateTime zonedDateTime = ZonedDateTime.parse(date, HEADER_DATE_PATTERN);

      // Day and time must be zero-padded. Any other layout is logged and returns an empty
      // Optional.
      return Optional.of(Date.from(zonedDateTime.toInstant()));
    } catch (Exception ex) {
      logger.error("Could not parse (in header) date={}", date, ex);
    }

    return Optional.empty();
  }
}
