/*
 * Drives a home-screen list that is not tied to one category. It is either an all-tasks list
 * backed by HomeViewExtraListDueAdapter or a completed-tasks list backed by
 * HomeViewExtraListCompletedAdapter, picked once in initialize(). Taps, long presses, drags,
 * contextual and overflow menu items and row buttons arrive as adapter row positions. These are
 * mapped through the adapter to a category index and a note index, grouped per category and
 * applied through mDataProvider. After a successful change the host activity is told through
 * mCallback.onOperationDefault and onOperationExtra with a Reconcile.OpType. The list is then
 * either rebuilt with refresh() or only redrawn with invalidateViews(). Reordering, inserting and
 * indenting work only when the all-tasks list is sorted by ORDER, and mType must match the
 * adapter's class because most methods cast mListAdapter according to it.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensabex.dragdroplistview.DragSortController;
import com.rensabex.dragdroplistview.DragSortItemView;
import com.rensabex.dragdroplistview.DragSortListView;
import com.rensabex.whendo.R;
import com.rensabex.whendo.data.Reconcile;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.ArrayUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * The implementation of HomeFragment for lists that are not associated with a particular Category
 */
public class HomeFragmentExtraList extends HomeFragment {

    /**
     * Which of the two lists this fragment shows. It stays NONE until initialize() runs. Every
     * cast of mListAdapter below is chosen by this value, so ALL_TASKS must go with
     * HomeViewExtraListDueAdapter and COMPLETED_TASKS with HomeViewExtraListCompletedAdapter.
     */
    private ExtraListType mType = ExtraListType.NONE;
    /**
     * Adapter created in initialize() and attached to mListview at the end of initializeView();
     * refresh(), invalidateViews() and every position lookup go through it.
     */
    private BaseAdapter mListAdapter;
    /**
     * Host activity, assigned in onAttach(). It receives item clicks, insert requests, share text
     * and every Reconcile operation raised by this fragment.
     */
    private OnListViewListener mCallback;

    /**
     * Factory method to create a new instance of HomeFragmentExtraList
     * @param sect_number Section position in PagerAdapter
     * @return HomeFragmentExtraList instance
     */
    public static HomeFragment newInstance(int sect_number) {
        // The section number is stored under "SecNo" in the arguments bundle so the value is kept
        // when the system re-creates the fragment from its arguments.
        HomeFragment fragment = new HomeFragmentExtraList();
        Bundle args = new Bundle();
        args.putInt("SecNo", sect_number);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Get list type
     * @return ExtraListType (currently defaults to ALL_TASKS or COMPLETED_TASKS)
     */
    public ExtraListType getType() { return mType; }

    /**
     * Get current sort of list
     * @return Current sort for list type (currently only returns different sorts for ALL_TASKS list)
     */
    public Category.SortBy getSort() {
        // Only the all-tasks adapter has a selectable sort. The completed list always reports
        // DUEDATE, so every ORDER check in this class is false for it and drag, insert and indent
        // stay off there.
        if (mType == ExtraListType.ALL_TASKS) {
            return ((HomeViewExtraListDueAdapter)mListAdapter).getSortBy();
        }
        return Category.SortBy.DUEDATE;
    }

    /**
     * Pushes a new sort into the all-tasks adapter. Dragging is switched on for ORDER and off
     * otherwise, both on the list view and on its DragSortController when that is the float view
     * manager, so the two stay in step. For any other list type nothing changes and false is
     * returned.
     */
    public boolean onSortByChanged(Category.SortBy sortBy) {
        if (mType == ExtraListType.ALL_TASKS) {
            ((HomeViewExtraListDueAdapter) mListAdapter).setSortBy(sortBy);

            //Update drag/move ability based on new sort
            if (sortBy == Category.SortBy.ORDER) {
                mListview.setDragEnabled(true);
                DragSortListView.FloatViewManager mgr = mListview.getFloatViewManager();
                if (mgr instanceof DragSortController) {
                    ((DragSortController) mgr).setSortEnabled(true);
                }
            } else {
                mListview.setDragEnabled(false);
                DragSortListView.FloatViewManager mgr = mListview.getFloatViewManager();
                if (mgr instanceof DragSortController) {
                    ((DragSortController) mgr).setSortEnabled(false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads "ExtraDue" (default 1) from a private preferences file. The all-tasks list is used
     * only when that value is 1 and this is the first section, mPosition 0; every other
     * combination gets the completed list. For example, ExtraDue 1 at position 1 yields
     * COMPLETED_TASKS, and ExtraDue 0 at position 0 does too.
     */
    @Override
    protected void initialize() {
        //Determine which list to show
        SharedPreferences sharedPref = getContext().getSharedPreferences("com.rensabex.whendo.HomeActivity.ExtraLists", Context.MODE_PRIVATE);
        int opt_list = sharedPref.getInt("ExtraDue", 1);
        if ((opt_list == 1) && (mPosition == 0)) {
            mListAdapter = new HomeViewExtraListDueAdapter(getActivity(), mDataProvider.getCategories(), this);
            mType = ExtraListType.ALL_TASKS;
        } else {
            mListAdapter =  new HomeViewExtraListCompletedAdapter(getActivity(), mDataProvider.getCategories(), this);
            mType = ExtraListType.COMPLETED_TASKS;
        }
    }

    /**
     * Binds mCallback to the host activity and throws ClassCastException if the activity does not
     * implement OnListViewListener, since almost every action in this fragment reports through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Setup listener
        FragmentActivity activity = getActivity();
        if (activity instanceof OnListViewListener) {
            mCallback = (OnListViewListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnListViewListener");
        }
    }

    /**
     * Builds the layout and wires all list listeners. It reads mListAdapter and mType, so
     * initialize() must already have run. The adapter is attached to the list only at the end,
     * after the drag, drop, scroll and click handlers are installed.
     */
    @Override
    protected View initializeView(LayoutInflater inflater, ViewGroup container) {
        //Get theme
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any list theme value other than "1" selects the dark layout; a missing preference counts
        // as "1".
        String theme = pref.getString("prefs_list_theme","1");
        View view;
        if (!theme.equals("1")) {
            view = inflater.inflate(R.layout.fragment_home_extralist_dark, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_home_extralist, container, false);
        }

        //Empty view text
        mNoNotesText = view.findViewById(R.id.noNotesText);
        // The empty-state text starts from the adapter's row count here and is kept in step
        // afterwards by refresh().
        if (mListAdapter.getCount() > 0) {
            mNoNotesText.setVisibility(View.GONE);
        } else {
            mNoNotesText.setVisibility(View.VISIBLE);
        }

        //Swipe to refresh view
        mSwipeRefresh = view.findViewById(R.id.swiperefresh);
        // The callback decides whether a sync starts. When it returns false the spinner is turned
        // off at once so the pull gesture does not leave it showing.
        mSwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!mCallback.onRefreshSwipe()) {
                            mSwipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );
        //Get color for swipe view
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(new int[] {R.attr.colorAccent});
        // The accent colour comes from the current theme, with the colorAccent resource as
        // fallback. recycle() sits in finally so the TypedArray is returned even if reading the
        // colour throws.
        try {
            int swipeColor = typedArray.getColor(0, ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
            mSwipeRefresh.setColorSchemeColors(swipeColor);
        } finally {
            typedArray.recycle();
        }

        //List view
        mListview = view.findViewById(R.id.notesList);
        // Keeps focus on the list itself rather than on focusable views inside each row.
        mListview.setItemsCanFocus(false);

        //Set initial drag state
        if ((mType == ExtraListType.ALL_TASKS) && getSort() == Category.SortBy.ORDER) {
            // Dragging is only switched on here, for the all-tasks ORDER sort. For other sorts the
            // list keeps its existing drag state, and onSortByChanged() toggles it later.
            mListview.setDragEnabled(true);
            DragSortListView.FloatViewManager mgr = mListview.getFloatViewManager();
            if (mgr instanceof DragSortController) {
                ((DragSortController) mgr).setSortEnabled(true);
            }
        }

        // The limiter is installed for every list type but acts only for the all-tasks ORDER sort.
        // It clamps the float view's top edge between the divider rows the adapter reports for the
        // current collapsed drag, so the dragged note stays within the rows between those two
        // dividers.
        DragSortListView.FloatViewManager mgr = mListview.getFloatViewManager();
        if (mgr instanceof DragSortController) {
            ((DragSortController) mgr).setDragLimiter(new DragSortController.DragLimiter() {
                @Override
                public void onDrag(View floatView, Point position, Point touch) {
                    if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                        int firstVisiblePosition = mListview.getFirstVisiblePosition();
                        int dividerHeight = mListview.getDividerHeight();
                        int divUpperPos = ((HomeViewExtraListDueAdapter)mListAdapter).getCollapsedDivPositionUpper();
                        int divLowerPos = ((HomeViewExtraListDueAdapter)mListAdapter).getCollapsedDivPositionLower();
                        // getChildAt takes an index among visible children, so adapter positions
                        // are shifted by the first visible position. A divider that is off screen
                        // gives null, and that side is left unclamped.
                        View divViewUpper = mListview.getChildAt(divUpperPos - firstVisiblePosition);
                        View divViewLower = mListview.getChildAt(divLowerPos - firstVisiblePosition);

                        //Limit drag position between upper and lower divider views
                        if (divViewUpper != null) {
                            // Worked example: an upper divider whose bottom is at 100 with divider
                            // height 2 gives a minimum y of 102.
                            int upperYRestrict = divViewUpper.getBottom() + dividerHeight;
                            if (position.y < upperYRestrict) {
                                position.y = upperYRestrict;
                            }
                        }
                        if (divViewLower != null) {
                            // The float view's own height is subtracted so its bottom edge, not
                            // its top, stops at the lower divider. A lower divider top of 500,
                            // divider height 2 and float height 60 give a maximum y of 438.
                            int lowerYRestrict = (divViewLower.getTop() - dividerHeight) - floatView.getHeight();
                            if (position.y > lowerYRestrict) {
                                position.y = lowerYRestrict;
                            }
                        }
                    }
                }
            });
        }

        //Set listeners
        mListview.setDropListener(new DragSortListView.DropListener() {
            // Applies a finished drag for the all-tasks ORDER sort. The adapter positions from and
            // to are converted to each note's index in its own category's getNotesOrdered() list.
            // The move then goes to moveNoteWithinCategory using the category the adapter
            // collapsed when the drag started; moveup is true when the target row is above the
            // source row.
            @Override
            public void drop(int from, int to) {
                if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                    //Move item
                    if (from != to) {
                        boolean moveup = to < from;

                        //Get source note
                        Note srcNote = ((HomeViewExtraListDueAdapter)mListAdapter).getItem(from);
                        if (srcNote != null) {
                            //Get source note indices
                            int posFrom = srcNote.getCategory().getNotesOrdered().indexOf(srcNote);

                            //Get dest note
                            Note dstNote = ((HomeViewExtraListDueAdapter)mListAdapter).getItem(to);
                            if (null != dstNote) {
                                //Get dest note indices
                                int posTo = dstNote.getCategory().getNotesOrdered().indexOf(dstNote);

                                //Move item and its children
                                int catInd = ((HomeViewExtraListDueAdapter)mListAdapter).getCollapsedCatPosition();
                                // A negative collapsed category index skips the data change and
                                // both notifications. The collapse is still ended and the list
                                // refreshed below.
                                if (catInd > -1) {
                                    List<Object> args = new ArrayList<>();
                                    // The payload holds a single Boolean. It is true when the move
                                    // succeeded and the category was re-sorted by URGENT, and
                                    // false otherwise. Both callbacks receive it in either case,
                                    // and refreshOrInvalidate reads it back as dueModified for
                                    // NOTE_MOVE_WITHIN.
                                    if (mDataProvider.moveNoteWithinCategory(catInd, posFrom, posTo, moveup)) {
                                        mDataProvider.reSortIfRequired(catInd, Category.SortBy.URGENT);
                                        args.add(true);
                                    } else {
                                        args.add(false);
                                    }
                                    mCallback.onOperationDefault(new int[]{catInd}, Reconcile.OpType.NOTE_MOVE_WITHIN, args);
                                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_MOVE_WITHIN, args);
                                }
                            }
                        }

                        //Update list
                        ((HomeViewExtraListDueAdapter)mListAdapter).endCollapse();
                        // endCollapse() runs first, so refresh() rebuilds the rows from the
                        // adapter's uncollapsed state.
                        refresh();
                    } else {
                        //Update list after dropping at original position
                        if (((HomeViewExtraListDueAdapter) mListAdapter).getCollapsedItemCount() > 0) {
                            ((HomeViewExtraListDueAdapter) mListAdapter).endCollapse();
                            // A drop on the starting row changes no data. The collapse is undone
                            // and the list rebuilt only if beginCollapse actually hid rows.
                            refresh();
                        }
                    }
                }
            }
        });
        // Auto-scroll while dragging. getSpeed returns three times w. onScroll stops scrolling, by
        // returning 0, once the dragged row reaches the divider of the collapsed category in the
        // direction of travel.
        mListview.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                //Scroll speed scaled from distance between edge of list and cursor
                return 3*w;
            }

            @Override
            public int onScroll(int itempos, boolean scrollUp, int maxDist, int dragDist, int thrDist, int defaultSpeed) {
                // Stays 0, meaning no scroll, when the dragged row is at or beyond the relevant
                // divider.
                int scrollSpeed = 0;
                if (scrollUp) {
                    int divUpperPos = ((HomeViewExtraListDueAdapter)mListAdapter).getCollapsedDivPositionUpper();
                    // Upward scrolling continues only while the row is below the upper divider.
                    // Within the two rows just after it, a default speed of at least maxDist is
                    // cut to maxDist - dragDist - thrDist. For example, maxDist 40, dragDist 10,
                    // thrDist 5 and a default speed of 50 give 25.
                    if (itempos > divUpperPos) {
                        scrollSpeed = defaultSpeed;
                        if (itempos <= (divUpperPos + 2)) {
                            //If within bounds of last dragged item
                            if (defaultSpeed >= maxDist) {
                                //Scroll past item boundary below
                                scrollSpeed = maxDist - dragDist - thrDist;
                            }
                        }
                    }
                } else { //Scroll down
                    int divLowerPos = ((HomeViewExtraListDueAdapter)mListAdapter).getCollapsedDivPositionLower();
                    // A negative lower divider position means there is no lower bound, so the
                    // default speed is returned unchanged.
                    if (divLowerPos < 0) {
                        return defaultSpeed;
                    }
                    // Mirror of the upward case with the signs flipped: downward speeds are
                    // compared with -maxDist. Within the two rows above the lower divider, a speed
                    // of -50 with maxDist 40, dragDist 10 and thrDist 5 becomes -25.
                    if (itempos < divLowerPos) {
                        scrollSpeed = defaultSpeed;
                        if (itempos >= (divLowerPos - 2)) {
                            //If within bounds of last dragged item
                            if (defaultSpeed <= -maxDist) {
                                //Scroll past item boundary above
                                scrollSpeed = -maxDist + dragDist + thrDist;
                            }
                        }
                    }
                }
                return scrollSpeed;
            }
        });
        mListview.setDragStartListener(new DragSortListView.DragStartListener() {
            // Acts only for the all-tasks ORDER sort while the contextual action mode is open.
            // Selections are cleared, the adapter collapses the rows around the dragged position,
            // and that row is re-bound through getView so it shows its collapsed form before the
            // list refreshes. Without action mode it returns without collapsing anything.
            @Override
            public void dragStarted(int position) {
                if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                    if (mActionMode != null) {
                        unSelectAll(true);
                    } else {
                        return;
                    }
                    if (((HomeViewExtraListDueAdapter) mListAdapter).beginCollapse(position)) {
                        // getChildAt is indexed from the first visible row. The cast assumes the
                        // list wraps each row in a DragSortItemView whose first child is the
                        // adapter's own view.
                        View view = mListview.getChildAt(position - mListview.getFirstVisiblePosition());
                        mListAdapter.getView(position, ((DragSortItemView) view).getChildAt(0), mListview);
                        refresh();
                    }
                }
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In action mode a tap only updates the title from the list's current checked
                // count; no note is opened.
                if (mActionMode != null) {
                    //ActionMode set, so toggle item
                    int count = mListview.getCheckedItemCount();
                    mActionMode.setTitle(String.valueOf(count) + " " + getString(R.string.selected));

                    //If in list with ability to insert note, ensure insert item is only shown if a single item is selected
                    if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                        if (count > 1) {
                            mActionMode.getMenu().removeItem(R.id.insert);
                            mActionMode.getMenu().removeItem(R.id.insertSubtask);
                        } else {
                            if (mActionMode.getMenu().findItem(R.id.insert) == null) {
                                mActionMode.getMenu().add(0, R.id.insert, 1, R.string.insert).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            }
                            if (mActionMode.getMenu().findItem(R.id.insertSubtask) == null) {
                                mActionMode.getMenu().add(0, R.id.insertSubtask, 2, R.string.insertSubtask).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            }
                        }
                    }
                } else {
                    //Pass item to view
                    int[] itemPositions = null;
                    // Element 0 of the result is used as a category index and element 1 as a note
                    // index, and the activity opens that note. For type NONE itemPositions stays
                    // null and the tap is ignored.
                    if (mType == ExtraListType.ALL_TASKS) {
                        itemPositions = ((HomeViewExtraListDueAdapter) mListAdapter).getItemPositionsReal(position);
                    } else if (mType == ExtraListType.COMPLETED_TASKS) {
                        itemPositions = ((HomeViewExtraListCompletedAdapter) mListAdapter).getItemPositionsReal(position);
                    }
                    if (null != itemPositions) {
                        mCallback.onItemClicked(itemPositions[0], itemPositions[1]);
                    }
                }
            }
        });
        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mActionMode != null) {
                    return false;
                }
                startActionMode(new int[]{position}, false);
                return true;
            }
        });
        mListview.setAdapter(mListAdapter);

        return view;
    }

    //Unselect all items (also sets action bar title subtitle)
    private int unSelectAll(boolean update_title) {
        SparseBooleanArray checked = mListview.getCheckedItemPositions();
        int arraysize = checked.size();
        int count = 0;
        for (int i = 0; i < arraysize; i++) {
            if (checked.valueAt(i)) {
                mListview.setItemChecked(checked.keyAt(i), false);
                count++;
            }
        }
        if (update_title) mActionMode.setTitle("0 " + getString(R.string.selected));
        return count;
    }

    /**
     * Opens the contextual bar for the given adapter positions. For the ORDER sort the adapter is
     * told it is in action mode, and onDestroyActionMode clears that flag again. Existing checks
     * are cleared, and only positions inside the list that the adapter reports as enabled are
     * checked, so the title count can be lower than item.length.
     */
    @Override
    public void startActionMode(int[] item, boolean noMulti) {
        if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
            ((HomeViewExtraListDueAdapter)mListAdapter).setActionMode(true);
        }

        //Set up the action bar
        mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
            // Sends onActionModeStarted only when the callback's listener is enabled and noMulti
            // is false. It then chooses the menu and switches swipe refresh off until
            // onDestroyActionMode turns it back on.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                //Notify that action mode started
                if ((mCallback.isListenerEnabled()) && (!noMulti)) mCallback.onActionModeStarted();

                //Apply menu
                MenuInflater inflater = mode.getMenuInflater();
                // The ORDER sort gets the full contextual menu, which includes the insert items.
                // Other sorts and the completed list get the reduced extra-list menu.
                if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                    inflater.inflate(R.menu.contextual_home, menu);
                } else {
                    inflater.inflate(R.menu.contextual_home_extralists, menu);
                }

                //Temporarily turn off refresh
                setRefreshEnabled(false);

                return true;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework nothing here changed the menu. Insert items
                // are added and removed directly in the item click listener instead.
                return false;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Uses the lowest checked position, since SparseBooleanArray keeps its keys in
                    // ascending order. The position is read before finish(), because ending the
                    // mode runs onDestroyActionMode, which unchecks every row.
                    case R.id.insert:
                        //Insert new items before selected item (Order sort only)
                        if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                            if (mListview.getCheckedItemCount() == 0) {
                                Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                            } else {
                                //Get single checked item
                                int ind = -1;
                                SparseBooleanArray checked = mListview.getCheckedItemPositions();
                                int arraysize = checked.size();
                                for (int i = 0; i < arraysize; i++) {
                                    if (checked.valueAt(i)) {
                                        ind = checked.keyAt(i);
                                        break;
                                    }
                                }

                                //Close mode
                                if (mActionMode != null) mActionMode.finish();

                                //Locate note and pass to view
                                if (ind != -1) {
                                    // The adapter's second element is overwritten with the note's
                                    // index in its category's getNotesOrdered() list, and
                                    // onInsertItem receives that index.
                                    int[] itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositions(ind);
                                    if (null != itemPositions) {
                                        Note note = ((HomeViewExtraListDueAdapter)mListAdapter).getItem(itemPositions);
                                        if (note != null) {
                                            itemPositions[1] = note.getCategory().getNotesOrdered().indexOf(note);
                                            mCallback.onInsertItem(itemPositions[0], itemPositions[1]);
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    // Same single-item lookup and index conversion as insert, but the result goes
                    // to onInsertSubItem.
                    case R.id.insertSubtask:
                        //Insert new subtask items after selected item (Order sort only)
                        if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                            if (mListview.getCheckedItemCount() == 0) {
                                Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                            } else {
                                //Get single checked item
                                int ind = -1;
                                SparseBooleanArray checked = mListview.getCheckedItemPositions();
                                int arraysize = checked.size();
                                for (int i = 0; i < arraysize; i++) {
                                    if (checked.valueAt(i)) {
                                        ind = checked.keyAt(i);
                                        break;
                                    }
                                }

                                //Close mode
                                if (mActionMode != null) mActionMode.finish();

                                //Locate note and pass to view
                                if (ind != -1) {
                                    int[] itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositions(ind);
                                    if (null != itemPositions) {
                                        Note note = ((HomeViewExtraListDueAdapter)mListAdapter).getItem(itemPositions);
                                        if (note != null) {
                                            itemPositions[1] = note.getCategory().getNotesOrdered().indexOf(note);
                                            mCallback.onInsertSubItem(itemPositions[0], itemPositions[1]);
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    // Builds share text from every selected note, grouped by the first element of
                    // its item positions. Positions are collected and sorted before finish()
                    // clears the selection, so notes within each group keep list order.
                    case R.id.send:
                        //Send item text
                        int selected_cnt = mListview.getCheckedItemCount();
                        if (selected_cnt == 0) {
                            Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                        } else {
                            //Get selected item positions
                            int[] checked_pos = new int[selected_cnt];
                            // Holds each group key once, in first-seen order. There is at most one
                            // new key per selected row, so sizing it by selected_cnt is enough.
                            int[] parentCatIds = new int[selected_cnt];

                            int j = 0;
                            SparseBooleanArray checked = mListview.getCheckedItemPositions();
                            int arraysize = checked.size();
                            for (int i = 0; i < arraysize; i++) {
                                if (checked.valueAt(i)) {
                                    checked_pos[j] = checked.keyAt(i);
                                    j++;
                                }
                            }
                            Arrays.sort(checked_pos);

                            //Close mode
                            if (mActionMode != null) mActionMode.finish();

                            //Current sort
                            Category.SortBy sortBy = getSort();

                            //Get preferences to pass to the export methods
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

                            //Text to send
                            StringBuilder noteText = new StringBuilder("");

                            //Store each selected item into an ArrayList in a HashMap with its parent category as the key
                            HashMap<Integer, List<Note>> notesTmp = new HashMap<>();
                            int catInd = 0;
                            //Get items and store in map above with their parent category id
                            for (int ind : checked_pos) {
                                //Get item
                                int[] itemPositions = null;
                                if (mType == ExtraListType.ALL_TASKS) {
                                    itemPositions = ((HomeViewExtraListDueAdapter) mListAdapter).getItemPositions(ind);
                                } else if (mType == ExtraListType.COMPLETED_TASKS) {
                                    itemPositions = ((HomeViewExtraListCompletedAdapter) mListAdapter).getItemPositions(ind);
                                }
                                if (null != itemPositions) {
                                    //Get note object
                                    Note note = null;
                                    if (mType == ExtraListType.ALL_TASKS) {
                                        note = ((HomeViewExtraListDueAdapter) mListAdapter).getItem(itemPositions);
                                    } else if (mType == ExtraListType.COMPLETED_TASKS) {
                                        note = ((HomeViewExtraListCompletedAdapter) mListAdapter).getItem(itemPositions);
                                    }
                                    if (note != null) {
                                        //Add new or get array for parent category
                                        List<Note> notesSel = notesTmp.get(itemPositions[0]);
                                        if (notesSel == null) {
                                            notesSel = new ArrayList<>();
                                            notesTmp.put(itemPositions[0], notesSel);
                                            parentCatIds[catInd] = itemPositions[0];
                                            catInd++;
                                        }

                                        //Add note to category's array
                                        notesSel.add(note);
                                    }
                                }
                            }

                            //Sort parent category ids
                            int[] parentCatIdsSorted = Arrays.copyOfRange(parentCatIds,0, catInd);
                            // Only the first catInd slots are filled, so they are copied out
                            // before sorting; keys first seen as 4 then 1 are written as 1, 4.
                            // catInd is then reused as a countdown so a blank line goes between
                            // groups but not after the last. With three groups the separator is
                            // added twice.
                            Arrays.sort(parentCatIdsSorted);

                            //Order and build the selected items into a string
                            for(int catId: parentCatIdsSorted) {
                                //Get category title
                                String catTitle = "";
                                // In the all-tasks DUEDATE sort the key is passed to
                                // getDivTypeText, so the heading is the due date section text.
                                // Otherwise the heading is the category title, or an empty string
                                // when getCategory finds none.
                                if ((mType == ExtraListType.ALL_TASKS) && (sortBy == Category.SortBy.DUEDATE)) {
                                    //If sort by duedate, use the due date divider text
                                    catTitle = ((HomeViewExtraListDueAdapter)mListAdapter).getDivTypeText(catId);
                                } else {
                                    //Get actual category title
                                    Category category = mDataProvider.getCategory(catId);
                                    if (category != null) catTitle = category.getTitle();
                                }

                                //Get list of selected items for current category
                                List<Note> notesSel = notesTmp.get(catId);

                                //Append items to string
                                Category.getAllNotesText(getContext(), pref, noteText, notesSel, catTitle, true);

                                //Add new lines between categories
                                if (--catInd > 0) noteText.append("\n\n");
                            }

                            //Send to share menu
                            mCallback.onSend(noteText.toString());
                        }
                        return true;
                    default:
                        return false;
                }
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Reverses what startActionMode set up. mActionMode is cleared before
                // unSelectAll(false), which writes no title. Swipe refresh is re-enabled only when
                // the provider is not in local mode, and the spinner is shown again if a sync is
                // still running.
                if ((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) {
                    ((HomeViewExtraListDueAdapter)mListAdapter).setActionMode(false);
                }

                mActionMode = null;

                if (mCallback.isListenerEnabled()) {
                    //Unselect all items
                    int count = unSelectAll(false);

                    //Refresh list to remove contextual colour (*may* not be required if count > 0 as invalidateViews is called anyway)
                    if (count == 0) invalidateViews();

                    mCallback.onActionModeEnded();
                }

                //Turn refresh back on
                if (!mDataProvider.getLocalMode()) {
                    setRefreshEnabled(true);

                    //Refresh list if currently syncing
                    if (mDataProvider.getSyncInProgress()) setRefreshing(true);
                }
            }
        });

        //Make sure no items are selected
        mListview.clearChoices();

        //Check items passed to this method
        if (null != item) {
            //Check passed items and count how many are checked
            int count = 0;
            for (int ind : item) {
                // Positions beyond the list's count, and rows the adapter reports as disabled, are
                // left unchecked and not counted.
                if ((ind < mListview.getCount()) && (mListAdapter.isEnabled(ind))) {
                    mListview.setItemChecked(ind, true);
                    count++;
                }
            }

            //Update title
            mActionMode.setTitle(String.valueOf(count) + " " + getString(R.string.selected));
        } else {
            //Update title
            mActionMode.setTitle("0 " + getString(R.string.selected));
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handles the overflow and action-bar items that need extra-list handling; every other
        // item goes to HomeFragment.onMenuItemClick.
        switch (item.getItemId()) {
            // Indents the selected notes, only in the all-tasks ORDER sort. Selected rows are
            // grouped into a TreeSet of ordered-list indices per category, so repeats collapse and
            // indices arrive in ascending order. The whole action is cancelled with a toast if any
            // selected note is marked while completed notes are kept at the bottom.
            case R.id.indentInItem:
                if ((mType == ExtraListType.ALL_TASKS) && getSort() == Category.SortBy.ORDER) {
                    int selected_cnt = mListview.getCheckedItemCount();
                    if (selected_cnt == 0) {
                        Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                    } else {
                        //Get selected positions
                        int[] checked_pos = new int[selected_cnt];
                        int j = 0;
                        SparseBooleanArray checked = mListview.getCheckedItemPositions();
                        int arraysize = checked.size();
                        for (int i = 0; i < arraysize; i++) {
                            if (checked.valueAt(i)) {
                                checked_pos[j] = checked.keyAt(i);
                                j++;
                            }
                        }
                        Arrays.sort(checked_pos);

                        //Add positions to map based on their category (TreeSet used to ensure unique items that are ordered for later use)
                        //For note indices within categories
                        HashMap<Integer, TreeSet<Integer>> itemHashMap = new HashMap<>();
                        for (int ind : checked_pos) {
                            //Locate and check note
                            int[] itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositions(ind);
                            if (null != itemPositions) {
                                Note note = ((HomeViewExtraListDueAdapter)mListAdapter).getItem(itemPositions);
                                if (note != null) {
                                    //If Show complete at bottom option is set and note selected is marked, warn because it's not allowed
                                    if (((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom() && note.getMarked()) {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.note_completed), Toast.LENGTH_LONG).show();
                                        return true;
                                    } else {
                                        //Add to hashmap for category and note index
                                        itemPositions[1] = note.getCategory().getNotesOrdered().indexOf(note);

                                        TreeSet<Integer> itemSet = itemHashMap.get(itemPositions[0]);
                                        if (itemSet == null) {
                                            itemSet = new TreeSet<>();
                                            itemHashMap.put(itemPositions[0], itemSet);
                                        }
                                        itemSet.add(itemPositions[1]);
                                    }
                                }
                            }
                        }

                        //Make changes
                        boolean data_modified[] = new boolean[2];
                        // indentInNotes fills trans_modified for one category, and data_modified
                        // ORs those results across categories. Element 0 means the order changed,
                        // so that category is re-sorted by URGENT. Element 1 means a marked state
                        // changed.
                        boolean trans_modified[] = new boolean[2];
                        List<Object> opData = new ArrayList<>();
                        // Each category that changed gets its own NOTE_INDENT_IN record with its
                        // two flags; opData is cleared and refilled for each one.
                        for(HashMap.Entry<Integer, TreeSet<Integer>> set : itemHashMap.entrySet()) {
                            //Get parent category id
                            int catInd = set.getKey();

                            //Modify data
                            if (mDataProvider.indentInNotes(catInd, ArrayUtility.convertIntegerToInt(set.getValue().toArray(new Integer[]{})), ((HomeViewExtraListDueAdapter)mListAdapter).getShowCompleted(), ((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom(), trans_modified)) {
                                //Keep track of "marked" changes
                                if (trans_modified[1]) data_modified[1] = true;

                                //Order
                                if (trans_modified[0]) {
                                    mDataProvider.reSortIfRequired(catInd, Category.SortBy.URGENT);
                                    data_modified[0] = true;
                                }

                                //Record each operation to Reconcile
                                opData.clear();
                                opData.add(trans_modified[0]);
                                opData.add(trans_modified[1]);
                                mCallback.onOperationDefault(new int[]{catInd}, Reconcile.OpType.NOTE_INDENT_IN, opData);
                            }
                        }

                        //Update list - Modified due to mark indent changes with "show completed at bottom" option set
                        if (!data_modified[1] && !((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom()) {
                            // Rows only need redrawing when no marked state changed and completed
                            // notes are not kept at the bottom. Otherwise rows can move, so the
                            // selection is dropped and the adapter rebuilt.
                            invalidateViews();
                        } else {
                            //Unselect all
                            if (mActionMode != null) unSelectAll(true);

                            //Update list
                            refresh();
                        }

                        //Record operation to Reconcile
                        opData.clear();
                        // The extra notification carries the combined flags, which
                        // refreshOrInvalidate reads back as dueModified and sub.
                        opData.add(data_modified[0]);
                        opData.add(data_modified[1]);
                        mCallback.onOperationExtra(Reconcile.OpType.NOTE_INDENT_IN, opData);
                    }
                }
                return true;
            // Same grouping, marked-note check, flag accumulation and redraw choice as
            // indentInItem. It calls indentOutNotes, which takes no show-completed options, and
            // reports NOTE_INDENT_OUT.
            case R.id.indentOutItem:
                if ((mType == ExtraListType.ALL_TASKS) && getSort() == Category.SortBy.ORDER) {
                    int selected_cnt = mListview.getCheckedItemCount();
                    if (selected_cnt == 0) {
                        Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                    } else {
                        //Get selected positions
                        int[] checked_pos = new int[selected_cnt];
                        int j = 0;
                        SparseBooleanArray checked = mListview.getCheckedItemPositions();
                        int arraysize = checked.size();
                        for (int i = 0; i < arraysize; i++) {
                            if (checked.valueAt(i)) {
                                checked_pos[j] = checked.keyAt(i);
                                j++;
                            }
                        }
                        Arrays.sort(checked_pos);

                        //Add positions to map based on their category (TreeSet used to ensure unique items that are ordered for later use)
                        //For note indices within categories
                        HashMap<Integer, TreeSet<Integer>> itemHashMap = new HashMap<>();
                        for (int ind : checked_pos) {
                            //Locate and check note
                            int[] itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositions(ind);
                            if (null != itemPositions) {
                                Note note = ((HomeViewExtraListDueAdapter)mListAdapter).getItem(itemPositions);
                                if (note != null) {
                                    //If Show complete at bottom option is set and note selected is marked, warn because it's not allowed
                                    if (((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom() && note.getMarked()) {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.note_completed), Toast.LENGTH_LONG).show();
                                        return true;
                                    } else {
                                        //Add to hashmap for category and note index
                                        itemPositions[1] = note.getCategory().getNotesOrdered().indexOf(note);

                                        TreeSet<Integer> itemSet = itemHashMap.get(itemPositions[0]);
                                        if (itemSet == null) {
                                            itemSet = new TreeSet<>();
                                            itemHashMap.put(itemPositions[0], itemSet);
                                        }
                                        itemSet.add(itemPositions[1]);
                                    }
                                }
                            }
                        }

                        //Make changes
                        boolean data_modified[] = new boolean[2];
                        boolean trans_modified[] = new boolean[2];
                        List<Object> opData = new ArrayList<>();
                        for(HashMap.Entry<Integer, TreeSet<Integer>> set : itemHashMap.entrySet()) {
                            //Get parent category id
                            int catInd = set.getKey();

                            //Modify data
                            if (mDataProvider.indentOutNotes(catInd, ArrayUtility.convertIntegerToInt(set.getValue().toArray(new Integer[]{})), trans_modified)) {
                                //Keep track of "marked" changes
                                if (trans_modified[1]) data_modified[1] = true;

                                //Order
                                if (trans_modified[0]) {
                                    mDataProvider.reSortIfRequired(catInd, Category.SortBy.URGENT);
                                    data_modified[0] = true;
                                }

                                //Record each operation to Reconcile
                                opData.clear();
                                opData.add(trans_modified[0]);
                                opData.add(trans_modified[1]);
                                mCallback.onOperationDefault(new int[]{catInd}, Reconcile.OpType.NOTE_INDENT_OUT, opData);
                            }
                        }

                        //Update list - Modified due to mark indent changes with "show completed at bottom" option set
                        if (!data_modified[1] && !((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom()) {
                            invalidateViews();
                        } else {
                            //Unselect all
                            if (mActionMode != null) unSelectAll(true);

                            //Update list
                            refresh();
                        }

                        //Record operation to Reconcile
                        opData.clear();
                        opData.add(data_modified[0]);
                        opData.add(data_modified[1]);
                        mCallback.onOperationExtra(Reconcile.OpType.NOTE_INDENT_OUT, opData);
                    }
                }
                return true;
            // A second tap while the move dialog is already showing is ignored. The dialog lists
            // getCategoryTitlesArray() with nothing preselected, and choosing an entry passes its
            // index to moveItems() as the destination category.
            case R.id.moveItem:
                if (mMoveDialog != null && mMoveDialog.isShowing()) {
                    return true;
                }
                if (mListview.getCheckedItemCount() == 0) {
                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                } else {
                    //Display the list of categories available to move to
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.move_to_category);

                    mMoveListener = new MyMultiListener2(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            moveItems(dialog, item);
                        }
                    });
                    builder.setSingleChoiceItems(mDataProvider.getCategoryTitlesArray(), -1, mMoveListener);
                    mMoveDialog = builder.create();
                    mMoveDialog.show();
                }
                return true;
            // Sets a reminder on the selected notes and is refused with a toast if any of them is
            // marked. With exactly one selection that note is handed to ReminderDialog; with
            // several, note stays null. The sorted positions are captured by the listener, which
            // applies the chosen reminder when the dialog returns.
            case R.id.setDateItem:
                if (mReminderDialog != null && mReminderDialog.isShowing()) {
                    return true;
                }

                int selected_cnt = mListview.getCheckedItemCount();
                if (selected_cnt == 0) {
                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                } else {
                    //Get selected positions
                    int[] checked_pos = new int[selected_cnt];
                    int j = 0;
                    SparseBooleanArray checked = mListview.getCheckedItemPositions();
                    int arraysize = checked.size();
                    for (int i = 0; i < arraysize; i++) {
                        if (checked.valueAt(i)) {
                            checked_pos[j] = checked.keyAt(i);
                            j++;
                        }
                    }
                    Arrays.sort(checked_pos);

                    //Check for marked note before continuing
                    int[] itemPositions = null;
                    for (int ind : checked_pos) {
                        if (mType == ExtraListType.ALL_TASKS) {
                            itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositionsReal(ind);
                        } else if (mType == ExtraListType.COMPLETED_TASKS) {
                            itemPositions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getItemPositionsReal(ind);
                        }
                        // A category index of -1 marks a hidden completed note; there is no note
                        // to read, so it is skipped.
                        if ((null != itemPositions) && (itemPositions[0] > -1)) {
                            if (mDataProvider.getCategory(itemPositions[0]).getNote(itemPositions[1]).getMarked()) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.note_marked), Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    //Check if only 1 item is selected for getting single note data
                    Note note = null;
                    // j equals the number of checked rows collected above.
                    if (j == 1) {
                        //Locate note and pass to view
                        if (mType == ExtraListType.ALL_TASKS) {
                            itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositionsReal(checked_pos[0]);
                        } else if (mType == ExtraListType.COMPLETED_TASKS) {
                            itemPositions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getItemPositionsReal(checked_pos[0]);
                        }
                        if (null != itemPositions) {
                            //-1 means the note is a hidden completed note
                            if (itemPositions[0] == -1) {
                                // A single hidden completed note opens no dialog.
                                return true;
                            }

                            Category category = mDataProvider.getCategory(itemPositions[0]);
                            note = category.getNote(itemPositions[1]);
                        }
                    }

                    //Show reminder dialog
                    mReminderDialog = new ReminderDialog(getActivity(), note, getReminderListener(checked_pos));
                    mReminderDialog.show();
                }
                return true;
            default:
                return super.onMenuItemClick(item);
        }
    }

    /**
     * Builds the ReminderDialog callback. For each captured position the reminder is applied
     * through mDataProvider with its own clone of earliestDate, so no two notes share one Calendar
     * instance. The categories of saved notes are de-duplicated, each is re-sorted by DUEDATE
     * once, and one NOTE_SET_REMINDER operation names them all.
     */
    @Override
    protected ReminderDialog.OnReminderSelectedListener getReminderListener(final int[] sortedIds) {
        return new ReminderDialog.OnReminderSelectedListener() {
            @Override
            public void reminderSelected(Calendar earliestDate, boolean repeat, Note.RepeatType repeatType, Note.RepeatTypeCustom repeatTypeCust,
                                         List<Object> customData, Note.ReminderType reminderType, Note.ReminderTypeCustom reminderTypeCust, int reminderTypeCustAmt,
                                         boolean gmtime) {
                // Clearing the field lets the setDateItem guard open a new dialog next time.
                mReminderDialog = null;

                //Bulk update
                int saveCount = 0;
                int[] newIds = new int[sortedIds.length];
                int[] itemPositions = null;
                for (int ind : sortedIds) {
                    //Locate note and pass to view
                    if (mType == ExtraListType.ALL_TASKS) {
                        itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositionsReal(ind);
                    } else if (mType == ExtraListType.COMPLETED_TASKS) {
                        itemPositions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getItemPositionsReal(ind);
                    }

                    if (itemPositions != null) {
                        //Send to data provider
                        if (mDataProvider.setNoteReminder(itemPositions[0], itemPositions[1], repeat, earliestDate != null ? (Calendar)earliestDate.clone() : null, repeatType, repeatTypeCust,
                                customData, reminderType, reminderTypeCust, reminderTypeCustAmt, false)) {
                            // Only notes whose reminder was saved add their category index, and
                            // saveCount counts them.
                            newIds[saveCount++] = itemPositions[0];
                        }
                    }
                }

                //Keep only the ids of saved notes' categories
                newIds = Arrays.copyOf(newIds, saveCount);

                //Remove duplicates from list
                int dupId = -1; //-1 is impossible as index value as indices start from 0
                // De-duplication relies on sorting. Equal ids become neighbours, repeats are set
                // to -1, and a second sort moves the -1 values to the front where copyOfRange
                // drops them. Example: saved ids 2, 4, 2 sort to 2, 2, 4, become 2, -1, 4, re-sort
                // to -1, 2, 4 and end as 2, 4.
                int dupCount = 0;
                Arrays.sort(newIds);
                for (int i = 0; i < saveCount; i++) {
                    if (newIds[i] == dupId) {
                        newIds[i] = -1; //-1 marks duplicate positions
                        dupCount++;
                    } else {
                        dupId = newIds[i];
                    }
                }
                if (dupCount > 0) {
                    //Sort so -1 ids (dups) are moved to the front of the array
                    Arrays.sort(newIds);
                    //Copy array without duplicates
                    newIds = Arrays.copyOfRange(newIds, dupCount, saveCount);
                }

                //Exit action mode
                if (mActionMode != null) {
                    unSelectAll(true);
                    mActionMode.finish();
                }

                //Re-sort changed categories with duplicates removed
                if ((sortedIds.length > 0) && (saveCount > 0)) {
                    for (int catId : newIds) {
                        mDataProvider.reSortIfRequired(catId, Category.SortBy.DUEDATE);
                    }

                    // Under DUEDATE the rows depend on dates, so the list is rebuilt; other sorts
                    // only redraw. The completed list always reports DUEDATE and so always
                    // rebuilds here.
                    if (getSort() == Category.SortBy.DUEDATE) {
                        refresh();
                    } else {
                        invalidateViews();
                    }

                    //Notify Reconcile
                    mCallback.onOperationDefault(newIds, Reconcile.OpType.NOTE_SET_REMINDER, null);
                }
            }
        };
    }

    /**
     * Deletes the checked notes. Positions are mapped to a category and an ordered index, hidden
     * completed notes (category -1) are dropped, and each category's indices go to removeNotes
     * together. Action mode is closed afterwards. The list is rebuilt and Reconcile notified only
     * if at least one category's removal succeeded.
     */
    @Override
    protected void deleteItems() {
        //Get positions of selected items
        int[] checked_pos = new int[mListview.getCheckedItemCount()];
        int j = 0;
        SparseBooleanArray items = mListview.getCheckedItemPositions();
        int arraysize = items.size();
        for (int i = 0; i < arraysize; i++) {
            if (items.valueAt(i)) {
                checked_pos[j] = items.keyAt(i);
                j++;
            }
        }
        Arrays.sort(checked_pos);

        //Build map of sets of notes in each parent category and delete from Category
        HashMap<Integer, TreeSet<Integer>> itemHashMap = new HashMap<>();
        for (int ind : checked_pos) {
            //Locate note
            int[] itemPositions = null;
            if (mType == ExtraListType.ALL_TASKS) {
                itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositionsReal(ind);
            } else if (mType == ExtraListType.COMPLETED_TASKS) {
                itemPositions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getItemPositionsReal(ind);
            }
            if (null != itemPositions) {
                //New to map if not already present
                if (itemPositions[0] > -1) { //-1 mean searched note was hidden completed note
                    TreeSet<Integer> itemSet = itemHashMap.get(itemPositions[0]);
                    if (itemSet == null) {
                        itemSet = new TreeSet<>();
                        itemHashMap.put(itemPositions[0], itemSet);
                    }
                    //Add the item's index to set
                    itemSet.add(itemPositions[1]);
                }
            }
        }

        //Delete from Category objects
        int noRemoveCount = 0;
        // noRemoveCount counts categories whose removeNotes returned false. Three categories with
        // one failure still leave 3 - 1 = 2, so the notifications below are sent.
        for (HashMap.Entry<Integer, TreeSet<Integer>> set : itemHashMap.entrySet()) {
            //Delete
            if (!mDataProvider.removeNotes(set.getKey(), ArrayUtility.convertIntegerToInt(set.getValue().toArray(new Integer[]{})))) {
                noRemoveCount++;
            }
        }

        //Unselect all items and exit action mode
        if (mActionMode != null) {
            unSelectAll(true);
            mActionMode.finish();
        }

        if (checked_pos.length > 0 && (itemHashMap.size() - noRemoveCount) > 0) {
            //Update list and notify Reconcile
            refresh();
            // Every grouped category is reported, including any whose removal failed.
            mCallback.onOperationDefault(ArrayUtility.convertIntegerToInt(itemHashMap.keySet().toArray(new Integer[]{})), Reconcile.OpType.NOTE_REMOVE, null);
            List<Object> data = new ArrayList<>();
            // For the all-tasks list the payload has one element, the show-completed setting.
            // refreshOrInvalidate treats any one-element NOTE_REMOVE payload as a reason to
            // refresh, whatever its value. The completed list sends an empty payload.
            if (mType == ExtraListType.ALL_TASKS) {
                //Include Show Completed Tasks list type
                data.add(((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted());
            }
            mCallback.onOperationExtra(Reconcile.OpType.NOTE_REMOVE, data);
        }
    }

    /**
     * Moves the checked notes to the category chosen in the move dialog, whose index arrives as
     * item. The dialog and listener fields are cleared first so the moveItem guard can open the
     * dialog again. Notes already in the destination stay where they are, and every other
     * category's index set is passed to moveNote.
     */
    @Override
    protected void moveItems(final DialogInterface dialog, final int item) {
        mMoveDialog = null;
        mMoveListener = null;
        dialog.dismiss();

        //Get positions of selected items to build HashMap of sets of note positions in each parent category
        int[] checked_pos = new int[mListview.getCheckedItemCount()];
        int j = 0;
        SparseBooleanArray items = mListview.getCheckedItemPositions();
        int arraysize = items.size();
        for (int i = 0; i < arraysize; i++) {
            if (items.valueAt(i)) {
                checked_pos[j] = items.keyAt(i);
                j++;
            }
        }
        Arrays.sort(checked_pos);

        //Build map of sets of notes in each parent category
        HashMap<Integer, TreeSet<Integer>> itemHashMap = new HashMap<>();
        for (int ind : checked_pos) {
            //Locate note
            int[] itemPositions = null;
            if (mType == ExtraListType.ALL_TASKS) {
                itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositionsReal(ind);
            } else if (mType == ExtraListType.COMPLETED_TASKS) {
                itemPositions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getItemPositionsReal(ind);
            }
            if ((null != itemPositions) && (itemPositions[0] > -1)) {
                //New to map if not already present
                TreeSet<Integer> itemSet = itemHashMap.get(itemPositions[0]);
                if (itemSet == null) {
                    itemSet = new TreeSet<>();
                    itemHashMap.put(itemPositions[0], itemSet);
                }
                //Add the item's index to set
                itemSet.add(itemPositions[1]);
            }
        }

        //Move each selected item to the destination category
        int moveCount = 0;
        int nokeepCount = 0;
        for(HashMap.Entry<Integer, TreeSet<Integer>> set : itemHashMap.entrySet()) {
            //Get destination category
            int catId_to = item;

            //Don't move items if destination is where they already are
            if (set.getKey() != catId_to) {
                // set.getKey() is an Integer and catId_to an int, so the comparison above unboxes
                // and compares values, not references.
                moveCount++;
                mDataProvider.moveNote(set.getKey(), ArrayUtility.convertIntegerToInt(set.getValue().toArray(new Integer[]{})), catId_to);
            } else {
                nokeepCount++;
            }
        }

        //Notify Reconcile
        if (moveCount > 0) {
            // The source categories are reported first. The destination is added in a second call
            // only when it was not among them, so when anything moved each touched category is
            // named once.
            mCallback.onOperationDefault(ArrayUtility.convertIntegerToInt(itemHashMap.keySet().toArray(new Integer[]{})), Reconcile.OpType.NOTE_MOVE_TO, null);
        }

        //Add dest category if none of the selected notes were already in it
        if (nokeepCount == 0) {
            mCallback.onOperationDefault(new int[]{item}, Reconcile.OpType.NOTE_MOVE_TO, null);
        }

        //Modifications have occured
        if (moveCount > 0) {
            //Exit action mode
            if (mActionMode != null) {
                unSelectAll(true);
                mActionMode.finish();
            }

            //Notify Reconcile
            mCallback.onOperationExtra(Reconcile.OpType.NOTE_MOVE_TO, null);

            //Update list
            if ((mType == ExtraListType.ALL_TASKS) && getSort() == Category.SortBy.DUEDATE) {
                // In the all-tasks DUEDATE view a move between categories only redraws rows; every
                // other view rebuilds.
                invalidateViews();
            } else {
                refresh();
            }
        }
    }
    /**
     * Removes the marked notes from every category the current list shows, the same way for both
     * list types. Categories whose removeMarked fails are set to -1, and sorting moves them to the
     * front where copyOfRange drops them. For example, 3, 5, 7 with 5 failing becomes 3, -1, 7,
     * then -1, 3, 7, then 3, 7. Nothing is reported or refreshed when every category fails.
     */
    @Override
    public void removeMarked() {
        if (mType == ExtraListType.COMPLETED_TASKS) {
            //Remove marked note in each category listed
            int[] positions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getAllCategoriesPositionsReal();
            // A null array from the adapter means there are no categories to process.
            if (positions != null) {
                int failCount = 0;
                for (int i = 0; i < positions.length; i++) {
                    if (!mDataProvider.removeMarked(positions[i])) {
                        failCount++;
                        positions[i] = -1;
                    }
                }

                if (failCount < positions.length) {
                    //Sort and remove failed positions for communication with Reconcile and Data Provider
                    Arrays.sort(positions);
                    int[] newPositions = Arrays.copyOfRange(positions, failCount, positions.length);

                    mCallback.onOperationDefault(newPositions, Reconcile.OpType.NOTE_REMOVE_MARKED, null);
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_REMOVE_MARKED, null);
                    refresh();
                }
            }
        } else if(mType == ExtraListType.ALL_TASKS) {
            //Remove marked note in each category listed
            int[] positions = ((HomeViewExtraListDueAdapter)mListAdapter).getAllCategoriesPositionsReal();
            if (positions != null) {
                int failCount = 0;
                for (int i = 0; i < positions.length; i++) {
                    if (!mDataProvider.removeMarked(positions[i])) {
                        failCount++;
                        positions[i] = -1;
                    }
                }

                if (failCount < positions.length) {
                    //Sort and remove failed positions for communication with Reconcile and Data Provider
                    Arrays.sort(positions);
                    int[] newPositions = Arrays.copyOfRange(positions, failCount, positions.length);

                    mCallback.onOperationDefault(newPositions, Reconcile.OpType.NOTE_REMOVE_MARKED, null);
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_REMOVE_MARKED, null);
                    refresh();
                }
            }
        }
    }
    /**
     * Unmarks the marked notes in each listed category and re-sorts each changed category by
     * URGENT. Failed categories are then filtered out with the same -1, sort and copy step as
     * removeMarked before Reconcile is notified.
     */
    @Override
    public void unCheckMarked() {
        if (mType == ExtraListType.COMPLETED_TASKS) {
            //Uncheck marked notes in each category listed

            int[] positions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getAllCategoriesPositionsReal();
            if (positions != null) {
                int failCount = 0;
                for (int i = 0; i < positions.length; i++) {
                    //Unmark notes
                    if (mDataProvider.unCheckMarked(positions[i])) {
                        //Order note based on sort settings and set appropriate array index
                        mDataProvider.reSortIfRequired(positions[i], Category.SortBy.URGENT);
                    } else {
                        failCount++;
                        positions[i] = -1;
                    }
                }

                if (failCount < positions.length) {
                    //Sort and remove failed positions for communication with Reconcile and Data Provider
                    Arrays.sort(positions);
                    int[] newPositions = Arrays.copyOfRange(positions, failCount, positions.length);

                    mCallback.onOperationDefault(newPositions, Reconcile.OpType.NOTE_UNCHECK_MARKED, null);
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_UNCHECK_MARKED, null);
                    refresh();
                }
            }
        } else if(mType == ExtraListType.ALL_TASKS) {
            //Uncheck marked notes in each category listed
            int[] positions = ((HomeViewExtraListDueAdapter)mListAdapter).getAllCategoriesPositionsReal();
            if (positions != null) {
                int failCount = 0;
                for (int i = 0; i < positions.length; i++) {
                    //Unmark notes
                    if (mDataProvider.unCheckMarked(positions[i])) {
                        //Order note based on sort settings and set appropriate array index
                        mDataProvider.reSortIfRequired(positions[i], Category.SortBy.URGENT);
                    } else {
                        failCount++;
                        positions[i] = -1;
                    }
                }
                if (failCount < positions.length) {
                    //Sort and remove failed positions for communication with Reconcile and Data Provider
                    Arrays.sort(positions);
                    int[] newPositions = Arrays.copyOfRange(positions, failCount, positions.length);

                    mCallback.onOperationDefault(newPositions, Reconcile.OpType.NOTE_UNCHECK_MARKED, null);
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_UNCHECK_MARKED, null);
                    // The all-tasks list rebuilds only when completed notes are kept at the
                    // bottom, where unmarking changes row positions; otherwise a redraw is enough.
                    if (((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom()) {
                        refresh();
                    } else {
                        invalidateViews();
                    }
                }
            }
        }
    }

    /**
     * Redraws the visible rows without telling the adapter the data changed. Indentation is
     * recomputed first so the redraw shows current indents. refresh() is used instead wherever
     * rows can appear, disappear or change order.
     */
    @Override
    public void invalidateViews() {
        //Update indentation before redrawing
        if (mType == ExtraListType.ALL_TASKS) {
            ((HomeViewExtraListDueAdapter)mListAdapter).updateIndented();
        } else if (mType == ExtraListType.COMPLETED_TASKS) {
            ((HomeViewExtraListCompletedAdapter)mListAdapter).updateIndented();
        }

        //Refresh drawing of elements - no dataset change
        mListview.invalidateViews();
    }

    /**
     * Rebuilds the rows through notifyDataSetChanged, then shows the empty-state text only when
     * the adapter has no rows. mNoNotesText must already be set by initializeView().
     */
    @Override
    public void refresh() {
        mListAdapter.notifyDataSetChanged();
        if (mListAdapter.getCount() > 0) {
            mNoNotesText.setVisibility(View.GONE);
        } else {
            mNoNotesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates this list for an operation identified by type, choosing between refresh() and
     * invalidateViews(). The payloads it reads match those built in this class: one Boolean for
     * NOTE_SET_MARKED and NOTE_MOVE_WITHIN, and two Booleans for the indent operations. A payload
     * of any other size leaves the flags false.
     */
    @Override
    public void refreshOrInvalidate(Reconcile.OpType type, List<Object> opData) {
        boolean sub = false;
        boolean dueModified = false;
        boolean showSchedule = false;
        switch (type) {
            // NOTE_UNCHECK_MARKED updates once here and then falls through to the NOTE_SET_MARKED
            // handling, so the list can be updated twice for one operation.
            case NOTE_UNCHECK_MARKED:
                if ((mType == ExtraListType.ALL_TASKS) && ((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted() && !((HomeViewExtraListDueAdapter) mListAdapter).getShowCompletedAtBottom()) {
                    invalidateViews();
                } else {
                    refresh();
                }
                //Fall through
            case NOTE_SET_MARKED:
                // The flag is the recurring state sent with NOTE_SET_MARKED. When the all-tasks
                // list shows completed notes, a rebuild is needed for completed-at-bottom, or for
                // a recurring note under DUEDATE; otherwise a redraw is enough.
                if ((opData != null) && (opData.size() == 1)) dueModified = (boolean)opData.get(0);

                if (mType != ExtraListType.COMPLETED_TASKS) {
                    if (((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted()) {
                        if (((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom() || ((getSort() == Category.SortBy.DUEDATE) && dueModified)) {
                            refresh();
                        } else {
                            invalidateViews();
                        }
                    } else {
                        refresh();
                    }
                } else {
                    refresh();
                }
                break;
            case NOTE_SET_REMINDER:
                if (mType == ExtraListType.ALL_TASKS) {
                    if (getSort() == Category.SortBy.DUEDATE) {
                        refresh();
                    } else {
                        invalidateViews();
                    }
                }
                break;
            case NOTE_REMOVE:
                if (mType == ExtraListType.ALL_TASKS) {
                    // Only the payload's size matters. The all-tasks sender adds one element, so a
                    // one-element payload forces a refresh even when completed notes are hidden.
                    if (opData != null && opData.size() == 1) showSchedule = true;
                    if (((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted() || showSchedule) {
                        refresh();
                    }
                } else if (mType == ExtraListType.COMPLETED_TASKS) {
                    // The completed list refreshes when "prefs_chk_show_complete" is on, which is
                    // the default.
                    if ((PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefs_chk_show_complete", true))) {
                        refresh();
                    }
                }
                break;
            case NOTE_MOVE_TO:
                if (mType == ExtraListType.ALL_TASKS) {
                    // sub comes from a one-element payload; this class itself sends NOTE_MOVE_TO
                    // with no payload, leaving sub false.
                    if (opData != null && opData.size() == 1) sub = (boolean)opData.get(0);
                    if (((HomeViewExtraListDueAdapter)mListAdapter).getShowCompleted() || sub) {
                        if (getSort() == Category.SortBy.DUEDATE) {
                            invalidateViews();
                        } else {
                            refresh();
                        }
                    }
                } else if (mType == ExtraListType.COMPLETED_TASKS) {
                    refresh();
                }
                break;
            case NOTE_INDENT_IN:
            case NOTE_INDENT_OUT:
                // dueModified and sub come from the two-element indent payload. When the order
                // changed the list redraws, except under ORDER with a marked change, which
                // rebuilds. When the order did not change, only the ORDER sort reacts, rebuilding
                // if marked state changed or completed notes sit at the bottom.
                if ((opData != null) && (opData.size() == 2)) {
                    dueModified = (boolean)opData.get(0);
                    sub = (boolean)opData.get(1);
                }
                if (mType == ExtraListType.COMPLETED_TASKS) {
                    refresh();
                } else if (mType == ExtraListType.ALL_TASKS) {
                    if (dueModified) {
                        if (sub && (getSort() == Category.SortBy.ORDER)) {
                            refresh();
                        } else {
                            invalidateViews();
                        }
                    } else {
                        if (getSort() == Category.SortBy.ORDER) {
                            //Marked State may have be changed because of "mark" and "show at bottom"
                            if (sub || ((HomeViewExtraListDueAdapter) mListAdapter).getShowCompletedAtBottom()) {
                                refresh();
                            } else {
                                invalidateViews();
                            }
                        }
                    }
                }
                break;
            case NOTE_REMOVE_MARKED:
                // The || short-circuits, so the due adapter cast only runs when the list is not
                // the completed list.
                if ((mType == ExtraListType.COMPLETED_TASKS) || (((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted())) {
                    refresh();
                }
                break;
            case NOTE_MOVE_WITHIN:
                // The flag is true when the sender's moveNoteWithinCategory succeeded.
                if ((opData != null) && (opData.size() == 1)) dueModified = (boolean)opData.get(0);
                if (mType == ExtraListType.COMPLETED_TASKS) {
                    refresh();
                } else if (mType == ExtraListType.ALL_TASKS) {
                    if (dueModified) {
                        if (getSort() == Category.SortBy.DUEDATE) {
                            //If showCompleted and not showCompletedAtBottom an extra update is required
                            if (((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted() && (!((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom())) {
                                invalidateViews();
                            } else {
                                refresh();
                            }
                        } else {
                            refresh();
                        }
                    } else if (getSort() == Category.SortBy.ORDER){
                        refresh();
                    }
                }
                break;
            case NOTE_SET_EXPANDED:
            case NOTE_SET_EXPANDED_ALL:
            case CATEGORY_SET_EXPANDED:
                // Expansion changes always rebuild the completed list, and rebuild the all-tasks
                // list only under the ORDER sort.
                if (mType != ExtraListType.COMPLETED_TASKS) {
                    if (getSort() != Category.SortBy.ORDER) break;
                }
                refresh();
                break;
        }
    }

    /**
     * Picks the options menu for the list type. The all-tasks menu differs by whether completed
     * notes are shown, and a NONE list adds no menu.
     */
    @Override
    protected void initializeMenu(Menu menu, MenuInflater inflater) {
        if (mType == ExtraListType.ALL_TASKS) {
            if (((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted()) {
                inflater.inflate(R.menu.home, menu);
            } else {
                inflater.inflate(R.menu.home_hide_completed, menu);
            }
        } else if (mType == ExtraListType.COMPLETED_TASKS) {
            inflater.inflate(R.menu.home_extralists_completed, menu);
        }
    }

    //Callback for any buttons clicked within each item
    @Override
    public void onClick(View v) {
        int position = (Integer)v.getTag(R.id.id_tag_position);
        switch (v.getId()) {
            case R.id.home_collapse_all:
                expandCollapseAll(position, false);
                break;
            case R.id.home_expand_all:
                expandCollapseAll(position, true);
                break;
            case R.id.home_list_item_expand:
            // Toggling a note's expansion converts the row to its category index and ordered-list
            // index first. It is offered only for the completed list and the all-tasks ORDER sort.
            case R.id.home_list_item_indent:
                //If sort order is order, allow item expansion
                if (((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) || (mType == ExtraListType.COMPLETED_TASKS)) {
                    int[] itemPositions = null;
                    if (mType == ExtraListType.ALL_TASKS) {
                        itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositions(position);
                    } else if (mType == ExtraListType.COMPLETED_TASKS) {
                        itemPositions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getItemPositions(position);
                    }
                    if (itemPositions != null) {
                        //Lookup note
                        Note note = null;
                        if (mType == ExtraListType.ALL_TASKS) {
                            note = ((HomeViewExtraListDueAdapter) mListAdapter).getItem(itemPositions);
                        } else if (mType == ExtraListType.COMPLETED_TASKS) {
                            note = ((HomeViewExtraListCompletedAdapter) mListAdapter).getItem(itemPositions);
                        }
                        if (note != null) {
                            itemPositions[1] = note.getCategory().getNotesOrdered().indexOf(note);

                            //Toggle expanded state
                            if (mDataProvider.setNoteExpanded(itemPositions[0], itemPositions[1])) {
                                //Unselect all
                                if (mActionMode != null) {
                                    unSelectAll(true);
                                }

                                //Update list
                                refresh();

                                //Notify Reconcile
                                mCallback.onOperationDefault(new int[]{itemPositions[0]}, Reconcile.OpType.NOTE_SET_EXPANDED, null);
                                mCallback.onOperationExtra(Reconcile.OpType.NOTE_SET_EXPANDED, null);
                            }
                        }
                    }
                }
                break;
            case R.id.home_list_item_marked:
                //Toggle marked state
                int[] itemPositions = null;
                if (mType == ExtraListType.ALL_TASKS) {
                    itemPositions = ((HomeViewExtraListDueAdapter)mListAdapter).getItemPositionsReal(position);
                } else if (mType == ExtraListType.COMPLETED_TASKS) {
                    itemPositions = ((HomeViewExtraListCompletedAdapter)mListAdapter).getItemPositionsReal(position);
                }

                if ((itemPositions != null) && (itemPositions[0] > -1)) {
                    // The recurring flag is read before the mark is toggled and is sent with the
                    // operation; refreshOrInvalidate reads it back as dueModified.
                    boolean reoccucrring = mDataProvider.getNote(itemPositions[0], itemPositions[1]).isChildrenInclusiveRecurring();
                    if (mDataProvider.setNoteMarked(itemPositions[0], itemPositions[1], null, false)) {
                        //Order note based on sort settings and set appropriate array index
                        mDataProvider.reSortIfRequired(itemPositions[0], Category.SortBy.ORDER);

                        //Update list - Modified due to mark indent changes
                        if ((mType != ExtraListType.COMPLETED_TASKS) && ((HomeViewExtraListDueAdapter) mListAdapter).getShowCompleted()) {
                            // With completed notes shown, a rebuild is needed only when they sit
                            // at the bottom or a recurring note is marked under DUEDATE. When
                            // completed notes are hidden, or in the completed list, the list
                            // always rebuilds and the selection is cleared.
                            if (((HomeViewExtraListDueAdapter)mListAdapter).getShowCompletedAtBottom() || ((getSort() == Category.SortBy.DUEDATE) && reoccucrring)) {
                                if (mActionMode != null) unSelectAll(true);
                                refresh();
                            } else {
                                invalidateViews();
                            }
                        } else {
                            if (mActionMode != null) unSelectAll(true);
                            refresh();
                        }

                        //Record operation for Reconcile
                        List<Object> opData = new ArrayList<>();
                        opData.add(reoccucrring);
                        mCallback.onOperationDefault(new int[]{itemPositions[0]}, Reconcile.OpType.NOTE_SET_MARKED, opData);
                        mCallback.onOperationExtra(Reconcile.OpType.NOTE_SET_MARKED, opData);
                    }
                }
                break;
            case R.id.section_div_expand:
                //Toggle Category expanded state
                if (mType == ExtraListType.ALL_TASKS) {
                    if (getSort() == Category.SortBy.ORDER) {
                        // Under ORDER the position is a category index and its expanded state is
                        // data. Under other sorts it is a due date divider number from 1 to 8,
                        // whose expanded state is a preference that starts out true and is flipped
                        // and saved with apply().
                        mDataProvider.setCategoryExpanded(position);
                    } else {
                        //Toggle due date divider expanded pref
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String prefEl = "";
                        switch (position) {
                            case 1:
                                prefEl = "prefs_chk_duedate_expand_div1";
                                break;
                            case 2:
                                prefEl = "prefs_chk_duedate_expand_div2";
                                break;
                            case 3:
                                prefEl = "prefs_chk_duedate_expand_div3";
                                break;
                            case 4:
                                prefEl = "prefs_chk_duedate_expand_div4";
                                break;
                            case 5:
                                prefEl = "prefs_chk_duedate_expand_div5";
                                break;
                            case 6:
                                prefEl = "prefs_chk_duedate_expand_div6";
                                break;
                            case 7:
                                prefEl = "prefs_chk_duedate_expand_div7";
                                break;
                            case 8:
                                prefEl = "prefs_chk_duedate_expand_div8";
                                break;
                        }
                        boolean bl = !pref.getBoolean(prefEl, true);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(prefEl, bl);
                        editor.apply();
                    }

                    //Unselect all
                    if (mActionMode != null) {
                        unSelectAll(true);
                    }

                    //Update list
                    refresh();

                    //Record operation for Reconcile
                    if (getSort() == Category.SortBy.ORDER) {
                        //Only record operation if sort order
                        mCallback.onOperationExtra(Reconcile.OpType.CATEGORY_SET_EXPANDED, null);
                    }
                } else if (mType == ExtraListType.COMPLETED_TASKS) {
                    mDataProvider.setCategoryExpanded(position);

                    //Unselect all
                    if (mActionMode != null) {
                        unSelectAll(true);
                    }

                    //Update list
                    refresh();

                    //Record operation for Reconcile
                    mCallback.onOperationExtra(Reconcile.OpType.CATEGORY_SET_EXPANDED, null);
                }
                break;
            default:
                break;
        }
    }

    //Expand/Collapse all items in a category
    private void expandCollapseAll(int position, boolean expand) {
        // Sets every note in the category at position to expanded or collapsed, only where
        // expansion is shown: the all-tasks ORDER sort or the completed list. The list and
        // Reconcile are updated only when setAllExpanded reports a change.
        if (((mType == ExtraListType.ALL_TASKS) && (getSort() == Category.SortBy.ORDER)) || (mType == ExtraListType.COMPLETED_TASKS)) {
            if (mDataProvider.setAllExpanded(position, expand)) {
                if (mActionMode != null) {
                    unSelectAll(true);
                }

                //Update list
                refresh();

                //Notify Reconcile
                mCallback.onOperationDefault(new int[]{position}, Reconcile.OpType.NOTE_SET_EXPANDED_ALL, null);
                mCallback.onOperationExtra(Reconcile.OpType.NOTE_SET_EXPANDED_ALL, null);
            }
        }
    }

    /**
     * Always true, marking this fragment as a list with no category of its own.
     */
    @Override
    public boolean getIsExtraList() {
        return true;
    }

    //Type of extra list
    enum ExtraListType {
        /**
         * Value before initialize() has chosen a list and created an adapter.
         */
        NONE,
        ALL_TASKS,
        COMPLETED_TASKS
    }

}
