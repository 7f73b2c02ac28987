/*
 * Feeds the rows of a home-screen collection widget. The host calls onDataSetChanged to load, then
 * getCount, getViewAt and getItemId to draw. onDataSetChanged reads that widget's own preferences
 * file, loads the account's notebooks through DataProvider, and picks one list of notes. It stores
 * the notes in mNotes and the display flags in fields, and getViewAt reads both of these when it
 * builds each row. Rows carry only fill-in extras (note id, action type, marked state), which the
 * host merges into the click template that the widget itself sets up.
 */
package com.rensabex.whendo.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.model.NoteBook;
import com.rensabex.whendo.receivers.MyAppWidget;
import com.rensabex.whendo.ui.MyAppWidgetConfigureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the rows of a MyAppWidget list. The widget id comes with the intent, and the list to
 * show is read from that widget's preferences file.
 */
public class ListViewWidgetService extends RemoteViewsService {

    /**
     * Each widget connection gets its own factory, bound to the widget id in that intent, and it
     * is built with the application context.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(getApplicationContext(), intent);
    }

    /**
     * Static, so the factory holds no reference to the service instance.
     */
    private static class ListRemoteViewsFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final int mAppWidgetId;
        /**
         * Starts empty so getCount returns 0 before the first load; later loads replace the list
         * rather than editing it.
         */
        private List<Note> mNotes = new ArrayList<>();
        /**
         * Written in onDataSetChanged and read in getViewAt, so a settings change shows only after
         * the next data refresh.
         */
        private boolean mLightTheme, mDefaultFont, mShowChkBox, mShowWrap, mShowNotes;

        ListRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            // With the extra missing, the id is INVALID_APPWIDGET_ID, and unless that preferences
            // file was written, Account reads as "" and the list stays empty.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        /**
         * Nothing to set up; all loading happens in onDataSetChanged.
         */
        @Override
        public void onCreate() {
        }

        /**
         * Re-reads the widget's settings and its notes. List -1 is the due-date list and -2 the
         * completed list of the notebook; any other value is a category id.
         */
        @Override
        public void onDataSetChanged() {
            // The file name is WIDGET_PREFS followed by the widget id, so each widget keeps its
            // own settings, e.g. widget 7 reads WIDGET_PREFS + "7".
            SharedPreferences prefs = mContext.getSharedPreferences(MyAppWidgetConfigureActivity.WIDGET_PREFS + mAppWidgetId,
                    Context.MODE_PRIVATE);
            String account = prefs.getString("Account", "");
            long nbId = prefs.getLong("Notebook", 0);
            long catId = prefs.getLong("List", 0);
            // Light only when Theme equals the first theme entry; a missing value reads as "" and
            // gives the dark colors.
            mLightTheme = DataProvider.mThemeList[0].equals(prefs.getString("Theme", ""));
            // A missing Font defaults to the first entry, which counts as the default font.
            mDefaultFont = DataProvider.mFontList[0].equals(prefs.getString("Font", DataProvider.mFontList[0]));
            mShowChkBox = prefs.getBoolean("ShowChkBox", true);
            mShowWrap = prefs.getBoolean("ShowWrap", true);
            mShowNotes = prefs.getBoolean("ShowNotes", false);
            boolean showCompleted = prefs.getBoolean("ShowCompleted", true);

            // Stored sort values are parallel to Category.SortBy, as sort_by_options is.
            String sort = prefs.getString("Sort", DataProvider.mSortByList[0]);
            Category.SortBy sortBy = Category.SortBy.ORDER;
            // Bounded by both arrays so neither index can go past the shorter one; if sort equals
            // mSortByList[2], sortBy becomes SortBy.values()[2], and if nothing matches it stays
            // ORDER.
            for (int i = 0; i < DataProvider.mSortByList.length && i < Category.SortBy.values().length; i++) {
                if (DataProvider.mSortByList[i].equals(sort)) {
                    sortBy = Category.SortBy.values()[i];
                    break;
                }
            }

            // Stays empty when there is no account, no notebook with nbId, or no category with
            // catId.
            List<Note> notes = new ArrayList<>();
            if (!account.isEmpty()) {
                List<NoteBook> notebooks = DataProvider.getNotebooks(mContext, account);

                NoteBook notebook = null;
                // Linear scan by id; if the saved notebook no longer exists, notebook stays null
                // and no rows show.
                for (NoteBook nb : notebooks) {
                    if (nb.getId() == nbId) {
                        notebook = nb;
                        break;
                    }
                }

                if (notebook != null) {
                    List<Category> categories = notebook.getCategories();
                    if (catId == -1) {
                        // In ORDER mode the due-date list is simply every category's indented
                        // notes, one category after another, in the notebook's category order.
                        if (sortBy == Category.SortBy.ORDER) {
                            for (Category category : categories) {
                                notes.addAll(category.getNotesIndented(showCompleted));
                            }
                        } else {
                            notes = Category.getDueNotes(categories, showCompleted);
                            // This switch comes from the app's default preferences, not the
                            // widget's file, and it is true when unset, so overdue notes move to
                            // the bottom only after the user turns it off.
                            if (!PreferenceManager.getDefaultSharedPreferences(mContext)
                                    .getBoolean("prefs_chk_overdue", true)) {
                                Category.putOverDueAtBottom(notes);
                            }
                        }
                    } else if (catId == -2) {
                        // The completed list ignores showCompleted and the sort setting.
                        for (Category category : categories) {
                            notes.addAll(category.getMarkedNotesIndented(new ArrayList<Integer>(), false));
                        }
                    } else {
                        for (Category category : categories) {
                            if (category.getId() == catId) {
                                if (sortBy == Category.SortBy.ORDER) {
                                    notes = category.getNotesIndented(showCompleted);
                                } else {
                                    // Wrapping the category's list in a new ArrayList means that
                                    // whatever reSortIfRequired does to the list it gets leaves
                                    // the category's own list unchanged.
                                    notes = new ArrayList<>(showCompleted ? category.getNotesOrdered()
                                            : category.getUnMarkedNotesOrdered());
                                    Category.reSortIfRequired(sortBy, sortBy, notes);
                                }
                                // Category ids are unique, so the scan stops at the first match.
                                break;
                            }
                        }
                    }
                }
            }
            // Assigned only once the new list is complete, so mNotes never holds a half-built
            // list.
            mNotes = notes;
        }

        @Override
        public void onDestroy() {
            mNotes.clear();
        }

        @Override
        public int getCount() {
            return mNotes.size();
        }

        /**
         * Tapping the text opens the note (type 1). Tapping the checkbox toggles its mark (type 2)
         * and sends the note's current marked state, which MyAppWidget hands to markNote.
         */
        @Override
        public RemoteViews getViewAt(int position) {
            // The host only asks for positions from 0 to getCount() - 1 of the list loaded last.
            Note note = mNotes.get(position);
            boolean marked = note.getMarked();
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_item);

            // Marked comes first, so a marked urgent note is drawn gray, not in the urgent color.
            int color;
            if (marked) {
                color = ResourcesCompat.getColor(mContext.getResources(),
                        mLightTheme ? R.color.text_light_gray : R.color.text_dark_gray, null);
            } else if (note.getUrgent()) {
                color = ResourcesCompat.getColor(mContext.getResources(), R.color.urgent, null);
            } else {
                color = mLightTheme ? Color.BLACK : Color.WHITE;
            }

            rv.setTextViewText(R.id.widget_item_title,
                    mShowWrap ? note.getTitleMultiLine() : note.getTitleSingleLine());
            rv.setTextColor(R.id.widget_item_title, color);
            // Default font gives 16sp titles and 14sp notes; the other font gives 18sp and 15sp.
            rv.setTextViewTextSize(R.id.widget_item_title, TypedValue.COMPLEX_UNIT_SP, mDefaultFont ? 16f : 18f);
            // The line limit is lifted only when wrapping; otherwise the title keeps the limit
            // from the layout.
            if (mShowWrap) {
                rv.setInt(R.id.widget_item_title, "setMaxLines", Integer.MAX_VALUE);
            }

            String notesText = mShowWrap ? note.getNotesMultiLine() : note.getNotesSingleLine();
            // GONE rather than INVISIBLE, so rows without notes text take no extra height.
            if (mShowNotes && !notesText.isEmpty()) {
                rv.setViewVisibility(R.id.widget_item_notes, View.VISIBLE);
                rv.setTextViewText(R.id.widget_item_notes, notesText);
                rv.setTextColor(R.id.widget_item_notes, color);
                rv.setTextViewTextSize(R.id.widget_item_notes, TypedValue.COMPLEX_UNIT_SP, mDefaultFont ? 14f : 15f);
                if (mShowWrap) {
                    rv.setInt(R.id.widget_item_notes, "setMaxLines", Integer.MAX_VALUE);
                }
            } else {
                rv.setViewVisibility(R.id.widget_item_notes, View.GONE);
            }

            Intent openIntent = new Intent();
            openIntent.putExtra(MyAppWidget.WIDGET_ITEM_ID, note.getId());
            openIntent.putExtra(MyAppWidget.WIDGET_ITEM_TYPE, 1);
            // Set on the whole text area, not just the title, so a tap on the notes line opens the
            // note too.
            rv.setOnClickFillInIntent(R.id.widget_item_text, openIntent);

            if (mShowChkBox) {
                rv.setViewVisibility(R.id.widget_item_check, View.VISIBLE);
                if (mLightTheme) {
                    rv.setImageViewResource(R.id.widget_item_check,
                            marked ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox);
                } else {
                    rv.setImageViewResource(R.id.widget_item_check,
                            marked ? R.mipmap.ic_checkbox_checked_dark : R.mipmap.ic_checkbox_dark);
                }
                Intent markIntent = new Intent();
                markIntent.putExtra(MyAppWidget.WIDGET_ITEM_ID, note.getId());
                markIntent.putExtra(MyAppWidget.WIDGET_ITEM_TYPE, 2);
                // The state before the tap, so the receiver knows which way to toggle.
                markIntent.putExtra(MyAppWidget.WIDGET_ITEM_MARKED, marked);
                rv.setOnClickFillInIntent(R.id.widget_item_check, markIntent);
            } else {
                rv.setViewVisibility(R.id.widget_item_check, View.GONE);
            }
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // null tells the host to use its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses widget_list_item.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Note ids come from the database, so the same note keeps the same id across reloads;
            // hasStableIds relies on that.
            return mNotes.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
