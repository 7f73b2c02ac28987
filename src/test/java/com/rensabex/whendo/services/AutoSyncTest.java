package com.rensabex.whendo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.tasksserver.TasksServer;
import com.rensabex.whendo.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Issue 9: the automatic sync alarm syncs the selected account in the background. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {

    private static final String ACCOUNT = "user@example.com";

    private TasksServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        mServer = TasksServer.start();
        System.setProperty("whendo.tasks.rootUrl", mServer.rootUrl());
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(mContext)).addAccount(new Account(ACCOUNT, "com.google"));
        mContext.getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE).edit()
                .putString("DbSelAccnt", ACCOUNT + ".db").commit();
    }

    @After
    public void tearDown() throws Exception {
        DataProvider provider = DataProvider.getInstance();
        if (provider != null) {
            provider.cancelSync();
            for (int i = 0; i < 250 && provider.isThreadRunning(); i++)
                Thread.sleep(20);
        }
        System.clearProperty("whendo.tasks.rootUrl");
        mServer.stop();
    }

    @Test
    public void theSyncAlarmSendsANoteWrittenBeforeTheAppClosed() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitForSync();
        String listId = (String) mServer.lists().get(0).get("id");
        DataProvider.getInstance().addNewNote(0, "");
        DataProvider.getInstance().setNote(0, 0, "Sent in the background", "", false);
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
        shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        TestSupport.idle();
        if (DataProvider.getInstance() != null)
            TestSupport.waitForSync();
    }
}
