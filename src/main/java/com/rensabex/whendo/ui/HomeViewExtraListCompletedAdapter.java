/*
 * Flattens each category's marked notes into one list, with a header row for every category that
 * has at least one marked note; the note rows of collapsed categories are left out. fillNotes
 * builds the per-category note lists, their indentation levels and mDivPos, the header positions.
 * getCount, getItemViewType and getItemPositions are all derived from mDivPos and the expanded
 * flags, so notifyDataSetChanged must run after notes or expansion change. getView draws headers
 * with expand and collapse controls tagged with the category index, and draws items through
 * HomeViewItemHolder using the indentation computed for this list.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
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
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.ArrayUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lists the marked notes of every category under a header per category */
public class HomeViewExtraListCompletedAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * One list per entry of mCategories, in the same order and including empty lists, so an index
     * here is also a category index.
     */
    private List<List<Note>> mNotes;
    /**
     * Indentation levels in step with mNotes, one level per marked note.
     */
    private List<List<Integer>> mNotesIndentationLevels;
    private List<Category> mCategories;
    /**
     * Kept in ascending order, which the Arrays.binarySearch lookups here depend on.
     */
    private int[] mDivPos; // Will hold the array positions to place the divs into.
    private int mColorAccent;
    /**
     * Per category, true when any of its marked notes has children, which makes the header show
     * the expand-all and collapse-all controls.
     */
    private boolean[] mIndented;
    private View.OnClickListener mListener;
    private boolean mLightTheme;

    public HomeViewExtraListCompletedAdapter(Context context, List<Category> categories, View.OnClickListener listener) {
        super();
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCategories = categories;
        mNotes = new ArrayList<>(mCategories.size());
        mNotesIndentationLevels = new ArrayList<>(mCategories.size());

        //Get current theme from preferences
        mLightTheme = PreferenceManager.getDefaultSharedPreferences(mContext).getString("prefs_list_theme", "1").equals("1");

        TypedArray a = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            // Uses the theme's colorAccent attribute, falling back to a theme-dependent colour
            // resource when the attribute is not set.
            mColorAccent = a.getColor(0, ResourcesCompat.getColor(mContext.getResources(), mLightTheme? R.color.colorAccent : R.color.colorAccentLight, null));
        } finally {
            a.recycle();
        }

        //First time initial filling. Both visible and hidden items get filled
        fillNotes();

        updateIndented();
    }

    /**
     * Sized from mNotes, so it must run after fillNotes and be rerun whenever mNotes is rebuilt.
     */
    public void updateIndented() {
        mIndented = new boolean[mNotes.size()];
        int count = 0;
        for (List<Note> categoryNotes : mNotes) {
            mIndented[count] = false;
            if(categoryNotes.size() > 0) {
                for(Note note : categoryNotes) {
                    if (note.getChildrenCount(true) > 0) {
                        mIndented[count] = true;
                        break;
                    }
                }
            }
            count++;
        }
    }

    private void fillNotes() {
        for (Category cat : mCategories) {
            List<Integer> listOfLevels = new ArrayList<>();
            // The category fills listOfLevels alongside the returned notes, which keeps both lists
            // index-aligned.
            List<Note> markedUnfiltered = cat.getMarkedNotesIndented(listOfLevels, false);
            mNotes.add(markedUnfiltered);
            mNotesIndentationLevels.add(listOfLevels);
        }

        int count = mNotes.size();
        List<Integer> listOfDivPos = new ArrayList<>(count);
        int pos = 0;
        //First find the positions of the headers
        for(int i = 0; i < count; i++) {
            int size = mNotes.get(i).size();
            if(size > 0) {
                listOfDivPos.add(pos); //Add the header (category) position
                pos += (mCategories.get(i).getExpanded()? (size + 1) : 1); //Then add the expanded items if any and accommodate (hide) the entries if category is collapsed
            }
        }
        mDivPos = ArrayUtility.convertIntegerToInt(listOfDivPos.toArray(new Integer[0]));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if(getItemViewType(position) == 0) { // display section header
            if (convertView == null) {
                if(mLightTheme)
                    view = mInflater.inflate(R.layout.section_div, parent, false);
                else
                    view = mInflater.inflate(R.layout.section_div_dark, parent, false);
            } else {
                view = convertView;
            }
            TextView textView = view.findViewById(R.id.section_div_text);
            View layoutExpand = view.findViewById(R.id.home_expand_collapse);
            ImageButton buttonExpandCollapse = view.findViewById(R.id.section_div_expand);
            buttonExpandCollapse.setOnClickListener(mListener);
            Category category = null;

            //Find in which category this header is in
            int i;
            // The search index is the header's ordinal among non-empty categories, and the loop
            // turns that ordinal into a category index. With headers {0, 3, 4}, position 4 is
            // ordinal 2, which is category 3.
            int binarySearchResult = Arrays.binarySearch(mDivPos, position);
            int totalCount = 0;
            for(i = 0; i < mNotes.size(); i++) {
                if(mNotes.get(i).size() > 0) {
                    if(totalCount == binarySearchResult) {
                        //This is the category
                        category = mCategories.get(i);
                        break;
                    }
                    totalCount++;
                }
            }

            textView.setText(category.getTitle());
            textView.setTextColor(mColorAccent);

            // After the loop, i is the category index, which also indexes mIndented.
            if (mIndented[i])
                layoutExpand.setVisibility(View.VISIBLE);
            else
                layoutExpand.setVisibility(View.GONE);

            View buttonExpand = view.findViewById(R.id.home_expand_all);
            buttonExpand.setOnClickListener(mListener);
            // The click listener reads this tag to know which category the button belongs to.
            buttonExpand.setTag(R.id.id_tag_position, i);
            View buttonCollapse = view.findViewById(R.id.home_collapse_all);
            buttonCollapse.setOnClickListener(mListener);
            buttonCollapse.setTag(R.id.id_tag_position, i);
            buttonExpandCollapse.setTag(R.id.id_tag_position, i);
            boolean getExpanded = category.getExpanded();

            if(mLightTheme)
                buttonExpandCollapse.setImageResource(getExpanded? R.mipmap.collapse : R.mipmap.expand);
            else
                buttonExpandCollapse.setImageResource(getExpanded? R.mipmap.collapse_dark : R.mipmap.expand_dark);

        } else { //get item view
            HomeViewItemHolder holder;
            if (convertView == null) {
                if(mLightTheme)
                    view = mInflater.inflate(R.layout.home_list_item, parent, false);
                else
                    view = mInflater.inflate(R.layout.home_list_item_dark, parent, false);
                holder = new HomeViewItemHolder();

                holder.initialize(view, mListener, mContext);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HomeViewItemHolder) view.getTag();
            }

            int[] realPositions = getItemPositions(position);
            if (realPositions != null) {
                Note note = getItem(position);
                // The list's indentation is applied only while populating, and the note's own
                // depth is put back afterwards so the shared Note object stays unchanged
                // elsewhere.
                int originalIndentationTemp = note.getDepthLevel();

                int indentation = mNotesIndentationLevels.get(realPositions[0]).get(realPositions[1]);
                note.setDepthLevel(indentation);

                holder.populate(note, mContext, position, false, 0 , false, true, false, true, mIndented[realPositions[0]], mListener);
                //Restore the note's original depth level
                note.setDepthLevel(originalIndentationTemp);
            }
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // fillNotes appends, so the old lists must be emptied first or categories would be
        // duplicated.
        mNotes.clear();
        mNotesIndentationLevels.clear();
        fillNotes();
        updateIndented();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Headers plus the note rows of expanded categories only. Using the earlier example: 3
        // headers + 2 + 0 + 1 = 6 rows.
        int count = 0;

        //Add category positions
        count += mDivPos.length;

        //Also add the markedNotes
        for(int i = 0; i < mNotes.size(); i++) {
            //Add the expanded items if any
            count += mNotes.get(i).size() > 0? (mCategories.get(i).getExpanded()? mNotes.get(i).size() : 0) : 0;
        }

        return count;
    }

    @Override
    public Note getItem(int position) {
        int[] realPositions = getItemPositions(position);
        return realPositions == null? null : mNotes.get(realPositions[0]).get(realPositions[1]);
    }

    /**
     * Bounds-checked lookup by {category index, index in marked list}; out-of-range values give
     * null instead of throwing.
     */
    public Note getItem(int[] realPositions) {
        if(realPositions[0] > -1 && mNotes.size() > realPositions[0]) {
            List<Note> markedCategory2 = mNotes.get(realPositions[0]);
            return (realPositions[1] > -1 && markedCategory2.size() > realPositions[1]) ? markedCategory2.get(realPositions[1]) : null;
        }
        return null;
    }

    /**
     * Maps a row to {category index, index in that category's marked list}. With headers {0, 3,
     * 4}, row 5 passes both later headers, takes header 4 and the third non-empty category (index
     * 3), and returns {3, 0}. Row 2 returns {0, 1}.
     */
    public int[] getItemPositions(int position) {
        if(getItemViewType(position) == 0) { // section headers
            return null;
        }

        //Find in which category this item is in
        int i = 1;
        // Starting at 1 finds the first header after the row; the header just before it, at i - 1,
        // owns the row.
        while(i < mDivPos.length && position >= mDivPos[i]) {
            i++;
        }
        //An exception when the maximum index of div pos is reached
        if(i == mDivPos.length && position >= getCount())
            return null;

        //i-1 is the section header
        int divPos = mDivPos[i - 1];

        // Turns the header ordinal i - 1 into a category index by skipping categories with no
        // marked notes.
        int j;
        int totalCount = 0;
        for(j = 0; j < mNotes.size(); j++) {
            if(mNotes.get(j).size() > 0) {
                if(totalCount == i - 1) {
                    //This is the correct category
                    break;
                } else {
                    totalCount++;
                }
            }
        }

        return new int[]{j, position - (divPos + 1)}; // -1 to factor in the div in that category
    }

    /**
     * Keeps the category index but replaces the list index with the note's position inside its own
     * category, which can differ because this list holds only marked notes.
     */
    public int[] getItemPositionsReal(int position){
        int[] positions = getItemPositions(position);
        if (positions == null)
            return null;

        //Replace the list index with the note's real position in its category
        Note cur = mNotes.get(positions[0]).get(positions[1]);
        positions[1] = cur.getCategory().getNotePosition(cur);

        return positions;
    }

    /**
     * Returns the indices of categories with at least one marked note, in ascending order, or null
     * when there are none.
     */
    public int[] getAllCategoriesPositionsReal(){
        List<Integer> allCategories = new ArrayList<>();
        for(int j = 0; j < mNotes.size(); j++) {
            if(mNotes.get(j).size() > 0) {
                allCategories.add(j);
            }
        }
        if(allCategories.size() == 0) {
            return null; // no categories with marked notes
        }
        //Convert
        return ArrayUtility.convertIntegerToInt(allCategories.toArray(new Integer[0]));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only note rows react to taps; header rows are disabled.
        return getItemViewType(position) == 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a header exactly when its position appears in mDivPos.
        return Arrays.binarySearch(mDivPos, position) < 0? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
