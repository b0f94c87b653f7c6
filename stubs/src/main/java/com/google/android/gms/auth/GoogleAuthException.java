package com.google.android.gms.auth;

/**
 * STAND-IN for Google Play services' sign-in error (the sign-in service is not rebuilt here).
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
