/*
 * Adapts a category's notes to a list view, with a layout chosen by the category's sort mode. In
 * ORDER mode the rows are the category's indented notes, and an expanded note's children can be
 * hidden for a while as a collapse. In DUEDATE mode the notes are grouped into date buckets, each
 * with its own header row. Other sorts show a flat list, with an optional "completed" header and
 * section at the bottom. The constructor and notifyDataSetChanged rebuild the backing lists from
 * the category and the shared preferences, and fillDueNotes lays out the header positions.
 * getCount, getItem and getItemViewType then map each flat row position onto those lists, with
 * view type 0 for headers and 1 for notes.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class HomeViewListAdapter extends BaseAdapter {

    /**
     * Called from updateIndented on every rebuild with whether any ORDER-mode note has children.
     */
    public interface OnIndentChangeListener {
        void onIndentChanged(boolean indent);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private Category mCategory;

    private List<Note> mNotes;
    /**
     * Non-null only in a non-ORDER sort with completed notes shown at the bottom, where it holds
     * the marked notes shown under the "completed" header.
     */
    private List<Note> mCompletedNotes = null;
    /**
     * One list per non-empty date bucket, in header order; it is filled only in DUEDATE sort and
     * appended to by fillDueNotes.
     */
    private List<List<Note>> mDueNotes;

    private boolean mActionMode = false;
    private boolean mIndented;
    private boolean mShowCompleted;
    private boolean mCompletedAtBottom;
    private boolean mLightTheme;

    // for the filling of duedate-division layout
    private int[] mDivPos;
    /**
     * In DUEDATE sort, mDivPos holds the ascending row positions of the bucket headers, which
     * binarySearch relies on, and mDivTypes holds a bucket code from 1 to 7 for the header at the
     * same index.
     */
    private int[] mDivTypes;

    private View.OnClickListener mListener;
    private OnIndentChangeListener mIndentListener;

    private int mColorGray;
    private int mColorAccent;

    /**
     * The row whose children are hidden during a collapse, or -1 when none; mCollapsedItemCount is
     * how many rows are hidden after it.
     */
    private int mCollapsedPosition = -1;
    private int mCollapsedItemCount = 0;

    /**
     * Row position of the "completed" header, or -1 when there is no completed section.
     */
    private int mCompletedDivPos = -1;

    public HomeViewListAdapter(Context context, Category category, View.OnClickListener listener, OnIndentChangeListener indentListener) {
        mContext = context;
        mListener = listener;
        mIndentListener = indentListener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCategory = category;
        mDueNotes = new ArrayList<>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mShowCompleted = sharedPref.getBoolean("prefs_chk_show_complete", true);
        mCompletedAtBottom = sharedPref.getBoolean("prefs_chk_completed_bottom", false);

        // A bottom section makes no sense when completed notes are hidden, so forcing this off
        // keeps mCompletedNotes null.
        if (!mShowCompleted) {
            mCompletedAtBottom = false;
        }

        String theme = sharedPref.getString("prefs_list_theme", "1");
        mLightTheme = theme.equals("1");

        mColorGray = ResourcesCompat.getColor(context.getResources(), (mLightTheme ? R.color.text_dark_gray : R.color.text_light_gray), null);

        // The accent comes from the current theme's attribute, with a per-theme fallback color;
        // the TypedArray is recycled in finally even if the lookup throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[] {R.attr.colorAccent});
        try {
            mColorAccent = typedArray.getColor(0, ResourcesCompat.getColor(context.getResources(), (mLightTheme ? R.color.colorAccent : R.color.colorAccentLight), null));
        } finally {
            typedArray.recycle();
        }

        Category.SortBy sortBy = mCategory.getSortBy();

        // In ORDER mode any completed notes stay inside mNotes, so mCompletedDivPos stays -1 and
        // no completed header row exists.
        if (sortBy == Category.SortBy.ORDER) {

            if (!mCompletedAtBottom)
                mNotes = mCategory.getNotesIndented(mShowCompleted);
            else
                mNotes = mCategory.getNotesIndentedCompletedAtBottom();

        } else {

            if (mShowCompleted) {
                if (!mCompletedAtBottom)
                    mNotes = mCategory.getNotes();
                else {
                    mNotes = mCategory.getUnMarkedNotesSorted();
                    mCompletedNotes = mCategory.getMarkedNotesSorted();

                    // The completed header sits right after the unmarked notes; with 4 unmarked
                    // notes it is row 4 and the completed notes start at row 5.
                    if (mCompletedNotes.size() > 0)
                        mCompletedDivPos = mNotes.size();
                }
            } else
                mNotes = mCategory.getUnMarkedNotesSorted();

            // fillDueNotes recomputes mCompletedDivPos to account for the bucket header rows.
            if (sortBy == Category.SortBy.DUEDATE)
                fillDueNotes();
        }

        // Invokes the indent listener during construction, so that listener must be non-null.
        updateIndented();
    }

    /**
     * Sorts mNotes into date buckets by whole-day distance from today's midnight and appends them
     * to mDueNotes, so the caller must clear mDueNotes first.
     */
    private void fillDueNotes() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean showOverdue = sharedPref.getBoolean("prefs_chk_overdue", true);

        List<Note> overdueNotes = new ArrayList<>();
        List<Note> todayNotes = new ArrayList<>();
        List<Note> tomorrowNotes = new ArrayList<>();
        List<Note> next7Notes = new ArrayList<>();
        List<Note> next30Notes = new ArrayList<>();
        List<Note> futureNotes = new ArrayList<>();
        List<Note> noDateNotes = new ArrayList<>();
        Calendar currCal = Calendar.getInstance();
        // Both calendars are truncated to midnight with the same DST offset, so their difference
        // is a whole number of days.
        currCal.set(Calendar.DST_OFFSET, 0);
        currCal.set(Calendar.HOUR_OF_DAY, 0);
        currCal.set(Calendar.MINUTE, 0);
        currCal.set(Calendar.SECOND, 0);
        currCal.set(Calendar.MILLISECOND, 0);

        boolean hasOverdue = false;
        boolean hasToday = false;
        boolean hasTomorrow = false;
        boolean hasNext7 = false;
        boolean hasNext30 = false;
        boolean hasFuture = false;
        boolean hasNoDate = false;

        for (Note note : mNotes) {
            int[] date = note.getDueDate();

            if (date != null) {
                Calendar dateCal = Calendar.getInstance();
                dateCal.set(Calendar.DST_OFFSET, 0);
                // The due date array holds day, month and year at indexes 0, 1 and 2; the month
                // goes to Calendar unchanged, and Calendar counts months from 0.
                dateCal.set(date[2], date[1], date[0], 0, 0, 0); // year, month, day, hour, minute, second
                dateCal.set(Calendar.MILLISECOND, 0);

                long diff = currCal.getTimeInMillis() - dateCal.getTimeInMillis();
                // A positive value means the date is past. Example: due 3 days ahead gives -3,
                // which goes to next7; 8 days ahead gives -8, which goes to next30; 31 days ahead
                // goes to future.
                int diffDays = (int)(diff / (24 * 60 * 60 * 1000));

                if (diffDays > 0) {
                    overdueNotes.add(note);
                    hasOverdue = true;

                } else if (diffDays == 0) {
                    todayNotes.add(note);
                    hasToday = true;

                } else if (diffDays == -1) {
                    tomorrowNotes.add(note);
                    hasTomorrow = true;

                } else if (diffDays < -1 && diffDays > -8) {
                    next7Notes.add(note);
                    hasNext7 = true;

                } else if (diffDays < -7 && diffDays > -31) {
                    next30Notes.add(note);
                    hasNext30 = true;

                } else {
                    futureNotes.add(note);
                    hasFuture = true;
                }

            } else {
                noDateNotes.add(note);
                hasNoDate = true;
            }
        }

        // Overdue notes lead the list when the preference is on; otherwise they are placed after
        // future notes and before undated ones.
        if (showOverdue && hasOverdue)
            mDueNotes.add(overdueNotes);

        if (hasToday)
            mDueNotes.add(todayNotes);

        if (hasTomorrow)
            mDueNotes.add(tomorrowNotes);

        if (hasNext7)
            mDueNotes.add(next7Notes);

        if (hasNext30)
            mDueNotes.add(next30Notes);

        if (hasFuture)
            mDueNotes.add(futureNotes);

        if (!showOverdue && hasOverdue)
            mDueNotes.add(overdueNotes);

        if (hasNoDate)
            mDueNotes.add(noDateNotes);

        // Bucket codes are written in the same order the groups were appended, so index i
        // describes mDueNotes group i.
        mDivPos = new int[mDueNotes.size()];
        mDivTypes = new int[mDueNotes.size()];
        int pos = 0;
        int curr = 0;

        if (showOverdue && hasOverdue)
            mDivTypes[pos++] = 1; // overdue

        if (hasToday)
            mDivTypes[pos++] = 2; // today

        if (hasTomorrow)
            mDivTypes[pos++] = 3; // tomorrow

        if (hasNext7)
            mDivTypes[pos++] = 4; // next7days

        if (hasNext30)
            mDivTypes[pos++] = 5; // next30days

        if (hasFuture)
            mDivTypes[pos++] = 6; // future

        if (!showOverdue && hasOverdue)
            mDivTypes[pos++] = 1; // overdue

        if (hasNoDate)
            mDivTypes[pos] = 7; // noDate

        // Each header takes one row followed by its notes: groups of sizes 2 and 3 put headers at
        // 0 and 3, with notes at rows 1–2 and 4–6.
        for (int i = 0; i < mDivPos.length; ++i) {
            mDivPos[i] = curr;
            curr += mDueNotes.get(i).size() + 1;
        }

        // The completed header follows every bucket row, so its position is the header count plus
        // the dated note count, e.g. 2 + 5 = 7, replacing the value set from mNotes.size().
        if (mCompletedNotes != null && mCompletedNotes.size() > 0) {
            curr = mDivPos.length;

            for (List<Note> dueGroup : mDueNotes) {
                curr += dueGroup.size();
            }

            mCompletedDivPos = curr;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == 0) {
            //Division
            if (convertView == null) {
                if (mLightTheme)
                    convertView = mInflater.inflate(R.layout.section_div, parent, false);
                else
                    convertView = mInflater.inflate(R.layout.section_div_dark, parent, false);
            }

            TextView title = convertView.findViewById(R.id.section_div_text);
            // The shared section layout carries expand and collapse controls that these header
            // rows do not use, so they are hidden on every bind, recycled views included.
            convertView.findViewById(R.id.home_expand_collapse).setVisibility(View.GONE);
            convertView.findViewById(R.id.section_div_expand).setVisibility(View.GONE);
            convertView.findViewById(R.id.section_div_view).setVisibility(View.GONE);

            if (mCategory.getSortBy() == Category.SortBy.DUEDATE) {
                // An exact match gives the bucket index; a negative result means this header is
                // the completed one, the only other header row.
                int divPos = Arrays.binarySearch(mDivPos, position);

                if (divPos < 0) {
                    title.setText(mContext.getString(R.string.completed));
                    title.setTextColor(mColorGray);

                } else {
                    switch (mDivTypes[divPos]) {
                        case 1:
                            title.setText(mContext.getString(R.string.overdue));
                            title.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.overdue, null));
                            break;
                        case 2:
                            title.setText(mContext.getString(R.string.today_caps));
                            title.setTextColor(mColorAccent);
                            break;
                        case 3:
                            title.setText(mContext.getString(R.string.tomorrow_caps));
                            title.setTextColor(mColorAccent);
                            break;
                        case 4:
                            title.setText(mContext.getString(R.string.next7));
                            title.setTextColor(mColorAccent);
                            break;
                        case 5:
                            title.setText(mContext.getString(R.string.next30));
                            title.setTextColor(mColorAccent);
                            break;
                        case 6:
                            title.setText(mContext.getString(R.string.future));
                            title.setTextColor(mColorAccent);
                            break;
                        case 7:
                            title.setText(mContext.getString(R.string.nodate));
                            title.setTextColor(mColorGray);
                            break;
                    }
                }

            } else {
                title.setText(mContext.getString(R.string.completed));
                title.setTextColor(mColorGray);
            }

        } else {
            //Note
            HomeViewItemHolder holder;

            if (convertView == null) {
                if (mLightTheme)
                    convertView = mInflater.inflate(R.layout.home_list_item, parent, false);
                else
                    convertView = mInflater.inflate(R.layout.home_list_item_dark, parent, false);

                holder = new HomeViewItemHolder();
                holder.initialize(convertView, mListener, mContext);
                convertView.setTag(holder);

            } else
                holder = (HomeViewItemHolder) convertView.getTag();

            // Only the collapsing row receives the hidden-row count, so its holder can account for
            // the children that follow it.
            boolean isCollapsed = (position == mCollapsedPosition);

            // Action-mode handling and the ORDER flag apply only in manual order.
            holder.populate(getItem(position), mContext, position, isCollapsed, mCollapsedItemCount, mActionMode && mCategory.getSortBy() == Category.SortBy.ORDER,
                    mCategory.getSortBy() == Category.SortBy.ORDER, false, mShowCompleted, mIndented, mListener);
        }

        return convertView;
    }

    /**
     * Only ORDER sort can be indented; the flag turns true as soon as any note has children, and
     * the listener is notified even when it is false.
     */
    public void updateIndented() {
        mIndented = false;

        if (mCategory.getSortBy() == Category.SortBy.ORDER)
            for (Note note : mNotes) {
               if (note.getChildrenCount(mShowCompleted) > 0) {
                   mIndented = true;
                   break;
               }
            }

        mIndentListener.onIndentChanged(mIndented);
    }

    public boolean getIndented() {
        return mIndented;
    }

    public Category.SortBy getSortBy() {
        return mCategory.getSortBy();
    }

    public boolean getShowCompleted() {
        return mShowCompleted;
    }

    public boolean getShowCompletedAtBottom() {
        return mCompletedAtBottom;
    }

    public void setActionMode(boolean selected) {
        mActionMode = selected;
    }

    /**
     * mCollapsedPosition is reset before getItem so the lookup is not shifted by an earlier
     * collapse; this returns true only for an expanded note with at least one indented child.
     */
    public boolean beginCollapse(int position) {
        mCollapsedPosition = -1;
        Note item = getItem(position);

        if (item.getExpanded())
            mCollapsedItemCount = item.getChildrenCountIndented(mShowCompleted);
        else
            mCollapsedItemCount = 0;

        if (mCollapsedItemCount > 0) {
            mCollapsedPosition = position;
            return true;

        } else
            return false;
    }

    /**
     * Restores the full row count after the collapse finishes.
     */
    public void endCollapse() {
        mCollapsedPosition = -1;
        mCollapsedItemCount = 0;
    }

    public int getCollapsedItemCount() {
        return mCollapsedItemCount;
    }

    @Override
    public int getCount() {
        // Adds the completed notes plus their header row; ORDER sort ignores this because its
        // completed notes are already in mNotes.
        int completedCount = (mCompletedDivPos != -1 ? mCompletedNotes.size() + 1 : 0);
        // Negative, so the hidden children drop out of the count.
        int collapsedCount = (mCollapsedPosition != -1 ? -mCollapsedItemCount : 0);

        if (mCategory.getSortBy() == Category.SortBy.DUEDATE) {
            int count = mDivPos.length; // <- we add length of mDivPos, because each division has a headeritem

            for (List<Note> dueGroup : mDueNotes) {
                count += dueGroup.size();
            }

            return count + completedCount;

        } else if (mCategory.getSortBy() == Category.SortBy.ORDER)
            return mNotes.size() + collapsedCount;

        else
            return mNotes.size() + completedCount + collapsedCount;
    }

    @Override
    public void notifyDataSetChanged() {
        // fillDueNotes appends, so the buckets and the completed position must be reset before the
        // lists are rebuilt.
        mDueNotes.clear();
        mCompletedDivPos = -1;

        if (mCompletedNotes != null)
            mCompletedNotes.clear();

        Category.SortBy sortBy = mCategory.getSortBy();

        if (sortBy == Category.SortBy.ORDER) {

            if (!mCompletedAtBottom)
                mNotes = mCategory.getNotesIndented(mShowCompleted);
            else
                mNotes = mCategory.getNotesIndentedCompletedAtBottom();

        } else {

            if (mShowCompleted) {
                if (!mCompletedAtBottom)
                    mNotes = mCategory.getNotes();
                else {
                    mNotes = mCategory.getUnMarkedNotesSorted();
                    mCompletedNotes = mCategory.getMarkedNotesSorted();

                    if (mCompletedNotes.size() > 0)
                        mCompletedDivPos = mNotes.size();
                }
            } else
                mNotes = mCategory.getUnMarkedNotesSorted();

            if (sortBy == Category.SortBy.DUEDATE)
                fillDueNotes();
        }

        updateIndented();
        // Observers are notified only after every backing list and the indent flag are rebuilt.
        super.notifyDataSetChanged();
    }

    @Override
    public Note getItem(int position) {
        
        if (mCategory.getSortBy() == Category.SortBy.DUEDATE) {
            
            // Rows after the completed header map into mCompletedNotes; with the header at 7, row
            // 9 maps to completed index 1.
            if (mCompletedDivPos != -1 && position >= mCompletedDivPos)
                if (position != mCompletedDivPos)
                    return mCompletedNotes.get(position - mCompletedDivPos - 1);

                else
                    return null; // division
                
            if (getItemViewType(position) == 0)
                return null; // division
            
            int i = 1;

            // Stops at the first header past the position, so i - 1 is the group that owns it;
            // with headers [0, 3] and row 5, i becomes 2, giving group 1, index 5 - (3 + 1) = 1.
            while (i < mDivPos.length && position >= mDivPos[i])
                i++;
            
            // Positions beyond the last row return null instead of indexing past the last group.
            if (i == mDivPos.length && position >= getCount())
                return null;
            
            position = position - (mDivPos[i - 1] + 1);
            return mDueNotes.get(i - 1).get(position);
        }

        // Rows below a collapsed note skip its hidden children; collapsed at 2 with 3 children,
        // row 3 maps to note 6.
        if (mCategory.getSortBy() == Category.SortBy.ORDER && mCollapsedPosition != -1 && position > mCollapsedPosition)
            position += mCollapsedItemCount;

        // When mCompletedDivPos is -1 it never matches a valid row, so this only returns null for
        // the completed header.
        if (position == mCompletedDivPos)
            return null; // division

        if (mCompletedDivPos != -1 && position >= mCompletedDivPos)
            return mCompletedNotes.get(position - mCompletedDivPos - 1);
        else
            return mNotes.get(position);
    }

    /**
     * Converts a row to the note's index within the category. In plain sorts with completed notes
     * shown inline, rows already match category order and are returned unchanged; header rows give
     * -1.
     */
    public int getItemPositionReal(int position) {
        Category.SortBy lSortBy = mCategory.getSortBy();

        if (lSortBy == Category.SortBy.ORDER || lSortBy == Category.SortBy.DUEDATE || !mShowCompleted || mCompletedAtBottom) {
            Note note = getItem(position);

            if (note != null)
                return mCategory.getNotePosition(note);

            else
                return -1;
        }

        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever rows shift.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // A DUEDATE row is a header when it is a bucket header position or the completed header
        // position.
        if (mCategory.getSortBy() == Category.SortBy.DUEDATE)
            return (Arrays.binarySearch(mDivPos, position) < 0 && mCompletedDivPos != position ? 1 : 0);

        else if (mCategory.getSortBy() == Category.SortBy.ORDER && mCollapsedPosition != -1 && position > mCollapsedPosition)
            position += mCollapsedItemCount;

        // Outside DUEDATE sort the completed header is the only header row.
        return (mCompletedDivPos != position ? 1 : 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return (getItemViewType(position) == 1);
    }
	
}
