package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import com.rensabex.whendo.R;

/**
 * This class is used in order to choose a color.
 * <p>
 * This class extends AppCompatButton and implements {@link Checkable} to be able to select a
 * specific color model for the current linked object.
 */
public class ColorRadioButton extends AppCompatButton implements Checkable {
    private boolean isChecked = false;
    /**
     * Given in dp and scaled by screen density in init. For example, a density of 2.0 gives a 6 px
     * stroke.
     */
    private static final int STROKE_WIDTH = 3;
    /**
     * Stays 0 when no attributes are supplied. As an ARGB int, 0 is fully transparent.
     */
    private int mColor = 0;
    private GradientDrawable shape_normal;
    private GradientDrawable shape_checked;

    /**
     * Creates a new constructor with a Context which the button is part of.
     *
     * @param context A Context of the current state.
     */
    public ColorRadioButton(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Creates a new constructor with a Context which the button is part of and a set of attributes
     * holding the color, the checked state and the border color.
     *
     * @param context A Context of the current state.
     * @param attrs   Supplied attributes if this constructor is used.
     */
    public ColorRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Initialise the ColorRadioButton from the supplied attributes.
     *
     * @param context Context used to read the styled attributes.
     * @param attrs   The attributes to read, or null to use the defaults.
     */
    private void init(Context context, AttributeSet attrs) {
        Resources res = getResources();
        int strokeColor = ResourcesCompat.getColor(res, R.color.colorAccent, null);
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.colorRadio);
            mColor = arr.getInt(R.styleable.colorRadio_cr_color, 0);
            isChecked = arr.getBoolean(R.styleable.colorRadio_cr_checked, false);
            strokeColor = arr.getInt(R.styleable.colorRadio_cr_strokeColor, strokeColor);
            // The TypedArray must not be touched after recycle, so every value is read first.
            arr.recycle();
        }
        // The casts require both drawable resources to be shape drawables, or init throws
        // ClassCastException.
        shape_normal = (GradientDrawable) ResourcesCompat.getDrawable(res,
                R.drawable.color_radio_normal, null).mutate();
        shape_checked = (GradientDrawable) ResourcesCompat.getDrawable(res,
                R.drawable.color_radio_checked, null).mutate();
        shape_normal.setColor(mColor);
        shape_checked.setColor(mColor);
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Only the checked shape gets the accent-coloured stroke. The normal shape keeps whatever
        // stroke its resource defines.
        shape_checked.setStroke((int) (STROKE_WIDTH * metrics.density), strokeColor);

        // Applies the checked state read from the attributes before any group or click changes it.
        if (isChecked)
            setBackgroundDrawable(shape_checked);
        else
            setBackgroundDrawable(shape_normal);
    }   //init

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Always repaints, even if the state is unchanged.
        this.isChecked = checked;
        setCheckedColor();
    }

    @Override
    public void toggle() {
        this.isChecked = !this.isChecked;
        setCheckedColor();
    }

    public void setCheckedColor() {
        if (isChecked)
            setBackgroundDrawable(shape_checked);
        else
            setBackgroundDrawable(shape_normal);
    }

    /**
     * Sets the background color of the current ColorRadioButton.
     *
     * @param color The selected background color.
     */
    public void setColor(int color) {
        // Both shapes are recoloured so the new colour survives later checked/unchecked switches.
        mColor = color;
        shape_normal.setColor(mColor);
        shape_checked.setColor(mColor);
    }

    /**
     * @return Returns the current color attached to this ColorRadioButton.
     */
    public int getColor() {
        return mColor;
    }
}  //ColorRadioButton
