/*
 * Serves as the base fragment for one home page list. It holds the shared DataProvider, the list
 * view, the swipe-refresh view and the action-mode state, and leaves view creation, deletion,
 * moves and reminders to hook methods that do nothing or return null here. onCreate reads the
 * section number from the arguments and then calls initialize(); onCreateView hands off to
 * initializeView(). The delete menu item counts the checked rows, may ask for confirmation through
 * a ConfirmDialog, and then calls deleteItems(). The dialog setters rebind a dialog built
 * elsewhere so that its buttons act on this fragment. The scroll and selection helpers dereference
 * mListview, which starts null and is never assigned in this class.
 */
package com.rensabex.whendo.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensabex.dragdroplistview.DragSortListView;
import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.data.Reconcile;

import java.util.Arrays;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener{

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    protected static final String ARG_SECTION_NUMBER = "SecNo";
    /**
     * Shared singleton, fetched in onCreate before initialize() runs.
     */
    protected DataProvider mDataProvider;

    protected ActionMode mActionMode = null;
    protected SwipeRefreshLayout mSwipeRefresh = null;
    protected DragSortListView mListview = null;
    protected TextView mNoNotesText = null;

    /**
     * Section number from the arguments. It stays -1 when there is no arguments bundle and becomes
     * 0 when the bundle lacks the key.
     */
    protected int mPosition = -1;
    protected ConfirmDialog mDeleteDialog = null;
    protected AlertDialog mMoveDialog = null;
    protected ReminderDialog mReminderDialog = null;
    /**
     * Forwarding listener kept so setMoveDialog can later point it at this fragment's moveItems.
     */
    protected MyMultiListener2 mMoveListener = null;

    /**
     * Callbacks a host can supply for list operations; this class declares them but never calls
     * them itself.
     */
    public interface OnListViewListener{
        void onOperationExtra(Reconcile.OpType opType, List<Object> obj);
        boolean onRefreshSwipe();
        boolean isListenerEnabled();
        void onOperationDefault(int[] itemsToRemove, Reconcile.OpType opType, List<Object> obj);
        void onInsertItem(int curCategoryPos, int curNotePos);
        void onInsertSubItem(int curCategoryPos, int curNotePos);
        void onItemClicked(int curCategoryPos, int curNotePos);
        void onActionModeStarted();
        void onActionModeEnded();
        void onSortByClicked();
        void onSend(String text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
        mDataProvider = DataProvider.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt(ARG_SECTION_NUMBER, 0);
        }
        // Runs after mPosition is set, so subclass setup can already use the section number.
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initializeView(inflater, container);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.deleteItem) {
            //If confirmation dialog is active bow out immediately in case user double clicks
            if (mDeleteDialog != null && mDeleteDialog.isShowing())
                return true;

            // Counts only rows currently checked in the list view, so nothing is deleted or
            // confirmed when the selection is empty.
            int length = mListview.getCheckedItemCount();
            if (length == 0) {
                Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                return true;
            }
            //Confirm deletion first
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A missing preference counts as true, so deletion asks for confirmation unless the
            // user turned it off.
            boolean needsConfirmation = settings.getBoolean("prefs_chk_confirm_delete", true);

            if (!needsConfirmation) {
                deleteItems();
            } else {
                // One checked row uses the singular message; otherwise the plural message is
                // followed by the count in brackets, for example " [3 " plus the tasks string plus
                // "]" for three rows.
                mDeleteDialog = new ConfirmDialog(getActivity(),
                        R.string.confirm_delete,
                        (length == 1)? (getString(R.string.confirm_delete_note)) : (getString(R.string.confirm_delete_notes) + " [" + length + " " + getString(R.string.tasks) + "]"),
                        R.string.strDelete,
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dropping the reference before deleting means a later tap on
                                // delete is not blocked by the isShowing guard above.
                                mDeleteDialog = null;
                                deleteItems();
                            }
                        });
                mDeleteDialog.show();
            }
            return true;
        }
        // Returning false leaves unknown menu items for other handlers.
        return false;
    }


    /**
     * Hook methods from here on have empty or null bodies in this class; the behaviour comes from
     * overrides.
     */
    protected void initialize() {
    }

    protected View initializeView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected void initializeMenu(Menu menu, MenuInflater inflater) {
    }


    protected void deleteItems() {
    }

    protected void moveItems(DialogInterface dialog, int which) {
    }

    public void refreshOrInvalidate(Reconcile.OpType curOp, List<Object> argOps) {
    }

    protected ReminderDialog.OnReminderSelectedListener getReminderListener(int[] positionsReal) {
        return null;
    }

    @Override
    public void onClick(View view) {
    }

    public void startActionMode(int[] checkedPositions, boolean countChecksInPositions) {
    }

    public void invalidateViews() {
    }

    public void refresh() {
    }

    public void removeMarked() {
    }

    public void unCheckMarked() {
    }

    public boolean getIsExtraList() {
        return false;
    }

    /**
     * Replaces the dialog's listener so that confirming runs this fragment's deleteItems, then
     * keeps the dialog so the double-click guard and getDeleteDialog see it.
     */
    public void setDeleteDialog(ConfirmDialog sentDialog){
        sentDialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDeleteDialog = null;
                deleteItems();
            }
        });
        mDeleteDialog = sentDialog;
    }

    public ConfirmDialog getDeleteDialog(){
        return mDeleteDialog;
    }

    /**
     * Points the shared forwarding listener at this fragment's moveItems. The dialog can keep
     * calling the same listener object while its target changes.
     */
    public void setMoveDialog(AlertDialog dialog, MyMultiListener2 listener){
        listener.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveItems(dialog, which);
            }
        });
        mMoveListener = listener;
        mMoveDialog = dialog;
    }

    public AlertDialog getMoveDialog(){
        return mMoveDialog;
    }

    /** Click listener that forwards to a target listener which can be replaced later */
    class MyMultiListener2 implements DialogInterface.OnClickListener {
        /**
         * Current target of the forwarded clicks. Replacing it through setListener leaves the
         * dialog's reference to this wrapper unchanged.
         */
        private DialogInterface.OnClickListener mListener;

        MyMultiListener2(DialogInterface.OnClickListener initListener){
            mListener = initListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mListener.onClick(dialog, which);
        }

        void setListener(DialogInterface.OnClickListener listener){
            mListener = listener;
        }
    }

    public MyMultiListener2 getMoveListener(){
        return mMoveListener;
    }

    /**
     * The reminder listener comes from getReminderListener for the given positions; in this class
     * that is null unless a subclass overrides it.
     */
    public void setReminderDialog(ReminderDialog sentDialog, int[] marked){
        sentDialog.setListener(getReminderListener(marked));
        mReminderDialog = sentDialog;
    }

    public ReminderDialog getReminderDialog(){
        return mReminderDialog;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        //Clear any short tap selections
        mListview.clearChoices();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //End any active action mode before the state is saved
        if(mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Ends any action mode, jumps the list to its first row and always stops the refresh spinner,
     * because setRefreshing(false) is never blocked by action mode.
     */
    public void onHomeViewScrolledAway(){
        if(mActionMode != null)
            mActionMode.finish();
        mListview.setSelection(0);
        setRefreshing(false);
    }

    /**
     * Switching off always applies, but switching on is ignored while an action mode is active.
     * For example, setRefreshing(true) during a selection leaves the spinner unchanged.
     */
    public void setRefreshing(boolean refresh) {
        if (mSwipeRefresh != null) {
            if (!refresh || mActionMode == null)
                mSwipeRefresh.setRefreshing(refresh);
        }
    }

    /**
     * Same rule as setRefreshing: disabling always applies, and enabling waits until no action
     * mode is active.
     */
    public void setRefreshEnabled(boolean enable){
        if (mSwipeRefresh != null) {
            if (!enable || mActionMode == null)
                mSwipeRefresh.setEnabled(enable);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means the menu holds only what initializeMenu adds for this page.
        menu.clear();
        initializeMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns {first visible index, pixel top of that row}. A partly scrolled-off row 12 might
     * give {12, -30}, and an empty list gives top 0 because there is no child view.
     */
    public int[] getScrollPosition(){
        int index = mListview.getFirstVisiblePosition();
        View v = mListview.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        return new int[] {index, top};
    }

    public void setScrollPosition(int[] scrollPosition){
        if (scrollPosition == null)
            return;
        // Below Lollipop only the row index is restored and the pixel offset is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mListview.setSelectionFromTop(scrollPosition[0], scrollPosition[1]);
        else
            mListview.setSelection(scrollPosition[0]);
    }

    /**
     * Returns null when nothing is checked; otherwise the checked positions in ascending order.
     * The sparse array can also hold false entries for unchecked rows, so only true values are
     * copied, and j stops at the checked count. Rows 5 and 2 checked give {2, 5}.
     */
    public int[] getSelectedIds() {
        int length = mListview.getCheckedItemCount();
        if(length == 0)
            return null;
        int[] checkedPositions = new int[length];
        SparseBooleanArray itemsChecked = mListview.getCheckedItemPositions();
        int size = itemsChecked.size();
        for (int i = 0, j = 0; i < size; i++) {
            if (itemsChecked.valueAt(i)) {
                checkedPositions[j] = itemsChecked.keyAt(i);
                j++;
            }
        }
        Arrays.sort(checkedPositions);
        return checkedPositions;
    }
}
