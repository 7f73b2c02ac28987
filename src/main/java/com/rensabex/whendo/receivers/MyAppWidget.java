/*
 * Draws the list home-screen widget and handles taps on its rows. Each widget's settings live in a
 * SharedPreferences file named by a fixed prefix plus the widget id, and updateAppWidget reads
 * that file to build the RemoteViews. It binds the list to ListViewWidgetService and sets up the
 * header, add-button and row taps. Row taps come back to this class as a private broadcast, which
 * onReceive hands to performAction; that opens a category or marks a note, then calls
 * updateWidgets for the widgets of that account. onDeleted removes the settings file of each
 * deleted widget.
 */
package com.rensabex.whendo.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.services.ListViewWidgetService;
import com.rensabex.whendo.services.NotificationService;
import com.rensabex.whendo.ui.HomeActivity;
import com.rensabex.whendo.util.ArrayUtility;

import java.util.ArrayList;
import java.util.List;

public class MyAppWidget extends AppWidgetProvider {
    /**
     * Prefix of each widget's settings file; the widget id is appended, so widget 7 reads the
     * prefix followed by "7".
     */
    private static final String WIDGET_PREFS_NAME = "com.rensabex.whendo.MyAppWidgetConfigureActivity.WidgetPrefs";
    /**
     * Action of the row-tap broadcast; onReceive compares against it to tell row taps from the
     * standard widget broadcasts.
     */
    private static final String MY_WIDGET_MESSAGE = "com.rensabex.whendo.util.MyAppWidget.MESSAGE";

    /**
     * The WIDGET_ITEM_* keys name the extras that performAction reads from a row tap: the item id,
     * the item type (1 for a category) and the marked flag.
     */
    public static final String WIDGET_ITEM_ID = "WItemId";
    public static final String WIDGET_ITEM_TYPE = "WItemType";
    public static final String WIDGET_ITEM_MARKED = "WItemMark";

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS_NAME + appWidgetId,
                Context.MODE_PRIVATE);
        // An empty account means the widget has not been configured, so only the list binding and
        // empty view below are applied.
        String account = prefs.getString("Account", "");

        Intent serviceIntent = new Intent(context, ListViewWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching ignores extras, so the intent is written into its own data URI; this
        // makes it differ per widget id and keeps widgets from sharing one list adapter.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);
        remoteViews.setRemoteAdapter(R.id.notesList, serviceIntent);
        // noNotesText is shown in place of the list while the adapter has no rows.
        remoteViews.setEmptyView(R.id.notesList, R.id.noNotesText);

        if (!account.isEmpty()) {
            Intent notiIntent = new Intent(context, MyAppWidget.class);
            notiIntent.setAction(MY_WIDGET_MESSAGE);
            notiIntent.putExtra("NotiAcct", account);
            notiIntent.setData(Uri.parse(notiIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Android merges this template with each row's fill-in intent, so a tap broadcasts
            // MY_WIDGET_MESSAGE with the account plus that row's item extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setPendingIntentTemplate(R.id.notesList, pendingIntent);

            String theme = prefs.getString("Theme", "");
            // Only the first entry of mThemeList gives the light look; any other value, including
            // a missing one read as "", gets the dark colors.
            boolean lightTheme = DataProvider.mThemeList[0].equals(theme);
            // The two grays swap roles: the lighter one is the background of a light widget and
            // the divider color of a dark one.
            int light = ResourcesCompat.getColor(context.getResources(), R.color.icon_widget_light_gray, null);
            int dark = ResourcesCompat.getColor(context.getResources(), R.color.icon_widget_dark_gray, null);
            if (lightTheme) {
                remoteViews.setInt(R.id.widgetMain, "setBackgroundColor", light);
                remoteViews.setInt(R.id.widget_divider, "setBackgroundColor", dark);
                remoteViews.setInt(R.id.widget_divider2, "setBackgroundColor", dark);
                remoteViews.setTextColor(R.id.widgetHeaderText, Color.BLACK);
                remoteViews.setTextColor(R.id.sortText, Color.BLACK);
                remoteViews.setTextColor(R.id.noNotesText, Color.BLACK);
                remoteViews.setImageViewResource(R.id.widgetHeaderButton, R.mipmap.plus_light);
                remoteViews.setInt(R.id.widgetHeaderButton, "setBackgroundResource",
                        R.drawable.widget_item_background_light);
            } else {
                remoteViews.setInt(R.id.widgetMain, "setBackgroundColor", dark);
                remoteViews.setInt(R.id.widget_divider, "setBackgroundColor", light);
                remoteViews.setInt(R.id.widget_divider2, "setBackgroundColor", light);
                remoteViews.setTextColor(R.id.widgetHeaderText, Color.WHITE);
                remoteViews.setTextColor(R.id.sortText, Color.WHITE);
                remoteViews.setTextColor(R.id.noNotesText, Color.WHITE);
                remoteViews.setImageViewResource(R.id.widgetHeaderButton, R.mipmap.plus);
                remoteViews.setInt(R.id.widgetHeaderButton, "setBackgroundResource",
                        R.drawable.widget_item_background_dark);
            }

            String font = prefs.getString("Font", DataProvider.mFontList[0]);
            // The first entry of mFontList gives a 16 sp header and 12 sp sort text; any other
            // Font value makes both 2 sp larger.
            boolean defaultFont = DataProvider.mFontList[0].equals(font);
            // setTextViewTextSize with a unit exists only from API 16, so older releases call
            // TextView.setTextSize(float) by name, which also takes sp.
            if (Build.VERSION.SDK_INT >= 16) {
                if (defaultFont) {
                    remoteViews.setTextViewTextSize(R.id.widgetHeaderText, TypedValue.COMPLEX_UNIT_SP,
                            16f);
                    remoteViews.setTextViewTextSize(R.id.sortText, TypedValue.COMPLEX_UNIT_SP,
                            12f);
                } else {
                    remoteViews.setTextViewTextSize(R.id.widgetHeaderText, TypedValue.COMPLEX_UNIT_SP,
                            18f);
                    remoteViews.setTextViewTextSize(R.id.sortText, TypedValue.COMPLEX_UNIT_SP,
                            14f);
                }
            } else {
                if (defaultFont) {
                    remoteViews.setFloat(R.id.widgetHeaderText, "setTextSize", 16f);
                    remoteViews.setFloat(R.id.sortText, "setTextSize", 12f);
                } else {
                    remoteViews.setFloat(R.id.widgetHeaderText, "setTextSize", 18f);
                    remoteViews.setFloat(R.id.sortText, "setTextSize", 14f);
                }
            }

            // List ids -2 and -1 pick the titles R.string.tasks_completed_list and
            // R.string.tasks_duedate_list; any other value is looked up as a category id.
            long catId = prefs.getLong("List", 0);
            long nbId = prefs.getLong("Notebook", 0);
            boolean showHeader = prefs.getBoolean("ShowHeader", true);
            if (showHeader) {
                if (catId == -2) {
                    remoteViews.setTextViewText(R.id.widgetHeaderText,
                            context.getString(R.string.tasks_completed_list));
                } else if (catId == -1) {
                    remoteViews.setTextViewText(R.id.widgetHeaderText,
                            context.getString(R.string.tasks_duedate_list));
                } else {
                    DataProvider provider = DataProvider.getInstance();
                    // If there is no provider instance, or it does not hold this account, the name
                    // comes from the static lookup through the context; otherwise the provider
                    // looks it up by notebook id and category id.
                    if (provider == null || !provider.isAccount(account)) {
                        String catName = DataProvider.getCategoryName(context, catId, account);
                        remoteViews.setTextViewText(R.id.widgetHeaderText, catName);
                    } else {
                        String catName = provider.getCategoryName(nbId, catId);
                        remoteViews.setTextViewText(R.id.widgetHeaderText, catName);
                    }
                }
            } else {
                // Hiding the header also hides the divider below it.
                remoteViews.setViewVisibility(R.id.widgetHeader, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_divider, View.GONE);
            }
            String sortby = prefs.getString("Sort", DataProvider.mSortByList[0]);
            boolean showSort = prefs.getBoolean("ShowSort", true);
            // List -2 never shows the sort label.
            if (catId != -2 && showSort) {
                String[] sortByOptions = context.getResources().getStringArray(R.array.sort_by_options);
                String sortName = sortByOptions[0];
                boolean validSort = false;
                // mSortByList holds the stored keys and sort_by_options holds the shown labels at
                // the same indexes, so the two arrays must stay aligned; a stored key at index 2
                // shows label 2.
                for (int i = 0; i < DataProvider.mSortByList.length; i++) {
                    if (DataProvider.mSortByList[i].equals(sortby)) {
                        sortName = sortByOptions[i];
                        validSort = true;
                        break;
                    }
                }
                // An unknown stored key keeps label 0 and is overwritten in the preferences with
                // key 0, so later reads find a match.
                if (!validSort) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Sort", DataProvider.mSortByList[0]);
                    editor.apply();
                }
                remoteViews.setTextViewText(R.id.sortText,
                        context.getString(R.string.sort_by) + ": " + sortName);
            } else {
                remoteViews.setViewVisibility(R.id.sortText, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_divider2, View.GONE);
            }
            Intent headerIntent = new Intent(context, HomeActivity.class);
            headerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            headerIntent.putExtra("NotiMode", true);
            headerIntent.putExtra("NotiAcct", account);
            headerIntent.putExtra("NotiNbID", nbId);
            headerIntent.putExtra("NotiCatID", catId);
            headerIntent.putExtra("NotiNew", false);
            // Widget 42 gets actions "42-1" and "42-2", which keeps its header and add-button
            // PendingIntents apart from each other and from other widgets; with request code 0 and
            // FLAG_UPDATE_CURRENT, equal intents would share one PendingIntent and overwrite each
            // other's extras.
            headerIntent.setAction(appWidgetId + "-1");
            remoteViews.setOnClickPendingIntent(R.id.widgetHeader, PendingIntent.getActivity(context,
                    0, headerIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent newNoteIntent = new Intent(context, HomeActivity.class);
            newNoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newNoteIntent.putExtra("NotiMode", true);
            newNoteIntent.putExtra("NotiAcct", account);
            newNoteIntent.putExtra("NotiNbID", nbId);
            newNoteIntent.putExtra("NotiCatID", catId);
            // NotiNew true is the only extra that differs from the header intent.
            newNoteIntent.putExtra("NotiNew", true);
            newNoteIntent.setAction(appWidgetId + "-2");
            remoteViews.setOnClickPendingIntent(R.id.widgetHeaderButton, PendingIntent.getActivity(context,
                    0, newNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Also runs for unconfigured widgets, which then show the bare layout.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    private void performAction(Context context, Intent intent) {
        // A broadcast without the account extra is dropped.
        String account = intent.getStringExtra("NotiAcct");
        if (account == null) {
            return;
        }
        // The type defaults to 1, so a tap without a type is treated as a category.
        int type = intent.getIntExtra(MyAppWidget.WIDGET_ITEM_TYPE, 1);
        boolean category = (type == 1);
        long id = intent.getLongExtra(MyAppWidget.WIDGET_ITEM_ID, 0);
        // Id 0 means there is no item, so the tap is ignored.
        if (id == 0) {
            return;
        }
        if (category) {
            Intent newIntent = new Intent(context, HomeActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("NotiMode", true);
            newIntent.putExtra("NotiAcct", account);
            newIntent.putExtra("NotiID", id);
            context.startActivity(newIntent);
        } else {
            boolean marked = intent.getBooleanExtra(MyAppWidget.WIDGET_ITEM_MARKED, false);
            // The note is marked through the static DataProvider calls when no provider instance
            // holds this account; otherwise the provider marks it.
            DataProvider provider = DataProvider.getInstance();
            if (provider == null || !provider.isAccount(account)) {
                DataProvider.markNote(context.getApplicationContext(), id, account, marked);
                // When marked is false, the note's stored notification id is read; a nonzero id
                // cancels the notification tagged with the note id and stores 0 back.
                if (!marked) {
                    int notificationId = DataProvider.getTimestampNote(context.getApplicationContext(),
                            id, account);
                    if (notificationId != 0) {
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(String.valueOf(id), notificationId);
                        DataProvider.timestampNote(context.getApplicationContext(), id, account, 0);
                    }
                }
            } else {
                provider.markNote(id, marked);
            }
            // Reloads the list data of this account's widgets only, without rebuilding their
            // layouts.
            MyAppWidget.updateWidgets(intent, context.getApplicationContext(), account, false);
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("prefs_chk_status_bar", false)) {
                NotificationService.createStatusBarNotification(context.getApplicationContext());
            }
        }
    }

    /**
     * filter keeps only the widgets whose Account equals it, and null keeps all; forceUpdate
     * rebuilds each widget's RemoteViews before the list data is marked changed, and that mark
     * makes the list services reload their rows.
     */
    public static void updateWidgets(Intent intent, Context context, String filter, boolean forceUpdate) {
        int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        // The widget id from the intent is used only when the manager reports no widgets of this
        // provider.
        if (intent != null) {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidget.class));
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                if (filter != null) {
                    List<Integer> appWidgetIdList = new ArrayList<>(appWidgetIds.length);
                    for (int appWidgetId: appWidgetIds) {
                        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS_NAME + appWidgetId,
                                Context.MODE_PRIVATE);
                        String account = prefs.getString("Account", "");
                        if (filter.equals(account)) {
                            appWidgetIdList.add(appWidgetId);
                        }
                    }
                    // A filter that matches no widget leaves an empty array, so no widget is
                    // rebuilt.
                    appWidgetIds = ArrayUtility.convertIntegerToInt(appWidgetIdList.toArray(new Integer[0]));
                }
                if (forceUpdate) {
                    // There may be multiple widgets active, so update all
                    for (int appWidgetId : appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                    }
                }
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.notesList);
            } else if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                if (forceUpdate) {
                    updateAppWidget(context, appWidgetManager, widgetId);
                }
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.notesList);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action fails equalsIgnoreCase and goes to the standard dispatch.
        if (MY_WIDGET_MESSAGE.equalsIgnoreCase(intent.getAction())) {
            this.performAction(context, intent);
        } else {
            // AppWidgetProvider turns the standard widget broadcasts into onUpdate, onDeleted and
            // its other callbacks.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context.getApplicationContext(), appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // deleteSharedPreferences exists only from API 24, so older releases clear the file's
            // contents instead.
            if (Build.VERSION.SDK_INT >= 24) {
                context.deleteSharedPreferences(WIDGET_PREFS_NAME + appWidgetId);
            } else {
                SharedPreferences.Editor editor = context.getSharedPreferences(WIDGET_PREFS_NAME + appWidgetId,
                        0).edit();
                editor.clear();
                editor.apply();
            }
        }
    }
}
