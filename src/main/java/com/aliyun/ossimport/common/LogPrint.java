/*
 * Static console-and-log facade that sends every message two ways: to standard output with a local
 * timestamp and level tag, and to one SLF4J logger. The first message of each level is preceded in
 * the log by a separator line. Class initialization sets the Ossimport2LogDir system property
 * before the logger is obtained. configure can later reload logback settings from a classpath
 * resource.
 */
package com.aliyun.ossimport.common;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogPrint {
  private static Logger logger = null;
  private static DateTimeFormatter format = DateTimeFormatter.ofPattern(
      "yyyy-MM-dd HH:mm:ss");
  /**
   * One flag per level, cleared once that level's separator line has been logged.
   */
  private static AtomicBoolean isErrorFirstPrint = new AtomicBoolean(true);
  private static AtomicBoolean isWarnFirstPrint = new AtomicBoolean(true);
  private static AtomicBoolean isInfoFirstPrint = new AtomicBoolean(true);
  static {
    String path = System.getProperty("java.class.path");
    System.out.println(path);
    try {
      // The property is set before getLogger so that it already exists when logback first
      // initializes. For a class path of /opt/app/lib/x.jar it becomes /opt/app. On IOException it
      // falls back to the current directory.
      System.setProperty("Ossimport2LogDir", new File(path).getCanonicalFile().getParentFile().getParent());
    } catch (IOException e) {
      e.printStackTrace();
      System.setProperty("Ossimport2LogDir", ".");
    }
    logger = LoggerFactory.getLogger(LogPrint.class);
  }
  public static void configure(String path) {
    URL logURL = LogPrint.class.getClassLoader().getResource(path);
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    // Resetting drops the current configuration before the resource at path is applied. A
    // JoranException is printed and not rethrown.
    loggerContext.reset();
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(loggerContext);
    try {
      configurator.doConfigure(logURL);
    } catch (JoranException e) {
      e.printStackTrace();
    }
  }
  public static void error(String msg) {
    if (isErrorFirstPrint.get()) {
      synchronized (LogPrint.class) {
        logger.error("======================================================");
        isErrorFirstPrint.set(false);
      }
    }

    System.out.println("[" + format.format(LocalDateTime.now()) + "]\t[ERROR]\t" + msg);
    logger.error(msg);
  }

  public static void error(String msg, Throwable e) {
    // The message reaches the logger twice: once plain, then once with the throwable's stack
    // trace.
    error(msg);
    logger.error(msg, e);
  }

  public static void warn(String msg, Throwable e) {
    warn(msg);
    logger.warn(msg, e);
  }

  public static void warn(String msg) {
    if (isWarnFirstPrint.get()) {
      synchronized (LogPrint.class) {
        logger.warn("======================================================");
        isWarnFirstPrint.set(false);
      }
    }

    System.out.println("[" + format.format(LocalDateTime.now()) + "]\t[WARN]\t" + msg);
    logger.warn(msg);
  }

  public static void info(String msg) {
    if (isInfoFirstPrint.get()) {
      synchronized (LogPrint.class) {
        logger.info("======================================================");
        isInfoFirstPrint.set(false);
      }
    }

    System.out.println("[" + format.format(LocalDateTime.now()) + "]\t[INFO]\t" + msg);
    logger.info(msg);
  }

  /**
   * Discards the message, so debug output is neither printed nor logged.
   */
  public static void debug(String msg) {
  }

}
