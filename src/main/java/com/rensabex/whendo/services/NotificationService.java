/*
 * Builds and posts two kinds of notifications: a persistent, low-priority status-bar summary and
 * one alert per due reminder with snooze and done actions. The summary is built off the caller's
 * thread. The static createStatusBarNotification enqueues a job, and onHandleWork then reads the
 * default shared preferences and fills a custom RemoteViews layout from data returned by
 * DataProvider. createReminderNotification is static and runs on the caller's thread. It sends a
 * tap to HomeActivity and sends the done, snooze and dismiss actions as broadcasts to
 * NotificationReceiver, each carrying the reminder ID, account and notiTime. On Android O and
 * later, both paths first make sure their channel exists, and the reminder channel is replaced
 * under a new stored ID whenever the vibrate or ringtone preference no longer matches it.
 */
package com.rensabex.whendo.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.receivers.NotificationReceiver;
import com.rensabex.whendo.ui.HomeActivity;

import java.util.List;

/**
 * Runs as a JobIntentService so the status-bar summary can be rebuilt in the background whenever
 * callers enqueue work; the reminder path needs no service instance and is called statically.
 */
public class NotificationService extends JobIntentService {
    /**
     * Extra key whose int value tells NotificationReceiver which action fired; the values are the
     * public MY_NOTIFICATION_* codes and PERSIST_NOTIFICATION_CODE_NEXT.
     */
    public static final String NOTIFICATION_TYPE = "NotiType";

    /**
     * Shared prefix for channel IDs; the status-bar channel appends "statusbar" and reminder
     * channels append "01" or a larger number.
     */
    private static final String NOTIFICATION_CHANNEL = "whendo_channel_";
    /**
     * Preference key holding the number of the reminder channel currently in use; it starts at 1
     * and only grows.
     */
    private static final String PREFS_KEY_NOTIF_CHANNEL_ID = "prefs_notif_channelID";

    /**
     * The four reminder codes are added to notiTime to form PendingIntent request codes, and three
     * of them also go out as the NOTIFICATION_TYPE value.
     */
    private static final int MY_NOTIFICATION_CODE = 1;
    public static final int MY_NOTIFICATION_DONE_CODE = 2;
    public static final int MY_NOTIFICATION_SNOOZE_CODE = 3;
    public static final int MY_NOTIFICATION_CANCEL_CODE = 4;

    private static final String NOTIFICATION_CHANNEL_STATUSBAR = NOTIFICATION_CHANNEL + "statusbar";
    /**
     * Fixed request codes for the summary's PendingIntents; because they never change, each
     * rebuild with FLAG_UPDATE_CURRENT replaces the extras of the same PendingIntent rather than
     * adding a new one.
     */
    private static final int PERSIST_NOTIFICATION_CODE_VIEW = 5;
    private static final int PERSIST_NOTIFICATION_CODE_ADD = 6;
    public static final int PERSIST_NOTIFICATION_CODE_NEXT = 7;
    /**
     * JobIntentService expects one job ID per service class, so every enqueue for this class uses
     * this same value.
     */
    private static final int JOB_ID_NOTIFICATION = 1001;

    /**
     * The intent carries no extras; onHandleWork rebuilds everything from preferences and stored
     * data, so repeated calls simply refresh the summary.
     */
    public static void createStatusBarNotification(Context context) {
        Intent serviceIntent = new Intent(context, NotificationService.class);
        enqueueWork(context, NotificationService.class, JOB_ID_NOTIFICATION, serviceIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The intent's contents are ignored.
        createStatusBarNotification(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    /**
     * Always builds the full notification but posts it only when the status-bar preference is on;
     * any exception is swallowed, which leaves whatever summary was already showing unchanged.
     */
    private void createStatusBarNotification(Context context,
                                                    SharedPreferences preferences) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_STATUSBAR);
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(
                                NOTIFICATION_CHANNEL_STATUSBAR,
                                context.getString(R.string.prefs_status_bar),
                                NotificationManager.IMPORTANCE_MIN);
                        // Created at minimum importance with no launcher badge, so the permanent
                        // summary stays quiet and does not count as unread.
                        notificationChannel.setShowBadge(false);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }

                // Get Font Colors as per Settings
                @ColorInt int fontTC, fontFC = Color.BLACK;
                // Font setting "3" makes both lines white, "1" takes both colours from the
                // notification text styles of the current theme, and any other value leaves both
                // black. fontTC also tints the two button icons.
                String fntSet = preferences.getString("prefs_list_status_bar_font", "1");
                if (fntSet.equals("3")) {
                    fontTC = Color.WHITE;
                    fontFC = Color.WHITE;
                } else if (fntSet.equals("1")) {
                    // The TypedArray must be recycled even if reading the colour throws, which is
                    // why each lookup sits in its own try/finally; a missing attribute falls back
                    // to black.
                    TypedArray a = getTheme().obtainStyledAttributes(R.style.NotificationTitleTextStyle, new int[] {android.R.attr.textColor});
                    try {
                        fontTC = a.getColor(0, Color.BLACK);
                    } finally {
                        a.recycle();
                    }
                    a = getTheme().obtainStyledAttributes(R.style.NotificationTextStyle, new int[] {android.R.attr.textColor});
                    try {
                        fontFC = a.getColor(0, Color.BLACK);
                    } finally {
                        a.recycle();
                    }
                } else {
                    fontTC = Color.BLACK;
                }

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_status_bar);
                final Resources res = context.getResources();

                // Get Data for the Current Active and Overdue Reminders
                Object[] objArray = new Object[6];
                // DataProvider fills objArray in place and returns two counts. The code reads slot
                // 0 and slot 1 as the two text lines, slot 2 as a long note ID, slot 3 as an
                // account string, and slots 4 and 5 as flags that recolour the second and first
                // lines.
                int[] counts = DataProvider.getCurrentNotificationOverdueNote(context, preferences, objArray);
                // For counts {2, 3} the total is 5 and the badge reads "2+3"; for {0, 4} it reads
                // "4". With a total of 0, the all-clear layout is shown instead.
                int overdueTotal = counts[0] + counts[1];
                if (overdueTotal > 0) {
                    // Show 1 Current Notification
                    remoteViews.setViewVisibility(R.id.status_notif_badge_text, View.VISIBLE);
                    if (counts[0] != 0 && counts[1] != 0) {
                        remoteViews.setTextViewText(R.id.status_notif_badge_text, String.valueOf(counts[0]) + "+" + String.valueOf(counts[1]));
                    } else {
                        remoteViews.setTextViewText(R.id.status_notif_badge_text, String.valueOf(overdueTotal));
                    }
                    remoteViews.setTextViewText(R.id.status_notif_text, (String) objArray[0]);
                    remoteViews.setTextViewText(R.id.status_notif_text2, (String) objArray[1]);
                    // The urgent and overdue colours override the user's font colours only for the
                    // line whose flag is set.
                    if ((boolean) objArray[5]) {
                        remoteViews.setTextColor(R.id.status_notif_text, ResourcesCompat.getColor(res, R.color.urgent, null));
                    } else {
                        remoteViews.setTextColor(R.id.status_notif_text, fontTC);
                    }
                    if ((boolean) objArray[4]) {
                        remoteViews.setTextColor(R.id.status_notif_text2, ResourcesCompat.getColor(res, R.color.overdue, null));
                    } else {
                        remoteViews.setTextColor(R.id.status_notif_text2, fontFC);
                    }

                    // notification selected action
                    Intent selectIntent = new Intent(context, HomeActivity.class);
                    selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    selectIntent.putExtra("NotiMode", true);
                    // The casts assume DataProvider filled slots 2 and 3 whenever the total is
                    // positive; a wrong type throws and is swallowed by the outer catch.
                    selectIntent.putExtra("NotiID", (long) objArray[2]);
                    selectIntent.putExtra("NotiAcct", (String) objArray[3]);
                    PendingIntent listenIntent = PendingIntent.getActivity(context, PERSIST_NOTIFICATION_CODE_VIEW, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.status_notification, listenIntent);
                } else {
                    // Show All Clear Notification
                    remoteViews.setViewVisibility(R.id.status_notif_badge_text, View.GONE);
                    remoteViews.setTextViewText(R.id.status_notif_text, context.getString(R.string.no_overdue));
                    remoteViews.setTextViewText(R.id.status_notif_text2, context.getString(R.string.all_done));
                    remoteViews.setTextColor(R.id.status_notif_text, fontTC);
                    remoteViews.setTextColor(R.id.status_notif_text2, fontFC);

                    // notification selected action
                    Intent selectIntent = new Intent(context, HomeActivity.class);
                    selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Uses the same request code as the other branch, so FLAG_UPDATE_CURRENT
                    // clears the note extras left over from an earlier summary that had overdue
                    // items.
                    PendingIntent listenIntent = PendingIntent.getActivity(context, PERSIST_NOTIFICATION_CODE_VIEW, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.status_notification, listenIntent);
                }

                // Next Task Button
                VectorDrawableCompat tempDrawable = VectorDrawableCompat.create(res, R.drawable.next_task_button, null);
                // The vector is tinted and then drawn into a bitmap at its intrinsic size, so the
                // RemoteViews receives ready-coloured pixels that match the chosen font colour.
                tempDrawable.setColorFilter(fontTC, PorterDuff.Mode.SRC_IN);
                Bitmap bitmap = Bitmap.createBitmap(tempDrawable.getIntrinsicWidth(), tempDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                tempDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                tempDrawable.draw(canvas);
                remoteViews.setImageViewBitmap(R.id.status_notif_next_task, bitmap);
                // Stepping to the next task is only useful with at least two items, so a total of
                // 0 or 1 hides the button.
                if (overdueTotal > 1) {
                    remoteViews.setViewVisibility(R.id.status_notif_next_task, View.VISIBLE);
                    // Next Task Button View Action
                    Intent taskIntent = new Intent(context, NotificationReceiver.class);
                    taskIntent.putExtra(NOTIFICATION_TYPE, PERSIST_NOTIFICATION_CODE_NEXT);
                    // A broadcast rather than an activity, so NotificationReceiver can act without
                    // opening the app.
                    PendingIntent taskPI = PendingIntent.getBroadcast(context, PERSIST_NOTIFICATION_CODE_NEXT, taskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.status_notif_next_task, taskPI);
                } else {
                    remoteViews.setViewVisibility(R.id.status_notif_next_task, View.GONE);
                }

                // Add Task Button
                tempDrawable = VectorDrawableCompat.create(res, R.drawable.add_task_button, null);
                tempDrawable.setColorFilter(fontTC, PorterDuff.Mode.SRC_IN);
                bitmap = Bitmap.createBitmap(tempDrawable.getIntrinsicWidth(), tempDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                tempDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                tempDrawable.draw(canvas);
                remoteViews.setImageViewBitmap(R.id.status_notif_add_task, bitmap);
                // Add Task Button View Action
                Intent newIntent = new Intent(context, HomeActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.putExtra("NotiMode", true);
                newIntent.putExtra("NotiNew", true);
                // The add action carries the currently shown note only when there is one; in the
                // all-clear state HomeActivity gets just NotiMode and NotiNew.
                if (overdueTotal > 0) {
                    newIntent.putExtra("NotiID", (long) objArray[2]);
                    newIntent.putExtra("NotiAcct", (String) objArray[3]);
                }
                PendingIntent newPI = PendingIntent.getActivity(context, PERSIST_NOTIFICATION_CODE_ADD, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.status_notif_add_task, newPI);

                // Ongoing with auto-cancel off, so the user cannot swipe it away. Secret
                // visibility hides it on the lock screen, and the same RemoteViews serves both
                // collapsed and expanded views.
                Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_STATUSBAR)
                        .setSmallIcon(R.mipmap.notification)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_STATUS)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setCustomBigContentView(remoteViews).setContent(remoteViews).setShowWhen(false)
                        .setGroup("prefs_chk_status_bar").build();

                // Create New Status Bar Notification
                if (preferences.getBoolean("prefs_chk_status_bar", false)) {
                    // The fixed tag and ID mean each run replaces the previous summary rather than
                    // adding a second one.
                    notificationManager.notify("prefs_chk_status_bar", "prefs_chk_status_bar".hashCode(), notification);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * objList must hold, in order, the title, the body text, the due time as a Long, and two
     * strings forwarded to snooze as NotiRep and NotiRem. A short list or wrong type throws, is
     * caught, and no notification is shown.
     */
    public static void createReminderNotification(Context context,
                                                  SharedPreferences preferences,
                                                  String account,
                                                  long reminderID,
                                                  List<Object> objList,
                                                  int notiTime) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Intent intent;
            try {
                String title = (String) objList.get(0);
                // The body is reduced to a single line so the collapsed text and the big-text
                // style show the same string.
                String tickerText = Note.getSingleLine((String) objList.get(1));
                long reminderTime = (long) objList.get(2);

                // notification selected action
                intent = new Intent(context, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("NotiMode", true);
                intent.putExtra("NotiID", reminderID);
                intent.putExtra("NotiAcct", account);
                intent.putExtra("NotiTime", notiTime);
                // The content, done, snooze and delete actions use request codes notiTime plus their
                // notification code. This keeps the three broadcasts to NotificationReceiver apart,
                // since their Intents differ only in extras.
                PendingIntent listenIntent = PendingIntent.getActivity(context, notiTime + MY_NOTIFICATION_CODE, intent, 0);

                // mark done action
                intent = new Intent(context, NotificationReceiver.class);
                intent.putExtra("NotiID", reminderID);
                intent.putExtra("NotiAcct", account);
                intent.putExtra("NotiTime", notiTime);
                intent.putExtra(NOTIFICATION_TYPE, MY_NOTIFICATION_DONE_CODE);
                PendingIntent donePI = PendingIntent.getBroadcast(context, notiTime + MY_NOTIFICATION_DONE_CODE, intent, 0);

                // snooze action
                intent = new Intent(context, NotificationReceiver.class);
                intent.putExtra("NotiID", reminderID);
                intent.putExtra("NotiAcct", account);
                intent.putExtra("NotiTime", notiTime);
                // Only the snooze broadcast carries the due time and the two extra strings.
                intent.putExtra("NotiDueT", reminderTime);
                intent.putExtra("NotiRep", (String) objList.get(3));
                intent.putExtra("NotiRem", (String) objList.get(4));
                intent.putExtra(NOTIFICATION_TYPE, MY_NOTIFICATION_SNOOZE_CODE);
                PendingIntent snoozePI = PendingIntent.getBroadcast(context, notiTime + MY_NOTIFICATION_SNOOZE_CODE, intent, 0);

                // delete action
                intent = new Intent(context, NotificationReceiver.class);
                intent.putExtra("NotiID", reminderID);
                intent.putExtra("NotiAcct", account);
                intent.putExtra("NotiTime", notiTime);
                intent.putExtra(NOTIFICATION_TYPE, MY_NOTIFICATION_CANCEL_CODE);
                PendingIntent deletePI = PendingIntent.getBroadcast(context, notiTime + MY_NOTIFICATION_CANCEL_CODE, intent, 0);

                // tone, vibrate
                boolean notiVibrate = preferences.getBoolean("prefs_chk_vibrate", true);
                boolean notiOngooing = preferences.getBoolean("prefs_chk_persist", false);
                // Falls back to the system default notification sound when no ringtone was chosen;
                // the stored string is parsed as is.
                Uri ringto = Uri.parse(preferences.getString("prefs_list_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

                // Create New Notification Channel
                int notiChannelID = preferences.getInt(PREFS_KEY_NOTIF_CHANNEL_ID, 1);
                // The first channel keeps the "01" suffix, while later ones use the bare number,
                // for example "whendo_channel_2".
                String notiChannel = NOTIFICATION_CHANNEL + (notiChannelID == 1 ? "01" : notiChannelID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notiChannel);
                    // Android keeps a channel's sound and vibration fixed once the channel exists,
                    // so a changed preference can only take effect through a channel with a new
                    // ID.
                    if (notificationChannel == null) { // No Channel Created
                        createNotificationChannel(notificationManager, context, notiChannel, notiVibrate, ringto);
                    } else if (notificationChannel.shouldVibrate() != notiVibrate
                            || (notificationChannel.getSound() == null ? !ringto.toString().isEmpty() : !notificationChannel.getSound().toString().equals(ringto.toString()))) {
                        // Some Parameter Changed
                        notificationManager.deleteNotificationChannel(notiChannel);
                        // For example, stored ID 1 with vibration now turned off:
                        // "whendo_channel_01" is deleted, "whendo_channel_2" is created, and 2 is
                        // saved so later calls reuse it until the settings change again.
                        notiChannelID++;
                        notiChannel = NOTIFICATION_CHANNEL + notiChannelID;
                        createNotificationChannel(notificationManager, context, notiChannel, notiVibrate, ringto);
                        preferences.edit().putInt(PREFS_KEY_NOTIF_CHANNEL_ID, notiChannelID).apply();
                    }
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notiChannel)
                        .setContentTitle(title)
                        .setTicker(title)
                        .setContentText(tickerText)
                        .setSubText(account)
                        .setSmallIcon(R.mipmap.notification)
                        .setContentIntent(listenIntent)
                        .setDeleteIntent(deletePI)
                        .setAutoCancel(true)
                        .setOngoing(notiOngooing)
                        .setDefaults(Notification.DEFAULT_LIGHTS | (notiVibrate ? Notification.DEFAULT_VIBRATE : 0))
                        .setSound(ringto);
                // Below API 26 the priority stands in for the channel's importance.
                builder.setPriority(NotificationCompat.PRIORITY_MAX).setCategory(Notification.CATEGORY_ALARM);
                // The when time is the reminder's due time rather than the post time, so the shade
                // shows when the reminder was due.
                builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(account).bigText(tickerText))
                        .setWhen(reminderTime).setShowWhen(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .addAction(R.mipmap.alarm, context.getString(R.string.snooze), snoozePI)
                        .addAction(R.mipmap.checkmark, context.getString(R.string.mark_done), donePI);
                Notification notification = builder.build();

                // Show the Reminder Notification
                notificationManager.notify(String.valueOf(reminderID), notiTime, notification);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does nothing below Android O. The channel uses high importance, public lock-screen
     * visibility and the given vibrate and tone settings, and its name comes from
     * R.string.reminder.
     */
    private static void createNotificationChannel(NotificationManager notificationManager, Context context, String notiChannel, boolean vibrate, Uri tone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    notiChannel,
                    context.getString(R.string.reminder),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(vibrate);
            // Alarm usage makes the platform play the tone through the alarm audio stream.
            notificationChannel.setSound(tone, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
