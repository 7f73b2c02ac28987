/*
 * Draws the small widget: an icon and one label naming the configured list. Tapping the icon opens
 * the app with NotiNew false or true, chosen by the widget's ClickAction setting. Its settings
 * files use their own prefix plus the widget id, separate from the list widget's files.
 * updateWidgets rebuilds every instance, or only those of one account, and onDeleted removes the
 * settings file of each deleted widget.
 */
package com.rensabex.whendo.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.ui.HomeActivity;
import com.rensabex.whendo.util.ArrayUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidgetSmall extends AppWidgetProvider {
    /**
     * The widget id is appended to this prefix to form the widget's settings file name.
     */
    private static final String WIDGET_PREFS_NAME = "com.rensabex.whendo.MyAppWidgetConfigureActivitySmall.WidgetPrefs";

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS_NAME + appWidgetId,
                Context.MODE_PRIVATE);
        String account = prefs.getString("Account", "");

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.my_app_widget_small);
        // An unconfigured widget (empty account) gets the bare layout, with no label text and no
        // tap action.
        if (!account.isEmpty()) {
            String onclick = prefs.getString("ClickAction", DataProvider.mOnClickList[0]);
            // Only the first mOnClickList entry is the default action; any other value sends
            // NotiNew true and puts "+ " before the label.
            boolean defaultAction = DataProvider.mOnClickList[0].equals(onclick);
            long catId = prefs.getLong("List", 0);
            long noteBookId = prefs.getLong("Notebook", 0);
            // Ids -2 and -1 pick the fixed list titles; other ids are looked up as category names.
            if (catId == -2) {
                remoteViews.setTextViewText(R.id.widget_label,
                        (defaultAction ? "" : "+ ") + context.getString(R.string.tasks_completed_list));
            } else if (catId == -1) {
                remoteViews.setTextViewText(R.id.widget_label,
                        (defaultAction ? "" : "+ ") + context.getString(R.string.tasks_duedate_list));
            } else {
                String catName;
                DataProvider provider = DataProvider.getInstance();
                // If there is no provider instance, or it does not hold this account, the static
                // lookup through the context is used.
                if (provider == null || !provider.isAccount(account)) {
                    catName = DataProvider.getCategoryName(context, catId, account);
                } else {
                    catName = provider.getCategoryName(noteBookId, catId);
                }
                remoteViews.setTextViewText(R.id.widget_label, (defaultAction ? "" : "+ ") + catName);
            }

            Intent newNoteIntent = new Intent(context, HomeActivity.class);
            newNoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newNoteIntent.putExtra("NotiMode", true);
            newNoteIntent.putExtra("NotiAcct", account);
            newNoteIntent.putExtra("NotiNbID", noteBookId);
            newNoteIntent.putExtra("NotiCatID", catId);
            if (defaultAction) {
                newNoteIntent.putExtra("NotiNew", false);
                // The action string differs per widget and per tap kind, "5-1" or "5-2" for widget
                // 5, so each widget keeps its own PendingIntent even with request code 0 and
                // FLAG_UPDATE_CURRENT.
                newNoteIntent.setAction(appWidgetId + "-1");
            } else {
                newNoteIntent.putExtra("NotiNew", true);
                newNoteIntent.setAction(appWidgetId + "-2");
            }
            remoteViews.setOnClickPendingIntent(R.id.widget_icon, PendingIntent.getActivity(context,
                    0, newNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Unlike the list widget, every matched widget is always rebuilt, since there is no list data
     * to mark changed; a null filter matches all widgets, and a filter that matches none updates
     * nothing.
     */
    public static void updateWidgets(Context context, String filter) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidgetSmall.class));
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
                    appWidgetIds = ArrayUtility.convertIntegerToInt(appWidgetIdList.toArray(new Integer[0]));
                }
                // There may be multiple widgets active, so update all
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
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
            // deleteSharedPreferences exists only from API 24; before that the file is only
            // cleared.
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
