/*
 * Two-value log severity enum with DEBUG and ERROR as its only levels.
 */
package analytics;

public enum LogLevel {
   DEBUG,
   ERROR;
}
