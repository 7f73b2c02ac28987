package com.rensabex.whendo.ui;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.receivers.MyAppWidgetSmall;

import java.util.HashMap;
import java.util.List;

/**
 * The configuration screen for the {@link MyAppWidgetSmall MyAppWidgetSmall} AppWidget: account,
 * notebook, list and what a tap does (open the list or start a new task in it).
 */
public class MyAppWidgetConfigureActivitySmall extends AppCompatActivity implements View.OnClickListener {

    /**
     * Prefix of the per-widget preferences file that MyAppWidgetSmall reads. The widget id is
     * appended to it.
     */
    public static final String WIDGET_PREFS = "com.rensabex.whendo.MyAppWidgetConfigureActivitySmall.WidgetPrefs";

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String mAccounts[], mNotebooks[], mClickActions[];
    private Long mNotebooksIds[];
    private int mAccountIndex, mNotebookIndex, mListIndex, mClickActionIndex;
    private HashMap<Long, String> mNotebookIdMap = new HashMap<Long, String>();
    private HashMap<Long, List<Pair<Long, String>>> mNotebookListsMap =
            new HashMap<Long, List<Pair<Long, String>>>();
    private TextView mAccountTextView, mNotebookTextView, mListTextView, mClickActionTextView;

    @Override
    public void onCreate(Bundle icicle) {
        // "1" selects the light theme and anything else the dark one.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_theme", "1").equals("1")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else {
            setTheme(R.style.AppThemeDark_NoActionBar);
        }
        super.onCreate(icicle);

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid widget id there is nothing to configure.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onCancel();
            finish();
            return;
        }
        setContentView(R.layout.my_app_widget_configure_small);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up button is shown as a cancel icon, and pressing it cancels the configuration.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_action_cancel);

        findViewById(R.id.appwidget_small_option1).setOnClickListener(this);
        findViewById(R.id.appwidget_small_option2).setOnClickListener(this);
        findViewById(R.id.appwidget_small_option3).setOnClickListener(this);
        findViewById(R.id.appwidget_small_option4).setOnClickListener(this);
        mAccountTextView = findViewById(R.id.appwidget_small_option1_text);
        mNotebookTextView = findViewById(R.id.appwidget_small_option2_text);
        mListTextView = findViewById(R.id.appwidget_small_option3_text);
        mClickActionTextView = findViewById(R.id.appwidget_small_option4_text);

        // The accounts of the account manager, then the local account as the last entry.
        Account[] accounts = DataProvider.getAllAccounts(this);
        mAccounts = new String[accounts.length + 1];
        for (int i = 0; i < accounts.length; i++) {
            mAccounts[i] = accounts[i].name;
        }
        mAccounts[accounts.length] = getString(R.string.local_account);

        // Start on the account selected in the app, or the local account.
        SharedPreferences dbPrefs = getSharedPreferences("com.rensabex.whendo.HomeActivity.DbPrefs", MODE_PRIVATE);
        String dbName = dbPrefs.getString("DbSelAccnt", "localDb.db");
        String accountName = dbName.substring(0, dbName.length() - 3);
        mAccountIndex = accounts.length;
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].name.equals(accountName)) {
                mAccountIndex = i;
            }
        }
        setAccount(mAccountIndex);

        // Position 0 opens the list, any other starts a new task in it.
        mClickActions = getResources().getStringArray(R.array.widget_small_click_actions);
        mClickActionIndex = 0;
        mClickActionTextView.setText(mClickActions[0]);
    }

    /**
     * Loads the notebooks and lists of the account and selects its first notebook and list.
     */
    private void setAccount(int index) {
        mAccountIndex = index;
        mAccountTextView.setText(mAccounts[index]);
        DataProvider.populateWidgetListsFromDb(this, getAccountName(), mNotebookIdMap, mNotebookListsMap);
        // values() and keySet() of the same unmodified HashMap iterate in the same order, so
        // mNotebooks[i] is the name of the notebook with id mNotebooksIds[i].
        mNotebooks = mNotebookIdMap.values().toArray(new String[0]);
        mNotebooksIds = mNotebookIdMap.keySet().toArray(new Long[0]);
        setNotebook(mNotebooks.length > 0 ? 0 : -1);
    }

    private void setNotebook(int index) {
        mNotebookIndex = index;
        mNotebookTextView.setText(index >= 0 ? mNotebooks[index] : "");
        setList(index >= 0 ? 0 : -1);
    }

    private void setList(int index) {
        mListIndex = index;
        mListTextView.setText(index >= 0 ? getLists().get(index).second : "");
    }

    private List<Pair<Long, String>> getLists() {
        return mNotebookListsMap.get(mNotebooksIds[mNotebookIndex]);
    }

    /**
     * The account name as stored for the widget: "localDb" for the local account.
     */
    private String getAccountName() {
        return (mAccountIndex == mAccounts.length - 1) ? "localDb" : mAccounts[mAccountIndex];
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_configure, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onCancel();
            finish();
            return true;
        } else if (id == R.id.saveItem) {
            onOK();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Preference value "1" makes Back save the configuration. Any other value makes it cancel.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_back_button", "1").equals("1")) {
            onOK();
        } else {
            onCancel();
        }
        super.onBackPressed();
    }

    private void onOK() {
        // With no notebook or list there is nothing to point the widget at.
        if (mListIndex < 0) {
            onCancel();
            return;
        }

        SharedPreferences.Editor widgetPrefs = getSharedPreferences(WIDGET_PREFS + mAppWidgetId, MODE_PRIVATE).edit();
        widgetPrefs.putString("Account", getAccountName());
        widgetPrefs.putLong("Notebook", mNotebooksIds[mNotebookIndex]);
        widgetPrefs.putLong("List", getLists().get(mListIndex).first);
        widgetPrefs.putString("ClickAction", DataProvider.mOnClickList[mClickActionIndex]);
        widgetPrefs.apply();

        MyAppWidgetSmall.updateAppWidget(this, AppWidgetManager.getInstance(this), mAppWidgetId);

        // The widget host expects the same widget id back with RESULT_OK.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
    }

    private void onCancel() {
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        String[] items;
        int checked;
        int title;
        final int option = v.getId();
        if (option == R.id.appwidget_small_option1) {
            items = mAccounts;
            checked = mAccountIndex;
            title = R.string.choose_account;
        } else if (option == R.id.appwidget_small_option2) {
            items = mNotebooks;
            checked = mNotebookIndex;
            title = R.string.choose_notebook;
        } else if (option == R.id.appwidget_small_option3) {
            items = new String[0];
            if (mNotebookIndex >= 0) {
                List<Pair<Long, String>> lists = getLists();
                items = new String[lists.size()];
                for (int i = 0; i < lists.size(); i++) {
                    items[i] = lists.get(i).second;
                }
            }
            checked = mListIndex;
            title = R.string.choose_list;
        } else {
            items = mClickActions;
            checked = mClickActionIndex;
            title = R.string.choose_click_action;
        }

        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (option == R.id.appwidget_small_option1) {
                    if (item != mAccountIndex) {
                        setAccount(item);
                    }
                } else if (option == R.id.appwidget_small_option2) {
                    if (item != mNotebookIndex) {
                        setNotebook(item);
                    }
                } else if (option == R.id.appwidget_small_option3) {
                    setList(item);
                } else {
                    mClickActionIndex = item;
                    mClickActionTextView.setText(mClickActions[item]);
                }
                dialog.dismiss();
            }
        }).show();
    }
}
