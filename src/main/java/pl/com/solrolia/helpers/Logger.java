package pl.com.solrolia.helpers;

import android.util.Log;

/**
 * Every message uses the tag "SolroLia", so logcat can filter on that tag.
 */
public class Logger {

    /**
     * show a log message on warning logcat level
     * @param message
     */
    public static void warning(String message) {
        Log.w("SolroLia", message);
    }

    /**
     * show a log message on error logcat level
     * @param message
     */
    public static void error(String message) {
        Log.e("SolroLia", message);
    }

    /**
     * shows exception message with stack trace
     * @param message
     * @param e
     */
    public static void error(String message, Throwable e) {
        Log.e("SolroLia", message, e);
    }

    /**
     * show a log message on info logcat level
     * @param message
     */
    public static void info(String message) {
        Log.i("SolroLia", message);
    }

    /**
     * debug messages are not logged
     * @param message
     */
    public static void debug(String message) {
    }

}
