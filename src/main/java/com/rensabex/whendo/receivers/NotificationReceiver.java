package com.rensabex.whendo.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.services.NotificationService;
import com.rensabex.whendo.ui.SnoozeDialogActivity;

/**
 * Receives the actions of the reminder notifications (mark done, snooze, dismissed) and the next
 * task button of the status bar notification.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        int type = intent.getIntExtra(NotificationService.NOTIFICATION_TYPE, 0);
        long id = intent.getLongExtra("NotiID", 0);
        String account = intent.getStringExtra("NotiAcct");
        switch (type) {
            // Mark done: the note is marked as the widget does it, passing its state before the
            // tap, so a repeating note moves on to its next date instead.
            case NotificationService.MY_NOTIFICATION_DONE_CODE:
                if (account == null || id == 0) {
                    return;
                }
                DataProvider provider = DataProvider.getInstance();
                if (provider != null && provider.isAccount(account)) {
                    provider.markNote(id, false);
                } else {
                    DataProvider.markNote(appContext, id, account, false);
                }
                // An action button does not close its notification by itself
                NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(String.valueOf(id), intent.getIntExtra("NotiTime", 0));
                }
                if (DataProvider.getTimestampNote(appContext, id, account) != 0) {
                    DataProvider.timestampNote(appContext, id, account, 0);
                }
                MyAppWidget.updateWidgets(null, appContext, account, false);
                MyAppWidgetSmall.updateWidgets(appContext, account);
                if (prefs.getBoolean("prefs_chk_status_bar", false)) {
                    NotificationService.createStatusBarNotification(appContext);
                }
                break;
            // Snooze: the dialog activity takes over with the note's due time, repeat and reminder
            case NotificationService.MY_NOTIFICATION_SNOOZE_CODE:
                Intent snoozeIntent = new Intent(appContext, SnoozeDialogActivity.class);
                snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                snoozeIntent.putExtra("NotiID", intent.getLongExtra("NotiID", -1));
                snoozeIntent.putExtra("NotiAcct", account);
                snoozeIntent.putExtra("NotiDueT", intent.getLongExtra("NotiDueT", -1));
                snoozeIntent.putExtra("NotiRep", intent.getStringExtra("NotiRep"));
                snoozeIntent.putExtra("NotiRem", intent.getStringExtra("NotiRem"));
                appContext.startActivity(snoozeIntent);
                break;
            // Dismissed by the user: the note no longer has a notification showing
            case NotificationService.MY_NOTIFICATION_CANCEL_CODE:
                if (account == null || id == 0) {
                    return;
                }
                DataProvider.timestampNote(appContext, id, account, 0);
                break;
            // Status bar next task: step to the following reminder and redraw
            case NotificationService.PERSIST_NOTIFICATION_CODE_NEXT:
                int current = prefs.getInt(DataProvider.PREFS_KEY_STATUS_BAR_NOTE, 0);
                prefs.edit().putInt(DataProvider.PREFS_KEY_STATUS_BAR_NOTE, current + 1).apply();
                NotificationService.createStatusBarNotification(appContext);
                break;
        }
    }
}
