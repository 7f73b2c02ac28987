/*
 * Stand-in for Google Play services (com.google.android.gms), which is not rebuilt here.
 * Written from its caller: google-api-client-android (GooglePlayServicesAvailabilityIOException).
 *
 * The services are missing or out of date; the stand-ins never raise it, as they count the
 * services as available.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
