package com.rensabex.whendo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.tasksserver.TasksServer;
import com.rensabex.whendo.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that sync: each test starts after a process restart, with the local Tasks
 * server running and the app's sync pointed at it; after it, a sync still running is ended.
 */
public abstract class TasksServerBase {

    protected static final String ACCOUNT = "user@example.com";

    protected TasksServer mServer;
    protected Context mContext;

    @Before
    public void startServer() throws Exception {
        TestSupport.restartProcess();
        mServer = TasksServer.start();
        System.setProperty("whendo.tasks.rootUrl", mServer.rootUrl());
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        DataProvider provider = DataProvider.getInstance();
        if (provider != null) {
            provider.cancelSync();
            for (int i = 0; i < 250 && provider.isThreadRunning(); i++)
                Thread.sleep(20);
        }
        System.clearProperty("whendo.tasks.rootUrl");
        mServer.stop();
    }

    /** Puts {@link #ACCOUNT} on the device; {@code chosen}: also as the account chosen in the app before. */
    protected void addAccount(boolean chosen) {
        shadowOf(AccountManager.get(mContext)).addAccount(new Account(ACCOUNT, "com.google"));
        if (chosen)
            mContext.getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE).edit()
                    .putString("DbSelAccnt", ACCOUNT + ".db").commit();
    }
}
