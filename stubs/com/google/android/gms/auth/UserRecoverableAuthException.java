/*
 * Stand-in for Google Play services (com.google.android.gms), which is not rebuilt here.
 * Written from its callers: GoogleAuthUtil (stand-in) and google-api-client-android
 * (UserRecoverableAuthIOException.getIntent(), which the app starts for a result).
 *
 * A token needs the user first: getIntent() is the screen that asks.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
