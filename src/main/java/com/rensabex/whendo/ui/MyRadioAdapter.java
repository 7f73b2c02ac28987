package com.rensabex.whendo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.preference.PreferenceManager;

import java.util.List;

/**
 * Single-choice rows for the dialog lists. Each row is a CheckedTextView with a radio mark, so
 * the ListView's setItemChecked shows the current choice. Each row carries its position as an
 * Integer tag and calls the given click listener, which reads that tag.
 */
public class MyRadioAdapter extends ArrayAdapter<Object> {
    private LayoutInflater mInflater;
    private View.OnClickListener mListener;
    private int mFontSize;

    @SuppressWarnings("unchecked")
    public MyRadioAdapter(Context context, int resource, List objects, View.OnClickListener listener) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;

        // Pref value "1" (also the default) gives 16 sp, anything else 18 sp.
        mFontSize = PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_list_font_size", "1").equals("1") ? 16 : 18;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view;
        if (convertView == null) {
            view = (CheckedTextView) mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            view.setTextSize(mFontSize);
            view.setOnClickListener(mListener);
        } else {
            view = (CheckedTextView) convertView;
        }

        view.setText(String.valueOf(getItem(position)));
        // The listeners read the tag as the row position (category index, enum ordinal).
        view.setTag(position);

        return view;
    }
}
