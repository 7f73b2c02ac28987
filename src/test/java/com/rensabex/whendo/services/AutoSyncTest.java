/*
 * Robolectric test on TasksServerBase and its mServer, checking that a note written before a
 * restart reaches the server when the background sync alarm fires. The test arms the alarm with
 * createSyncAlarm(true), fires it with the sync preference at "0" and then at "1", and reads the
 * server's task list after each fire; createSyncAlarm(false) must then leave index 2 empty.
 * fireSyncAlarm waits for a sync only when DataProvider.getInstance() is non-null after the fire.
 */
package com.rensabex.whendo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.TasksServerBase;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The automatic sync alarm syncs the selected account in the background. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest extends TasksServerBase {

    @Before
    public void chooseAccount() {
        addAccount(true);
    }

    @Test
    public void theSyncAlarmSendsANoteWrittenBeforeTheAppClosed() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The first sync creates the server list whose id is read next.
        TestSupport.waitForSync();
        String listId = (String) mServer.lists().get(0).get("id");
        TestSupport.addNote(0, "Sent in the background", "");
        // After the restart, the note can reach the server only when the alarm fires.
        TestSupport.restartProcess();

        MyAlarmService.createSyncAlarm(mContext, true);
        // with sync turned off the alarm does nothing
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("prefs_list_sync", "0").commit();
        fireSyncAlarm();
        assertTrue(mServer.tasks(listId).isEmpty());

        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("prefs_list_sync", "1").commit();
        fireSyncAlarm();
        assertEquals("Sent in the background", mServer.tasks(listId).get(0).get("title"));

        MyAlarmService.createSyncAlarm(mContext, false);
        assertNull(TestSupport.alarm(2));
    }

    /** Delivers the armed sync alarm to its receiver and waits for a sync it starts. */
    private void fireSyncAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.alarm(2);
        assertNotNull(alarm);
        // fireAlarm delivers the alarm's PendingIntent as the system would at its trigger time.
        shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        TestSupport.idle();
        if (DataProvider.getInstance() != null)
            TestSupport.waitForSync();
    }
}
