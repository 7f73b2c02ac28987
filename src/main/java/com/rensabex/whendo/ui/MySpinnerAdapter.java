package com.rensabex.whendo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

/**
 * ArrayAdapter for the spinners of the reminder, repeat and snooze dialogs. The shown item and
 * the drop-down rows use the list font size from "prefs_list_font_size".
 */
public class MySpinnerAdapter<T> extends ArrayAdapter<T> {
    private int mFontSize;

    public MySpinnerAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
        // Pref value "1" (also the default) gives 16 sp, anything else 18 sp.
        mFontSize = PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_list_font_size", "1").equals("1") ? 16 : 18;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setFontSize(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setFontSize(super.getDropDownView(position, convertView, parent));
    }

    private View setFontSize(View view) {
        // The framework spinner item layouts are a single TextView.
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(mFontSize);
        }
        return view;
    }
}
