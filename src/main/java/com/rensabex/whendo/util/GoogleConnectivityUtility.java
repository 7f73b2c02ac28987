/*
 * Checks that Google Play services and a network connection are available. The Activity overload
 * of checkGooglePlayServicesAvailable tells the user about a problem, with the Play services error
 * dialog when the error is resolvable and a toast otherwise. The Context overload only returns the
 * result. Both return true only for ConnectionResult.SUCCESS.
 */
package com.rensabex.whendo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rensabex.whendo.R;

/**
 * Class GoogleConnectivityUtility handles checking for Google Play Services availability as well as checking for internet connection.
 */
public abstract class GoogleConnectivityUtility
{
    public static void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode, Activity activity, int requestCode)
    {
        GoogleApiAvailability google = GoogleApiAvailability.getInstance();

        // requestCode is handed to getErrorDialog so the activity can match the result of the
        // resolution flow the dialog starts.
        Dialog d = google.getErrorDialog(activity, connectionStatusCode, requestCode);
        d.show();
    }

    public static boolean checkGooglePlayServicesAvailable(Activity activity, int requestCode)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        //if user can resolve this error, show dialog
        if (googleAPI.isUserResolvableError(result))
        {
            showGooglePlayServicesAvailabilityErrorDialog(result, activity, requestCode);
            return false;
        }
        else if (result != ConnectionResult.SUCCESS)
        {
            // Failures the user cannot resolve get a long toast with the gps_error_notInstalled
            // string, and the method returns false.
            Toast.makeText(activity, activity.getString(R.string.gps_error_notInstalled), Toast.LENGTH_LONG).show();
            return false;
        }
        else
        {
            return true;
        }
    }

    public static boolean checkGooglePlayServicesAvailable(Context context)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);

        //a user-resolvable error still counts as unavailable
        if (googleAPI.isUserResolvableError(result))
        {
            return false;
        }
        else if (result != ConnectionResult.SUCCESS)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    /** Checks for internet availability. */
    public static boolean isDeviceOnline(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network means no connection. Otherwise that network must also report
        // itself connected.
        return (networkInfo != null && networkInfo.isConnected());
    }
}
