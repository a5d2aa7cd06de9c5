package com.elletia.lib.exif;

/**
 * Callers may log freely, since both methods discard everything.
 */
public class ExifDebug {

    // Logging is disabled; verbose messages are discarded.
    static void v(String className, String message) {
    }

    // Logging is disabled; warning messages are discarded.
    static void w(String className, String message) {
    }

}
