package com.rensabex.whendo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;

import java.util.Arrays;

/**
 * Lists all notebooks. The radio button picks the default notebook, and a long press opens a
 * contextual action bar for deleting several notebooks.
 */
public class EditNotebooksFragment extends Fragment
{
	private DataProvider mDataProvider;

	// Layout views
	private EditNotebooksListAdapter mListAdapter;
	private ListView mListview = null;
    // Context actions
    private ActionMode mActionMode = null;
    private ConfirmDialog mDeleteDialog = null;
    
    private OnListViewListener mCallback;
	/**
	 * Must be implemented by the host activity; onAttach enforces this.
	 */
	public interface OnListViewListener
	{
		public void onItemClicked(int index);
        public void onActionModeStarted();
        public void onActionModeEnded();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

        // Get data provider instance
        mDataProvider = DataProvider.getInstance();
        // The adapter wraps the provider's notebook list, so notifyDataSetChanged shows changes
        // made through the provider. Resource 0 is unused because getView inflates its own layout.
        mListAdapter = new EditNotebooksListAdapter(getActivity(), 0, mDataProvider.getNotebooks(), getNotebookRadioListener());
    }

    private EditNotebooksListAdapter.OnNotebookRadioListener getNotebookRadioListener()
    {
        return new EditNotebooksListAdapter.OnNotebookRadioListener() {
            @Override
            public void noteBookPicked(int selectedIndex)
            {
                // Refresh the default category to use
                mDataProvider.changeNoteBook(selectedIndex);
                // Exit the activity
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        };
    }

    @Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        FragmentActivity act = getActivity();
        // Fails fast when attached to a host that cannot receive list callbacks.
        if (!(act instanceof OnListViewListener)) {
            throw new ClassCastException(act.toString() + " must implement OnListViewListener");
        }
        mCallback = (OnListViewListener) act;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout file
		ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		bar.setTitle(R.string.manage_notebooks);
		// null restores the theme's default up indicator.
		bar.setHomeAsUpIndicator(null);
		
		View rootView = inflater.inflate(R.layout.fragment_edit_notebooks, container, false);
	    mListview = rootView.findViewById(R.id.notebooksList);
		mListview.setItemsCanFocus(false);
	    mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> listview, View view, int index, long id)
            {
		        // Handle list item checkbox listener
	            if (mActionMode != null)
                {
                    // Update the title with the number of selected items
                    mActionMode.setTitle(String.valueOf(mListview.getCheckedItemCount()) + " " + getString(R.string.selected));
                }
                else
                {   // Pop the view item's corresponding fragment
                    mCallback.onItemClicked(index);
                }
		    }
		});
		// Handle actions on list items
		mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
            {
				// Start the CAB only if the action mode has not already been started
				if (mActionMode != null)
				    return false;
				// Start the CAB using the ActionMode.Callback defined below
				mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        mCallback.onActionModeStarted();
                        MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.context_edit_notebooks, menu);
						return true;
					}
					
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// nothing is done, return false --> nothing happens
						return false;
					}
					
					@Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                    {
                        final int menuItem = item.getItemId();
                        if (menuItem != R.id.deleteItem)
                        {
                            return false;
                        }
                        // Prevents a second confirm dialog while one is already showing.
                        if ((mDeleteDialog == null) || !mDeleteDialog.isShowing()) {
                            int selCount = mListview.getCheckedItemCount();
                            if (selCount == 0) {
                                Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
                            } else {
                                // Confirmation is on by default. Example message for 3 selected:
                                // confirm_delete_notebooks + " [3 " + notebooks + "]".
                                boolean doDelete = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                                        "prefs_chk_confirm_delete", true);
                                if (!doDelete) {
                                    deleteItem();
                                } else {
                                    String msg = (selCount == 1) ? getString(R.string.confirm_delete_notebook) :
                                            getString(R.string.confirm_delete_notebooks) + " [" + selCount + " " +
                                                    getString(R.string.notebooks) + "]";
                                    mDeleteDialog = new ConfirmDialog(getActivity(), R.string.confirm_delete, msg,
                                            R.string.strDelete, android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cleared first so a later delete request can open a
                                                    // new dialog.
                                                    mDeleteDialog = null;
                                                    deleteItem();
                                                }
                                            });
                                    mDeleteDialog.show();
                                }
                            }
                        }
                        return true;
                    }

					@Override
                    public void onDestroyActionMode(ActionMode mode)
                    {
					    // Checked-position arrays can hold false entries, so only true ones are
					    // unchecked.
					    SparseBooleanArray positions = mListview.getCheckedItemPositions();
					    int count = positions.size();
					    for (int index = 0; index < count; index++)
                        {
					        if (positions.valueAt(index))
                            {
                                // Deactivate the item by the key
                                mListview.setItemChecked(positions.keyAt(index), false);
                            }
                        }
					    // Reset before notifying the host so that a later long press can start a
					    // new action bar.
					    mActionMode = null;
                        mCallback.onActionModeEnded();
                    }
				});
                // Clear the check marks for the list and check the item pressed
				mListview.clearChoices();
				mListview.setItemChecked(position, true);
				mActionMode.setTitle(String.valueOf(1) + " " + getString(R.string.selected));
				return true;
			}
		});
	    
	    mListview.setAdapter(mListAdapter);
	    return rootView;
    }
	
	// Updates the list view. Handles selected items and scroll position. Order matters!
	public void refreshView() {
		int[] checkedIndices = null;
        // Read the positions to re-select them after updating the adapters data set
        int selCount = mListview.getCheckedItemCount();
		if (selCount != 0) {
        	// The count of true entries equals getCheckedItemCount, so the array is filled
        	// exactly.
        	checkedIndices = new int[selCount];
        	SparseBooleanArray positions = mListview.getCheckedItemPositions();
    	    int count = positions.size();
    	    int idx = 0;
    	    for (int i = 0; i < count; i++) {
    	        if (positions.valueAt(i)) {
    	            checkedIndices[idx] = positions.keyAt(i);
    	            idx++;
    	        }
    	    }
    	    // Checked positions and the scroll offset are read before setAdapter, which resets
    	    // both.
    	    Arrays.sort(checkedIndices);
        }
	    
        // Read the scroll position from the list before refreshing the list view
        int[] scrollDetails = new int[]{0, 0};
	    // The top offset of the first visible row gives a pixel-exact restore. It stays 0 when the
	    // list is empty.
	    View currentView = mListview.getChildAt(0);
        if (currentView != null) {
        	scrollDetails[1] = currentView.getTop();
        }
        scrollDetails[0] = mListview.getFirstVisiblePosition();
        // Update the data set and keep the position
        mListAdapter = new EditNotebooksListAdapter(getActivity(), 0, mDataProvider.getNotebooks(), getNotebookRadioListener());
        mListview.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();

        // Refresh the actionmode if needed
        if (mActionMode != null) {
            // Also re-select checked items if in ActionMode
            mListview.clearChoices();
            // Re-select checked items
            selCount = 0;
            if (checkedIndices != null) {
                // Re-select items that were found before refreshing the list view
                for (int index: checkedIndices) {
                    // Positions past the new end are dropped. If 5 notebooks shrink to 3, a
                    // checked index 4 is lost, and the title counts only the rows re-checked.
                    if (index < mListview.getCount()) {
                        mListview.setItemChecked(index, true);
                        selCount++;
                    }
                }
                mActionMode.setTitle(String.valueOf(selCount) + " " + getString(R.string.selected));
            } else {
                mActionMode.setTitle(String.valueOf(0) + " " + getString(R.string.selected));
            }
        }

        // Restore the scroll position. Changed method for list view on 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListview.setSelectionFromTop(scrollDetails[0], scrollDetails[1]);
        } else {
            mListview.setSelection(scrollDetails[0]);
        }
	}

    @Override
    public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Clear the marked items once the view state is restored
        mListview.clearChoices();
    }

	@Override
	public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (mActionMode != null) {
            // Closing here, which also unchecks rows, keeps the action bar from being left
            // half-restored after recreation.
            mActionMode.finish();
        }
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.edit_notebooks, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        final int menuItem = item.getItemId();
        if (menuItem == android.R.id.home) {
            // The up arrow behaves like Back, so the activity's edit-mode handling applies.
            getActivity().onBackPressed();
        }
        else if (menuItem == R.id.addNotebookItem) {
            mCallback.onItemClicked(-1); // Let new notebook fragment popup
        }
        else {
            return super.onOptionsItemSelected(item); // Handles the OverFlow items
        }
        return true;
    }

    private void deleteItem()
    {
        int selCount = mListview.getCheckedItemCount();
        // At least one notebook must remain. Selecting 2 of 2 only shows a toast.
        if (selCount == mDataProvider.getNotebooksCount()) {
            Toast.makeText(getActivity(), R.string.failed_delete_notebook, Toast.LENGTH_LONG).show();
            return;
        }

        // Read the selected indices into an array
        int[] checkedIndices = new int[selCount];
        SparseBooleanArray positions = mListview.getCheckedItemPositions();
        int count = positions.size();
        int idx = 0;
        for (int i = 0; i < count; i++) {
            if (positions.valueAt(i)) {
                checkedIndices[idx] = positions.keyAt(i);
                idx++;
            }
        }
        // Sort the indices so the delete can run from bottom to top
        Arrays.sort(checkedIndices);
        // Do the actual delete from bottom-to-top
        for (idx = checkedIndices.length - 1; idx >= 0; idx--) {
            // Removing the highest index first keeps the lower indices still to be removed valid.
            // Ascending order of 1 then 3 would remove what was originally index 4.
            mDataProvider.removeNotebook(checkedIndices[idx]);
        }

        // Runs after the delete because the delete reads the checked positions that closing the
        // action bar clears.
        if (mActionMode != null) {
            // Close action mode, deselects all items
            mActionMode.finish();
        }
        // Refresh adapter
        if (checkedIndices.length > 0) {
            mListAdapter.notifyDataSetChanged();
        }
    }
}
