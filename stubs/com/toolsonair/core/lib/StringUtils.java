// Stand-in for the host library's StringUtils (the library can't be had).
package com.toolsonair.core.lib;

public final class StringUtils {
    private StringUtils() {
    }

    /** The text in double quotes. */
    public static String quotate(String _text) {
        return "\"" + _text + "\"";
    }
}
