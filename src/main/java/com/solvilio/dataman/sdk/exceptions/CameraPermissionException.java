/*
 * Checked exception raised for a camera permission error, carrying only a message.
 */
package com.solvilio.dataman.sdk.exceptions;

// Exception for camera permission error
public class CameraPermissionException extends Exception {
    private static final long serialVersionUID = 8661655465924294144L;

    public CameraPermissionException(String s) { super(s); }
}
