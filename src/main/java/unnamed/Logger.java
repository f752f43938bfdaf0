/*
 * Wraps android.util.Log with one fixed tag built from the given classes' simple names.
 */
package unnamed;

import android.util.Log;

/**
 * Writes to the Android log under the names of the given classes.
 */
public class Logger {

    private final String tag;

    public Logger(Class<?>... classes) {
        StringBuilder names = new StringBuilder();
        for (Class<?> type : classes) {
            // Names are joined by slashes: Logger(A.class, B.class) gives the tag "A/B".
            names.append(names.length() == 0 ? "" : "/").append(type.getSimpleName());
        }
        tag = names.toString();
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
