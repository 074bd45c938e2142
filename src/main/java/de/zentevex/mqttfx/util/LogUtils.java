package de.zentevex.mqttfx.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for log output.
 */
public class LogUtils {

    private LogUtils() {
    }

    /**
     * @param throwable the throwable to print
     * @return the full stack trace of the throwable, including its causes, as printed by
     * printStackTrace
     */
    public static String stacktrace2String(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The StringWriter holds everything in memory and needs no closing. A null throwable
        // throws a NullPointerException.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
