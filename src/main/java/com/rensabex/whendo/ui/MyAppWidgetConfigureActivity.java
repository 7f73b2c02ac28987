/*
 * Lets the user configure one home-screen task widget: which account, notebook and list it shows,
 * how tasks are sorted, its theme, font size and six show/hide switches. onCreate reads the widget
 * id from the launching intent, loads the notebooks and lists of the account last chosen in the
 * app, and fills every option with a default. Each option row opens a single-choice dialog or
 * toggles a checkbox through onClick, changing shared fields that later choices read. onOK writes
 * those fields to a per-widget preferences file, redraws the widget and returns RESULT_OK;
 * onCancel returns RESULT_CANCELED, and the host then drops the widget.
 */
package com.rensabex.whendo.ui;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.receivers.MyAppWidget;

import java.util.HashMap;
import java.util.List;

/**
 * The configuration screen for the {@link MyAppWidget MyAppWidget} AppWidget.
 */
public class MyAppWidgetConfigureActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Base name of the per-widget preferences file; onOK appends the widget id, so widget 42 gets
     * its own file named this string followed by "42". The option constants below are the keys
     * inside that file.
     */
    public static final String WIDGET_PREFS = "com.rensabex.whendo.MyAppWidgetConfigureActivity.WidgetPrefs";
    public static final String WIDGET_OPTION_ACCOUNT = "Account";
    public static final String WIDGET_OPTION_NOTEBOOK = "Notebook";
    public static final String WIDGET_OPTION_LIST = "List";
    public static final String WIDGET_OPTION_SORT = "Sort";
    public static final String WIDGET_OPTION_THEME = "Theme";
    public static final String WIDGET_OPTION_FONT = "Font";
    public static final String WIDGET_OPTION_SHOW_SORT = "ShowSort";
    public static final String WIDGET_OPTION_SHOW_CHKBOX = "ShowChkBox";
    public static final String WIDGET_OPTION_SHOW_HEADER = "ShowHeader";
    public static final String WIDGET_OPTION_SHOW_COMPLETED = "ShowCompleted";
    public static final String WIDGET_OPTION_SHOW_WRAP = "ShowWrap";
    public static final String WIDGET_OPTION_SHOW_NOTES = "ShowNotes";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; onCreate closes the
     * screen when it does not.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String mAccountName, mNotebookName, mListName;
    private String mSortBy, mTheme, mFont;
    private TextView mAccountTextView, mNotebookTextView, mListTextView,
            mSortByTextView, mThemeTextView, mFontTextView;
    /**
     * Notebook id to notebook name for the current account, filled by
     * DataProvider.populateWidgetListsFromDb.
     */
    private HashMap<Long, String> mNotebookIdMap = new HashMap<Long, String>();
    /**
     * Notebook id to its lists as (list id, list name) pairs; mListIndex indexes into the pair
     * list of the selected notebook.
     */
    private HashMap<Long, List<Pair<Long, String>>> mNotebookListsMap =
            new HashMap<Long, List<Pair<Long, String>>>();
    /**
     * mNotebooks and mNotebooksIds are both copied from the same unchanged HashMap, whose values()
     * and keySet() iterate in the same order, so mNotebooks[i] is the name of the notebook with id
     * mNotebooksIds[i].
     */
    private String mAccounts[], mNotebooks[], mSortList[], mThemeList[], mFontList[];
    private Long mNotebooksIds[];
    /**
     * Index of the selected notebook in mNotebooks and of the selected list in that notebook's
     * pair list; both are -1 when the account has no notebooks.
     */
    private int mNotebookIndex, mListIndex;
    private CheckBox mSortByCheckBox, mShowChkBoxCheckBox, mShowHeaderCheckBox,
            mShowCompletedCheckBox, mWrapCheckBox, mNotesCheckBox;
    /**
     * Mirrors of the six checkboxes; onOK saves these fields, not the views.
     */
    private boolean mSortByChecked, mShowChkBoxChecked, mShowHeaderChecked,
            mShowCompletedChecked, mWrapChecked, mNotesChecked;

    /**
     * The dialog now open, or null; onClick checks it so a second tap cannot stack a second
     * dialog.
     */
    private AlertDialog mDialog = null;

    @Override
    public void onCreate(Bundle icicle) {
        //Get the current theme selected by the user to apply to the activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The app's theme preference: "1" picks the light theme, any other value the dark one.
        String theme = prefs.getString("prefs_list_theme", "1");

        if (theme.equals("1")) {
            // setTheme has to run before super.onCreate and setContentView, or the views are built
            // with the manifest theme.
            setTheme(R.style.AppTheme_NoActionBar);
        }
        else {
            setTheme(R.style.AppThemeDark_NoActionBar);
        }

        super.onCreate(icicle);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Returning RESULT_CANCELED lets the host discard the widget it added without an id to
            // configure.
            onCancel();
            finish();
            return;
        }

        setContentView(R.layout.my_app_widget_configure);

        // set a Toolbar to replace the ActionBar compatible.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up button works as Cancel; onOptionsItemSelected handles it as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);    //Enable up button
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_action_cancel);    //Set the home/up indicator icon to Cancel.
        if (theme.equals("1")) {
            // Only the light theme gets the accent-coloured toolbar; the dark theme keeps the
            // style's own colour.
            getSupportActionBar().setBackgroundDrawable(new
                    ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null)));
        }

        // All twelve option rows share this activity as listener; onClick tells them apart by view
        // id.
        findViewById(R.id.appwidget_configure_option1).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option2).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option3).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option4).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option5).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option6).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option7).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option8).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option9).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option10).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option11).setOnClickListener(this);
        findViewById(R.id.appwidget_configure_option12).setOnClickListener(this);

        // Initialize the widget account to the account selected in the app, or the local account db.
        SharedPreferences dbPrefs = getSharedPreferences("com.rensabex.whendo.HomeActivity.DbPrefs", MODE_PRIVATE);
        // The app keeps the selected account as a database file name; dropping its last three
        // characters removes the ".db" suffix, so "localDb.db" becomes "localDb".
        String defDbName = dbPrefs.getString("DbSelAccnt", "localDb.db");
        mAccountName = defDbName.substring(0, defDbName.length() - 3);
        DataProvider.populateWidgetListsFromDb(this, mAccountName, mNotebookIdMap, mNotebookListsMap);
        // "localDb.db".substring(0, 7) is "localDb", the database name of the local account; it is
        // shown as the localized local-account label, and onOK maps that label back.
        if (mAccountName.equals("localDb.db".substring(0, 7))) {
            mAccountName = getString(R.string.local_account);
        }

        mAccountTextView = findViewById(R.id.appwidget_configure_option1_text);
        mAccountTextView.setText(mAccountName);

        mNotebookTextView = findViewById(R.id.appwidget_configure_option2_text);
        mListTextView = findViewById(R.id.appwidget_configure_option3_text);
        mSortByTextView = findViewById(R.id.appwidget_configure_option4_text);

        // Get all stored accounts in accounts manager and add the local account.
        mAccounts = getAllAccounts();
        // Empty arrays are the defaults so the notebook dialog has items to show even when the
        // account has no notebooks.
        mNotebooks = new String[0];
        mNotebooksIds = new Long[0];
        if (mNotebookIdMap.size() > 0) {
            // toArray fills a new array of the needed size because the passed-in array has length
            // zero.
            mNotebooks = mNotebookIdMap.values().toArray(mNotebooks);
            mNotebooksIds = mNotebookIdMap.keySet().toArray(mNotebooksIds);

            mNotebookName = mNotebooks[0];
            mNotebookIndex = 0;
            // Defaults to the first notebook and its first list, with due date as the sort option.
            mListName = mNotebookListsMap.get(mNotebooksIds[0]).get(0).second;
            mListIndex = 0;
            mNotebookTextView.setText(mNotebookName);
            mListTextView.setText(mListName);
            mSortBy = getString(R.string.str_duedate);
            mSortByTextView.setText(mSortBy);
        }
        else {
            // No notebooks: the selections stay empty and the indexes -1, which makes onOK cancel
            // instead of saving.
            mNotebookName = "";
            mListName = "";
            mSortBy = "";
            mNotebookIndex = -1;
            mListIndex = -1;
            mNotebookTextView.setText("");
            mListTextView.setText("");
            mSortByTextView.setText("");
        }

        mSortList = getResources().getStringArray(R.array.sort_by_options);

        mThemeList = getResources().getStringArray(R.array.theme);
        // Fixed defaults for a new widget: dark theme, small font, the first five switches on and
        // notes off.
        mTheme = getString(R.string.str_dark);
        mThemeTextView = findViewById(R.id.appwidget_configure_option5_text);
        mThemeTextView.setText(mTheme);

        mFontList = getResources().getStringArray(R.array.font_size);
        mFont = getString(R.string.str_small);
        mFontTextView = findViewById(R.id.appwidget_configure_option10_text);
        mFontTextView.setText(mFont);

        mSortByCheckBox = findViewById(R.id.appwidget_configure_option6_chk);
        mSortByChecked = true;
        mSortByCheckBox.setChecked(mSortByChecked);

        mShowChkBoxCheckBox = findViewById(R.id.appwidget_configure_option7_chk);
        mShowChkBoxChecked = true;
        mShowChkBoxCheckBox.setChecked(mShowChkBoxChecked);

        mShowHeaderCheckBox = findViewById(R.id.appwidget_configure_option8_chk);
        mShowHeaderChecked = true;
        mShowHeaderCheckBox.setChecked(mShowHeaderChecked);

        mShowCompletedCheckBox = findViewById(R.id.appwidget_configure_option9_chk);
        mShowCompletedChecked = true;
        mShowCompletedCheckBox.setChecked(mShowCompletedChecked);

        mWrapCheckBox = findViewById(R.id.appwidget_configure_option11_chk);
        mWrapChecked = true;
        mWrapCheckBox.setChecked(mWrapChecked);

        mNotesCheckBox = findViewById(R.id.appwidget_configure_option12_chk);
        mNotesChecked = false;
        mNotesCheckBox.setChecked(mNotesChecked);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The base call restores the checkbox views' checked state from the saved bundle after
        // onCreate set the defaults; copying it back keeps the boolean fields, which onOK saves,
        // in step with the views.
        super.onRestoreInstanceState(savedInstanceState);

        mSortByChecked = mSortByCheckBox.isChecked();
        mShowChkBoxChecked = mShowChkBoxCheckBox.isChecked();
        mShowHeaderChecked = mShowHeaderCheckBox.isChecked();
        mShowCompletedChecked = mShowCompletedCheckBox.isChecked();
        mWrapChecked = mWrapCheckBox.isChecked();
        mNotesChecked = mNotesCheckBox.isChecked();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.widget_configure, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // super.onBackPressed goes straight to the base class, so the up button always cancels
            // whatever the back-button preference says.
            onCancel();
            super.onBackPressed();
            return true;
        }
        else if (id == R.id.saveItem) {
            // onOK sets the result itself, saving or cancelling, before finish returns it to the
            // host.
            onOK();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //Get the current functionality for the back button selected by the user.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The user's back-button preference: "1" saves the configuration on back, any other value
        // discards it.
        String funct = prefs.getString("prefs_list_back_button", "1");

        if (funct.equals("1")) {
            onOK();
        }
        else {
            onCancel();
        }

        // The base behaviour finishes the activity after the result has been set.
        super.onBackPressed();
    }

    private void onOK() {
        // Without a notebook and a list there is nothing for the widget to show, so the
        // configuration is cancelled instead of saved.
        if ((mNotebookName.isEmpty()) || (mListName.isEmpty())) {
            onCancel();
        }
        else {
            // update shared preferences.
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            String accntName = mAccountName;
            if (accntName.equals(getString(R.string.local_account))) {
                // Stores the database name, "localDb", not the localized label, matching what
                // onCreate reads from the app's own preferences.
                accntName = "localDb.db".substring(0, 7);
            }

            SharedPreferences.Editor widgetPrefs = getSharedPreferences(
                    WIDGET_PREFS + mAppWidgetId, MODE_PRIVATE).edit();

            widgetPrefs.putString(WIDGET_OPTION_ACCOUNT, accntName);
            // The notebook and list are saved by id, not by name: mNotebookIndex picks the id in
            // mNotebooksIds, and mListIndex picks the pair whose first member is the list id.
            widgetPrefs.putLong(WIDGET_OPTION_NOTEBOOK, mNotebooksIds[mNotebookIndex]);
            widgetPrefs.putLong(WIDGET_OPTION_LIST, mNotebookListsMap.get(
                    mNotebooksIds[mNotebookIndex]).get(mListIndex).first);

            // A label missing from the full sort list falls back to position 0.
            int sortIndex = getIndex(mSortList, mSortBy);
            if (sortIndex < 0) sortIndex = 0;
            // Stores the DataProvider entry at the same position as the chosen label, so each
            // displayed resource array and its DataProvider array have to list their items in the
            // same order.
            widgetPrefs.putString(WIDGET_OPTION_SORT, DataProvider.mSortByList[sortIndex]);

            // Theme and font use the same position mapping, without a fallback for a missing
            // label.
            widgetPrefs.putString(WIDGET_OPTION_THEME,
                    DataProvider.mThemeList[getIndex(mThemeList, mTheme)]);
            widgetPrefs.putString(WIDGET_OPTION_FONT,
                    DataProvider.mFontList[getIndex(mFontList, mFont)]);

            widgetPrefs.putBoolean(WIDGET_OPTION_SHOW_SORT, mSortByChecked);
            widgetPrefs.putBoolean(WIDGET_OPTION_SHOW_CHKBOX, mShowChkBoxChecked);
            widgetPrefs.putBoolean(WIDGET_OPTION_SHOW_HEADER, mShowHeaderChecked);
            widgetPrefs.putBoolean(WIDGET_OPTION_SHOW_COMPLETED, mShowCompletedChecked);
            widgetPrefs.putBoolean(WIDGET_OPTION_SHOW_WRAP, mWrapChecked);
            widgetPrefs.putBoolean(WIDGET_OPTION_SHOW_NOTES, mNotesChecked);

            // apply writes the file in the background; the edits are already in memory, so the
            // widget update below reads them.
            widgetPrefs.apply();

            //Make widget appear with the new selection.
            MyAppWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original app widget Id
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // The host expects the widget id back in a RESULT_OK intent before it places the
            // configured widget.
            setResult(RESULT_OK, resultValue);
        }
    }

    private void onCancel() {
        setResult(RESULT_CANCELED);
    }

    private String[] getAllAccounts() {
        // The device accounts come first and the local account last, so two device accounts give a
        // three-entry array.
        Account[] accounts = DataProvider.getAllAccounts(this);

        String[] accntList = new String[accounts.length + 1];

        // Add account name from account manager.
        for (int i = 0; i < accounts.length; i++) {
            accntList[i] = accounts[i].name;
        }

        // Add local account option.
        accntList[accounts.length] = this.getString(R.string.local_account);

        return accntList;
    }

    /**
     * Linear search by equals; -1 when the item is absent, which single-choice dialogs treat as
     * "nothing checked".
     */
    private int getIndex(String list[], String item) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(item)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onClick(View v) {
        // Ignores taps on other rows while a dialog is open; each dialog's item handler clears
        // mDialog once a choice is made.
        if ((mDialog != null) && (mDialog.isShowing())) {
            return;
        }

        switch (v.getId()) {
            case R.id.appwidget_configure_option1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.choose_account);

                // -1 if the current name is not in the account list; the dialog then opens with
                // nothing checked.
                int index = getIndex(mAccounts, mAccountName);

                builder.setSingleChoiceItems(mAccounts, index , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Choosing the account already selected only closes the dialog; a new
                        // account reloads its notebooks and resets notebook, list and sort to
                        // their first or default values.
                        if (!mAccountName.equals(mAccounts[item])) {
                            mAccountName = mAccounts[item];
                            mAccountTextView.setText(mAccountName);

                            String accntName = mAccountName;
                            if (accntName.equals(getString(R.string.local_account))) {
                                accntName = "localDb.db".substring(0, 7);
                            }

                            // Loads the maps with the database name, so the local-account label is
                            // mapped back to "localDb" first.
                            DataProvider.populateWidgetListsFromDb(MyAppWidgetConfigureActivity.this, accntName,
                                    mNotebookIdMap, mNotebookListsMap);
                            if (mNotebookIdMap.size() > 0) {
                                mNotebooks = mNotebookIdMap.values().toArray(new String[0]);
                                mNotebooksIds = mNotebookIdMap.keySet().toArray(new Long[0]);

                                mNotebookName = mNotebooks[0];
                                mNotebookIndex = 0;
                                mListName = mNotebookListsMap.get(mNotebooksIds[0]).get(0).second;
                                mListIndex = 0;
                                mNotebookTextView.setText(mNotebookName);
                                mListTextView.setText(mListName);
                            }
                            else {
                                mNotebooks = new String[0];
                                mNotebooksIds = new Long[0];
                                mNotebookName = "";
                                mListName = "";
                                mNotebookIndex = -1;
                                mListIndex = -1;
                                mNotebookTextView.setText("");
                                mListTextView.setText("");
                            }

                            mSortBy = getString(R.string.str_duedate);
                            mSortByTextView.setText(mSortBy);
                        }

                        dialog.dismiss();
                        mDialog = null;
                    }
                });

                mDialog = builder.create();
                mDialog.show();
                break;

            case R.id.appwidget_configure_option2:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.choose_notebook);

                builder.setSingleChoiceItems(mNotebooks, mNotebookIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // A new notebook resets the list to that notebook's first list and the
                        // sort to due date, because the old list index belongs to the previous
                        // notebook.
                        if (mNotebookIndex != item) {
                            mNotebookName = mNotebooks[item];
                            mNotebookIndex = item;
                            mNotebookTextView.setText(mNotebookName);

                            mListName = mNotebookListsMap.get(mNotebooksIds[item]).get(0).second;
                            mListIndex = 0;
                            mListTextView.setText(mListName);

                            mSortBy = getString(R.string.str_duedate);
                            mSortByTextView.setText(mSortBy);
                        }

                        dialog.dismiss();
                        mDialog = null;
                    }
                });

                mDialog = builder.create();
                mDialog.show();
                break;

            case R.id.appwidget_configure_option3:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.choose_list);

                String[] lists = new String[0];
                // List names are shown for the selected notebook only; with no notebooks loaded
                // the dialog has no items and nothing checked.
                if (mNotebookListsMap.size() > 0) {
                    List<Pair<Long, String>> pairList = mNotebookListsMap.get(mNotebooksIds[mNotebookIndex]);
                    lists = new String[pairList.size()];
                    for (int i = 0; i < pairList.size(); i++) {
                        lists[i] = pairList.get(i).second;
                    }
                }
                else {
                    mListIndex = -1;
                }

                // The item handler needs an effectively final copy of the array that was built for
                // this dialog.
                final String[] finalLists = lists;

                builder.setSingleChoiceItems(lists, mListIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (mListIndex != item) {
                            mListName = finalLists[item];
                            mListIndex = item;
                            mListTextView.setText(mListName);

                            // Pick a sort option that fits the position of the selected list.
                            String defaultStr = getString(R.string.str_default);
                            // The list position limits the sort choice: position 0 allows only
                            // order or due date, position 1 only Default, and positions 2 and up
                            // anything but Default. For example, a sort of Default changes to
                            // order when list 3 is picked.
                            if (item > 1) {
                                if (mSortBy.equals(defaultStr)) {
                                    mSortBy = getString(R.string.str_order);
                                }
                            }
                            else if (item == 1) {
                                if (!mSortBy.equals(defaultStr)) {
                                    mSortBy = defaultStr;
                                }
                            }
                            else {
                                String dueStr = getString(R.string.str_duedate);
                                // At position 0 a sort that is neither due date nor order, such as
                                // Default, changes to due date.
                                if (!mSortBy.equals(dueStr) && !mSortBy.equals(getString(R.string.str_order))) {
                                    mSortBy = dueStr;
                                }
                            }

                            mSortByTextView.setText(mSortBy);
                        }

                        dialog.dismiss();
                        mDialog = null;
                    }
                });

                mDialog = builder.create();
                mDialog.show();
                break;

            case R.id.appwidget_configure_option4:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.sort_by);

                String defaultStr = getString(R.string.str_default);

                final String[] sortList;
                int idx = 0;
                // The choices offered follow the same rule as the list dialog: Default alone if
                // the sort is Default, order and due date for list 0, the full resource list
                // otherwise.
                if (mSortBy.equals(defaultStr)) {
                    sortList = new String[1];
                    sortList[0] = defaultStr;
                }
                else if (!mSortBy.isEmpty()) {
                    if (mListIndex == 0) {
                        sortList = new String[2];
                        sortList[0] = getString(R.string.str_order);
                        sortList[1] = getString(R.string.str_duedate);
                    }
                    else {
                        sortList = mSortList;
                    }

                    idx = getIndex(sortList, mSortBy);
                }
                else {
                    sortList = new String[0];
                    idx = -1;
                }

                builder.setSingleChoiceItems(sortList, idx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // sortList is the array built above, so item indexes into the same choices
                        // the dialog shows.
                        if (!mSortBy.equals(sortList[item])) {
                            mSortBy = sortList[item];
                            mSortByTextView.setText(mSortBy);
                        }

                        dialog.dismiss();
                        mDialog = null;
                    }
                });

                mDialog = builder.create();
                mDialog.show();
                break;

            case R.id.appwidget_configure_option5:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.prefs_theme);

                index = getIndex(mThemeList, mTheme);

                builder.setSingleChoiceItems(mThemeList, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (!mTheme.equals(mThemeList[item])) {
                            mTheme = mThemeList[item];
                            mThemeTextView.setText(mTheme);
                        }

                        dialog.dismiss();
                        mDialog = null;
                    }
                });

                mDialog = builder.create();
                mDialog.show();
                break;

            case R.id.appwidget_configure_option6:
                // Each switch row toggles its field and sets the checkbox to match, so a tap on
                // the row flips the switch.
                mSortByChecked = !mSortByChecked;
                mSortByCheckBox.setChecked(mSortByChecked);
                break;

            case R.id.appwidget_configure_option7:
                mShowChkBoxChecked = !mShowChkBoxChecked;
                mShowChkBoxCheckBox.setChecked(mShowChkBoxChecked);
                break;

            case R.id.appwidget_configure_option8:
                mShowHeaderChecked = !mShowHeaderChecked;
                mShowHeaderCheckBox.setChecked(mShowHeaderChecked);
                break;

            case R.id.appwidget_configure_option9:
                mShowCompletedChecked = !mShowCompletedChecked;
                mShowCompletedCheckBox.setChecked(mShowCompletedChecked);
                break;

            case R.id.appwidget_configure_option10:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.prefs_font_size);

                index = getIndex(mFontList, mFont);

                builder.setSingleChoiceItems(mFontList, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Picking the font already chosen only closes the dialog.
                        if (!mFont.equals(mFontList[item])) {
                            mFont = mFontList[item];
                            mFontTextView.setText(mFont);
                        }

                        dialog.dismiss();
                        mDialog = null;
                    }
                });

                mDialog = builder.create();
                mDialog.show();
                break;

            case R.id.appwidget_configure_option11:
                mWrapChecked = !mWrapChecked;
                mWrapCheckBox.setChecked(mWrapChecked);
                break;

            case R.id.appwidget_configure_option12:
                // Notes start off in onCreate, so the first tap turns them on.
                mNotesChecked = !mNotesChecked;
                mNotesCheckBox.setChecked(mNotesChecked);
                break;
        }
    }
}
