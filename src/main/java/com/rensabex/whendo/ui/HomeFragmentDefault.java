/*
 * Shows the notes of one category, picked by mPosition, in a drag-sortable list with a sort-by
 * header, expand/collapse-all buttons, swipe-to-refresh and a contextual action mode for
 * multi-selection. Each user action turns adapter rows into real note positions with
 * getItemPositionReal, asks mDataProvider to change the data, then redraws and reports the
 * operation to the host activity through onOperationExtra. Redrawing takes one of two paths:
 * refresh rebuilds the list through notifyDataSetChanged, and invalidateViews only redraws the
 * rows already there. refreshOrInvalidate makes the same choice for an operation reported from
 * outside, reading the extra values that the local handlers send. initializeView uses the adapter
 * that initialize builds, so initialize has to run first, and the host activity must implement
 * OnListViewListener.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensabex.dragdroplistview.DragSortItemView;
import com.rensabex.dragdroplistview.DragSortListView;
import com.rensabex.whendo.R;
import com.rensabex.whendo.data.Reconcile;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Also acts as the adapter's OnIndentChangeListener, so the header's expand/collapse controls
 * follow whether the list shows any indented items.
 */
public class HomeFragmentDefault extends HomeFragment implements HomeViewListAdapter.OnIndentChangeListener {

    /**
     * Created in initialize for category mPosition; maps list rows to real note positions and
     * tracks indentation, collapse during a drag and action mode.
     */
    private HomeViewListAdapter mListAdapter;
    /**
     * The host activity, cast in onAttach; every change to the data is reported through it.
     */
    private OnListViewListener mCallback;
    /**
     * These header views stay null until initializeView runs; onIndentChanged checks
     * mExpandCollapse for null so it can be called safely before then.
     */
    private View mHeader = null;
    private TextView mHeaderText = null;
    private ImageView mHeaderIcon = null;
    private View mExpandCollapse = null;

    /**
     * Stores the section number in the arguments under the key "SecNo"; that key has to match the
     * code that reads the arguments back.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragmentDefault();

        final Bundle args = new Bundle();
        args.putInt("SecNo", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initialize() {
        // Clamps a stale position to the last category: with 3 titles and mPosition 5, it becomes
        // 2. With zero categories it becomes -1, and that value goes straight to getCategory.
        int listSize = mDataProvider.getCategoryTitlesCount();
        if(mPosition >= listSize)
            mPosition = listSize - 1;

        Category data = mDataProvider.getCategory(mPosition);
        // The fragment is passed twice, once for each of the two listener roles the adapter takes.
        mListAdapter = new HomeViewListAdapter(getActivity(), data, this, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();

        // Fails at attach time, not at the first callback, when the host does not implement
        // OnListViewListener.
        if (!(activity instanceof OnListViewListener)) {
            throw new ClassCastException(activity.toString() + " must implement OnListViewListener");
        }

        mCallback = (OnListViewListener) activity;
    }

    @Override
    public void onIndentChanged(boolean indented) {
        if(mExpandCollapse != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The preference defaults to true when it has never been set.
            boolean showSortBy = prefs.getBoolean("prefs_chk_show_sortby", true);

            // With indented items and the sort-by header enabled, the expand/collapse-all buttons
            // appear, the text moves to the start and the icon is hidden. Otherwise the text sits
            // at the end beside the icon. This must stay in step with the same block in
            // initializeView.
            if (indented && showSortBy) {
                mExpandCollapse.setVisibility(View.VISIBLE);
                mHeaderText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mHeaderIcon.setVisibility(View.GONE);
            } else {
                mExpandCollapse.setVisibility(View.GONE);
                mHeaderText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                mHeaderIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected View initializeView(final LayoutInflater inflater, final ViewGroup container) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // "1" selects the light layout; any other value selects the dark one.
        String listTheme = prefs.getString("prefs_list_theme", "1");
        boolean showSortBy = prefs.getBoolean("prefs_chk_show_sortby", true);

        View rootView;
        if(listTheme.equals("1"))
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_home_dark, container, false);

        Category.SortBy sortBy = mDataProvider.getCategory(mPosition).getSortBy();

        mHeader = rootView.findViewById(R.id.home_header);

        mHeader.setOnClickListener(this);
        // The header is hidden under due-date sorting or when the preference turns it off;
        // onSortByChanged repeats this rule.
        if(sortBy == Category.SortBy.DUEDATE || !showSortBy)
            mHeader.setVisibility(View.GONE);
        else
            mHeader.setVisibility(View.VISIBLE);

        mHeaderText = (TextView) rootView.findViewById(R.id.home_header_text);

        // Produces text such as the sort_by string, a colon, two spaces and the option name from
        // getSortByString.
        mHeaderText.setText(getString(R.string.sort_by) + ":  " + getSortByString(sortBy, getResources()));
        mHeaderIcon = (ImageView) rootView.findViewById(R.id.home_header_icon);

        mExpandCollapse = rootView.findViewById(R.id.home_expand_collapse);

        // Sets the first state of the controls that onIndentChanged updates later.
        if(mListAdapter.getIndented() && showSortBy){
            mExpandCollapse.setVisibility(View.VISIBLE);
            mHeaderText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            mHeaderIcon.setVisibility(View.GONE);
        }
        else {
            mExpandCollapse.setVisibility(View.GONE);
            mHeaderText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            mHeaderIcon.setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.home_expand_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandCollapseAll(true);
            }
        });

        rootView.findViewById(R.id.home_collapse_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandCollapseAll(false);
            }
        });

        mNoNotesText = (TextView) rootView.findViewById(R.id.noNotesText);

        // Same empty-state rule as refresh: the "no notes" text shows only when the adapter has
        // zero rows.
        if (mListAdapter.getCount() > 0)
            mNoNotesText.setVisibility(View.GONE);
        else
            mNoNotesText.setVisibility(View.VISIBLE);

        // SETUP SWIPE REFRESH
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the callback returns false, no refresh was started, so the spinner is
                // stopped at once. When it returns true, the spinner keeps running until something
                // else stops it.
                if (!mCallback.onRefreshSwipe())
                    mSwipeRefresh.setRefreshing(false);
            }
        });

        // Set the color scheme for refresh animation
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            // Uses the theme's colorAccent attribute and falls back to the colorAccent resource
            // when the theme does not define it.
            int color = styledAttributes.getColor(0, ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));

            mSwipeRefresh.setColorSchemeColors(color);
        } finally {
            // The TypedArray is recycled in finally so it is returned even if reading the color
            // throws.
            styledAttributes.recycle();
        }
        // SWIPE REFRESH ENDS

        mListview = (DragSortListView) rootView.findViewById(R.id.notesList);
        mListview.setItemsCanFocus(false);

        mListview.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Only a real move changes data. Both adapter rows are turned into note positions,
                // and the upward flag is to < from. The single boolean in the extra list is
                // whether the item's position changed, which refreshOrInvalidate reads back for
                // NOTE_MOVE_WITHIN.
                if (from != to) {
                    List<Object> extraList = new ArrayList<>();
                    if (mDataProvider.moveNoteWithinCategory(mPosition, mListAdapter.getItemPositionReal(from), mListAdapter.getItemPositionReal(to), to < from))
                        extraList.add(true);
                    else
                        extraList.add(false);
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_MOVE_WITHIN, extraList);
                    // Ends any collapse that dragStarted began before the list is rebuilt, so the
                    // dragged item's children show again.
                    mListAdapter.endCollapse();
                    refresh();
                }
                else if(mListAdapter.getCollapsedItemCount() > 0){
                    mListAdapter.endCollapse();
                    refresh();
                }
            }
        });

        mListview.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                // Speed grows linearly with w, for example w 0.5 gives 1.5. Above 0.9 the row
                // count becomes a floor: w 0.95 with 40 rows gives max(2.85, 40) = 40, so long
                // lists scroll much faster at the edge.
                if (w > 0.9f) {
                    return Math.max(w * 3, mListAdapter.getCount());
                } else {
                    return w * 3;
                }
            }

            @Override
            public int onScroll(int firstVisiblePos, boolean isItemSelected, int topOfItemSelected, int prevFirstVisiblePos, int prevTopOfItemSelected, int prevBottomOfLastItem) {
                return prevBottomOfLastItem;
            }
        });

        mListview.setDragStartListener(new DragSortListView.DragStartListener() {
            @Override
            public void dragStarted(int position) {
                // The checked rows are cleared before the drag because collapsing and rebuilding
                // changes which note each row index points to.
                unSelectAll(true);
                // beginCollapse returns true when it hid the dragged item's children. The floating
                // row is then re-bound in place: DragSortItemView wraps the row, and its child 0
                // is the view that getView fills, found by offsetting from the first visible
                // position.
                if(mListAdapter.beginCollapse(position)){
                    View v = mListview.getChildAt(position - mListview.getFirstVisiblePosition());
                    mListAdapter.getView(position, ((DragSortItemView) v).getChildAt(0), mListview);
                    refresh();
                }
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In action mode a tap only toggles the check, so here the title is updated.
                if (mActionMode != null) {

                    int checkedCount = mListview.getCheckedItemCount();
                    mActionMode.setTitle(String.valueOf(checkedCount) + " " + getString(R.string.selected));

                    // Under ORDER sorting, the insert and insertSubtask items fit a single
                    // selection only. They are removed above one checked row and added back at
                    // menu order 1 and 2 when the count drops back.
                    if (mListAdapter.getSortBy() == Category.SortBy.ORDER) {
                        if (checkedCount > 1) {
                            mActionMode.getMenu().removeItem(R.id.insert);
                            mActionMode.getMenu().removeItem(R.id.insertSubtask);
                        } else {
                            if (mActionMode.getMenu().findItem(R.id.insert) == null)
                                mActionMode.getMenu().add(Menu.NONE, R.id.insert, 1, R.string.insert).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            if (mActionMode.getMenu().findItem(R.id.insertSubtask) == null)
                                mActionMode.getMenu().add(Menu.NONE, R.id.insertSubtask, 2, R.string.insertSubtask).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        }
                    }
                } else {
                    // Outside action mode a tap opens the note; a row that maps to -1 is ignored.
                    int pos = mListAdapter.getItemPositionReal(i);
                    if(pos != -1)
                        mCallback.onItemClicked(mPosition, pos);
                }
            }
        });

        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Returns false while action mode is already running, so the long press is not
                // consumed; otherwise action mode starts with that row checked.
                if (mActionMode != null)
                    return false;

                startActionMode(new int[]{i}, false);

                return true;
            }
        });

        mListview.setAdapter(mListAdapter);

        return rootView;
    }

    private void expandCollapseAll(boolean expand){
        // setAllExpanded returns whether anything changed; only then is the selection cleared, the
        // list rebuilt and the operation reported.
        if(mDataProvider.setAllExpanded(mPosition, expand)) {
            if (mActionMode != null)
                unSelectAll(true);
            refresh();
            mCallback.onOperationExtra(Reconcile.OpType.NOTE_SET_EXPANDED_ALL, null);
        }
    }

    /**
     * Unchecks every checked row and returns how many there were. title also resets the
     * action-mode title to "0 selected". onDestroyActionMode uses a count of zero to decide
     * whether to force a redraw.
     */
    private int unSelectAll(boolean title){
        SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
        int arraySize = itemPositions.size();
        int count = 0;
        for (int i = 0; i < arraySize; i++)
            if (itemPositions.valueAt(i)) {
                mListview.setItemChecked(itemPositions.keyAt(i), false);
                count++;
            }

        if(title && mActionMode != null)
            mActionMode.setTitle("0 " + getString(R.string.selected));

        return count;
    }

    /**
     * The index in sort_by_options must match this order: ORDER 0, DUEDATE 1, URGENT 2, ALPHABETIC
     * 3. Any other value gives an empty string.
     */
    private String getSortByString(Category.SortBy sortBy, Resources res){

        String ret = "";
        String[] sortOptions = res.getStringArray(R.array.sort_by_options);

        switch (sortBy){
            case ORDER: ret = sortOptions[0]; break;
            case DUEDATE: ret = sortOptions[1]; break;
            case URGENT: ret = sortOptions[2]; break;
            case ALPHABETIC: ret = sortOptions[3]; break;
        }

        return ret;
    }

    @Override
    public void startActionMode(final int[] positions, final boolean menuItemSelected) {

        // The adapter is switched into action mode before the bar starts, so rows draw in
        // selection style.
        mListAdapter.setActionMode(true);
        // Start the CAB
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // menuItemSelected suppresses the host's onActionModeStarted notification; it is
                // also skipped while the host's listener is disabled.
                if(mCallback.isListenerEnabled() && !menuItemSelected)
                    mCallback.onActionModeStarted();

                // Disable header
                mHeader.setEnabled(false);

                MenuInflater inflater = mode.getMenuInflater();

                // ORDER sorting gets the full contextual menu, and every other sort gets the
                // extralists menu; the item-click handler also adjusts the insert items only under
                // ORDER.
                if (mListAdapter.getSortBy() == Category.SortBy.ORDER)
                    inflater.inflate(R.menu.contextual_home, menu);
                else
                    inflater.inflate(R.menu.contextual_home_extralists, menu);

                // Disable swipe refresh
                setRefreshEnabled(false);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.insert: {
                        int checked = mListview.getCheckedItemCount();
                        if (checked == 0) {
                            Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // SparseBooleanArray keys are in ascending order, so this takes the lowest
                        // checked row.
                        int selectedId = -1;
                        SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
                        int arraySize = itemPositions.size();
                        for (int j = 0; j < arraySize; j++)
                            if (itemPositions.valueAt(j)) {
                                selectedId = itemPositions.keyAt(j);
                                break;
                            }

                        // The row is read before finishing, because onDestroyActionMode may
                        // uncheck every row.
                        if (mActionMode != null)
                            mActionMode.finish();

                        if (selectedId != -1)
                            mCallback.onInsertItem(mPosition, mListAdapter.getItemPositionReal(selectedId));

                        return true;
                    }

                    case R.id.insertSubtask: {
                        int checked = mListview.getCheckedItemCount();
                        if (checked == 0) {
                            Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        int selectedId = -1;
                        SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
                        int arraySize = itemPositions.size();
                        for (int j = 0; j < arraySize; j++)
                            if (itemPositions.valueAt(j)) {
                                selectedId = itemPositions.keyAt(j);
                                break;
                            }

                        if (mActionMode != null)
                            mActionMode.finish();

                        if (selectedId != -1)
                            mCallback.onInsertSubItem(mPosition, mListAdapter.getItemPositionReal(selectedId));

                        return true;
                    }

                    case R.id.send: {
                        int checked = mListview.getCheckedItemCount();
                        if (checked == 0) {
                            Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Gathering pattern used throughout: size the array by checked count, skip
                        // rows mapping to -1, trim and sort. For example, checked rows 2, 5 and 7
                        // mapping to 9, -1 and 4 give [4, 9].
                        int[] selectedIds = new int[checked];
                        int posIndex = 0;
                        SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
                        int arraySize = itemPositions.size();
                        for (int j = 0; j < arraySize; j++)
                            if (itemPositions.valueAt(j)) {
                                int pos = mListAdapter.getItemPositionReal(itemPositions.keyAt(j));
                                if(pos != -1){
                                    selectedIds[posIndex] = pos;
                                    posIndex++;
                                }
                            }

                        if(posIndex < selectedIds.length)
                            selectedIds = Arrays.copyOfRange(selectedIds, 0, posIndex);

                        Arrays.sort(selectedIds);

                        if (mActionMode != null)
                            mActionMode.finish();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                        String msg = mDataProvider.getSelectedNotesText(prefs, mPosition, selectedIds);
                        mCallback.onSend(msg);

                        return true;
                    }
                }
                // Any other item id is reported as not handled here.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Clears the adapter flag and the field first, so later callbacks see action mode
                // as ended.
                mListAdapter.setActionMode(false);

                mActionMode = null;

                if(mCallback.isListenerEnabled()) {
                    // If no row was still checked, unchecking redraws nothing, so the rows are
                    // redrawn here to drop the selection style.
                    if (unSelectAll(false) == 0)
                        invalidateViews();
                    mCallback.onActionModeEnded();
                }

                // Enable header
                mHeader.setEnabled(true);

                // Enable swipe refresh if turned OFF
                if (!mDataProvider.getLocalMode()) {
                    setRefreshEnabled(true);
                    if (mDataProvider.getSyncInProgress())
                        setRefreshing(true);
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });

        // Only positions within the row count whose row is enabled are checked, and the title
        // counts only those; positions {3, 50} on a 10-row list give "1 selected".
        mListview.clearChoices();
        if (positions != null) {
            int ind = 0;
            for (int pos : positions){
                if(pos < mListview.getCount() && mListAdapter.isEnabled(pos)) {
                    mListview.setItemChecked(pos, true);
                    ind++;
                }
            }

            mActionMode.setTitle(String.valueOf(ind) + " " + getString(R.string.selected));
        } else {
            // With no positions the selection starts empty; under ORDER the rows are redrawn so
            // they take the action-mode look.
            if (mListAdapter.getSortBy() == Category.SortBy.ORDER)
                invalidateViews();
            mActionMode.setTitle("0 " + getString(R.string.selected));
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.indentOutItem: {

                int checked = mListview.getCheckedItemCount();
                if (checked == 0) {
                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Gathers sorted real positions of the checked rows in the same way as the send
                // action.
                int[] selectedIds = new int[checked];
                int posIndex = 0;
                SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
                int arraySize = itemPositions.size();
                for (int j = 0; j < arraySize; j++)
                    if (itemPositions.valueAt(j)) {
                        int pos = mListAdapter.getItemPositionReal(itemPositions.keyAt(j));
                        if(pos != -1){
                            selectedIds[posIndex] = pos;
                            posIndex++;
                        }
                    }

                if(posIndex < selectedIds.length)
                    selectedIds = Arrays.copyOfRange(selectedIds, 0, posIndex);

                Arrays.sort(selectedIds);

                // When completed notes are kept at the bottom, indenting is refused if any
                // selected note is marked, and the whole action stops at the first one.
                if(mListAdapter.getShowCompletedAtBottom()) {
                    Category data = mDataProvider.getCategory(mPosition);
                    for (int id : selectedIds) {
                        Note note = data.getNote(id);
                        if (note.getMarked()) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.note_completed), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                // added, indentChanged
                boolean[] extraBoolean = new boolean[2];

                if (mDataProvider.indentOutNotes(mPosition, selectedIds, extraBoolean)) {
                    // A change in indentation, or completed notes kept at the bottom, can change
                    // the set or order of rows, so the list is rebuilt after clearing checks;
                    // otherwise a redraw is enough.
                    if(extraBoolean[1] || mListAdapter.getShowCompletedAtBottom()) {
                        if (mActionMode != null)
                            unSelectAll(true);
                        refresh();
                    }
                    else
                        invalidateViews();

                    List<Object> extraList = new ArrayList<>();
                    extraList.clear();
                    extraList.add(extraBoolean[0]);
                    extraList.add(extraBoolean[1]);
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_INDENT_OUT, extraList);
                }

                return true;
            }

            case R.id.indentInItem: {

                int checked = mListview.getCheckedItemCount();
                if (checked == 0) {
                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                    return true;
                }

                int[] selectedIds = new int[checked];
                int posIndex = 0;
                SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
                int arraySize = itemPositions.size();
                for (int j = 0; j < arraySize; j++)
                    if (itemPositions.valueAt(j)) {
                        int pos = mListAdapter.getItemPositionReal(itemPositions.keyAt(j));
                        if(pos != -1){
                            selectedIds[posIndex] = pos;
                            posIndex++;
                        }
                    }

                if(posIndex < selectedIds.length)
                    selectedIds = Arrays.copyOfRange(selectedIds, 0, posIndex);

                Arrays.sort(selectedIds);

                if(mListAdapter.getShowCompletedAtBottom()) {
                    Category data = mDataProvider.getCategory(mPosition);
                    for (int id : selectedIds) {
                        Note note = data.getNote(id);
                        if (note.getMarked()) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.note_completed), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                // added, indentChanged
                boolean[] extraBoolean = new boolean[2];

                // Indenting in also takes the adapter's show-completed flags, which the outdent
                // call does not.
                if (mDataProvider.indentInNotes(mPosition, selectedIds, mListAdapter.getShowCompleted(), mListAdapter.getShowCompletedAtBottom(), extraBoolean)) {
                    if(extraBoolean[1] || mListAdapter.getShowCompletedAtBottom()) {
                        if (mActionMode != null)
                            unSelectAll(true);
                        refresh();
                    }
                    else
                        invalidateViews();

                    List<Object> extraList = new ArrayList<>();
                    extraList.clear();
                    extraList.add(extraBoolean[0]);
                    extraList.add(extraBoolean[1]);
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_INDENT_IN, extraList);
                }

                return true;
            }

            case R.id.moveItem: {
                // Ignores repeated taps while the move dialog is already open.
                if (mMoveDialog != null && mMoveDialog.isShowing())
                    return true;

                if (mListview.getCheckedItemCount() == 0) {
                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                    return true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.move_to_category);
                // Choosing a category calls moveItems; choosing the current one, which is
                // preselected, does nothing there and leaves the dialog open.
                mMoveListener = new MyMultiListener2(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        moveItems(dialogInterface, i);
                    }
                });
                builder.setSingleChoiceItems(mDataProvider.getCategoryTitlesArray(), mPosition, mMoveListener);

                mMoveDialog = builder.create();
                mMoveDialog.show();

                return true;
            }

            case R.id.setDateItem: {
                if (mReminderDialog != null && mReminderDialog.isShowing())
                    return true;

                int checked = mListview.getCheckedItemCount();
                if (checked == 0) {
                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                    return true;
                }

                int[] selectedIds = new int[checked];
                int posIndex = 0;
                SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
                int arraySize = itemPositions.size();
                for (int j = 0; j < arraySize; j++)
                    if (itemPositions.valueAt(j)) {
                        int pos = mListAdapter.getItemPositionReal(itemPositions.keyAt(j));
                        if(pos != -1){
                            selectedIds[posIndex] = pos;
                            posIndex++;
                        }
                    }

                if(posIndex < selectedIds.length)
                    selectedIds = Arrays.copyOfRange(selectedIds, 0, posIndex);

                Arrays.sort(selectedIds);

                // Reminders are refused if any selected note is marked, whatever the
                // completed-notes display settings.
                Category data = mDataProvider.getCategory(mPosition);
                for (int id : selectedIds) {
                    Note note = data.getNote(id);
                    if (note.getMarked()) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.note_marked), Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                Note note = null;
                // Exactly one valid selection fills the dialog from that note; otherwise it opens
                // with null.
                if(posIndex == 1) {
                    note = data.getNote(selectedIds[0]);
                }

                mReminderDialog = new ReminderDialog(getActivity(), note, getReminderListener(selectedIds));
                mReminderDialog.show();

                return true;
            }

            default:
                return super.onMenuItemClick(item);
        }
    }

    @Override
    protected ReminderDialog.OnReminderSelectedListener getReminderListener(final int[] selectedIds){
        return new ReminderDialog.OnReminderSelectedListener() {
            @Override
            public void reminderSelected(Calendar calendar, boolean reminderActive, Note.RepeatType repeatType, Note.RepeatTypeCustom repeatTypeCustom, List<Object> repeatVars, Note.ReminderType reminderType, Note.ReminderTypeCustom reminderTypeCustom, int reminderTypeCustomVal, boolean shared) {
                // Clears the dialog reference so the next setDateItem can open a new one.
                mReminderDialog = null;

                boolean changed = false;
                // The Calendar is cloned for each note so no two notes share one mutable instance;
                // changed is true if at least one note was updated.
                for(int id : selectedIds)
                    if(mDataProvider.setNoteReminder(mPosition, id, reminderActive, calendar != null ? (Calendar)calendar.clone() : null, repeatType, repeatTypeCustom, repeatVars, reminderType, reminderTypeCustom, reminderTypeCustomVal, false))
                        changed = true;

                // The selection is cleared and action mode ended before the redraw below.
                if (mActionMode != null) {
                    unSelectAll(true);
                    mActionMode.finish();
                }

                // A reminder can change due-date order, so the category is re-sorted if needed,
                // and the list is rebuilt only when it is showing due-date order.
                if (selectedIds.length > 0 && changed) {
                    mDataProvider.reSortIfRequired(mPosition, Category.SortBy.DUEDATE);
                    if (mListAdapter.getSortBy() == Category.SortBy.DUEDATE)
                        refresh();
                    else
                        invalidateViews();
                    mCallback.onOperationExtra(Reconcile.OpType.NOTE_SET_REMINDER, null);
                }
            }
        };
    }

    @Override
    protected void deleteItems(){
        int numberOfSelectedItems = mListview.getCheckedItemCount();

        int[] selectedIds = new int[numberOfSelectedItems];
        int posIndex = 0;
        SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
        int arraySize = itemPositions.size();
        for (int j = 0; j < arraySize; j++)
            if (itemPositions.valueAt(j)) {
                int pos = mListAdapter.getItemPositionReal(itemPositions.keyAt(j));
                if(pos != -1){
                    selectedIds[posIndex] = pos;
                    posIndex++;
                }
            }

        if(posIndex < selectedIds.length)
            selectedIds = Arrays.copyOfRange(selectedIds, 0, posIndex);

        Arrays.sort(selectedIds);

        // Called even with an empty array; the follow-up only runs when at least one valid note
        // was selected.
        mDataProvider.removeNotes(mPosition, selectedIds);
        if (selectedIds.length > 0) {
            if (mActionMode != null) {
                unSelectAll(true);
                mActionMode.finish();
            }
            refresh();

            List<Object> extraList = new ArrayList<>();
            // The extra carries the adapter's show-completed flag as it was at removal time.
            extraList.add(mListAdapter.getShowCompleted());
            mCallback.onOperationExtra(Reconcile.OpType.NOTE_REMOVE, extraList);
        }
    }

    @Override
    protected void moveItems(DialogInterface dialog, int which){

        // Picking the current category is ignored and the dialog stays open; otherwise the dialog
        // and listener references are cleared before it is dismissed.
        if(which != mPosition) {
            mMoveDialog = null;
            mMoveListener = null;
            dialog.dismiss();

            int numberOfSelectedItems = mListview.getCheckedItemCount();

            int[] selectedIds = new int[numberOfSelectedItems];
            int posIndex = 0;
            SparseBooleanArray itemPositions = mListview.getCheckedItemPositions();
            int arraySize = itemPositions.size();
            for (int j = 0; j < arraySize; j++)
                if (itemPositions.valueAt(j)) {
                    int pos = mListAdapter.getItemPositionReal(itemPositions.keyAt(j));
                    if(pos != -1){
                        selectedIds[posIndex] = pos;
                        posIndex++;
                    }
                }

            if(posIndex < selectedIds.length)
                selectedIds = Arrays.copyOfRange(selectedIds, 0, posIndex);

            Arrays.sort(selectedIds);

            // Rebuilds only after a successful move, then reports twice: once with the target
            // category index and once with a single true extra.
            if (selectedIds.length > 0 && mDataProvider.moveNote(mPosition, selectedIds, which)) {
                if (mActionMode != null) {
                    unSelectAll(true);
                    mActionMode.finish();
                }
                refresh();
                mCallback.onOperationDefault(new int[]{which}, Reconcile.OpType.NOTE_MOVE_TO, null);

                List<Object> extraList = new ArrayList<>();
                extraList.add(true);
                mCallback.onOperationExtra(Reconcile.OpType.NOTE_MOVE_TO, extraList);
            }
        }
    }

    @Override
    public void invalidateViews() {
        // Lets the adapter recompute its indentation state before the existing rows redraw. Use
        // this only when the number and order of rows have not changed.
        mListAdapter.updateIndented();
        mListview.invalidateViews();
    }

    @Override
    public void refresh() {
        // Rebuilds rows from the adapter's current data and toggles the empty-state text.
        mListAdapter.notifyDataSetChanged();

        if (mListAdapter.getCount() > 0)
            mNoNotesText.setVisibility(View.GONE);
        else
            mNoNotesText.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshOrInvalidate(Reconcile.OpType operation, List<Object> extra){

        // Picks the cheapest redraw for the operation. For example, indent with [true, false]
        // redraws; [false, true] under ORDER rebuilds; [false, false] under any other sort does
        // nothing.
        boolean added, modified;

        Category data = mDataProvider.getCategory(mPosition);

        switch(operation){
            case NOTE_MOVE_TO: refresh(); break;
            case NOTE_MOVE_WITHIN: {
                boolean itemPositionChanged = false;
                // The extra is read only when it has exactly one element; otherwise the position
                // is treated as unchanged.
                if (extra != null && extra.size() == 1)
                    itemPositionChanged = (boolean) extra.get(0);

                if (data.getSortBy() == Category.SortBy.ORDER)
                    refresh();
                else {
                    if (!itemPositionChanged)
                        break;
                    // Under other sorts, when completed notes show inline, a changed position only
                    // needs a redraw; otherwise the list is rebuilt.
                    if (mListAdapter.getShowCompleted() && !mListAdapter.getShowCompletedAtBottom())
                        invalidateViews();
                    else
                        refresh();
                }
                break;
            }
            case NOTE_INDENT_IN:
            case NOTE_INDENT_OUT: {
                if (extra != null && extra.size() == 2) {
                    added = (boolean)extra.get(0);
                    modified = (boolean)extra.get(1);

                    if (added){
                        // A note that was both added and modified under ORDER gets a full rebuild,
                        // and break skips the invalidateViews below it.
                        if(modified && data.getSortBy() == Category.SortBy.ORDER) {
                            refresh();
                            break;
                        }
                        invalidateViews();
                    }
                    else {
                        if (data.getSortBy() == Category.SortBy.ORDER) {
                            // Not added under ORDER: redraws only if unmodified and completed
                            // notes aren't kept at the bottom; other sorts do nothing.
                            if (!modified && !mListAdapter.getShowCompletedAtBottom())
                                invalidateViews();
                            else
                                refresh();
                        }
                    }
                }
                break;
            }
            // Removing marked notes changes rows only when completed notes are visible.
            case NOTE_REMOVE_MARKED: if(mListAdapter.getShowCompleted()) refresh(); break;
            case NOTE_REMOVE: refresh(); break;
            case NOTE_UNCHECK_MARKED: if (mListAdapter.getShowCompleted() && !mListAdapter.getShowCompletedAtBottom()) invalidateViews(); else refresh(); break;
            case NOTE_SET_MARKED: {
                // The extra is the flag onClick captured before marking the note; it forces a
                // rebuild under due-date sorting.
                boolean drawerWasSetDue = false;
                if (extra != null && extra.size() == 1)
                    drawerWasSetDue = (boolean)extra.get(0);
                if (mListAdapter.getShowCompleted()){
                    if(mListAdapter.getShowCompletedAtBottom())
                        refresh();
                    else if(data.getSortBy() == Category.SortBy.DUEDATE && drawerWasSetDue)
                        refresh();
                    else
                        invalidateViews();
                }
                else
                    refresh();
                break;
            }
            case NOTE_SET_EXPANDED_ALL:
            // Expanding changes visible rows only under ORDER sorting; NOTE_SET_EXPANDED_ALL falls
            // through to the same rule.
            case NOTE_SET_EXPANDED: if(data.getSortBy() == Category.SortBy.ORDER) refresh(); break;
            case NOTE_SET_REMINDER: {
                if (data.getSortBy() == Category.SortBy.DUEDATE)
                    refresh();
                else
                    invalidateViews();
                break;
            }
            // Operations not listed here leave the list as it is.
            default: {}
        }
    }

    @Override
    public void removeMarked(){
        // The data provider returns true only when something was removed, and only then is the
        // change redrawn and reported.
        if (mDataProvider.removeMarked(mPosition)){
            refresh();
            mCallback.onOperationExtra(Reconcile.OpType.NOTE_REMOVE_MARKED, null);
        }
    }

    @Override
    public void unCheckMarked(){
        if (mDataProvider.unCheckMarked(mPosition)){
            // Unchecking can change urgent ordering, so the category is re-sorted if needed before
            // redrawing.
            mDataProvider.reSortIfRequired(mPosition, Category.SortBy.URGENT);
            if (mListAdapter.getShowCompletedAtBottom())
                refresh();
            else
                invalidateViews();
            mCallback.onOperationExtra(Reconcile.OpType.NOTE_UNCHECK_MARKED, null);
        }
    }

    public void onSortByChanged(Category.SortBy newSortBy, Category.SortBy oldSortBy){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean showSortBy = sharedPref.getBoolean("prefs_chk_show_sortby", true);

        // The header text is built from the list view's context rather than the fragment's.
        mHeaderText.setText(mListview.getContext().getString(R.string.sort_by) + ":  " + getSortByString(newSortBy, mListview.getContext().getResources()));

        if(newSortBy == Category.SortBy.DUEDATE || !showSortBy)
            mHeader.setVisibility(View.GONE);
        else
            mHeader.setVisibility(View.VISIBLE);

        // Switching to or from DUEDATE or ORDER always rebuilds the list. Between other sorts, for
        // example URGENT to ALPHABETIC with completed notes inline, a redraw is enough.
        if(oldSortBy == Category.SortBy.DUEDATE || newSortBy == Category.SortBy.DUEDATE || oldSortBy == Category.SortBy.ORDER || newSortBy == Category.SortBy.ORDER)
            refresh();
        else if(mListAdapter.getShowCompleted() && !mListAdapter.getShowCompletedAtBottom())
            invalidateViews();
        else
            refresh();
    }

    @Override
    protected void initializeMenu(Menu menu, MenuInflater inflater) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The show-completed preference defaults to true and selects which menu resource is
        // inflated.
        boolean showCompleted = shared.getBoolean("prefs_chk_show_complete", true);
        if(!showCompleted)
            inflater.inflate(R.menu.home_hide_completed, menu);
        else
            inflater.inflate(R.menu.home, menu);
    }

    @Override
    public void onClick(View view) {
        // The header opens sort selection; every other click comes from a row button carrying its
        // adapter row in the id_tag_position tag.
        if(view.getId() == R.id.home_header)
            mCallback.onSortByClicked();
        else {
            // The tag must hold an Integer; any other value makes the cast fail.
            int itemId = (int) view.getTag(R.id.id_tag_position);
            int pos;
            pos = mListAdapter.getItemPositionReal(itemId);
            if (pos != -1)
                switch (view.getId()) {
                    case R.id.home_list_item_expand:
                    case R.id.home_list_item_indent:
                        // setNoteExpanded returns whether the state changed; checks are cleared
                        // first because expanding changes the rows.
                        if(mDataProvider.setNoteExpanded(mPosition, pos)) {
                            if (mActionMode != null)
                                unSelectAll(true);
                            refresh();
                            mCallback.onOperationExtra(Reconcile.OpType.NOTE_SET_EXPANDED, null);
                        }
                        break;
                    case R.id.home_list_item_marked: {
                        // Read before marking, because marking can change the note; it is sent as
                        // the NOTE_SET_MARKED extra.
                        boolean hasReminderWithDue = mDataProvider.getNote(mPosition, pos).isChildrenInclusiveRecurring();

                        if (mDataProvider.setNoteMarked(mPosition, pos, null, false)) {
                            mDataProvider.reSortIfRequired(mPosition, Category.SortBy.ORDER);
                            // Rebuilds when marked notes disappear, move to the bottom, or may
                            // move under due-date sorting; otherwise a redraw of the row is
                            // enough.
                            if (!mListAdapter.getShowCompleted() || mListAdapter.getShowCompletedAtBottom() || (mListAdapter.getSortBy() == Category.SortBy.DUEDATE && hasReminderWithDue)) {
                                if (mActionMode != null)
                                    unSelectAll(true);
                                refresh();
                            } else
                                invalidateViews();
                            List<Object> extraList = new ArrayList<>();
                            extraList.add(hasReminderWithDue);
                            mCallback.onOperationExtra(Reconcile.OpType.NOTE_SET_MARKED, extraList);
                        }
                        break;
                    }
                    default: {
                    }
                }
        }
    }
}
