/*
 * Robolectric tests that send the boot, clock-change and time-zone-change broadcasts to the app,
 * then use the shadow alarm manager and job scheduler to check which alarms are armed and whether
 * the status-bar job was enqueued. setUp restarts the process, saves the default time zone, starts
 * HomeActivity and adds one note due two hours ahead, so each test has a reminder to re-arm. Most
 * tests call reboot first, so any alarm seen afterwards was armed by the broadcast. tearDown
 * restores the saved zone because one test changes the JVM-wide default.
 */
package com.rensabex.whendo.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Boot, a clock change and a time-zone change re-arm the alarms (reminders, hourly
 * refresh, auto sync) and refresh the data that depends on the time.
 */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    private Application app;
    /**
     * Saved before each test so that tearDown can undo the UTC default set in the time-zone test.
     */
    private TimeZone zone;
    /** Two hours ahead, on the minute. */
    private Calendar due;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        due = Calendar.getInstance();
        // Seconds and milliseconds are cleared so that the reminder's trigger time can be compared
        // to this calendar's millis with assertEquals.
        due.add(Calendar.HOUR_OF_DAY, 2);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // HomeActivity is started first so that the app has its data loaded when the note is
        // added.
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.addDueNote("Dentist", due, Note.RepeatType.DONT_REPEAT, Note.ReminderType.ON_TIME);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootArmsTheReminderTheHourlyRefreshAndTheAutoSync() throws Exception {
        // Both options are set before reboot: the status-bar option is why the status-bar job is
        // expected, and auto sync is why alarm 2 exists here but not in
        // bootWithoutAutoSyncArmsNoSyncAlarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs_chk_status_bar", true).putBoolean("prefs_chk_sync_auto", true).apply();
        reboot();

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // Index 0 holds the reminder, and an ON_TIME note that does not repeat fires exactly at
        // its due time.
        assertEquals(due.getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);
        ShadowAlarmManager.ScheduledAlarm refresh = TestSupport.alarm(1);
        assertEquals(AlarmManager.INTERVAL_HOUR, refresh.interval);
        // The refresh starts on a whole hour that is still ahead, for example at 10:25 UTC the
        // first trigger is 11:00 UTC, and its millis are a multiple of 3,600,000.
        assertEquals(0, refresh.triggerAtTime % AlarmManager.INTERVAL_HOUR);
        assertTrue(refresh.triggerAtTime > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_HOUR, TestSupport.alarm(2).interval);
        assertTrue(statusBarJobEnqueued());

        // The hourly refresh redraws the status bar
        jobs().cancelAll();
        // The queue was emptied just before, so a job found afterwards can only have been enqueued
        // by this refresh, delivered as the alarm would deliver it.
        refresh.operation.send();
        // Idling the main looper runs the queued receiver before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(statusBarJobEnqueued());
    }

    @Test
    public void bootWithoutAutoSyncArmsNoSyncAlarm() throws Exception {
        reboot();

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // This test sets neither option, yet the hourly refresh is still armed; only the sync
        // alarm and the status-bar job are missing.
        assertNotNull(TestSupport.alarm(1));
        assertNull(TestSupport.alarm(2));
        assertTrue(!statusBarJobEnqueued());
    }

    @Test
    public void aClockChangeReArmsTheReminder() throws Exception {
        reboot();

        broadcast(Intent.ACTION_TIME_CHANGED);

        // reboot cleared every alarm, so both alarms seen here were armed by the TIME_CHANGED
        // receiver.
        assertEquals(due.getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);
        assertNotNull(TestSupport.alarm(1));
    }

    @Test
    public void aTimeZoneChangeReadsTheDueDateInTheNewZone() throws Exception {
        // The note below is created while UTC is the default; tearDown puts the saved zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Tomorrow at 20:00 UTC is the day after at 05:00 in Tokyo
        Calendar evening = Calendar.getInstance();
        evening.add(Calendar.DATE, 1);
        evening.set(Calendar.HOUR_OF_DAY, 20);
        evening.set(Calendar.MINUTE, 0);
        TestSupport.addDueNote("Call Tokyo", evening, Note.RepeatType.DONT_REPEAT, Note.ReminderType.ON_TIME);

        // The new zone travels only in the "time-zone" extra, and the test never makes Tokyo the
        // default itself, so the 05:00 asserted below must come from handling this broadcast.
        Intent intent = new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        Note note = DataProvider.getInstance().getNote(0, 0);
        // The title check confirms that the first note of list 0 is the one just added and not the
        // Dentist note from setUp.
        assertEquals("Call Tokyo", note.getTitleMultiLine());
        Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // The expected day is computed in Tokyo time rather than fixed, so the check also holds
        // across a month end, for example 20:00 UTC on the 31st gives the 1st.
        tokyo.setTimeInMillis(evening.getTimeInMillis());
        assertEquals(tokyo.get(Calendar.DAY_OF_MONTH), note.getDueDate()[0]);
        assertEquals(5, note.getDueTime().get(Calendar.HOUR_OF_DAY));
        assertNotNull(TestSupport.alarm(1));
    }

    /** Forgets every alarm, job and the provider, as a restart of the device does. */
    private void reboot() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Each alarm is cancelled with its own PendingIntent, which empties the shadow's list of
        // scheduled alarms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(alarm.operation);
        jobs().cancelAll();
        TestSupport.restartProcess();
        // Guarantees that every alarm a test sees afterwards was armed by the broadcast it sends.
        assertNull(TestSupport.alarm(0));
    }

    private void broadcast(String action) {
        // Sends the bare action and runs the main looper so that the receiver has finished before
        // the caller asserts.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private boolean statusBarJobEnqueued() {
        return TestSupport.statusBarJob() != null;
    }
}
