/*
 * Shows the current notebook's categories in a drag-sortable list below two fixed header rows,
 * which switch the due-date and completed extra lists on or off in a private preferences file.
 * Dragging a row reorders categories through the DataProvider. A long press starts a contextual
 * action mode in which the checked rows can be deleted or moved to another notebook. List
 * positions include the two headers, so they are reduced by HEADER_COUNT before use as category
 * indices. The hosting activity must implement OnListViewListener and receives action-mode start
 * and end plus item clicks, with -1 meaning a new category.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.rensabex.dragdroplistview.DragSortListView;
import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.NoteBook;

import java.util.Arrays;

public class EditCategoriesFragment extends Fragment implements View.OnClickListener {
    /**
     * Count of header views added in onCreateView; subtracting it from a list position gives the
     * category index, e.g. list position 3 is category 1.
     */
    private static final int HEADER_COUNT = 2;

    private DragSortListView mListview = null;

    /**
     * Non-null only while the contextual selection mode runs; item clicks and refreshView branch
     * on it.
     */
    private ActionMode mActionMode = null;
    /**
     * Both dialog references let a repeated menu tap see that a dialog is already showing instead
     * of opening a second one.
     */
    private ConfirmDialog mDeleteDialog = null;
    private AlertDialog mMoveDialog = null;

    private DataProvider mDataProvider;
    private EditCategoriesListAdapter mListAdapter;

    private OnListViewListener mCallback;
    /**
     * True when "prefs_list_theme" is "1" (the default), which picks the light layouts and icons.
     */
    private boolean mLightTheme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mDataProvider = DataProvider.getInstance();
        // Built once here from the provider's categories; refreshView replaces it with a fresh
        // one.
        mListAdapter = new EditCategoriesListAdapter(getActivity(), 0, mDataProvider.getCategories());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity a = getActivity();
        // Failing in onAttach surfaces a host without the listener immediately rather than on the
        // first callback.
        if (!(a instanceof OnListViewListener))
            throw new ClassCastException(a.toString() + " must implement OnListViewListener");

        mCallback = (OnListViewListener) a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity.getSupportActionBar();
        bar.setTitle(R.string.editCategories);
        // Passing null restores the theme's default up indicator.
        bar.setHomeAsUpIndicator(null);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_categories, container, false);

        mListview = v.findViewById(R.id.categoriesList);
        mListview.setItemsCanFocus(false);

        mListview.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping a row back on its own slot changes nothing, so the provider and adapter
                // are left alone.
                if (from != to) {
                    mDataProvider.moveCategoryWithinNotebook(from, to);
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });

        mListview.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                // Near the list edge (w above 0.9) the speed is raised to at least the number of
                // categories, e.g. w = 0.95 with 20 categories gives max(2.85, 20) = 20; otherwise
                // it is 3 * w, e.g. 1.5 for w = 0.5.
                if (w > 0.9f)
                    return Math.max(3 * w, mListAdapter.getCount());
                else
                    return 3 * w;
            }

            @Override
            public int onScroll(int firstVisibleItem, boolean firstViewStartsScrolling, int visibleItemCount, int firstViewTopEdge, int totalItemCount, int maxScrollStep) {
                // Always scrolls by the largest step the list allows.
                return maxScrollStep;
            }
        });

        mListview.setDragStartListener(new DragSortListView.DragStartListener() {
            @Override
            public void dragStarted(int position) {
                // Starting a drag drops the whole selection, so every checked row is unchecked and
                // the title is reset to zero.
                SparseBooleanArray checked = mListview.getCheckedItemPositions();
                int count = checked.size();

                // The array can also hold positions mapped to false, so each entry's value is
                // tested before unchecking.
                for (int i = 0; i < count; i++)
                    if (checked.valueAt(i))
                        mListview.setItemChecked(checked.keyAt(i), false);

                // Drag handles are shown only while the adapter is in action mode, which is when
                // mActionMode is set.
                mActionMode.setTitle("0 " + getString(R.string.selected));
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // During selection the list has already toggled the row, so only the count in the
                // title is updated; otherwise the header-adjusted category index goes to the host.
                if (mActionMode != null) {
                    mActionMode.setTitle(String.valueOf(mListview.getCheckedItemCount()) + " " + getString(R.string.selected));
                } else {
                    mCallback.onItemClicked(position - HEADER_COUNT);
                }
            }
        });

        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mActionMode != null) {
                    // Ensure that ActionMode doesn't already exist
                    return false;
                }

                // Rows drawn from now on show their drag handles.
                mListAdapter.setActionMode(true);
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        mCallback.onActionModeStarted();
                        mode.getMenuInflater().inflate(R.menu.context_edit_categories, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // False because the menu is never changed after creation.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.deleteItem:
                                if (mDeleteDialog != null && mDeleteDialog.isShowing())
                                    break;

                                int count = mListview.getCheckedItemCount();
                                if (count == 0) {
                                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                                    break;
                                }

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EditCategoriesFragment.this.getContext());
                                // Confirmation is on unless the user turned it off, since the
                                // default is true.
                                boolean delete = preferences.getBoolean("prefs_chk_confirm_delete", true);

                                if (!delete) {
                                    deleteItem();
                                } else {
                                    String msg;
                                    // One row gets the singular message; more get the plural plus
                                    // a count, e.g. 3 rows give "... [3 " followed by the lists
                                    // label and "]".
                                    if (count == 1)
                                        msg = getString(R.string.confirm_delete_category);
                                    else
                                        msg = getString(R.string.confirm_delete_categories) + " [" + count + " " + getString(R.string.lists) + "]";

                                    mDeleteDialog = new ConfirmDialog(getActivity(), R.string.confirm_delete, msg, R.string.strDelete, android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Cleared before deleting so getDeleteDialog reports
                                            // no dialog once the user has confirmed.
                                            mDeleteDialog = null;
                                            deleteItem();
                                        }
                                    });

                                    mDeleteDialog.show();
                                }
                                break;
                            case R.id.moveItem:
                                if (mMoveDialog != null && mMoveDialog.isShowing())
                                    break;

                                if (mListview.getCheckedItemCount() == 0) {
                                    Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                                    break;
                                }

                                // The current notebook is read from category 0; at least one row
                                // is checked here, so the list is not empty.
                                Category category = mDataProvider.getCategory(0);
                                NoteBook nb = category.getNoteBook();
                                // Preselects the current notebook; choosing it again does nothing
                                // and keeps the dialog open.
                                final int position = mDataProvider.getNotebookPosition(nb);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.move_to_notebook);
                                builder.setSingleChoiceItems(mDataProvider.getNotebookTitlesArray(), position, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i != position) {
                                            mMoveDialog = null;
                                            dialogInterface.dismiss();

                                            int selectedCount = mListview.getCheckedItemCount();
                                            // Moving every category would leave this notebook
                                            // empty, so it is refused after the dialog has closed.
                                            if (selectedCount == mDataProvider.getCategoryTitlesCount()) { // Trying to move all categories
                                                Toast.makeText(getActivity(), R.string.failed_move_category, Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            int[] selectedItems = new int[selectedCount];
                                            SparseBooleanArray checked = mListview.getCheckedItemPositions();

                                            int size = checked.size(); // number of name-value pairs in the array

                                            int selectedItemsIndex = 0;
                                            for (int k = 0; k < size; k++)
                                                if (checked.valueAt(k)) // Only consider checked items
                                                    selectedItems[selectedItemsIndex++] = checked.keyAt(k) - HEADER_COUNT; // Fix item positions because of the headers

                                            Arrays.sort(selectedItems);
                                            // Runs before the move, while the indices still point
                                            // at the selected categories in this notebook.
                                            unsetNoteBookDefaultCategoryId(selectedItems);

                                            mDataProvider.moveCategory(selectedItems, i);

                                            // Finishing the action mode unchecks the rows and
                                            // tells the host through onDestroyActionMode.
                                            if (mActionMode != null)
                                                mActionMode.finish();

                                            if (selectedItems.length > 0)
                                                mListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });

                                // Stays referenced until a different notebook is picked, which is
                                // when it is set back to null.
                                mMoveDialog = builder.create();
                                mMoveDialog.show();
                                break;
                            default:
                                return false;
                        }

                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Drag handles are hidden for rows drawn from now on, and each remaining
                        // checked row is unchecked so the list redraws.
                        mListAdapter.setActionMode(false);
                        SparseBooleanArray checked = mListview.getCheckedItemPositions();
                        int size = checked.size();

                        int count = 0;
                        for (int i = 0; i < size; i++) {
                            if (checked.valueAt(i)) {
                                mListview.setItemChecked(checked.keyAt(i), false);
                                count++;
                            }
                        }

                        // When no row was checked nothing triggered a redraw, so the rows are
                        // invalidated to drop their drag handles.
                        if (count == 0)
                            mListview.invalidateViews();

                        mActionMode = null;
                        mCallback.onActionModeEnded();
                    }

                });

                // Only the long-pressed row starts out checked, matching the "1" in the title.
                mListview.clearChoices();
                mListview.setItemChecked(position, true);
                mActionMode.setTitle("1 " + getString(R.string.selected));
                return true;
            }
        });

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mLightTheme = defaultPreferences.getString("prefs_list_theme", "1").equals("1");

        int res;
        if (!mLightTheme) res = R.layout.category_list_header_dark;
        else res = R.layout.category_list_header;

        // Private file holding "ExtraDue" and "ExtraComplete", where 1 means the extra list is
        // shown and 0 hidden; both default to 1.
        SharedPreferences preferences = getActivity().getSharedPreferences("com.rensabex.whendo.HomeActivity.ExtraLists", Context.MODE_PRIVATE);

        // Add due date list header
        View header = inflater.inflate(res, null);

        ImageView iv = header.findViewById(R.id.category_list_header_icon);
        TextView text = header.findViewById(R.id.category_list_header_text);
        text.setText(R.string.tasks_duedate_list);

        String fontSize = defaultPreferences.getString("prefs_list_font_size", "1");
        // Font setting "1" gives 16 sp; any other value gives 18 sp, the same rule the adapter
        // uses for rows.
        text.setTextSize(fontSize.equals("1") ? 16 : 18);

        ImageButton selection = header.findViewById(R.id.category_list_header_select);
        selection.setOnClickListener(this);
        // Tag 1 marks the due-date header for onClick; the completed header uses 2.
        selection.setTag(R.id.id_tag_position, 1);

        boolean extraDueVisible = preferences.getInt("ExtraDue", 1) == 1;
        if (mLightTheme) {
            iv.setImageResource(R.mipmap.calendar_light);
            int mark = extraDueVisible ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox;
            selection.setImageResource(mark);
        } else {
            iv.setImageResource(R.mipmap.calendar_dark);
            int mark = extraDueVisible ? R.mipmap.ic_checkbox_checked_dark : R.mipmap.ic_checkbox_dark;
            selection.setImageResource(mark);
        }

        // The header is added as not selectable, so it cannot be checked or clicked as a row;
        // headers are added before setAdapter, which older platforms require.
        mListview.addHeaderView(header, null, false);

        // Add complete list header
        header = inflater.inflate(res, null);

        iv = header.findViewById(R.id.category_list_header_icon);
        text = header.findViewById(R.id.category_list_header_text);
        text.setText(R.string.tasks_completed_list);
        text.setTextSize(fontSize.equals("1") ? 16 : 18);

        selection = header.findViewById(R.id.category_list_header_select);
        selection.setOnClickListener(this);
        selection.setTag(R.id.id_tag_position, 2);

        boolean extraCompleteVisible = preferences.getInt("ExtraComplete", 1) == 1;
        if (mLightTheme) {
            iv.setImageResource(R.mipmap.checked_light);
            int mark = extraCompleteVisible ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox;
            selection.setImageResource(mark);
        } else {
            iv.setImageResource(R.mipmap.checked_dark);
            int mark = extraCompleteVisible ? R.mipmap.ic_checkbox_checked_dark : R.mipmap.ic_checkbox_dark;
            selection.setImageResource(mark);
        }

        mListview.addHeaderView(header, null, false);

        mListview.setAdapter(mListAdapter);

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.category_list_header_select) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.rensabex.whendo.HomeActivity.ExtraLists", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Tag 1 is the due-date header; any other value is treated as the completed header.
            int section = (int) view.getTag(R.id.id_tag_position);

            int visible;
            if (section == 1) {
                int selected = sharedPreferences.getInt("ExtraDue", 1);
                // Flips the stored flag: 0 becomes 1 and any other value becomes 0, e.g. the
                // default 1 turns into 0 (hidden). apply writes in the background.
                visible = selected == 0 ? 1 : 0;
                editor.putInt("ExtraDue", visible);
                editor.apply();
            } else {
                int selected = sharedPreferences.getInt("ExtraComplete", 1);
                visible = selected == 0 ? 1 : 0;
                editor.putInt("ExtraComplete", visible);
                editor.apply();
            }


            // The icon follows the new value, not a reread of the file.
            if (mLightTheme) {
                int mark = visible == 1 ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox;
                ((ImageButton) view).setImageResource(mark);
            } else {
                int mark = visible == 1 ? R.mipmap.ic_checkbox_checked_dark : R.mipmap.ic_checkbox_dark;
                ((ImageButton) view).setImageResource(mark);
            }
        }
    }

    /**
     * Rebuilds the adapter from the provider's current categories while keeping the scroll offset.
     * When finishActionMode is false, the checked rows are also kept. Saved positions are raw list
     * positions, headers included, and are checked again only if they still fall within getCount,
     * which counts the headers too. For example, with 5 categories the count is 7, so a saved
     * position of 8 is dropped.
     */
    public void refreshView(boolean finishActionMode) {
        int[] selectedItems = null;
        int checkedCount = mListview.getCheckedItemCount();

        if (checkedCount != 0) { // Save selected items
            selectedItems = new int[checkedCount];
            SparseBooleanArray checked = mListview.getCheckedItemPositions();

            int size = checked.size(); // number of name-value pairs in the array

            int selectedItemsIndex = 0;
            for (int k = 0; k < size; k++) {
                if (checked.valueAt(k)) { // Only consider checked items
                    selectedItems[selectedItemsIndex++] = checked.keyAt(k);
                }
            }

            Arrays.sort(selectedItems);
        }

        // Store list position
        int[] position = new int[]{0, 0};
        // The first child is the top visible row; its top edge, negative when partly scrolled off,
        // restores the exact pixel offset.
        View v = mListview.getChildAt(0);
        if (v != null) {
            position[1] = v.getTop();
        }
        position[0] = mListview.getFirstVisiblePosition();

        mListAdapter = new EditCategoriesListAdapter(getActivity(), 0, mDataProvider.getCategories());
        // Setting a new adapter resets the scroll position, which is why it was saved above.
        mListview.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();

        if (mActionMode != null) {
            // Choices are cleared and then either dropped by finishing the mode (returning before
            // the scroll is restored) or re-applied from the saved positions.
            mListview.clearChoices();

            if (finishActionMode) {
                mActionMode.finish();
                return;
            } else {
                if (selectedItems != null) {
                    int i = 0;
                    for (int selectedItem : selectedItems) {
                        if (selectedItem < mListview.getCount()) { // Select item only if it is within the new items range
                            mListview.setItemChecked(selectedItem, true);
                            i++;
                        }
                    }

                    mActionMode.setTitle(String.valueOf(i) + " " + getString(R.string.selected));
                } else
                    mActionMode.setTitle("0 " + getString(R.string.selected));
            }
        }

        // The pixel offset is restored on Lollipop and later; older versions only return to the
        // first visible row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mListview.setSelectionFromTop(position[0], position[1]);
        else
            mListview.setSelection(position[0]);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Any checked state restored by the list is cleared, because the action mode was finished
        // when the state was saved.
        mListview.clearChoices();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection mode is not carried across recreation; finishing it here unchecks rows and
        // notifies the host.
        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.edit_categories, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addCategoryItem:
                // -1 asks the host to create a new category rather than edit an existing one.
                mCallback.onItemClicked(-1);
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Null when no delete dialog was created or after its confirm button was pressed.
     */
    @Nullable
    public ConfirmDialog getDeleteDialog() {
        return mDeleteDialog;
    }

    /**
     * Null when no move dialog was created or after another notebook was chosen.
     */
    @Nullable
    public AlertDialog getMoveDialog() {
        return mMoveDialog;
    }

    private void deleteItem() {
        int[] selectedItems;
        int selectedCount = mListview.getCheckedItemCount();
        // Deleting every category would leave the notebook empty, so nothing is removed and the
        // selection stays.
        if (selectedCount == mDataProvider.getCategoryTitlesCount()) { // Trying to delete all categories
            Toast.makeText(getActivity(), R.string.failed_delete_category, Toast.LENGTH_LONG).show();
            return;
        }

        selectedItems = new int[selectedCount];
        SparseBooleanArray checked = mListview.getCheckedItemPositions();

        int size = checked.size(); // number of name-value pairs in the array

        int selectedItemsIndex = 0;
        for (int k = 0; k < size; k++)
            if (checked.valueAt(k)) // Only consider checked items
                selectedItems[selectedItemsIndex++] = checked.keyAt(k) - HEADER_COUNT; // Fix item positions because of the headers

        Arrays.sort(selectedItems);
        // Clears the notebook's default category before removal, while the indices still match the
        // selected categories.
        unsetNoteBookDefaultCategoryId(selectedItems);

        // Removes from the highest index down so earlier removals do not shift later ones, e.g.
        // [1, 3] removes 3 then 1.
        for (int k = selectedItems.length - 1; k >= 0; k--)
            mDataProvider.removeCategory(selectedItems[k]);

        if (mActionMode != null)
            mActionMode.finish();

        if (selectedItems.length > 0)
            mListAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the current notebook's default category id if any of the given category indices is
     * that default. The notebook is taken from category 0 and its index is looked up for
     * setNotebook. Empty input returns before touching the provider.
     */
    private void unsetNoteBookDefaultCategoryId(int[] selectedItems) {
        if (selectedItems.length == 0) return;

        boolean unset = false;
        NoteBook notebook = mDataProvider.getCategory(0).getNoteBook();
        int position = mDataProvider.getNotebookPosition(notebook);

        long categoryId = notebook.getDefaultCatId();
        for (int selectedItem : selectedItems) {
            Category category = mDataProvider.getCategory(selectedItem);
            if (categoryId == category.getId()) {
                unset = true;
                break;
            }
        }

        // 2: update only the notebook's default category id
        if (unset) mDataProvider.setNotebook(position, "", 0L, 2);
    }

    /**
     * onItemClicked receives a category index with the headers already subtracted, or -1 for a new
     * category.
     */
    public interface OnListViewListener {
        void onActionModeStarted();

        void onActionModeEnded();

        void onItemClicked(int position);
    }
}
