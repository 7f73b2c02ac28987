/*
 * Edits one category held by the DataProvider singleton, chosen by mCategoryIndex from the
 * "CatIndex" argument. onCreateView builds a color radio group from fifteen preset buttons plus an
 * optional custom-color button and preselects the category's stored color. onViewStateRestored
 * refills the title and default checkbox only after setDirtyFlag was called. The save, delete,
 * move and cancel actions each finish by calling setNoteBookDefaultCategoryId and telling the host
 * through OnCategoryResultListener that the fragment can close. A category whose stored title is
 * empty counts as new, so cancelling it deletes it.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.NoteBook;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for category add and edit
 */
public class EditCategoryFragment extends Fragment {

    /**
     * Saved-state keys for the custom radio's color, its visibility and the view id of the checked
     * radio button.
     */
    private static final String CUSTOM_RADIO_COLOR = "RadCol";
    private static final String CUSTOM_RADIO_VISIBLE = "RadVis";
    private static final String SELECTED_ID = "RadId";

    private OnCategoryResultListener mCallback;

    private EditText mCategoryTitleView;
    private ColorRadioButtonGroup mRadioGroup;
    private HSVColorPickerDialog mColorSelectoDialog;
    private CheckBox mCheckboxSetDefault;

    /**
     * Index into the DataProvider categories; it stays -1 only if no arguments bundle is supplied.
     */
    private int mCategoryIndex = -1;
    /**
     * Recomputed on every onViewStateRestored from whether the stored title is empty; onCancel
     * uses it to decide between closing and deleting.
     */
    private boolean mNewCategory = false;
    /**
     * When set, the next onViewStateRestored overwrites the title and checkbox from stored data
     * instead of keeping the restored view text.
     */
    private boolean mDirty = false;
    private DataProvider mDataProvider;
    /**
     * Tracks whether mCustomRadio has been added to mRadioGroup, so it is never added twice.
     */
    private boolean mCustomRadioVisible = false;
    private ColorRadioButton mCustomRadio;
    /**
     * Both dialogs are kept so that a repeated menu tap while one is showing does not open a
     * second copy.
     */
    private ConfirmDialog mDeleteDialog = null;
    private AlertDialog mMoveDialog = null;


    // The host activity must implement this interface
    public interface OnCategoryResultListener {

        /**
         * Called when editing is finished and the fragment can be closed
         */
        void onCategoryActionModeClosed();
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
        // Checks the activity returned by getActivity, not the passed context, so a host without
        // the interface fails at attach time.
        if (!(activity instanceof OnCategoryResultListener))
            throw new ClassCastException(activity.toString() + " must implement OnCategoryResultListener");
        mCallback = (OnCategoryResultListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionbar.setTitle(R.string.editCategory);
        actionbar.setHomeAsUpIndicator(R.mipmap.ic_action_cancel);

        // Inflating layout
        Bundle b = getArguments();
        // If the bundle exists but lacks "CatIndex", the index becomes 0 rather than -1.
        if (b != null)
            mCategoryIndex = b.getInt("CatIndex", 0);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String t = sp.getString("prefs_list_theme", "1");
        // Theme preference "1" picks the light layout; any other value picks the dark one.
        View v = inflater.inflate(t.equals("1") ? R.layout.fragment_edit_category : R.layout.fragment_edit_category_dark, container, false);

        mCategoryTitleView = v.findViewById(R.id.categoryTitle);
        t = sp.getString("prefs_list_font_size", "1");
        // Font-size preference "1" gives 16, any other value 18, in the TextView default unit
        // (sp).
        mCategoryTitleView.setTextSize(t.equals("1") ? 16 : 18);
        List<ColorRadioButton> buttons = new ArrayList<>();
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select1));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select2));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select3));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select4));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select5));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select6));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select7));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select8));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select9));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select10));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select11));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select12));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select13));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select14));
        buttons.add((ColorRadioButton) v.findViewById(R.id.color_select15));
        // The stored category color is handed to the group, which checks the preset whose color
        // matches it, if any.
        int buttonColor = mDataProvider.getCategory(mCategoryIndex).getColor();
        mRadioGroup = new ColorRadioButtonGroup(buttons, buttonColor);
        mCustomRadioVisible = false;
        mCustomRadio = v.findViewById(R.id.color_select_custom);
        // No preset matched, for example a color picked earlier with the HSV dialog, so the custom
        // radio is shown with that color and checked.
        if (mRadioGroup.getCurrentChecked() == null) {
            // Show custom radio button
            mCustomRadioVisible = true;
            mRadioGroup.add(mCustomRadio);
            mCustomRadio.setColor(buttonColor);
            mCustomRadio.performClick();
        }
        // The custom radio is restored before the saved checked id is clicked, because that id may
        // belong to the custom radio, which must already be in the group.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(CUSTOM_RADIO_VISIBLE, false)) {
                // Restore custom radio button visibility
                if (!mCustomRadioVisible) {
                    mCustomRadioVisible = true;
                    mRadioGroup.add(mCustomRadio);
                }
                // Restores the saved custom color (0 if absent) and applies its checked-state
                // look.
                mCustomRadio.setColor(savedInstanceState.getInt(CUSTOM_RADIO_COLOR, 0));
                mCustomRadio.setCheckedColor();
            }
            // Restore selected color
            int cId = savedInstanceState.getInt(SELECTED_ID, -1);
            // -1 means no radio was checked when the state was saved.
            if (cId != -1)
                v.findViewById(cId).performClick();
        }

        // Add color selection dialog button
        Button cselButton = v.findViewById(R.id.customColor);
        cselButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The picker is created lazily on the first click and reused afterwards;
                // 0xFF4488CC is only its starting color.
                if (mColorSelectoDialog == null) {
                    mColorSelectoDialog = new HSVColorPickerDialog(getActivity(), 0xFF4488CC, new HSVColorPickerDialog.OnColorSelectedListener() {
                        @Override
                        public void colorSelected(Integer color) {

                            if (!mCustomRadioVisible) {
                                // Show custom radio button
                                mCustomRadioVisible = true;
                                mRadioGroup.add(mCustomRadio);
                            }
                            // A white selection is stored as transparent; every other color is
                            // kept as picked.
                            mCustomRadio.setColor(color != Color.WHITE ? color : Color.TRANSPARENT);
                            // Clicking makes the custom radio the group's checked button, so save
                            // and move take its color.
                            mCustomRadio.performClick();
                        }
                    });
                    mColorSelectoDialog.setTitle(getActivity().getString(R.string.pick_a_color));
                    mColorSelectoDialog.setNoColorButton(R.string.no_color);
                }
                mColorSelectoDialog.show();
            }
        });

        // Set as default checkbox
        mCheckboxSetDefault = v.findViewById(R.id.category_set_default);

        return v;
    }

    /**
     * Get hsv color dialog
     **/
    public HSVColorPickerDialog getColorPickerDialog() {
        return mColorSelectoDialog;
    }

    /**
     * Refresh category for currently shown category fragment dialog
     */
    public void refreshView(int i) {

        // Check index integrity for currently showing fragment category dialog
        if (mDataProvider.getCategory(i) != null) {
            mCategoryIndex = i;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The color is written only when the custom radio is visible; onCreateView reads it only
        // when the visibility flag is true.
        if (mCustomRadioVisible) {
            outState.putInt(CUSTOM_RADIO_COLOR, mCustomRadio.getColor());
        }
        outState.putBoolean(CUSTOM_RADIO_VISIBLE, mCustomRadioVisible);
        // Stores -1 when nothing is checked, matching the -1 test on restore.
        outState.putInt(SELECTED_ID, mRadioGroup.getCurrentChecked() != null ? mRadioGroup.getCurrentChecked().getId() : -1);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Set category data or get empty category data
        Category category = mDataProvider.getCategory(mCategoryIndex);
        String categoryHead = category.getTitle();
        mNewCategory = categoryHead.length() == 0;

        // The flag is consumed here, so stored data overwrites user edits only once per
        // setDirtyFlag call.
        if (mDirty) {
            mDirty = false;
            mCategoryTitleView.setText(categoryHead);
            if (categoryHead.length() == 0)
                openKeyBoard();
            // The checkbox shows whether this category's id is its notebook's default category id.
            if (category.getNoteBook().getDefaultCatId() == category.getId())
                mCheckboxSetDefault.setChecked(true);
            else
                mCheckboxSetDefault.setChecked(false);
        } else if (mCategoryTitleView.getText().length() == 0)
            openKeyBoard();
    }

    /**
     * Set the focus to the text edit view and open keyboard
     */
    private void openKeyBoard() {

        // The keyboard opens only if the title field actually took focus.
        if (mCategoryTitleView.requestFocus()) {
            InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(mCategoryTitleView, 0);
        }
    }

    /**
     * Sets the dirty flag so the views are refilled from the stored category on the next view state restore.
     */
    public void setDirtyFlag() {
        mDirty = true;
    }

    // ActionBar menu routines
    //------------------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_category, menu);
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
                    // Deletion is immediate only when the confirm preference is explicitly false;
                    // the default is to ask.
                    if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefs_chk_confirm_delete", true))
                        deleteItem();
                    else {
                        mDeleteDialog = new ConfirmDialog(getActivity(),
                                R.string.confirm_delete, getString(R.string.confirm_delete_category),
                                R.string.strDelete, android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Clears the reference before deleting so a later delete
                                        // tap builds a fresh dialog.
                                        mDeleteDialog = null;
                                        deleteItem();
                                    }
                                });
                        mDeleteDialog.show();
                    }
                }
                return true;
            case R.id.moveItem:
                if (mMoveDialog == null || !mMoveDialog.isShowing()) {
                    // The current notebook position is preselected in the single-choice list and
                    // used to ignore picks of the same notebook.
                    final int position = mDataProvider.getNotebookPosition(mDataProvider.getCategory(mCategoryIndex).getNoteBook());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.move_to_notebook);
                    builder.setSingleChoiceItems(mDataProvider.getNotebookTitlesArray(), position, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing the current notebook does nothing and leaves the dialog
                            // open.
                            if (which != position) {
                                mMoveDialog = null;
                                dialog.dismiss();
                                // Moving is refused when the category title count is 1.
                                if (mDataProvider.getCategoryTitlesCount() == 1) {
                                    Toast.makeText(getActivity(), R.string.failed_move_category, Toast.LENGTH_LONG).show();
                                } else {
                                    String categoryText = mCategoryTitleView.getText().toString();
                                    // An empty title is refused, as in onOk.
                                    if (categoryText.length() == 0) {
                                        Toast.makeText(getActivity(), R.string.title_not_empty, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Set category to move
                                        setNoteBookDefaultCategoryId(false);
                                        // Title, checked color and target notebook index are
                                        // written in one call, then the host is told to close.
                                        mDataProvider.setAndMoveCategory(mCategoryIndex, categoryText, mRadioGroup.getCurrentChecked().getColor(), which);
                                        mCallback.onCategoryActionModeClosed();
                                    }
                                }
                            }
                        }
                    });
                    mMoveDialog = builder.create();
                    mMoveDialog.show();
                }
                return true;
            case android.R.id.home:
                onCancel();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set or unset this category as its notebook default
     *
     * @param setDefault if {@code true} set this category as default for its notebook otherwise unset it as default
     */
    private void setNoteBookDefaultCategoryId(boolean setDefault) {

        // Writes the notebook only when the default state changes. For example, if the notebook
        // default id is 7 and this category's id is 7, setDefault false calls setNotebook with 0L;
        // if the ids differ and setDefault is false, nothing is written.
        Category category = mDataProvider.getCategory(mCategoryIndex);
        NoteBook notebook = category.getNoteBook();
        int notebookIndex = mDataProvider.getNotebookPosition(notebook);
        if (notebook.getDefaultCatId() == category.getId()) {
            // Category was notebook default, clear it unless it stays default
            if (!setDefault)
                mDataProvider.setNotebook(notebookIndex, "", 0L, 2);
        } else {
            if (setDefault)
                mDataProvider.setNotebook(notebookIndex, "", category.getId(), 2);
        }
    }

    public ConfirmDialog getDeleteDialog() {
        return mDeleteDialog;
    }

    public AlertDialog getMoveDialog() {
        return mMoveDialog;
    }

    //------------------------------------------------------------------------------------------
    public void onCancel() {

        // An existing category closes and still applies the checkbox state; a new one (empty
        // stored title) is deleted instead of kept empty.
        if (!mNewCategory) {
            mCallback.onCategoryActionModeClosed();
            setNoteBookDefaultCategoryId(mCheckboxSetDefault.isChecked());
        } else
            deleteItem();
    }

    /**
     * Saves the title and checked color only when the title is non-empty; otherwise only a toast
     * is shown and the fragment stays open.
     */
    public void onOk() {
        String categoryText = mCategoryTitleView.getText().toString();
        if (categoryText.length() == 0)
            Toast.makeText(getActivity(), R.string.title_not_empty, Toast.LENGTH_LONG).show();
        else {
            mDataProvider.setCategory(mCategoryIndex, categoryText, mRadioGroup.getCurrentChecked().getColor());
            mCallback.onCategoryActionModeClosed();
            // The default flag is applied after setCategory, using the checkbox state at save
            // time.
            setNoteBookDefaultCategoryId(mCheckboxSetDefault.isChecked());
        }
    }

    private void deleteItem() {
        // Deletion is refused when the category title count is 1.
        int s = mDataProvider.getCategoryTitlesCount();
        if (s == 1) {
            Toast.makeText(getActivity(), R.string.failed_delete_category, Toast.LENGTH_LONG).show();
        } else {
            // The default marker is cleared before removal, because setNoteBookDefaultCategoryId
            // looks the category up by mCategoryIndex, which no longer refers to it afterwards.
            setNoteBookDefaultCategoryId(false);
            mDataProvider.removeCategory(mCategoryIndex);
            mCallback.onCategoryActionModeClosed();
        }
    }

    /**
     * Returns the category at the current index, which refreshView may have changed.
     */
    public Category getCategory() {
        return mDataProvider.getCategory(mCategoryIndex);
    }
}
