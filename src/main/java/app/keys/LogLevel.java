/*
 * Lists two log levels, DEBUG and WARN, as plain constants without fields.
 */
package app.keys;

public enum LogLevel {
    DEBUG,
    WARN;
}
