/*
 * Builds the flat row model for a list of notes, grouped either by due-date bucket or by category,
 * with a divider row before each group. The constructor and notifyDataSetChanged read preferences,
 * then fillNotes or fillNotesByOrder fill mNotes (one list per group) and mDivPos (the flat row of
 * each divider), and updateIndented marks groups holding parent notes. getCount, getItemViewType
 * and getItemPositions turn a flat ListView position into a divider or a (group, index) pair by
 * searching mDivPos. Between beginCollapse and endCollapse, rows after mCollapsedPosition are
 * treated as shifted by mCollapsedItemCount, so a note's children vanish from the count before the
 * data is rebuilt.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.ArrayUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class HomeViewExtraListDueAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private boolean mActionMode = false;

    private List<Category> mCategories;
    /**
     * One inner list per group; in ORDER mode there is one per category, empty ones included, at
     * the same index as mCategories, while in DUEDATE mode only non-empty buckets are added.
     */
    private List<List<Note>> mNotes;
    /**
     * Ascending flat row positions of the divider rows, searched with Arrays.binarySearch; in
     * ORDER mode only non-empty categories get an entry, so entry i belongs to the i-th non-empty
     * category, not category i.
     */
    private int[] mDivPos;
    /**
     * Bucket code 1 to 8 for each group, filled only by fillNotes; code minus one indexes
     * mDivExpanded.
     */
    private int[] mDivTypes;
    /**
     * One flag per mNotes entry, set only in ORDER mode when any note of that group has children;
     * in DUEDATE mode all stay false.
     */
    private boolean[] mIndented;
    private boolean[] mDivExpanded;
    private boolean mShowCompleted;
    private boolean mCompletedAtBottom;
    private Category.SortBy mSortBy;
    private boolean mLightTheme;
    private int mColorGray;
    private int mColorAccent;

    private View.OnClickListener mListener;

    /**
     * Flat position of the note whose children are being hidden, or -1 when no collapse is active;
     * every position mapping adds mCollapsedItemCount to positions past it.
     */
    private int mCollapsedPosition = -1;
    private int mCollapsedItemCount = 0;
    private int mCollapsedCatPosition = -1;
    private int mCollapsedDivPositionUpper = -1;
    private int mCollapsedDivPositionLower = -1;


    /**
     * Order matters here: updateExpanded must run before the fill methods, which read mDivExpanded
     * to place dividers, and updateIndented must run after them because it sizes its array from
     * mNotes.
     */
    public HomeViewExtraListDueAdapter(Context context, List<Category> categories, View.OnClickListener listener) {
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mCategories = categories;
        mNotes = new ArrayList<>();
        mDivExpanded = new boolean[8];

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mShowCompleted = prefs.getBoolean("prefs_chk_show_complete", true);
        mCompletedAtBottom = prefs.getBoolean("prefs_chk_completed_bottom", false);
        // Placing completed notes at the bottom only applies when completed notes are shown at
        // all.
        if (!mShowCompleted)
            mCompletedAtBottom = false;

        String sortBy = prefs.getString("prefs_list_alltasks_sort", "1");
        // Any stored value other than "1" selects ORDER; setSortBy writes "2" for it.
        mSortBy = sortBy.equals("1") ? Category.SortBy.DUEDATE : Category.SortBy.ORDER;

        String strTheme = prefs.getString("prefs_list_theme", "1");
        mLightTheme = strTheme.equals("1");

        mColorGray = ResourcesCompat.getColor(mContext.getResources(),
                mLightTheme ? R.color.text_dark_gray : R.color.text_light_gray, null);

        // Theme color
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                new int[]{ R.attr.colorAccent });
        // The accent comes from the theme's colorAccent attribute, falling back to a resource
        // color picked by theme; recycle sits in finally so the TypedArray is released even if
        // getColor throws.
        try {
            mColorAccent = ta.getColor(0, ResourcesCompat.getColor(mContext.getResources(),
                    mLightTheme ? R.color.colorAccent : R.color.colorAccentLight, null));
        } finally {
            ta.recycle();
        }

        updateExpanded();

        if (mSortBy == Category.SortBy.DUEDATE)
            fillNotes();
        else
            fillNotesByOrder();

        updateIndented();
    }


    /**
     * Keys div1 to div8 map to indices 0 to 7, one per bucket code 1 to 8, and each defaults to
     * expanded.
     */
    private void updateExpanded() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDivExpanded[0] = pref.getBoolean("prefs_chk_duedate_expand_div1", true);
        mDivExpanded[1] = pref.getBoolean("prefs_chk_duedate_expand_div2", true);
        mDivExpanded[2] = pref.getBoolean("prefs_chk_duedate_expand_div3", true);
        mDivExpanded[3] = pref.getBoolean("prefs_chk_duedate_expand_div4", true);
        mDivExpanded[4] = pref.getBoolean("prefs_chk_duedate_expand_div5", true);
        mDivExpanded[5] = pref.getBoolean("prefs_chk_duedate_expand_div6", true);
        mDivExpanded[6] = pref.getBoolean("prefs_chk_duedate_expand_div7", true);
        mDivExpanded[7] = pref.getBoolean("prefs_chk_duedate_expand_div8", true);
    }


    public void updateIndented() {

        // A fresh array defaults every entry to false, which is what DUEDATE mode keeps.
        mIndented = new boolean[mNotes.size()];

        if (mSortBy == Category.SortBy.ORDER) {
            int i = 0;
            for (List<Note> list : mNotes) {
                mIndented[i] = false;
                if (list.size() > 0)
                    for (Note note : list) {
                        // The first note with children is enough to mark the group; break skips
                        // the rest.
                        if (note.getChildrenCount(mShowCompleted) > 0) {
                            mIndented[i] = true;
                            break;
                        }
                    }
                i++;
            }
        }
    }


    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
    }


    /**
     * Prepares hiding the children of the note at a flat position and returns true only when that
     * note is expanded and has indented children. Example: mDivPos {0,5}, an expanded note at row
     * 2 with 2 indented children gives count 2, category 0, upper divider 0 and lower divider 5.
     * When the note exists but has no children, false is returned yet the category and divider
     * fields stay filled.
     */
    public boolean beginCollapse(int position) {

        mCollapsedPosition = -1;
        mCollapsedItemCount = 0;
        mCollapsedCatPosition = -1;
        mCollapsedDivPositionUpper = -1;
        mCollapsedDivPositionLower = -1;

        int[] pos = getItemPositions(position);
        if (pos == null)
            return false;

        Note note = getItem(pos);
        if (note == null)
            return false;

        if (note.getExpanded())
            mCollapsedItemCount = note.getChildrenCountIndented(mShowCompleted);
        else
            mCollapsedItemCount = 0;
        mCollapsedCatPosition = pos[0];

        // Counting non-empty groups before the note's group turns a mNotes index into a mDivPos
        // index, since empty categories have no divider.
        int i = 0;
        for (int n = 0; n < mCollapsedCatPosition; n++) {
            if (mNotes.get(n).size() > 0)
                i++;
        }
        mCollapsedDivPositionUpper = mDivPos[i];
        mCollapsedDivPositionLower = -1;
        i++;
        // For the last group there is no following divider, so the lower position stays -1.
        if (i < mDivPos.length)
            mCollapsedDivPositionLower = mDivPos[i];

        if (mCollapsedItemCount > 0)
            mCollapsedPosition = position;
        else
            return false;

        return true;
    }


    public void endCollapse() {
        mCollapsedPosition = -1;
        mCollapsedItemCount = 0;
        mCollapsedCatPosition = -1;
        mCollapsedDivPositionUpper = -1;
        mCollapsedDivPositionLower = -1;
    }


    public int getCollapsedItemCount() {
        return mCollapsedItemCount;
    }


    public int getCollapsedCatPosition() {
        return mCollapsedCatPosition;
    }


    public int getCollapsedDivPositionUpper() {
        return mCollapsedDivPositionUpper;
    }


    /**
     * With a collapse active, the lower divider moves up by the hidden rows; in the example from
     * beginCollapse, 5 - 2 gives 3.
     */
    public int getCollapsedDivPositionLower() {
        if (mCollapsedPosition != -1)
            if (mCollapsedItemCount > 0) {
                return mCollapsedDivPositionLower - mCollapsedItemCount;
            }
        return mCollapsedDivPositionLower;
    }


    public Category.SortBy getSortBy() {
        return mSortBy;
    }


    /**
     * Persists the choice as "1" or "2", the same values the constructor reads, then rebuilds the
     * groups in the new mode.
     */
    public void setSortBy(Category.SortBy sortBy) {

        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        prefEditor.putString("prefs_list_alltasks_sort", sortBy == Category.SortBy.DUEDATE ? "1" : "2");
        prefEditor.apply();

        mSortBy = sortBy;
        notifyDataSetChanged();
    }


    public boolean getShowCompleted() {
        return mShowCompleted;
    }


    public boolean getShowCompletedAtBottom() {
        return mCompletedAtBottom;
    }


    /**
     * Adds one list per category, even an empty one, then lays out dividers for non-empty
     * categories only. An expanded category takes its divider plus its notes; a collapsed one
     * takes just the divider. Example: expanded categories with 3, 0 and 2 notes give mDivPos {0,
     * 4} and 7 rows in all.
     */
    private void fillNotesByOrder() {

        for (Category category : mCategories) {
            if (!mCompletedAtBottom)
                mNotes.add(category.getNotesIndented(mShowCompleted));
            else
                mNotes.add(category.getNotesIndentedCompletedAtBottom());
        }

        int numOfCategories = mNotes.size();
        List<Integer> divPos = new ArrayList<>(numOfCategories);
        int offset = 0;

        for (int n = 0; n < numOfCategories; n++) {
            int notesCount = mNotes.get(n).size();
            if (notesCount > 0) {
                divPos.add(offset);
                int categoryCount = mCategories.get(n).getExpanded() ? notesCount + 1 : 1;
                offset += categoryCount;
            }
        }
        mDivPos = ArrayUtility.convertIntegerToInt(divPos.toArray(new Integer[0]));
    }


    /**
     * Buckets due notes by whole days between today and the due date, appends non-empty buckets in
     * a fixed order, records each group's bucket code and then computes divider positions.
     */
    private void fillNotes() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean showOverdue = prefs.getBoolean("prefs_chk_overdue", true);

        List<Note> notes, notesCompleted = null;

        // Completed-at-bottom fetches all due notes with the flag set to true and splits them:
        // notes whose getMarked() is true form the final group.
        if (mCompletedAtBottom) {
            List<Note> notesAllIncomplete = Category.getDueNotes(mCategories, true);
            notes = new ArrayList<>();
            notesCompleted = new ArrayList<>();
            for (Note note : notesAllIncomplete) {
                if (!note.getMarked())
                    notes.add(note);
                else
                    notesCompleted.add(note);
            }
        } else
            notes = Category.getDueNotes(mCategories, mShowCompleted);

        List<Note> notesOverdue = new ArrayList<>();
        List<Note> notesToday = new ArrayList<>();
        List<Note> notesTomorow = new ArrayList<>();
        List<Note> notes7days = new ArrayList<>();
        List<Note> notes30days = new ArrayList<>();
        List<Note> notesFurture = new ArrayList<>();
        List<Note> notesNoDate = new ArrayList<>();

        boolean anyOverdue = false;
        boolean anyToday = false;
        boolean anyTomorow = false;
        boolean any7days = false;
        boolean any30days = false;
        boolean anyFuture = false;
        boolean anyNoDate = false;

        // Today date
        Calendar todayDate = Calendar.getInstance();
        // Both calendars get the same zeroed DST offset and midnight time, so their difference is
        // a multiple of a whole day that the integer division below does not cut short.
        todayDate.set(Calendar.DST_OFFSET, 0);
        todayDate.set(Calendar.HOUR_OF_DAY, 0);
        todayDate.set(Calendar.MINUTE, 0);
        todayDate.set(Calendar.SECOND, 0);
        todayDate.set(Calendar.MILLISECOND, 0);

        for (Note note : notes) {

            int[] dueDate = note.getDueDate();

            if (dueDate != null) {

                Calendar compareDate = Calendar.getInstance();
                compareDate.set(Calendar.DST_OFFSET, 0);
                // The due date array holds day, month and year at indices 0, 1 and 2; the month
                // goes straight into Calendar's month field, which counts from zero.
                compareDate.set(dueDate[2], dueDate[1], dueDate[0], 0, 0, 0);
                compareDate.set(Calendar.MILLISECOND, 0);

                long millis = todayDate.getTimeInMillis() - compareDate.getTimeInMillis();
                // A positive diff means the date has passed. Example: due yesterday gives 1 and
                // overdue; due in 7 days gives -7 and the next-7 bucket; -8 goes to next-30; -31
                // and below go to future.
                int diff = (int) (millis / (1000 * 60 * 60 * 24));

                if (diff > 0) {
                    notesOverdue.add(note);
                    anyOverdue = true;
                } else
                if (diff == 0) {
                    notesToday.add(note);
                    anyToday = true;
                } else
                if (diff == -1) {
                    notesTomorow.add(note);
                    anyTomorow = true;
                } else
                if ((diff < -1) && (diff > -8)) {
                    notes7days.add(note);
                    any7days = true;
                } else
                if ((diff < -7) && (diff > -31)) {
                    notes30days.add(note);
                    any30days = true;
                } else {
                    notesFurture.add(note);
                    anyFuture = true;
                }
            } else {
                notesNoDate.add(note);
                anyNoDate = true;
            }
        }

        // The overdue preference decides where the overdue group appears, first or after the
        // future group, not whether it appears.
        if (showOverdue && anyOverdue)
            mNotes.add(notesOverdue);
        if (anyToday)
            mNotes.add(notesToday);
        if (anyTomorow)
            mNotes.add(notesTomorow);
        if (any7days)
            mNotes.add(notes7days);
        if (any30days)
            mNotes.add(notes30days);
        if (anyFuture)
            mNotes.add(notesFurture);
        if (!showOverdue && anyOverdue)
            mNotes.add(notesOverdue);
        if (anyNoDate)
            mNotes.add(notesNoDate);
        // notesCompleted is only non-null when mCompletedAtBottom is true, and the && keeps size()
        // from being called otherwise.
        if (mCompletedAtBottom && notesCompleted.size() > 0)
            mNotes.add(notesCompleted);

        int numOfGroups = mNotes.size();
        mDivPos = new int[numOfGroups];
        mDivTypes = new int[numOfGroups];

        int n = 0;

        // These conditions repeat the ones above in the same order so that mDivTypes[n] names the
        // bucket of mNotes.get(n); changing one list without the other mislabels groups.
        if (showOverdue && anyOverdue) {
            mDivTypes[n] = 1;
            n++;
        }
        if (anyToday) {
            mDivTypes[n] = 2;
            n++;
        }
        if (anyTomorow) {
            mDivTypes[n] = 3;
            n++;
        }
        if (any7days) {
            mDivTypes[n] = 4;
            n++;
        }
        if (any30days) {
            mDivTypes[n] = 5;
            n++;
        }
        if (anyFuture) {
            mDivTypes[n] = 6;
            n++;
        }
        if (!showOverdue && anyOverdue) {
            mDivTypes[n] = 1;
            n++;
        }
        if (anyNoDate) {
            mDivTypes[n] = 7;
            n++;
        }
        // This is the last possible group, so n is not advanced.
        if (mCompletedAtBottom && notesCompleted.size() > 0)
            mDivTypes[n] = 8;

        int offset = 0;

        // Each group takes its divider plus its notes when its bucket is expanded. Example: today
        // with 2 notes expanded, future with 3 collapsed and no-date with 1 expanded give
        // positions 0, 3 and 4 and a count of 6.
        for (n = 0; n < numOfGroups; n++) {
            mDivPos[n] = offset;
            int totalEntries = mNotes.get(n).size() + 1;
            int entriesShown = mDivExpanded[mDivTypes[n] - 1] ? totalEntries : 1;
            offset += entriesShown;
        }
    }


    /**
     * Dividers show a category title in ORDER mode or a bucket title in DUEDATE mode; note rows
     * are filled by HomeViewItemHolder. The two row kinds never share a recycled view because
     * getViewTypeCount returns 2.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        boolean expanded = true;

        int type = getItemViewType(position);

        int[] pos;
        Note note;

        if (type == 0) {
            // Dividers

            if (view == null) {
                if (mLightTheme)
                    view = mInflater.inflate(R.layout.section_div, parent, false);
                else
                    view = mInflater.inflate(R.layout.section_div_dark, parent, false);
            }

            TextView title = view.findViewById(R.id.section_div_text);
            View expandCollapseBtn = view.findViewById(R.id.home_expand_collapse);
            ImageButton expandBtn = view.findViewById(R.id.section_div_expand);
            expandBtn.setOnClickListener(mListener);

            if (mSortBy != Category.SortBy.DUEDATE) {

                // Converts the visible position back to the unshifted layout that mDivPos
                // describes.
                int truePosition = (mCollapsedPosition == -1 || position <= mCollapsedPosition) ?
                        position : position + mCollapsedItemCount;

                // The row type was already found to be a divider, so the search hits an exact
                // entry and index is the ordinal of the non-empty category.
                int index = Arrays.binarySearch(mDivPos, truePosition);

                // Find the category behind the index-th non-empty group
                int catPos = 0;
                int realPos = 0;
                for (; catPos < mNotes.size(); catPos++) {
                    if (mNotes.get(catPos).size() > 0) {
                        if (realPos == index) {
                            break;
                        }
                        realPos++;
                    }
                }
                Category category = mCategories.get(catPos);
                title.setText(category.getTitle());
                title.setTextColor(mColorAccent);

                if (mIndented[catPos])
                    expandCollapseBtn.setVisibility(View.VISIBLE);
                else
                    expandCollapseBtn.setVisibility(View.GONE);

                View catOkBtn = view.findViewById(R.id.home_expand_all);
                catOkBtn.setOnClickListener(mListener);
                // The buttons carry the category index in their tags so the shared listener knows
                // which category was clicked.
                catOkBtn.setTag(R.id.id_tag_position, catPos);
                View catCancelBtn = view.findViewById(R.id.home_collapse_all);
                catCancelBtn.setOnClickListener(mListener);
                catCancelBtn.setTag(R.id.id_tag_position, catPos);

                expandBtn.setTag(R.id.id_tag_position, catPos);

                expanded = category.getExpanded();
            } else {

                // In DUEDATE mode the bucket code is looked up directly and tagged on the expand
                // button, so the listener gets a code 1 to 8.
                int divType = mDivTypes[Arrays.binarySearch(mDivPos, position)];
                switch (divType) {
                    case 1:
                        title.setText(mContext.getString(R.string.overdue));
                        title.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.overdue, null));
                        expandBtn.setTag(R.id.id_tag_position, 1);
                        expanded = mDivExpanded[0];
                        break;

                    case 2:
                        title.setText(mContext.getString(R.string.today_caps));
                        title.setTextColor(mColorAccent);
                        expandBtn.setTag(R.id.id_tag_position, 2);
                        expanded = mDivExpanded[1];
                        break;

                    case 3:
                        title.setText(mContext.getString(R.string.tomorrow_caps));
                        title.setTextColor(mColorAccent);
                        expandBtn.setTag(R.id.id_tag_position, 3);
                        expanded = mDivExpanded[2];
                        break;

                    case 4:
                        title.setText(mContext.getString(R.string.next7));
                        title.setTextColor(mColorAccent);
                        expandBtn.setTag(R.id.id_tag_position, 4);
                        expanded = mDivExpanded[3];
                        break;

                    case 5:
                        title.setText(mContext.getString(R.string.next30));
                        title.setTextColor(mColorAccent);
                        expandBtn.setTag(R.id.id_tag_position, 5);
                        expanded = mDivExpanded[4];
                        break;

                    case 6:
                        title.setText(mContext.getString(R.string.future));
                        title.setTextColor(mColorAccent);
                        expandBtn.setTag(R.id.id_tag_position, 6);
                        expanded = mDivExpanded[5];
                        break;

                    case 7:
                        title.setText(mContext.getString(R.string.nodate));
                        title.setTextColor(mColorGray);
                        expandBtn.setTag(R.id.id_tag_position, 7);
                        expanded = mDivExpanded[6];
                        break;

                    case 8:
                        title.setText(mContext.getString(R.string.completed));
                        title.setTextColor(mColorGray);
                        expandBtn.setTag(R.id.id_tag_position, 8);
                        expanded = mDivExpanded[7];
                        break;
                }
                expandCollapseBtn.setVisibility(View.GONE);
            }

            // The icon shows the action available: collapse for an expanded group and expand for a
            // collapsed one.
            if (mLightTheme)
                expandBtn.setImageResource(expanded ? R.mipmap.collapse : R.mipmap.expand);
            else
                expandBtn.setImageResource(expanded ? R.mipmap.collapse_dark : R.mipmap.expand_dark);

        } else {
            // Items

            HomeViewItemHolder holder;

            if (view == null) {
                if (mLightTheme)
                    view = mInflater.inflate(R.layout.home_list_item, parent, false);
                else
                    view = mInflater.inflate(R.layout.home_list_item_dark, parent, false);

                holder = new HomeViewItemHolder();
                holder.initialize(view, mListener, mContext);
                view.setTag(holder);
            } else {
                // A recycled note row already carries its holder in its tag.
                holder = (HomeViewItemHolder) view.getTag();
            }

            pos = getItemPositions(position);
            if (pos != null) {

                note = getItem(pos);

                // Only the row being collapsed gets the flag, together with the count of children
                // being hidden.
                boolean collapsing = (position == mCollapsedPosition);

                // Reordering in action mode and child indentation apply only in ORDER mode;
                // mIndented is read by group index.
                holder.populate(note, mContext, position, collapsing, mCollapsedItemCount,
                        mActionMode && (mSortBy == Category.SortBy.ORDER), (mSortBy == Category.SortBy.ORDER),
                        (mSortBy == Category.SortBy.DUEDATE), mShowCompleted, mIndented[pos[0]], mListener);
            }
        }

        return view;
    }


    /**
     * Counts every divider plus the notes of expanded groups, then subtracts the rows hidden by an
     * active collapse.
     */
    @Override
    public int getCount() {
        int totalCount;
        int n;
        int n2, n3;

        totalCount = mDivPos.length;

        if (mSortBy == Category.SortBy.ORDER) {
            for (n = 0; n < mNotes.size(); n++) {
                n2 = mNotes.get(n).size();
                n3 = mCategories.get(n).getExpanded() ? n2 : 0;
                totalCount += n3;
            }
        } else {
            for (n = 0; n < mNotes.size(); n++) {
                n2 = mNotes.get(n).size();
                n3 = mDivExpanded[mDivTypes[n] - 1] ? n2 : 0;
                totalCount += n3;
            }
        }

        if (mCollapsedPosition == -1)
            return totalCount;
        else
            return totalCount - mCollapsedItemCount;
    }


    /**
     * The fill methods append to mNotes, so it is cleared first; expanded flags are reloaded
     * before the fill, which depends on them.
     */
    @Override
    public void notifyDataSetChanged() {
        updateExpanded();
        mNotes.clear();
        if (mSortBy == Category.SortBy.DUEDATE)
            fillNotes();
        else
            fillNotesByOrder();

        updateIndented();
        super.notifyDataSetChanged();
    }


    @Override
    public Note getItem(int position) {
        int[] pos = getItemPositions(position);
        if (pos == null)
            return null;
        return getItem(pos);
    }


    /**
     * Returns null for any group or note index out of range instead of throwing.
     */
    public Note getItem(int[] pos) {
        if (pos[0] > -1 && (mNotes.size() > pos[0])) {
            List<Note> category = mNotes.get(pos[0]);
            if (pos[1] > -1 && (category.size() > pos[1])) {
                return category.get(pos[1]);
            } else
                return null;
        } else
            return null;
    }


    /**
     * The argument is a group index into mDivTypes, not a flat row; it only has meaning in DUEDATE
     * mode, and an unknown code gives an empty string.
     */
    public String getDivTypeText(int position) {

        switch(mDivTypes[position]) {
            case 1:
                return mContext.getString(R.string.overdue);

            case 2:
                return mContext.getString(R.string.today_caps);

            case 3:
                return mContext.getString(R.string.tomorrow_caps);

            case 4:
                return mContext.getString(R.string.next7);

            case 5:
                return mContext.getString(R.string.next30);

            case 6:
                return mContext.getString(R.string.future);

            case 7:
                return mContext.getString(R.string.nodate);

            case 8:
                return mContext.getString(R.string.completed);

            default:
                return "";
        }
    }


    /**
     * Returns {group index, index within group} for a note row, or null for a divider or a
     * position past the end. The loop stops at the first divider beyond the position, so index - 1
     * is the owning group. Example: mDivPos {0,3,4} and position 2 give group 0 and note 1.
     */
    public int[] getItemPositions(int position) {

        int type = getItemViewType(position);

        if (type == 0)
            return null;

        if (mCollapsedPosition != -1)
            position = (position <= mCollapsedPosition) ?
                    position : position + mCollapsedItemCount;

        int index = 1;
        while (index < mDivPos.length) {
            if (position >= mDivPos[index])
                index++;
            else
                break;
        }
        if (index == mDivPos.length) {
            // getCount already excludes hidden rows, so they are added back to compare in the
            // unshifted layout.
            int count = mCollapsedPosition == -1 ? getCount() : getCount() + mCollapsedItemCount;
            if (position >= count)
                return null;
        }

        if (mSortBy == Category.SortBy.DUEDATE) {
            int pos[] = new int[]{index - 1, position - (mDivPos[index - 1] + 1)};
            return pos;
        } else {
            // Find the category behind the (index - 1)-th non-empty group
            int catPos = 0;
            int realPos = 0;
            for (; catPos < mNotes.size(); catPos++) {
                if (mNotes.get(catPos).size() > 0) {
                    if (realPos == index - 1) {
                        break;
                    }
                    realPos++;
                }
            }
            int pos[] = new int[]{catPos, position - (mDivPos[index - 1] + 1)};
            return pos;
        }
    }


    /**
     * Unlike getItemPositions, this gives the note's category position from DataProvider and its
     * position inside that category, independent of this adapter's grouping.
     */
    public int[] getItemPositionsReal(int position) {

        Note note = getItem(position);
        if (note == null)
            return null;

        Category category = note.getCategory();

        return new int[] {
                DataProvider.getInstance().getCategoryPosition(category),
                category.getNotePosition(note)
        };
    }


    /**
     * DUEDATE mode lists every category index known to DataProvider; ORDER mode lists only
     * categories with notes shown. Returns null when the list is empty.
     */
    public int[] getAllCategoriesPositionsReal() {
        List<Integer> categories = new ArrayList<>();

        if (mSortBy == Category.SortBy.DUEDATE) {
            DataProvider dp = DataProvider.getInstance();
            for (int n = 0; n < dp.getCategoryTitlesCount(); n++) {
                categories.add(n);
            }
        } else {
            for (int i = 0; i < mNotes.size(); i++) {
                if (mNotes.get(i).size() > 0)
                    categories.add(i);
            }
        }

        if (categories.size() == 0)
            return null;
        else
            return ArrayUtility.convertIntegerToInt(categories.toArray(new Integer[0]));
    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only note rows are enabled, so divider rows don't respond to item clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * A row is a divider exactly when its unshifted position appears in mDivPos; binarySearch
     * returns a negative value when it is absent. This relies on mDivPos being ascending, which
     * the running offsets in both fill methods produce.
     */
    @Override
    public int getItemViewType(int position) {

        int truePosition;

        if (mCollapsedPosition == -1 || (position <= mCollapsedPosition))
            truePosition = position;
        else
            truePosition = position + mCollapsedItemCount;

        int index = Arrays.binarySearch(mDivPos, truePosition);

        if (index < 0)
            return 1;
        else
            return 0;
    }
}
