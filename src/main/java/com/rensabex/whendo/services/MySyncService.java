package com.rensabex.whendo.services;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.util.GoogleConnectivityUtility;

/**
 * Background sync started by the sync alarm (MyAlarmReceiver, ExtraType 2).
 */
public class MySyncService {

    /**
     * Syncs the account selected in the app with the server, when sync is enabled, an account
     * (not the local database) is selected, Play Services are available, the device is online and
     * no sync is already running.
     */
    public static void startSync(Context context) {
        Context appContext = context.getApplicationContext();
        String enable = PreferenceManager.getDefaultSharedPreferences(appContext).getString("prefs_list_sync", "1");
        SharedPreferences dbPrefs = appContext.getSharedPreferences("com.rensabex.whendo.HomeActivity.DbPrefs",
                Context.MODE_PRIVATE);
        String dbName = dbPrefs.getString("DbSelAccnt", "localDb.db");
        if (enable.equals("1") && !dbName.equals("localDb.db")
                && GoogleConnectivityUtility.checkGooglePlayServicesAvailable(appContext)
                && GoogleConnectivityUtility.isDeviceOnline(appContext)) {
            DataProvider provider = DataProvider.getInstance(appContext, dbPrefs);
            if (!provider.getSyncInProgress() && !provider.isThreadRunning()) {
                provider.updateFromServer(false);
            }
        }
    }
}
