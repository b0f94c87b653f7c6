package com.google.android.gms.common;

/**
 * STAND-IN for Google Play services' error: the services are missing on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
