/*
 * Edits the title of one notebook held by the DataProvider singleton, chosen by mNotebookIndex
 * from the "NbIndex" argument. onViewStateRestored refills the title field only after setDirtyFlag
 * and opens the keyboard when the field is empty. Saving writes the title through setNotebook and
 * deleting, optionally confirmed, removes the notebook unless the count is 1. Cancelling closes an
 * existing notebook or deletes a new one whose stored title is empty. Every completed action is
 * reported to the host activity through OnNotebookResultListener.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.NoteBook;

/**
 * Fragment for notebook add and edit
 */
public class EditNotebookFragment extends Fragment {

    private OnNotebookResultListener mCallback;

    private EditText mNotebookTitleView;

    /**
     * Index into the DataProvider notebooks; -1 unless the arguments supply "NbIndex".
     */
    private int mNotebookIndex = -1;
    /**
     * True when the stored title is empty; set in onViewStateRestored and read by onCancel.
     */
    private boolean mNewNotebook = false;
    /**
     * When set, the next onViewStateRestored replaces the title text with the stored title, then
     * clears itself.
     */
    private boolean mDirty = false;
    private DataProvider mDataProvider;
    private ConfirmDialog mDeleteDialog = null;

    // The host activity must implement this interface
    public interface OnNotebookResultListener {

        /**
         * Called when editing is finished and the fragment can be closed
         */
        void onNotebookActionModeClosed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mDataProvider = DataProvider.getInstance();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Context must implement event callback interface
        FragmentActivity activity = getActivity();
        // Checks the activity returned by getActivity, so a host without the interface fails at
        // attach time with ClassCastException.
        if (!(activity instanceof OnNotebookResultListener))
            throw new ClassCastException(activity.toString() + " must implement OnNotebookResultListener");
        mCallback = (OnNotebookResultListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionbar.setTitle(R.string.edit_notebook);
        actionbar.setHomeAsUpIndicator(R.mipmap.ic_action_cancel);

        // Inflating layout
        Bundle b = getArguments();
        // A bundle lacking "NbIndex" leaves the index at -1.
        if (b != null)
            mNotebookIndex = b.getInt("NbIndex", -1);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        View v = inflater.inflate(R.layout.fragment_edit_notebook, container, false);

        mNotebookTitleView = v.findViewById(R.id.notebookTitle);
        String t = sp.getString("prefs_list_font_size", "1");
        // Font-size preference "1" gives 16, any other value 18.
        mNotebookTitleView.setTextSize(t.equals("1") ? 16 : 18);

        return v;
    }


    /**
     * Refresh notebook for currently shown notebook fragment dialog
     */
    public void refreshView(int i) {

        // Check index integrity for currently showing fragment notebook dialog
        if (mDataProvider.getNotebook(i) != null) {
            mNotebookIndex = i;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Set notebook data or get empty notebook data
        NoteBook notebook = mDataProvider.getNotebook(mNotebookIndex);
        String notebookHead = notebook.getTitle();
        mNewNotebook = notebookHead.length() == 0;

        // Without the dirty flag, the restored text is kept and only an empty field triggers the
        // keyboard.
        if (mDirty) {
            mDirty = false;
            mNotebookTitleView.setText(notebookHead);
            if (notebookHead.length() == 0)
                openKeyBoard();
        } else if (mNotebookTitleView.getText().length() == 0)
            openKeyBoard();
    }

    /**
     * Set the focus to the text edit view and open keyboard
     */
    private void openKeyBoard() {

        // The keyboard opens only if the title field actually took focus.
        if (mNotebookTitleView.requestFocus()) {
            InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(mNotebookTitleView, 0);
        }
    }

    /**
     * Sets the dirty flag so the title view is refilled from the stored notebook on the next view state restore.
     */
    public void setDirtyFlag() {
        mDirty = true;
    }

    // ActionBar menu routines
    //------------------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_notebook, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.saveItem:
                onOk();
                return true;
            case R.id.deleteItem:
                // Ignores the tap while a delete confirmation is already showing.
                if (mDeleteDialog == null || !mDeleteDialog.isShowing()) {
                    // Deletion skips confirmation only when the preference is explicitly false;
                    // the default is to ask.
                    if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefs_chk_confirm_delete", true))
                        deleteItem();
                    else {
                        mDeleteDialog = new ConfirmDialog(getActivity(),
                                R.string.confirm_delete, getString(R.string.confirm_delete_notebook),
                                R.string.strDelete, android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Clears the reference first so a later delete tap builds
                                        // a fresh dialog.
                                        mDeleteDialog = null;
                                        deleteItem();
                                    }
                                });
                        mDeleteDialog.show();
                    }
                }
                return true;
            case android.R.id.home:
                onCancel();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public ConfirmDialog getDeleteDialog() {
        return mDeleteDialog;
    }

    //------------------------------------------------------------------------------------------
    public void onCancel() {

        // An existing notebook just closes; a new one with an empty stored title is deleted rather
        // than kept.
        if (!mNewNotebook)
            mCallback.onNotebookActionModeClosed();
        else
            deleteItem();
    }

    public void onOk() {
        String notebookText = mNotebookTitleView.getText().toString();
        if (notebookText.length() == 0)
            Toast.makeText(getActivity(), R.string.title_not_empty, Toast.LENGTH_LONG).show();
        else {
            // Writes the non-empty title with a default category id of 0L and mode 1, unlike the
            // category fragment's mode 2 default-id updates.
            mDataProvider.setNotebook(mNotebookIndex, notebookText, 0L, 1);
            mCallback.onNotebookActionModeClosed();
        }
    }

    private void deleteItem() {
        // Check if there is more than one notebook
        if (mDataProvider.getNotebooksCount()==1)
            Toast.makeText(getActivity(), R.string.failed_delete_notebook, Toast.LENGTH_LONG).show();
        else {
            mDataProvider.removeNotebook(mNotebookIndex);
            mCallback.onNotebookActionModeClosed();
        }
    }

    /**
     * Returns the notebook at the current index, which refreshView may have changed.
     */
    public NoteBook getNotebook() {
        return mDataProvider.getNotebook(mNotebookIndex);
    }
}
