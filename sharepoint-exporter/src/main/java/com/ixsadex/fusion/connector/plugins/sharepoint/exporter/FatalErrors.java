/*
 * Process-wide registry of the fatal error for each data source id. It lives in a static
 * ConcurrentHashMap, so crawl threads can record and check errors concurrently. putFatalError logs
 * and replaces any earlier error, and remove clears it. A null id or throwable throws
 * NullPointerException.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FatalErrors {
  private static final Logger logger = LoggerFactory.getLogger(FatalErrors.class);
  private static final Map<String, Throwable> FATAL_ERROR = new ConcurrentHashMap<>();

  public static void remove(String dsId){
    FATAL_ERROR.remove(dsId);
  }

  public static void putFatalError(String dsId, Throwable th){
    logger.error("A 'fatal-error' has been logged for {} and the crawl will be stopped.", dsId, th);
    FATAL_ERROR.put(dsId, th);
  }

  public static Throwable get(String dsId){
    return FATAL_ERROR.get(dsId);
  }

  public static boolean contains(String dsId){
    return FATAL_ERROR.containsKey(dsId);
  }
}
