/*
 * Hosts the category list and the single-category editor in one container, swapping between them
 * with fragment replaces and tracking which one is shown in mEditMode. mEditMode is saved with the
 * instance state so that, after recreation, onCreate, onSyncCompleted and onBackPressed can find
 * the restored fragment again through the fragment manager. As the reporter for the shared
 * DataProvider, it reselects the notebook of the first category after a sync and refreshes
 * whichever fragment is shown. If that notebook or the edited category has gone, it falls back to
 * the list and dismisses the editor's open dialogs. Google service errors lead to a Play Services
 * dialog or an authorization request, and their results decide between going offline and fetching
 * from the server again.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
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

import java.util.List;

/**
 * This Activity lets the user edit the categories, using {@link EditCategoriesFragment} for the
 * list and {@link EditCategoryFragment} for a single category.
 */
public class EditCategoriesActivity extends AppCompatActivity implements EditCategoriesFragment.OnListViewListener,
        EditCategoryFragment.OnCategoryResultListener, DataProvider.OnGTaskReporter {
    /**
     * Key under which onItemClicked puts the category index into the EditCategoryFragment
     * arguments.
     */
    public final static String CATEGORY_INDEX = "CatIndex";
    /**
     * Key for mEditMode in the saved instance state, read back in onCreate.
     */
    private final static String EDIT_MODE = "EditMode";
    /**
     * Request codes passed with the error dialog and the authorization intent; onActivityResult
     * switches on them.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    private static final int REQUEST_AUTHORIZATION = 1;
    private EditCategoriesFragment mEditCatsFragment = null;
    private EditCategoryFragment mEditCatFragment = null;
    private DataProvider mDataProvider;
    /**
     * mEditMode is true only while an EditCategoryFragment has been put into the container.
     * mActionMode follows the list's action mode callbacks and only decides whether the list's
     * dialogs are dismissed after a sync.
     */
    private boolean mEditMode = false, mActionMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Setup mDataProvider;
        mDataProvider = DataProvider.getInstance();
        // The argument-less getInstance can return null, so the provider is then built from the
        // application context and the private preferences file.
        if (mDataProvider == null) {
            SharedPreferences sharedPref = getSharedPreferences("com.rensabex.whendo.HomeActivity.DbPrefs", Context.MODE_PRIVATE);
            mDataProvider = DataProvider.getInstance(getApplicationContext(), sharedPref);
        }
        // The activity registers as reporter here so that sync results and errors are delivered to
        // onSyncCompleted and onErrorOccurred.
        mDataProvider.setGTaskReporter(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themeString = sharedPreferences.getString("prefs_list_theme", "1");
        // The theme has to be set before super.onCreate and setContentView so the views inflate
        // with it. Any value other than "1", the default, selects the dark theme and layout.
        if (themeString.equals("1")) {
            setTheme(R.style.AppTheme_NoActionBar);
            //Toolbar will now take on default Actionbar characteristics
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_categories);
        } else {
            setTheme(R.style.AppThemeDark_NoActionBar);
            //Toolbar will now take on default Actionbar characteristics
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_categories_dark);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On first creation the list fragment is added. On recreation the fragment manager
        // restores the fragment itself, so only the reference is fetched, and only when its type
        // matches the saved mode.
        if (savedInstanceState == null) {
            mEditCatsFragment = new EditCategoriesFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mEditCatsFragment).commit();
            mEditMode = false;

        } else {
            mEditMode = savedInstanceState.getBoolean(EDIT_MODE, false);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null) {
                if (!mEditMode) {
                    if (fragment instanceof EditCategoriesFragment)
                        mEditCatsFragment = (EditCategoriesFragment) fragment;
                } else {
                    if (fragment instanceof EditCategoryFragment)
                        mEditCatFragment = (EditCategoryFragment) fragment;
                }
            }
        }
    }

    @Override
    public void onSyncCompleted(boolean draw, boolean updateServer, boolean updateFromDB) {
        // A sync that asks neither to redraw nor to update the server leaves the views and data
        // untouched.
        if (draw || updateServer) {
            //Remember the id of the current NoteBook.
            List<Category> pCategories = mDataProvider.getCategories();
            // The notebook id is captured before any reload so that the same notebook can be
            // selected again afterwards.
            long id = pCategories.get(0).getNoteBook().getId();
            // Holds the id of the category being edited, or -1 when the list is shown.
            long previousIndex = -1;
            if (mEditMode) {
                if (mEditCatFragment == null) {
                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (frag != null) {
                        if (frag instanceof EditCategoryFragment)
                            mEditCatFragment = (EditCategoryFragment) frag;
                    }
                }
                if (mEditCatFragment != null)
                    previousIndex = mEditCatFragment.getCategory().getId();
            }

            // Reloading from the database must come after the ids above are captured, because it
            // can change the categories.
            if (updateFromDB)
                mDataProvider.updateFromDB();

            boolean hasRemoved = false;
            int index = mDataProvider.getNotebookIndex(id);
            // If the notebook no longer exists, the first notebook is selected and hasRemoved
            // records the loss. For example, a deleted notebook gives index -1, which becomes
            // index 0 with hasRemoved true.
            if (index == -1) {
                index = 0;
                hasRemoved = true;
            }
            mDataProvider.changeNoteBook(index);

            //Check if the Category hasn't been removed and update the view if so.
            int indexCategory = 0;
            boolean removedCategory = false;
            if (mEditMode) {
                // An index of -1 means the category being edited no longer exists in the reloaded
                // data.
                indexCategory = mDataProvider.getCategoryIndex(previousIndex);
                removedCategory = (indexCategory == -1);
            }

            // The editor is refreshed in place only when both the notebook and the category
            // survived. Otherwise an open editor is replaced by the list, and dialogs still tied
            // to the vanished category are closed.
            if (mEditMode && !hasRemoved && !removedCategory) {
                if (mEditCatFragment != null)
                    mEditCatFragment.refreshView(indexCategory);
            } else if (mEditMode) {
                setupForListView();
                if (hasRemoved || removedCategory) {
                    if (mEditCatFragment != null) {
                        HSVColorPickerDialog dialogColorPicker = mEditCatFragment.getColorPickerDialog();
                        if (dialogColorPicker != null && dialogColorPicker.isShowing())
                            dialogColorPicker.dismiss();

                        ConfirmDialog dialogConfirm = mEditCatFragment.getDeleteDialog();
                        if (dialogConfirm != null)
                            dialogConfirm.dismiss();

                        AlertDialog dialogMove = mEditCatFragment.getMoveDialog();
                        if (dialogMove != null)
                            dialogMove.dismiss();
                    }
                }
            } else {

                if (mEditCatsFragment == null) {
                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (frag != null) {
                        if (frag instanceof EditCategoriesFragment)
                            mEditCatsFragment = (EditCategoriesFragment) frag;
                    }
                }
                if (mEditCatsFragment != null) {
                    // The list's delete and move dialogs are dismissed only when an action mode is
                    // active and the notebook was removed.
                    if (mActionMode) {
                        if (hasRemoved) {
                            ConfirmDialog dialogConfirm = mEditCatsFragment.getDeleteDialog();
                            if (dialogConfirm != null)
                                dialogConfirm.dismiss();

                            AlertDialog dialogMove = mEditCatsFragment.getMoveDialog();
                            if (dialogMove != null)
                                dialogMove.dismiss();
                        }
                    }
                    mEditCatsFragment.refreshView(hasRemoved);
                }
            }
            // The server update is requested only after the local views have been brought up to
            // date.
            if (updateServer)
                mDataProvider.updateFromServer(false);
        }
    }

    @Override
    public void onInvalidateOptionsMenu() {
        //Do nothing.
    }  //onInvalidateOptionsMenu

    @Override
    public void onErrorOccurred(Exception e, boolean fromServer) {
        // Play Services problems show a resolution dialog, and recoverable auth failures start the
        // permission intent. Both answers come back in onActivityResult.
        if (e instanceof GooglePlayServicesAvailabilityIOException) {
            GooglePlayServicesAvailabilityIOException gpE = (GooglePlayServicesAvailabilityIOException) e;
            GoogleConnectivityUtility.showGooglePlayServicesAvailabilityErrorDialog(gpE.getConnectionStatusCode(),
                    this, REQUEST_GOOGLE_PLAY_SERVICES);
        } else if (e instanceof UserRecoverableAuthIOException) {
            UserRecoverableAuthIOException urE = (UserRecoverableAuthIOException) e;
            startActivityForResult(
                    urE.getIntent(),
                    REQUEST_AUTHORIZATION);
        } else
            onSyncCompleted(fromServer, false, true);
    }  //onErrorOccurred

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes follow the same rule: a server fetch only when the user accepted and
        // Play Services and the network are available. Every other outcome puts the provider
        // offline.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    mDataProvider.setOffline(true);
                } else if (GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this, REQUEST_GOOGLE_PLAY_SERVICES) &&
                        GoogleConnectivityUtility.isDeviceOnline(this))
                    mDataProvider.updateFromServer(false);
                else
                    mDataProvider.setOffline(true);
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode != RESULT_OK)
                    mDataProvider.setOffline(true);
                else if (GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this, REQUEST_GOOGLE_PLAY_SERVICES) &&
                        GoogleConnectivityUtility.isDeviceOnline(this)) {
                    mDataProvider.updateFromServer(false);
                } else
                    mDataProvider.setOffline(true);
        }
    } //onActivityResult

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EDIT_MODE, mEditMode);
    }

    /**
     * Closes the keyboard and reuses the existing list fragment when there is one. Replacing the
     * container and clearing mEditMode keep the mode in step with the shown fragment.
     */
    private void setupForListView() {
        closeKeyBoard();
        if (mEditCatsFragment == null)
            mEditCatsFragment = new EditCategoriesFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mEditCatsFragment).commit();
        mEditMode = false;
    }

    /**
     * Click handler for the item list view within the {@link EditCategoriesFragment} class.
     * Try to show an {@link EditCategoryFragment} to the user. If this fails, the fragment is
     * dropped and the list mode is kept.
     *
     * @param index The used index for the {@link EditCategoryFragment}, or -1 for a new category.
     */
    @Override
    public void onItemClicked(int index) {
        //Catch the New Category here.
        if (index == -1) {
            // A new category is appended, so its index equals the count before the add. For
            // example, with 3 titles the new category gets index 3.
            index = mDataProvider.getCategoryTitlesCount();
            mDataProvider.addNewCategory("");
        }

        if (mEditCatFragment == null)
            mEditCatFragment = new EditCategoryFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(CATEGORY_INDEX, index);
        mEditCatFragment.setArguments(bundle);
        mEditCatFragment.setDirtyFlag();

        // The commit can throw IllegalStateException, for example after the state has been saved.
        // The editor reference and the mode are then reset so the list mode stays consistent.
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mEditCatFragment).commit();
            mEditMode = true;
        } catch (IllegalStateException e) {
            mEditCatFragment = null;
            mEditMode = false;
        }
    }  //onItemClicked

    @Override
    public void onActionModeEnded() {
        mActionMode = false;
    }  //onActionModeEnded

    @Override
    public void onActionModeStarted() {
        mActionMode = true;
    }  //onActionModeStarted

    @Override
    public void onCategoryActionModeClosed() {
        setupForListView();
    }  //onCategoryActionModeClosed

    @Override
    public void onBackPressed() {
        // In edit mode, back confirms the edit with onOk when the preference is "1", its default,
        // and otherwise cancels it. Without a found editor, it just returns to the list.
        if (mEditMode) {
            if (mEditCatFragment == null) {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
                if (frag != null && frag instanceof EditCategoryFragment) {
                    mEditCatFragment = (EditCategoryFragment) frag;
                }
            }
            if (mEditCatFragment != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String prefs_back = prefs.getString("prefs_list_back_button", "1");
                if (prefs_back.equals("1"))
                {
                    mEditCatFragment.onOk();
                } else
                    mEditCatFragment.onCancel();
            } else {
                setupForListView();
            }
        } else
            super.onBackPressed();
    }  //onBackPressed

    /**
     * A method that allows to close an open soft keyboard window if that is open.
     */
    private void closeKeyBoard() {
        // Only the focused view's window token can hide the soft keyboard, so nothing is done when
        // no view has focus.
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }  //closeKeyBoard

    /**
     * This function collects the current {@link android.app.Activity} of the
     * {@link EditCategoriesActivity}.
     *
     * @return Returns the current instance of the {@link Context} of this class.
     */
    @Override
    public Context getContext() {
        // Returns the activity itself, which the DataProvider reporter interface asks for.
        return this;
    }  //getContext
}  //EditCategoriesActivity
