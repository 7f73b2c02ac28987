package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;

import java.util.Arrays;

/**
 * Implementation of an Alert for moving or copying a task to a different category.
 */
public class AddToCategoryDialog extends AlertDialog {
    private CheckBox mCheckBox;

    /**
     * This constructor is the only constructor and all the AddToCategoryDialog must be created
     * using this Constructor.
     */
    public AddToCategoryDialog(Context context, String[] titles, DialogInterface.OnDismissListener clickListener, View.OnClickListener listener) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.add_to_category_dialog, null);
        setView(view);
        setTitle(R.string.add_to_category);

        // The dismiss listener is optional. Passing null leaves no dismiss callback set.
        if (clickListener != null)
            setOnDismissListener(clickListener);

        // Every item click goes through this wrapper: the caller's listener runs first, then the
        // default setting is applied, then the dialog is dismissed.
        MyRadioAdapter adapter = new MyRadioAdapter(context, 0, Arrays.asList(titles), new MyMultiListener(listener, this));
        ListView list = (ListView) view.findViewById(R.id.addToCategory_list);
        list.setItemsCanFocus(false);
        list.setAdapter(adapter);

        mCheckBox = (CheckBox) view.findViewById(R.id.set_default);
    }

    /**
     * This method is the new OnClickListener that is created in order to apply the user
     * settings. After the wrapped listener has run, the clicked category is set as default if
     * the appropriate checkbox is checked. The dialog is dismissed in either case.
     */
    private class MyMultiListener implements View.OnClickListener {
        private View.OnClickListener mListener;
        private AlertDialog mDialog;

        MyMultiListener(View.OnClickListener listener, AlertDialog dialog) {
            mListener = listener;
            mDialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The wrapped listener is called without a null check, so the constructor's listener
            // argument must not be null.
            mListener.onClick(v);
            if (mCheckBox != null && mCheckBox.isChecked()) {
                DataProvider instance = DataProvider.getInstance();
                // The clicked view's tag is cast to Integer, so each item view must carry an
                // Integer tag.
                Category category = instance.getCategory((Integer) v.getTag());
                if (category != null) {
                    int index = instance.getNotebookPosition(category.getNoteBook());
                    instance.setNotebook(index, "", category.getId(), 2);
                }
            }
            // The dialog is dismissed whether or not the checkbox was checked or a category was
            // found.
            mDialog.dismiss();
        }
    }
}
