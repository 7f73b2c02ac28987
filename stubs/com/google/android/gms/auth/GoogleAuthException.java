/*
 * Stand-in for Google Play services (com.google.android.gms), which is not rebuilt here.
 * Written from its callers: GoogleAuthUtil (stand-in) and google-api-client-android.
 *
 * A token could not be had for the account.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
