// Stand-in for the small debug loggers (com.debug.log, com.debug.logging, com.common.log, com.common.logging DebugLog), not served here: one class, logs to android.util.Log.
package com.debug.log;

import android.util.Log;

public final class DebugLog {
    private DebugLog() {
    }

    /** Logs the parts joined by spaces (the calling method's name if none), tagged with the calling class. */
    public static void log(Object... parts) {
        StackTraceElement caller = caller();
        StringBuilder message = new StringBuilder(caller.getMethodName()).append(':');
        for (Object part : parts) {
            message.append(' ').append(part);
        }
        Log.d(tag(caller), message.toString());
    }

    /** Logs the calling method's stack trace. */
    public static void trace() {
        StackTraceElement caller = caller();
        Log.d(tag(caller), caller.getMethodName(), new Throwable("trace"));
    }

    private static StackTraceElement caller() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(DebugLog.class.getName())) {
                return element;
            }
        }
        return new StackTraceElement("?", "?", null, -1);
    }

    private static String tag(StackTraceElement caller) {
        String name = caller.getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
