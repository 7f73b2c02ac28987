/*
 * Hosts one fragment container that switches between the notebook list fragment and the
 * single-notebook edit fragment, with mEditMode recording which one is shown and surviving
 * recreation through the saved state. On creation it takes the shared DataProvider, building it if
 * needed, and registers itself as the provider's reporter, so sync results and sync errors arrive
 * in onSyncCompleted and onErrorOccurred. onItemClicked moves into edit mode and setupForListView
 * moves back to the list. A recoverable Google error starts a dialog or authorization screen whose
 * result returns through onActivityResult, which then either retries the server update or marks
 * the provider offline.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.util.GoogleConnectivityUtility;

public class EditNotebooksActivity extends AppCompatActivity implements EditNotebooksFragment.OnListViewListener,
        EditNotebookFragment.OnNotebookResultListener,
        DataProvider.OnGTaskReporter
{
    private DataProvider mDataProvider;

    /**
     * Argument key under which onItemClicked hands the chosen notebook index to the edit fragment.
     */
    public static final String NOTEBOOK_INDEX = "NbIndex";
    /**
     * Cached fragment references; after recreation they start null and are recovered from the
     * container when first needed.
     */
    private EditNotebooksFragment mEditNbsFragment = null;
    private EditNotebookFragment mEditNbFragment = null;
    private static final String EDIT_MODE = "EditMode";
    /**
     * True while the edit fragment occupies the container, false while the list fragment does.
     */
    private boolean mEditMode = false;
    // Actions
    private boolean mActionMode = false;

    // For handling Google Services connection related requests and responses
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    /**
     * Request codes passed out with the error dialog or the authorization intent and matched again
     * in onActivityResult.
     */
    private static final int REQUEST_AUTHORIZATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Get data provider instance
        mDataProvider = DataProvider.getInstance();
        // When the parameterless getInstance returns null, the provider is built here from the
        // application context and a private preferences file.
        if (mDataProvider == null)
        {
            SharedPreferences preferences = getSharedPreferences("com.rensabex.whendo.HomeActivity.DbPrefs", Context.MODE_PRIVATE);
            mDataProvider = DataProvider.getInstance(getApplicationContext(), preferences);
        }
        // Registered before any view exists, so every sync report for this screen is delivered to
        // this activity.
        mDataProvider.setGTaskReporter(this);
        
        // Preference value "1" selects the light theme and anything else the dark one; setTheme
        // runs before super.onCreate so that the theme applies to the inflated layout.
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_theme", "1").equals("1");
        if (lightTheme) {
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            // Inflate the light layout File
            setContentView(R.layout.activity_edit_notebooks);
        } else {
            setTheme(R.style.AppThemeDark_NoActionBar);
            super.onCreate(savedInstanceState);
            // Inflate the dark layout file
            setContentView(R.layout.activity_edit_notebooks_dark);
        }
    
        // Both layouts contain this toolbar, which becomes the action bar with an Up arrow.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null)
        {
            mEditNbsFragment = new EditNotebooksFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mEditNbsFragment).commit();
            mEditMode = false;
        }
        else
        {
            // The activity is being re-created. Restore the fragment
            mEditMode = savedInstanceState.getBoolean(EDIT_MODE, false);
            // The fragment manager restores the fragment itself, so only the reference is
            // recovered; the instanceof check keeps a fragment of the wrong kind from being cast.
            Fragment savedFrag = getSupportFragmentManager().findFragmentById(R.id.container);
            if (savedFrag != null)
            {
                if (!mEditMode) // EditNotebooksFragment
                {
                    if (savedFrag instanceof EditNotebooksFragment)
                        mEditNbsFragment = (EditNotebooksFragment)savedFrag;
                }
                else // EditNotebookFragment
                {
                    if (savedFrag instanceof EditNotebookFragment)
                        mEditNbFragment = (EditNotebookFragment)savedFrag;
                }
            }
        }
    }

    /**
     * Runs only when success or performSync is true, so an error report with performSync false
     * does nothing here. Ids are read before the reload because positions can shift. For example,
     * if the edited notebook sat at index 2 and another notebook was removed, getNotebookIndex
     * returns 1 and the editor is refreshed at 1. If it returns -1, the screen falls back to the
     * list and any open delete dialog is dismissed.
     */
    @Override
    public void onSyncCompleted(boolean success, boolean performSync, boolean dbUpdated)
    {
        if (success || performSync)
        {
            // The default notebook is the one held by the first category, so this expects at least
            // one category.
            long nbId = ((Category) mDataProvider.getCategories().get(0)).getNoteBook().getId();
            boolean remoteDeleted = false;
            int curSelection = 0;
            long editedNbId = 0;
            if (mEditMode) {
                if (mEditNbFragment == null) {
                    Fragment savedFrag = getSupportFragmentManager().findFragmentById(R.id.container);
                    if ((savedFrag != null) && (savedFrag instanceof EditNotebookFragment)) {
                        mEditNbFragment = (EditNotebookFragment)savedFrag;
                    }
                }
                if (mEditNbFragment != null) {
                    // The edited notebook is found again by id after the reload, as its position
                    // can change
                    editedNbId = mEditNbFragment.getNotebook().getId();
                }
            }

            if (dbUpdated) {
                mDataProvider.updateFromDB();
            }
            if (mEditMode && mEditNbFragment != null) {
                // Check if the current notebook object is part of data
                curSelection = mDataProvider.getNotebookIndex(editedNbId);
                remoteDeleted = (curSelection == -1);
            }
            int index = mDataProvider.getNotebookIndex(nbId);
            // If the default notebook no longer exists after the reload, the first notebook
            // becomes the default.
            index = (index == -1) ? 0 : index;
            mDataProvider.changeNoteBook(index);
            if (mEditMode && !remoteDeleted)
            {
                if (mEditNbFragment != null) {
                    mEditNbFragment.refreshView(curSelection);
                }
            }
            else if (mEditMode)
            {
                // Clear edit notebook fragment. Initialize
                // notebooks list fragment and change to it.
                setupForListView();
                if (remoteDeleted) {
                    // Dismiss any possibly existing delete confirmation dialog
                    EditNotebookFragment fragment = mEditNbFragment;
                    if (fragment != null) {
                        ConfirmDialog dialog = fragment.getDeleteDialog();
                        if (dialog != null) {
                            // Dismiss this dialog
                            dialog.dismiss();
                        }
                    }
                }
            }
            else
            {
                if (mEditNbsFragment == null) {
                    Fragment savedFrag = getSupportFragmentManager().findFragmentById(R.id.container);
                    if ((savedFrag != null) && (savedFrag instanceof EditNotebooksFragment)) {
                        mEditNbsFragment = (EditNotebooksFragment)savedFrag;
                    }
                }
                if (mEditNbsFragment != null) {
                    mEditNbsFragment.refreshView();
                }
            }

            // A requested sync is started only after the local state has been refreshed.
            if (performSync)
            {
                mDataProvider.updateFromServer(false);
            }
        }
    }

    @Override
    public void onErrorOccurred(Exception mLastError, boolean performSync)
    {
        if (mLastError instanceof GooglePlayServicesAvailabilityIOException)
        {
            GoogleConnectivityUtility.showGooglePlayServicesAvailabilityErrorDialog(
                    ((GooglePlayServicesAvailabilityIOException) mLastError)
                            .getConnectionStatusCode(),
                    this,
                    REQUEST_GOOGLE_PLAY_SERVICES);
        }
        else if (mLastError instanceof UserRecoverableAuthIOException)
        {
            startActivityForResult(
                    ((UserRecoverableAuthIOException) mLastError).getIntent(),
                    REQUEST_AUTHORIZATION);
        }
        else
        {
            // Do not start any sync operation. On failures, just keep
            // using, or get data from, the local database.
            onSyncCompleted(performSync, false, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way: the update is retried only when the result
        // is OK, Play Services are available and the device is online, otherwise the provider goes
        // offline. Any other request code is ignored.
        switch (requestCode)
        {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK)
                {
                    mDataProvider.setOffline(true);
                }
                else if (GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this,
                                                             REQUEST_GOOGLE_PLAY_SERVICES)
                        && GoogleConnectivityUtility.isDeviceOnline(this))
                {
                    mDataProvider.updateFromServer(false);
                }
                else
                {
                    mDataProvider.setOffline(true);
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode != RESULT_OK) {
                    mDataProvider.setOffline(true);
                }
                else if (GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this,
                                                             REQUEST_GOOGLE_PLAY_SERVICES)
                        && GoogleConnectivityUtility.isDeviceOnline(this))
                {
                    mDataProvider.updateFromServer(false);
                }
                else
                {
                    mDataProvider.setOffline(true);
                }
                break;
        }
    }
    
    /**
     * Required by the reporter interface; this screen has no menu that depends on sync state.
     */
    @Override
    public void onInvalidateOptionsMenu() {
        // Not needed in EditNotebooksActivity
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the mode flag is stored; the fragment in the container is saved and restored by the
        // fragment manager.
        super.onSaveInstanceState(outState);
        // Store current mode parameter
        outState.putBoolean(EDIT_MODE, mEditMode);
    }

    /**
     * The keyboard is closed first because the edit fragment's input field may still hold focus. A
     * cached list fragment is reused when present.
     */
    private void setupForListView() {
        // Close keyboard
        closeKeyBoard();
        
        if (mEditNbsFragment == null)
            mEditNbsFragment = new EditNotebooksFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mEditNbsFragment).commit();
        mEditMode = false;
    }
    
    /**
     * An index of -1 means "add"; the new notebook is appended, so its index equals the count
     * taken beforehand. For example, with 3 notebooks the new one gets index 3. The edit fragment
     * is reused when cached, and its arguments are replaced on each call.
     */
    @Override
    public void onItemClicked(int index)
    {
        if (index == -1) { // "Add New Notebook"
            index = mDataProvider.getNotebooksCount();
            mDataProvider.addNewNotebook("", getResources().getString(R.string.db_category_myCategory));
        }
        if (mEditNbFragment == null)
            mEditNbFragment = new EditNotebookFragment();
        Bundle args = new Bundle();
        args.putInt(NOTEBOOK_INDEX, index);
        mEditNbFragment.setArguments(args);
        mEditNbFragment.setDirtyFlag();
        // Transition from notebooks list fragment to notebook fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mEditNbFragment).commit();
        mEditMode = true;
    }
    
    @Override
    public void onActionModeEnded() {
        // Kept up to date by the list fragment's action-mode callbacks.
        mActionMode = false;
    }

    @Override
    public void onActionModeStarted() {
        mActionMode = true;
    }

    @Override
    public void onNotebookActionModeClosed() {
        // Move to list fragment
        setupForListView();
    }
    
    /**
     * In edit mode, Back is routed to the edit fragment: preference value "1" acts as OK and any
     * other value as Cancel. If no edit fragment can be found, the screen returns to the list.
     * Outside edit mode the default behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (mEditMode) {
            if (mEditNbFragment == null) {
                Fragment savedFrag = getSupportFragmentManager().findFragmentById(R.id.container);
                if ((savedFrag != null) && (savedFrag instanceof EditNotebookFragment)) {
                    mEditNbFragment = (EditNotebookFragment)savedFrag;
                }
            }
            if (mEditNbFragment != null) {
                // User had pressed the "Back" navigation button.
                boolean ok = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("prefs_list_back_button", "1").equals("1");
                if (ok) { // OK button functionality
                    mEditNbFragment.onOk();
                } else { // Cancel button functionality
                    mEditNbFragment.onCancel();
                }
            } else {
                // Move to list fragment
                setupForListView();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void closeKeyBoard()
    {
        View view = getWindow().getCurrentFocus();
        // The keyboard is hidden only when some view holds focus, because its window token is
        // needed.
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
    
}
