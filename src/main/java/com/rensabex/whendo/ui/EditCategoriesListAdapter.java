/*
 * Draws one row per category with its title, a count of marked notes over all notes, a color
 * swatch and a drag handle. Theme and font size are read once at construction, so new values take
 * effect only with a new adapter, as refreshView creates. Recycled rows reuse a ViewHolder stored
 * in the view's tag.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;

import java.util.List;

public class EditCategoriesListAdapter extends ArrayAdapter<Category> {
    private LayoutInflater mInflater;
    private boolean mLightTheme;
    private int mFontSize;
    private boolean mActionMode = false;

    public EditCategoriesListAdapter(Context context, int resource, List<Category> categories) {
        super(context, resource, categories);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mLightTheme = defaultPreferences.getString("prefs_list_theme", "1").equals("1");

        String fontSize = defaultPreferences.getString("prefs_list_font_size", "1");
        mFontSize = fontSize.equals("1") ? 16 : 18;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; recycled rows match the
        // theme because it is fixed for each adapter.
        if (convertView == null) {
            if (mLightTheme)
                convertView = mInflater.inflate(R.layout.category_list_item, parent, false);
            else
                convertView = mInflater.inflate(R.layout.category_list_item_dark, parent, false);

            holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.category_list_item_text);
            holder.count = convertView.findViewById(R.id.category_list_item_count);
            holder.drag = convertView.findViewById(R.id.id_list_item_drag);
            holder.color = convertView.findViewById(R.id.categories_list_item_color);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = getItem(position);

        // Handles appear only in action mode, the only time rows can be dragged.
        if (mActionMode)
            holder.drag.setVisibility(View.VISIBLE);
        else holder.drag.setVisibility(View.GONE);

        List<Note> notes = category.getNotes();

        // E.g. 2 marked out of 5 notes shows "2/5"; a category with no notes shows an empty count.
        int markedNotes = 0;
        for (Note note : notes)
            if (note.getMarked())
                markedNotes++;

        holder.label.setText(category.getTitle());
        holder.label.setTextSize(mFontSize);
        if (notes.size() == 0)
            holder.count.setText("");
        else
            holder.count.setText(String.format("%d/%d", markedNotes, notes.size()));

        holder.color.setBackgroundColor(category.getColor());

        return convertView;
    }

    /**
     * Does not redraw anything itself; rows pick up the new value the next time they are drawn.
     */
    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
    }

    private static class ViewHolder {
        TextView label;
        ImageView drag;
        TextView count;
        View color;
    }
}
