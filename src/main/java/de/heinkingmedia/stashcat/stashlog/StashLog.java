package de.heinkingmedia.stashcat.stashlog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * The app's logger over {@link android.util.Log}. Messages are {@link String#format} patterns; a Throwable
 * among the arguments is taken out of them and logged with its stack trace. The last lines logged at or above
 * the set level are kept in memory for {@link #getLogs(Context, boolean)} (the log export).
 */
public final class StashLog {

    private static final int MAX_LINES = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static int level = Log.VERBOSE;

    private StashLog() {
    }

    /** Lowest priority still logged; values below {@link Log#VERBOSE} log everything. */
    public static void setLevel(int minLevel) {
        level = minLevel;
    }

    /** The kept log lines, oldest first; {@code clear} empties the buffer afterwards. */
    public static String getLogs(Context context, boolean clear) {
        synchronized (lines) {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) sb.append(line).append('\n');
            if (clear) lines.clear();
            return sb.toString();
        }
    }

    public static void verbose(String tag, String format, Object... args) { write(Log.VERBOSE, tag, format, args); }
    public static void d(String tag, String format, Object... args) { write(Log.DEBUG, tag, format, args); }
    public static void debug(String tag, String format, Object... args) { write(Log.DEBUG, tag, format, args); }
    public static void logDebug(String tag, String format, Object... args) { write(Log.DEBUG, tag, format, args); }
    public static void debugFormat(String tag, String format, Object... args) { write(Log.DEBUG, tag, format, args); }
    public static void log(String tag, String format, Object... args) { write(Log.DEBUG, tag, format, args); }
    public static void logFormatted(String tag, String format, Object... args) { write(Log.DEBUG, tag, format, args); }
    public static void i(String tag, String format, Object... args) { write(Log.INFO, tag, format, args); }
    public static void info(String tag, String format, Object... args) { write(Log.INFO, tag, format, args); }
    public static void logInfo(String tag, String format, Object... args) { write(Log.INFO, tag, format, args); }
    public static void w(String tag, String format, Object... args) { write(Log.WARN, tag, format, args); }
    public static void c(String tag, String format, Object... args) { write(Log.WARN, tag, format, args); }
    public static void warn(String tag, String format, Object... args) { write(Log.WARN, tag, format, args); }
    public static void logWarning(String tag, String format, Object... args) { write(Log.WARN, tag, format, args); }
    public static void e(String tag, String format, Object... args) { write(Log.ERROR, tag, format, args); }
    public static void a(String tag, String format, Object... args) { write(Log.ERROR, tag, format, args); }
    public static void error(String tag, String format, Object... args) { write(Log.ERROR, tag, format, args); }
    public static void logError(String tag, String format, Object... args) { write(Log.ERROR, tag, format, args); }
    public static void logException(String tag, String format, Object... args) { write(Log.ERROR, tag, format, args); }

    private static void write(int priority, String tag, String format, Object... args) {
        if (priority < level) return;
        Throwable thrown = null;
        Object[] rest = args == null ? new Object[0] : args;
        for (int i = 0; i < rest.length; i++) {
            if (rest[i] instanceof Throwable) {
                thrown = (Throwable) rest[i];
                Object[] shorter = new Object[rest.length - 1];
                System.arraycopy(rest, 0, shorter, 0, i);
                System.arraycopy(rest, i + 1, shorter, i, rest.length - i - 1);
                rest = shorter;
                break;
            }
        }
        String message = String.valueOf(format);
        if (rest.length > 0) {
            try {
                message = String.format(message, rest);
            } catch (IllegalFormatException ex) {
                message = message + " " + Arrays.toString(rest);
            }
        }
        if (thrown != null) message = message + '\n' + Log.getStackTraceString(thrown);
        Log.println(priority, String.valueOf(tag), message);
        synchronized (lines) {
            if (lines.size() >= MAX_LINES) lines.removeFirst();
            lines.addLast(new Date() + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - Log.VERBOSE))) + "/" + tag + ": " + message);
        }
    }
}
