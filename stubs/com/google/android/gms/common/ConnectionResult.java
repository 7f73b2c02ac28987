/*
 * Stand-in for Google Play services (com.google.android.gms), which is not rebuilt here.
 * Written from its callers: util/GoogleConnectivityUtility and google-api-client-android.
 *
 * The result codes of a Play services availability check.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
