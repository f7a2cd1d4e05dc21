/*
 * Each level method forwards to log with its android.util.Log priority. log fills the
 * placeholders, appends any unused arguments, and prints the result as one message through
 * android.util.Log.println.
 */
package com.belrazo.util;

/**
 * The app's log facade: messages take "{}" placeholders, filled in order from the arguments.
 * A Throwable left after the placeholders is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String format, Object... args) {
        log(android.util.Log.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(android.util.Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(android.util.Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(android.util.Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(android.util.Log.ERROR, tag, format, args);
    }

    private static void log(int priority, String tag, String format, Object... args) {
        StringBuilder message = new StringBuilder();
        int used = 0;
        int from = 0;
        // String.valueOf turns a null format into the text "null" instead of throwing.
        String text = String.valueOf(format);
        // The loop stops when placeholders or arguments run out; e.g. "a {} b {}" with the one
        // argument "x" gives "a x b {}", and the second placeholder stays as text.
        for (int at = text.indexOf("{}"); at >= 0 && used < args.length; at = text.indexOf("{}", from)) {
            message.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        message.append(text.substring(from));
        // Leftover arguments follow the text: a Throwable adds a newline and its stack trace, and
        // any other value adds a space and its string form; e.g. "done {}" with 3 and an exception
        // gives "done 3" followed by the trace.
        for (int i = used; i < args.length; i++) {
            if (args[i] instanceof Throwable) {
                message.append('\n').append(android.util.Log.getStackTraceString((Throwable) args[i]));
            } else {
                message.append(' ').append(args[i]);
            }
        }
        android.util.Log.println(priority, tag, message.toString());
    }
}
