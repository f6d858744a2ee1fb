package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugins.sitecore.util.SitecoreConstants;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Sitecore stores dates in UTC as "yyyyMMddTHHmmssZ"; they are indexed as ISO-8601, e.g. "2024-01-15T09:30:00Z".
 * An empty value is left out and one in another form is kept as it is.
 */
public class SitecoreDateProcessor implements SitecoreFieldProcessor {
    private static final DateTimeFormatter SITECORE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss['Z']");

    @Override
    public Object process(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return SitecoreConstants.UTC_FORMATTER.format(LocalDateTime.parse(value, SITECORE_DATE).atOffset(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            return value;
        }
    }
}
