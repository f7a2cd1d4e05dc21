package shared.base.log;

/** Log levels the SDK takes. */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
