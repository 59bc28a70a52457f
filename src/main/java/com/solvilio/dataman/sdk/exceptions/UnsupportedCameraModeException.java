package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the current camera does not support the library camera mode
 */
public class UnsupportedCameraModeException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public UnsupportedCameraModeException(String message) {
        super(message);
    }
}
