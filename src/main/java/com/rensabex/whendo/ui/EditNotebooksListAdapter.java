/*
 * Binds notebooks to rows that show a title, an item count and a radio button marking the default
 * notebook, which is the one held by the provider's first category. Font size and theme are read
 * from preferences once, in the constructor. Each row's radio button has its bound position stored
 * in a tag, and checking a different radio reports that position through the listener.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.NoteBook;

import java.util.List;

public class EditNotebooksListAdapter extends ArrayAdapter<NoteBook>
{
    /**
     * Text size of 16 or 18, passed to setTextSize, which interprets the value in scaled pixels.
     */
    private int mFontSize;
    private boolean mLightTheme;
    private LayoutInflater mInflater;
    private OnNotebookRadioListener mListener;
    /**
     * Position of the row most recently bound as the default; it starts at 0 and is updated only
     * while rows are bound.
     */
    private int mCheckedRadioPosition = 0;

    /**
     * The resource id is only passed on to ArrayAdapter, because getView inflates its own row
     * layout.
     */
    public EditNotebooksListAdapter(Context context, int resource, List<NoteBook> objects,
                                    OnNotebookRadioListener listener)
    {
        super(context, resource, objects);
        mInflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;

        // Set the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Font size: true => small; false => large;
        boolean smallFont = prefs.getString("prefs_list_font_size", "1").equals("1");
        mFontSize = (smallFont) ? 16 : 18;

        mLightTheme = prefs.getString("prefs_list_theme", "1").equals("1");
    }

    /**
     * Stored in the row's tag so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView label;
        TextView count;
        RadioButton radio;
        View divider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.notebook_list_item, parent, false);
            holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.notebook_list_item_text);
            holder.count = convertView.findViewById(R.id.notebook_list_item_count);
            holder.radio = convertView.findViewById(R.id.notebook_list_item_radio);
            // Created once for each inflated row, so the position is read from the tag at click
            // time rather than captured here.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag(R.id.id_tag_position);
                    // A tap on the radio that is already the default matches mCheckedRadioPosition
                    // and reports nothing.
                    if (((RadioButton)v).isChecked() &&
                            (position != mCheckedRadioPosition)) {
                        // This Notebook is now the default
                        mListener.noteBookPicked(position);
                    }
                }
            });

            holder.divider = convertView.findViewById(R.id.notebook_list_item_divider);
            // The divider colour is set only when the row is inflated, because the theme cannot
            // change during the adapter's lifetime.
            int color = mLightTheme ? R.color.text_light_gray : R.color.text_dark_gray;
            holder.divider.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), color, null));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        NoteBook item = getItem(position);
        holder.label.setText(item.getTitle());
        // Also use the preferred font size
        holder.label.setTextSize(mFontSize);
        holder.count.setText(String.valueOf(item.getCount()));
        // Check whether this NoteBook is the default one
        DataProvider provider = DataProvider.getInstance();
        NoteBook holdingCategory = provider.getCategory(0).getNoteBook();
        // Compared by reference, so only the exact object held by the first category counts as the
        // default.
        if (item == holdingCategory) {
            // Check this item radio button
            holder.radio.setChecked(true);
            mCheckedRadioPosition = position;
        } else {
            holder.radio.setChecked(false);
        }
        // Reset on every bind so a recycled row reports its current position.
        holder.radio.setTag(R.id.id_tag_position, position);

        return convertView;
    }

    public interface OnNotebookRadioListener
    {
        public void noteBookPicked(int index);
    }
}
