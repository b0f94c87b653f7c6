package com.google.android.gms.common;

/**
 * STAND-IN for Google Play services' error: the services need an update or repair by the user.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
