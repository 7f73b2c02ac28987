/*
 * Handles the system broadcasts for a time-zone change, a clock change and boot. It refreshes the
 * in-memory provider, the widgets, the status bar notification and the alarms. The status bar
 * notification is rebuilt only while "prefs_chk_status_bar" is on, and on boot the sync alarm is
 * created only while "prefs_chk_sync_auto" is on. Any other action does nothing.
 */
package com.rensabex.whendo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.services.MyAlarmService;
import com.rensabex.whendo.services.NotificationService;

public class MyReceiver extends BroadcastReceiver {

    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_TIMEZONE_CHANGED:
                DataProvider provider = DataProvider.getInstance();
                if (provider != null) {
                    // The provider is refreshed only if an instance exists, using the zone id from
                    // the "time-zone" extra.
                    provider.refresh(intent.getStringExtra("time-zone"));
                }
                MyAppWidget.updateWidgets(null, context.getApplicationContext(), null, false);
                if (prefs.getBoolean("prefs_chk_status_bar", false)) {
                    NotificationService.createStatusBarNotification(context.getApplicationContext());
                }
                MyAlarmService.createPeriodicAlarm(context.getApplicationContext());
                break;
            case Intent.ACTION_TIME_CHANGED:
                // After a clock change, setAlarm runs before the provider is refreshed with a null
                // zone.
                MyAlarmService.setAlarm(context.getApplicationContext(), true, "", null);
                // provider was declared in the first case, and a switch block is a single scope,
                // so this case only assigns it again.
                provider = DataProvider.getInstance();
                if (provider != null) {
                    provider.refresh(null);
                }
                MyAppWidget.updateWidgets(null, context.getApplicationContext(), null, false);
                if (prefs.getBoolean("prefs_chk_status_bar", false)) {
                    NotificationService.createStatusBarNotification(context.getApplicationContext());
                }
                MyAlarmService.createPeriodicAlarm(context.getApplicationContext());
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                // On boot, only the alarm calls run; the provider and the widgets are not
                // refreshed.
                MyAlarmService.setAlarm(context.getApplicationContext(), true, "", null);
                if (prefs.getBoolean("prefs_chk_status_bar", false)) {
                    NotificationService.createStatusBarNotification(context.getApplicationContext());
                }
                MyAlarmService.createPeriodicAlarm(context.getApplicationContext());
                if (prefs.getBoolean("prefs_chk_sync_auto", false)) {
                    MyAlarmService.createSyncAlarm(context.getApplicationContext(), true);
                }
                break;
        }
    }
}
