/*
 * Robolectric tests that fire a reminder alarm through its PendingIntent, inspect the
 * notifications posted to the shadow NotificationManager, then send their content, action and
 * delete intents to check how the app reacts. fireTwoNotesDue builds the shared state: three
 * notes, with the first alarm at due and notifications for the two notes due then. A notification
 * is found by the note's id as tag and its timestamp as id, and after a tap, Done or swipe the
 * tests expect that timestamp back at 0. The last test instead turns on the status-bar summary and
 * follows its counts, its next-task button and its add-task button.
 */
package com.rensabex.whendo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.ui.HomeActivity;
import com.rensabex.whendo.ui.MyViewPager;
import com.rensabex.whendo.ui.NoteFragment;
import com.rensabex.whendo.ui.NoteSectionsPagerAdapter;
import com.rensabex.whendo.util.DateTimeUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** A reminder alarm shows its notifications, and their tap, Done and swipe-away work. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    private Application app;
    private NotificationManager manager;
    /** Ten minutes ahead, on the minute: the due time of "One" and "Two". */
    private Calendar due;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        due = Calendar.getInstance();
        // Ten minutes ahead keeps the first alarm in the future when fireTwoNotesDue reads it, and
        // clearing seconds lets "when" and trigger times equal due's millis exactly.
        due.add(Calendar.MINUTE, 10);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
    }

    @Test
    public void theAlarmShowsEveryNoteDueThenWithItsActionsAndArmsTheNextOne() throws Exception {
        fireTwoNotesDue();

        // Later is not due yet, so only One and Two have notifications.
        assertEquals(2, shadowOf(manager).size());
        Notification one = notificationOf("One");
        assertEquals("One", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("One notes", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("localDb", one.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // "when" is the note's due time, not the moment the alarm fired.
        assertEquals(due.getTimeInMillis(), one.when);
        assertEquals(app.getString(R.string.snooze), one.actions[0].title.toString());
        assertEquals(app.getString(R.string.mark_done), one.actions[1].title.toString());
        Intent snooze = shadowOf(one.actions[0].actionIntent).getSavedIntent();
        assertEquals(3, snooze.getIntExtra("NotiType", 0));
        // The snooze intent carries the note's due millis in NotiDueT.
        assertEquals(due.getTimeInMillis(), snooze.getLongExtra("NotiDueT", 0));
        // Each tap, action and swipe of each notification carries its own note: no request code
        // is shared between the two
        for (String title : new String[]{"One", "Two"}) {
            Notification notification = notificationOf(title);
            for (PendingIntent intent : new PendingIntent[]{notification.contentIntent, notification.actions[0].actionIntent,
                    notification.actions[1].actionIntent, notification.deleteIntent})
                assertEquals(title, TestSupport.findNote(title).getId(), shadowOf(intent).getSavedIntent().getLongExtra("NotiID", 0));
        }

        // The next alarm is the later note's reminder, a quarter of an hour before it is due
        Calendar later = (Calendar) due.clone();
        later.add(Calendar.DATE, 2);
        later.add(Calendar.MINUTE, -15);
        // Worked: with due at 10:00 today, Later is due at 10:00 two days from now, so its
        // FIFTEEN_MINS reminder fires at 09:45 that day.
        assertEquals(later.getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);
    }

    @Test
    public void tappingTheNotificationOpensTheNoteInTheEditor() throws Exception {
        fireTwoNotesDue();

        // The saved intent from the content intent is given straight to HomeActivity, as a tap
        // would give it.
        Intent tap = shadowOf(notificationOf("Two").contentIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        MyViewPager pager = home.findViewById(R.id.pager);
        NoteSectionsPagerAdapter notes = (NoteSectionsPagerAdapter) pager.getAdapter();
        // The editor page that is shown holds Two, so the tap opened that note and not just its
        // list.
        assertEquals("Two", notes.getFragment(pager.getCurrentItem()).getNotesTextViewTitle().getText().toString());
        // Opening the note resets its timestamp to 0.
        assertEquals(0, TestSupport.findNote("Two").getTimestamp());
    }

    @Test
    public void markDoneMarksTheNoteOrAdvancesARepeatingOneAndRemovesItsNotification() throws Exception {
        fireTwoNotesDue();

        // With the account loaded, the live provider marks it
        send(notificationOf("One").actions[1].actionIntent);
        Note one = TestSupport.findNote("One");
        assertTrue(one.getMarked());
        assertEquals(0, one.getTimestamp());
        // Marking One removes its notification, and only Two's remains.
        assertEquals(1, shadowOf(manager).size());

        // With no provider (the process was restarted), the database is changed directly; "Two"
        // repeats daily, so it moves on to tomorrow instead
        Notification two = notificationOf("Two");
        TestSupport.restartProcess();
        send(two.actions[1].actionIntent);
        Note moved = TestSupport.findNote("Two");
        assertFalse(moved.getMarked());
        Calendar tomorrow = (Calendar) due.clone();
        tomorrow.add(Calendar.DATE, 1);
        // Worked: due at 10:00 today plus one DAILY step is exactly 10:00 tomorrow.
        assertEquals(tomorrow.getTimeInMillis(), moved.getDueTime().getTimeInMillis());
        assertEquals(0, moved.getTimestamp());
        assertEquals(0, shadowOf(manager).size());
        // The re-armed alarm is at Two's new due time, which comes before Later's reminder two
        // days out.
        assertEquals(tomorrow.getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);
    }

    @Test
    public void swipingTheNotificationAwayForgetsIt() throws Exception {
        fireTwoNotesDue();

        // deleteIntent is what the system sends when the notification is swiped away.
        send(notificationOf("One").deleteIntent);

        assertEquals(0, TestSupport.findNote("One").getTimestamp());
        // Only the swiped note is reset, and Two keeps its timestamp.
        assertTrue(TestSupport.findNote("Two").getTimestamp() != 0);
    }

    @Test
    public void statusBarSummaryShowsTheCountsAndFirstNoteAndItsButtonsWork() throws Exception {
        // The option is set before HomeActivity starts, since that start is what arms the refresh
        // read below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_chk_status_bar", true).apply();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The start arms the hourly refresh
        ShadowAlarmManager.ScheduledAlarm refresh = TestSupport.alarm(1);
        assertNotNull(refresh);
        Calendar past = (Calendar) due.clone();
        // Three hours before due is about 2 h 50 min ago, so this note is overdue from the start.
        past.add(Calendar.HOUR_OF_DAY, -3);
        TestSupport.addDueNote("Overdue", past, Note.RepeatType.DONT_REPEAT, Note.ReminderType.ON_TIME);
        // Due in ten minutes, reminding an hour before: its reminder has come
        TestSupport.addDueNote("Current", due, Note.RepeatType.DONT_REPEAT, Note.ReminderType.ONE_HR);
        // Due in three seconds, without a reminder: not counted yet
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 3);
        TestSupport.addDueNote("Soon", soon, Note.RepeatType.DONT_REPEAT, Note.ReminderType.DONT_REMIND);

        View bar = TestSupport.statusBar();
        // The second number is the overdue count; it rises to 2 below once Soon passes its due
        // time.
        assertEquals("1+1", text(bar, R.id.status_notif_badge_text));
        assertEquals("Current", text(bar, R.id.status_notif_text));
        // The second line ends with Current's due time, formatted by DateTimeUtility with the
        // user's preferences.
        assertTrue(text(bar, R.id.status_notif_text2).endsWith(", "
                + DateTimeUtility.getTimeString(PreferenceManager.getDefaultSharedPreferences(app), due)));

        // Fired after that due time, the refresh counts "Soon" as overdue
        Thread.sleep(Math.max(0, soon.getTimeInMillis() - System.currentTimeMillis() + 100));
        send(refresh.operation);
        // The status bar is read again after the refresh instead of reusing the earlier view.
        assertEquals("1+2", text(TestSupport.statusBar(), R.id.status_notif_badge_text));

        bar.findViewById(R.id.status_notif_next_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        bar = TestSupport.statusBar();
        assertEquals("Overdue", text(bar, R.id.status_notif_text));
        // After the next-task button, the summary shows Overdue, with its second line in the
        // overdue color.
        assertEquals(app.getColor(R.color.overdue), ((TextView) bar.findViewById(R.id.status_notif_text2)).getCurrentTextColor());

        bar.findViewById(R.id.status_notif_add_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add-task button starts an activity, and its intent is taken from the shadow
        // application and built by hand.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MyViewPager pager = home.findViewById(R.id.pager);
        NoteFragment editor = ((NoteSectionsPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        assertEquals("", editor.getNotesTextViewTitle().getText().toString());
        // The editor opens on an empty note that already counts in list 0: three added notes plus
        // the new one make 4.
        assertEquals(4, DataProvider.getInstance().getCategory(0).getNotesOrdered().size());
    }

    /**
     * Starts the app, gives "One" (once) and "Two" (daily) an on-time reminder at {@link #due}
     * and "Later" one a quarter of an hour before the same time in two days, then fires the
     * alarm.
     */
    private void fireTwoNotesDue() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Calendar later = (Calendar) due.clone();
        later.add(Calendar.DATE, 2);
        TestSupport.addDueNote("Later", later, Note.RepeatType.DONT_REPEAT, Note.ReminderType.FIFTEEN_MINS);
        TestSupport.addDueNote("One", due, Note.RepeatType.DONT_REPEAT, Note.ReminderType.ON_TIME);
        TestSupport.addDueNote("Two", due, Note.RepeatType.DAILY, Note.ReminderType.ON_TIME);

        ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.alarm(0);
        // Later was added first, but its reminder is two days out, so the first alarm is at due.
        assertEquals(due.getTimeInMillis(), alarm.triggerAtTime);
        send(alarm.operation);
    }

    /** The notification that the note titled title shows: tagged with its id, its timestamp as id. */
    private Notification notificationOf(String title) {
        Note note = TestSupport.findNote(title);
        Notification notification = shadowOf(manager).getNotification(String.valueOf(note.getId()), note.getTimestamp());
        // The message names the title whose notification is missing.
        assertNotNull("no notification for " + title, notification);
        return notification;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        // Idles so that whatever the PendingIntent started has finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
