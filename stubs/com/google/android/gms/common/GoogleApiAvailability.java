/*
 * Stand-in for Google Play services (com.google.android.gms), which is not rebuilt here.
 * Written from its callers: util/GoogleConnectivityUtility.
 *
 * Sign-in goes through the device's AccountManager (see auth.GoogleAuthUtil), so the services
 * count as available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.rensabex.whendo.R;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** True for the codes a user could mend by installing, updating or enabling the services. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A dialog that tells the services are not available; there is nothing to install here. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.gps_error_notInstalled)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
