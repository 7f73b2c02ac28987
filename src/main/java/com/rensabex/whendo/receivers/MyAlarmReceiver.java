/*
 * Handles alarm broadcasts by the int extra "ExtraType". Type 0 passes the "ExtraNotes" bundle to
 * MyAlarmService.setAlarm, type 1 refreshes the status bar notification when its preference is on
 * and reloads the list widgets' data, and type 2 starts a sync; any other value does nothing.
 */
package com.rensabex.whendo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.services.MyAlarmService;
import com.rensabex.whendo.services.MySyncService;
import com.rensabex.whendo.services.NotificationService;

/**
 * Class to Receive Alarm
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, so an intent without it is handled as a notes alarm.
        int extraType = intent.getIntExtra("ExtraType", 0);
        if (extraType == 0) { // Notes Alarm
            Bundle notes = intent.getBundleExtra("ExtraNotes");
            MyAlarmService.setAlarm(context.getApplicationContext(), false, "", notes);
        } else if (extraType == 1) { // Status Bar Notification Update Alarm
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("prefs_chk_status_bar", false)) {
                NotificationService.createStatusBarNotification(context.getApplicationContext());
            }
            // With forceUpdate false the widgets only reload their list data and do not rebuild
            // their layouts.
            MyAppWidget.updateWidgets(null, context.getApplicationContext(), null, false);
        } else if (extraType == 2) { // Sync Notes Alarm
            MySyncService.startSync(context.getApplicationContext());
        }
    }
}
