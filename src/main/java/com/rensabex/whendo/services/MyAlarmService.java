package com.rensabex.whendo.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.model.NoteBook;
import com.rensabex.whendo.receivers.MyAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Arms the AlarmManager alarms that MyAlarmReceiver handles: one alarm for the next note
 * reminders of every account, the periodic refresh and the automatic sync.
 */
public class MyAlarmService {
    private static final String EXTRA_TYPE = "ExtraType";
    private static final String EXTRA_NOTES = "ExtraNotes";

    /**
     * ExtraNotes holds the minute the alarm was armed for and two parallel arrays: the bare
     * account name and the id of each note due in that minute.
     */
    private static final String NOTES_ALARM_TIME = "AlarmTime";
    private static final String NOTES_ACCOUNTS = "Accounts";
    private static final String NOTES_IDS = "NoteIds";

    // Request codes, one per alarm kind, equal to the ExtraType each alarm carries
    private static final int ALARM_CODE_NOTES = 0;
    private static final int ALARM_CODE_PERIODIC = 1;
    private static final int ALARM_CODE_SYNC = 2;

    /**
     * Last notification id handed out. Ids are multiples of NOTIFICATION_ID_STEP, so the request
     * codes id + 1 to id + 4 of NotificationService never meet those of another note, nor the
     * status bar's fixed codes 5 to 7.
     */
    private static final String PREFS_KEY_NOTIF_TIMESTAMP = "prefs_notif_timestamp";
    private static final int NOTIFICATION_ID_STEP = 8;

    /**
     * With all set, arms the alarm for the earliest reminder still ahead in any account. Without
     * it, notes listed in the fired notes bundle are shown first, if they are still unmarked and
     * still remind in the minute they were armed for, and then the next alarm is armed. A
     * non-empty account limits the notes shown to that account.
     */
    public static void setAlarm(Context context, boolean all, String account, Bundle notes) {
        long firedMinute = 0;
        if (!all && notes != null) {
            firedMinute = notes.getLong(NOTES_ALARM_TIME, 0);
            String[] accounts = notes.getStringArray(NOTES_ACCOUNTS);
            long[] ids = notes.getLongArray(NOTES_IDS);
            if (accounts != null && ids != null) {
                showReminders(context, account, accounts, ids, firedMinute);
            }
        }

        // Find the earliest reminder after now, and after the minute that has just fired
        Calendar now = Calendar.getInstance();
        long nextMinute = Long.MAX_VALUE;
        long nextTime = 0;
        List<String> nextAccounts = new ArrayList<>();
        List<Long> nextIds = new ArrayList<>();
        for (String dbAccount : DataProvider.getAccounts(context)) {
            for (Note note : getNotes(DataProvider.getNotebooks(context, dbAccount))) {
                Calendar reminder = getReminder(note);
                if (reminder == null || !reminder.after(now)) {
                    continue;
                }
                long minute = getMinute(reminder.getTimeInMillis());
                if (minute <= firedMinute || minute > nextMinute) {
                    continue;
                }
                if (minute < nextMinute) {
                    nextMinute = minute;
                    nextTime = reminder.getTimeInMillis();
                    nextAccounts.clear();
                    nextIds.clear();
                } else if (reminder.getTimeInMillis() < nextTime) {
                    nextTime = reminder.getTimeInMillis();
                }
                nextAccounts.add(dbAccount);
                nextIds.add(note.getId());
            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        intent.putExtra(EXTRA_TYPE, 0);
        if (nextIds.isEmpty()) {
            // Nothing left to remind of
            alarmManager.cancel(PendingIntent.getBroadcast(context, ALARM_CODE_NOTES, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            return;
        }

        Bundle nextNotes = new Bundle();
        nextNotes.putLong(NOTES_ALARM_TIME, nextMinute);
        nextNotes.putStringArray(NOTES_ACCOUNTS, nextAccounts.toArray(new String[0]));
        long[] ids = new long[nextIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nextIds.get(i);
        }
        nextNotes.putLongArray(NOTES_IDS, ids);
        intent.putExtra(EXTRA_NOTES, nextNotes);
        // One alarm for all accounts: the fixed request code with FLAG_UPDATE_CURRENT replaces
        // the time and the notes of the alarm armed before.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_CODE_NOTES, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, alarmIntent);
        }
    }

    /**
     * Hourly from the next full hour, so the status bar and the widgets follow notes that fall
     * overdue and the change of day. The alarm does not wake the device; a missed one is
     * delivered when it wakes up.
     */
    public static void createPeriodicAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.putExtra(EXTRA_TYPE, 1);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_CODE_PERIODIC, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar start = Calendar.getInstance();
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            start.add(Calendar.HOUR_OF_DAY, 1);
            alarmManager.setInexactRepeating(AlarmManager.RTC, start.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, alarmIntent);
        }
    }

    /**
     * Enabled, starts an hourly sync from an hour from now; disabled, cancels it.
     */
    public static void createSyncAlarm(Context context, boolean enable) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.putExtra(EXTRA_TYPE, 2);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_CODE_SYNC, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (enable) {
                alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                        AlarmManager.INTERVAL_HOUR, alarmIntent);
            } else {
                alarmManager.cancel(alarmIntent);
            }
        }
    }

    /**
     * Shows a reminder notification for each listed note that is still there, unmarked and due in
     * the fired minute. A note changed since the alarm was armed is left to the next alarm.
     */
    private static void showReminders(Context context, String account, String[] accounts, long[] ids, long firedMinute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shown = false;
        List<String> readAccounts = new ArrayList<>();
        for (int i = 0; i < accounts.length && i < ids.length; i++) {
            if (readAccounts.contains(accounts[i]) || (account != null && !account.isEmpty() && !account.equals(accounts[i]))) {
                continue;
            }
            readAccounts.add(accounts[i]);
            List<Note> notes = getNotes(DataProvider.getNotebooks(context, accounts[i]));
            for (int j = i; j < accounts.length && j < ids.length; j++) {
                if (!accounts[i].equals(accounts[j])) {
                    continue;
                }
                Note note = null;
                for (Note n : notes) {
                    if (n.getId() == ids[j]) {
                        note = n;
                        break;
                    }
                }
                Calendar reminder = getReminder(note);
                if (reminder == null || getMinute(reminder.getTimeInMillis()) != firedMinute) {
                    continue;
                }

                // Each showing gets a new id: the PendingIntents of an id (flags 0) keep the extras
                // they were made with, such as a due time since rescheduled. One still shown goes.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (note.getTimestamp() != 0 && manager != null) {
                    manager.cancel(String.valueOf(note.getId()), note.getTimestamp());
                }
                int notiTime = getNextTimestamp(prefs);
                DataProvider.timestampNote(context, note.getId(), accounts[i], notiTime);

                // Title, body, due time, then the repeat and reminder strings that snooze reads back
                List<Object> objList = new ArrayList<>();
                objList.add(note.getTitleSingleLine());
                objList.add(note.getNotesMultiLine());
                objList.add(note.getDueTime().getTimeInMillis());
                objList.add(note.getRepeatTypeAndMask());
                objList.add(note.getReminderTypeString());
                NotificationService.createReminderNotification(context, prefs, accounts[i], note.getId(), objList, notiTime);
                shown = true;
            }
        }
        // A reminder that has come counts as current in the status bar
        if (shown && prefs.getBoolean("prefs_chk_status_bar", false)) {
            NotificationService.createStatusBarNotification(context);
        }
    }

    /**
     * Gives the next notification id, a positive multiple of NOTIFICATION_ID_STEP, starting over
     * well before the int range ends.
     */
    private static int getNextTimestamp(SharedPreferences prefs) {
        int timestamp = prefs.getInt(PREFS_KEY_NOTIF_TIMESTAMP, 0) + NOTIFICATION_ID_STEP;
        if (timestamp <= 0 || timestamp > Integer.MAX_VALUE / 2) {
            timestamp = NOTIFICATION_ID_STEP;
        }
        prefs.edit().putInt(PREFS_KEY_NOTIF_TIMESTAMP, timestamp).apply();
        return timestamp;
    }

    /**
     * The reminder time (snooze included) of an unmarked note, or null when there is none.
     */
    private static Calendar getReminder(Note note) {
        if (note == null || note.getMarked()) {
            return null;
        }
        return note.getReminderTime();
    }

    private static long getMinute(long timeInMillis) {
        return timeInMillis - (timeInMillis % 60000);
    }

    /**
     * Every note of every notebook, children included.
     */
    private static List<Note> getNotes(List<NoteBook> notebooks) {
        List<Note> notes = new ArrayList<>();
        if (notebooks != null) {
            for (NoteBook notebook : notebooks) {
                for (Category category : notebook.getCategories()) {
                    notes.addAll(category.getNotesOrdered());
                }
            }
        }
        return notes;
    }
}
