package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;

/**
 * A Checkable layout that has different dynamic color depending on the current theme.
 * The getters and setters are inherited. @see android.widget.Checkable
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean isChecked;
    /**
     * This stays false when the one-argument constructor is used, so those layouts always take the
     * dark-theme colour.
     */
    private boolean mLightTheme;

    /**
     * Complete constructor of the CheckableLinearLayout.
     * Reads the current theme from the default preferences.
     *
     * @param context A Context of the current state.
     * @param attrs   Attributes passed on to the layout.
     */
    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference defaults to "1", which counts as the light theme. Any other value
        // counts as dark.
        String str = prefs.getString("prefs_list_theme", "1");
        mLightTheme = str.equals("1");
    }  //Constructor

    /**
     * Basic constructor of the CheckableLinearLayout.
     * This needs a Context and does not read the theme preference.
     *
     * @param context A Context of the current state.
     */
    public CheckableLinearLayout(Context context) {
        super(context);
        initialise();
    }  //Constructor

    /**
     * Initialise the isChecked status to its default which is false.
     */
    private void initialise() {
        isChecked = false;
    }

    /**
     * Sets the checked status to "checked" and in turn sets the appropriate color
     * depending on the currently active theme.
     *
     * @param checked True if the checked status will be set to true, false if not.
     */
    @Override
    public void setChecked(boolean checked) {
        // The background is repainted only when the state actually changes. An initial
        // setChecked(false) therefore keeps the background from the layout rather than forcing
        // transparent.
        if (this.isChecked != checked) {
            this.isChecked = checked;
            setCheckedColor();
        }
    }  //setChecked

    /**
     * Get the current state of the CheckableLinarLayout.
     *
     * @return Returns true if the view is checked.
     */
    @Override
    public boolean isChecked() {
        return this.isChecked;
    }  //isChecked

    /**
     * Toggles the current status of the CheckableLinearLayout.
     */
    @Override
    public void toggle() {
        // Unlike setChecked, this always repaints the background.
        this.isChecked = !this.isChecked;
        setCheckedColor();
    }  //toggle

    /**
     * Sets the colour of the background according to the status.
     * There are two different colours selected for the different themes.
     */
    private void setCheckedColor() {
        if (this.isChecked) {
            int color;
            // The dark theme uses the _trans colour resource and the light theme uses the plain
            // one.
            if (!mLightTheme)
                color = R.color.item_select_gray_trans;
            else
                color = R.color.item_select_gray;
            setBackgroundColor(ResourcesCompat.getColor(getResources(), color, null));
        } else
            setBackgroundColor(Color.TRANSPARENT);
    }  //setCheckedColor
}  //CheckableLinearLayout
