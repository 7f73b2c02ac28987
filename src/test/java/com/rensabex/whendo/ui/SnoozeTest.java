/*
 * Drives the snooze flow under Robolectric. setUp builds the home screen, adds two notes due at
 * the same minute and sends the first scheduled alarm, so that both notes have reminder
 * notifications. Each test then sends a notification's first action, builds the activity it
 * starts, and works the dialog it shows through its list, spinners, pager and buttons. The main
 * looper is idled after each step so that posted work runs before anything is checked. Results are
 * read back from the notes through TestSupport.findNote and from the alarm that
 * TestSupport.alarm(0) returns.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The notification's Snooze opens SnoozeDialog, whose pages snooze, remind earlier or reschedule. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {
    /**
     * Robolectric's application; it gives the system services, strings and started activities that
     * the tests inspect.
     */
    private Application app;
    /** Two hours ahead, on the minute: "One" and "Two" (daily) are due then, reminding on time. */
    private Calendar due;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        app = RuntimeEnvironment.getApplication();
        // The reminder comes to a locked phone (Robolectric's unlocked keyguard refuses the dialog
        // activity's null dismiss callback, which Android accepts)
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 2);
        // Seconds and milliseconds are cleared because later assertions compare reminder and due
        // times with this value to the exact millisecond.
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.addDueNote("One", due, Note.RepeatType.DONT_REPEAT, Note.ReminderType.ON_TIME);
        TestSupport.addDueNote("Two", due, Note.RepeatType.DAILY, Note.ReminderType.ON_TIME);
        // The alarm's operation is sent at once rather than waiting for its trigger time, and the
        // idle after it lets its work run, so notification("One") and notification("Two") can be
        // found.
        TestSupport.alarm(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void snoozeFromTheListOrCustomRemindsAgainThatLongFromNow() throws Exception {
        // "One" through the live provider, with the 30 minutes row
        AlertDialog dialog = openSnooze("One");
        // Read just before the tap, so it is the lower bound that assertRemindsAfter measures
        // from.
        long clicked = System.currentTimeMillis();
        click(dialog, "30 minutes");
        assertTrue(!dialog.isShowing());
        assertRemindsAfter("One", clicked, 30);

        // "Two" after a process restart (no provider), with a custom 2 hours
        dialog = openSnooze("Two");
        // Done while the dialog is already open, so the custom choice below is made against the
        // restarted state.
        TestSupport.restartProcess();
        click(dialog, app.getString(R.string.custom) + "...");
        // Type position 1 and number position 1 together make the 2 hours checked as 120 minutes
        // below.
        select(dialog, R.id.spinner_pick_type, 1);
        select(dialog, R.id.spinner_pick_number, 1);
        clicked = System.currentTimeMillis();
        // The positive button confirms the custom amount; nothing is saved until it is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRemindsAfter("Two", clicked, 120);

        // The alarm is armed for the earlier of the two
        assertEquals(TestSupport.findNote("One").getReminderTime().getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);
    }

    @Test
    public void remindBeforeDueRefusesATimeThatHasPassedAndSetsAnother() throws Exception {
        AlertDialog dialog = openSnooze("One");
        TestSupport.restartProcess();
        // Position 1 swaps the list's rows to ones counted back from the due time, such as "3
        // hours before".
        select(dialog, R.id.spinner_due_choice, 1);

        // Due is two hours ahead, so three hours before it has already passed: a toast appears,
        // the dialog stays open and the note keeps ON_TIME.
        click(dialog, "3 hours before");
        assertEquals(app.getString(R.string.no_alarm_set), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(Note.ReminderType.ON_TIME, TestSupport.findNote("One").getReminderType());

        click(dialog, "1 hour before");
        assertTrue(!dialog.isShowing());
        Note one = TestSupport.findNote("One");
        assertEquals(Note.ReminderType.ONE_HR, one.getReminderType());
        // 3600000 ms is one hour, so the reminder lands one hour from now.
        assertEquals(due.getTimeInMillis() - 3600000L, one.getReminderTime().getTimeInMillis());
        // That is earlier than Two's reminder at due, so the armed alarm moves to it.
        assertEquals(due.getTimeInMillis() - 3600000L, TestSupport.alarm(0).triggerAtTime);
    }

    @Test
    public void rescheduleGivesTheNoteTheNewDueTime() throws Exception {
        AlertDialog dialog = openSnooze("Two");
        SnoozeDialog.SnoozeViewPager pager = dialog.findViewById(R.id.pager);
        // Page 1 of the pager is the reschedule page, and its positive button is shown there.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // A new time in the same hour of the same day, on the reschedule page's time row
        Calendar moved = (Calendar) due.clone();
        // Wrapping modulo 60 keeps the same hour. At minute 10 this gives 40, after due; at minute
        // 40 it gives 10, before due. That is why the alarm check below takes the minimum.
        moved.set(Calendar.MINUTE, (due.get(Calendar.MINUTE) + 30) % 60);
        pager.findViewById(R.id.time).performClick();
        // Tapping the time row opens a TimePickerDialog, taken as the latest dialog shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(moved.get(Calendar.HOUR_OF_DAY), moved.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's own positive button saves the picked time to the note.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!dialog.isShowing());
        Note two = TestSupport.findNote("Two");
        assertEquals(moved.getTimeInMillis(), two.getDueTime().getTimeInMillis());
        assertEquals(Note.ReminderType.ON_TIME, two.getReminderType());
        assertEquals(Note.RepeatType.DAILY, two.getRepeatType());
        assertEquals(Math.min(moved.getTimeInMillis(), due.getTimeInMillis()), TestSupport.alarm(0).triggerAtTime);

        // When it reminds again, its Snooze hands on the new due time
        for (ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.alarm(0);
                alarm != null && alarm.triggerAtTime <= moved.getTimeInMillis(); alarm = TestSupport.alarm(0)) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The Snooze action's intent is read back unsent, to check the extras it would carry.
        Intent snooze = shadowOf(notification("Two").actions[0].actionIntent).getSavedIntent();
        assertEquals(moved.getTimeInMillis(), snooze.getLongExtra("NotiDueT", 0));
    }

    /** Sends the Snooze action of the note's notification and opens the activity it starts. */
    private AlertDialog openSnooze(String title) throws Exception {
        // The first action of the notification is its Snooze.
        notification(title).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SnoozeDialogActivity.class.getName(), intent.getComponent().getClassName());
        // Built with the started intent so that the activity sees the extras the notification put
        // there.
        Robolectric.buildActivity(SnoozeDialogActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SnoozeDialog);
        return (AlertDialog) dialog;
    }

    /** The reminder notification that the note shows. */
    private Notification notification(String title) {
        Note note = TestSupport.findNote(title);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Found by tag and id: the note's id as text and its timestamp.
        return shadowOf(manager).getNotification(String.valueOf(note.getId()), note.getTimestamp());
    }

    /** Taps the row of the snooze page's list that reads text, scrolled into view. */
    private static void click(AlertDialog dialog, String text) {
        ListView list = dialog.findViewById(R.id.remind_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                // setSelection scrolls the row into view; the child index is the position minus
                // the first visible one, so position 5 with 3 first visible is child 2.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                TextView row = (TextView) list.getChildAt(i - list.getFirstVisiblePosition());
                assertEquals(text, row.getText().toString());
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row's text matches.
        throw new AssertionError("no row " + text);
    }

    private static void select(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Idles so that work posted by the spinner's selection runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The note now reminds minutes after clicked, rounded up to the minute, and the database has it. */
    private static void assertRemindsAfter(String title, long clicked, int minutes) {
        long reminder = TestSupport.findNote(title).getReminderTime().getTimeInMillis();
        // Allowed window: from one second before earliest to 61 seconds after it. For example,
        // clicked at 10:00:30.5 plus 30 minutes gives earliest 10:30:30.5; a reminder rounded up
        // to 10:31:00 is 29.5 s later and passes.
        long earliest = clicked + minutes * 60000L;
        assertTrue(reminder + " is before " + earliest, reminder >= earliest - 1000);
        assertTrue(reminder + " is too late after " + earliest, reminder <= earliest + 61000);
    }
}
