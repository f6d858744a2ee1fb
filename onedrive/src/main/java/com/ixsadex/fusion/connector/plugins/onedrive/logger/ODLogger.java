/*
 * Adapts the Graph SDK's ILogger to a log4j2 logger: debug messages pass through only while this
 * instance's level is DEBUG, and errors are always forwarded with their throwable.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.logger;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the MS Graph client's log to log4j2: debug messages only at the DEBUG level.
 */
public class ODLogger implements ILogger {

  private static final Logger logger = LogManager.getLogger(ODLogger.class);

  /**
   * Starts at ERROR, so debug output stays off until setLoggingLevel is called with DEBUG.
   */
  private LoggerLevel level = LoggerLevel.ERROR;

  @Override
  public void setLoggingLevel(LoggerLevel level) {
    this.level = level;
  }

  @Override
  public LoggerLevel getLoggingLevel() {
    return level;
  }

  @Override
  public void logDebug(String message) {
    if (level == LoggerLevel.DEBUG) {
      logger.debug(message);
    }
  }

  @Override
  public void logError(String message, Throwable throwable) {
    logger.error(message, throwable);
  }
}
