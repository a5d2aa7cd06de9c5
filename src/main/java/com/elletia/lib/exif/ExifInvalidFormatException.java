package com.elletia.lib.exif;

/**
 * The exception occurs when invalid format of Exif is received.
 */
@SuppressWarnings("serial")
class ExifInvalidFormatException extends Exception {

    /**
     * @param message Detail message of the exception
     */
    ExifInvalidFormatException(String message) {
        // Checked exception, so callers must catch or declare it.
        super(message);
    }

}
