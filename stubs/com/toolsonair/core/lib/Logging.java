// Stand-in for the host library's Logging (the library can't be had): prints to standard error.
package com.toolsonair.core.lib;

public final class Logging {
    private Logging() {
    }

    public static void info(String _message) {
        System.err.println("INFO " + _message);
    }

    public static void error(String _message) {
        System.err.println("ERROR " + _message);
    }

    public static void logException(Exception _e) {
        logException("", _e);
    }

    public static void logException(String _message, Exception _e) {
        error(_message + _e);
    }
}
