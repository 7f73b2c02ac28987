package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.rensabex.whendo.R;

/**
 * Colour picker dialog: hue, saturation and value bars with a preview of the picked colour. OK
 * reports the picked colour, the optional "no colour" button reports Color.WHITE. The listener is
 * never given null.
 */
public class HSVColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private OnColorSelectedListener mListener;
    private float[] mHsv = new float[3];
    private SeekBar mHue, mSaturation, mValue;
    private View mPreview;

    public HSVColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        super(context);
        mListener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.hsv_color_picker_dialog, null);
        setView(view);

        mPreview = view.findViewById(R.id.hsv_color_preview);
        mHue = view.findViewById(R.id.hsv_hue);
        mSaturation = view.findViewById(R.id.hsv_saturation);
        mValue = view.findViewById(R.id.hsv_value);

        // The bars hold hue 0..360 and saturation/value 0..100 (percent).
        Color.colorToHSV(initialColor, mHsv);
        mHue.setProgress(Math.round(mHsv[0]));
        mSaturation.setProgress(Math.round(mHsv[1] * 100));
        mValue.setProgress(Math.round(mHsv[2] * 100));
        mHue.setOnSeekBarChangeListener(this);
        mSaturation.setOnSeekBarChangeListener(this);
        mValue.setOnSeekBarChangeListener(this);
        mPreview.setBackgroundColor(Color.HSVToColor(mHsv));

        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.colorSelected(Color.HSVToColor(mHsv));
            }
        });
    }

    /**
     * Adds a button labelled with stringRes that reports Color.WHITE, which callers take as "no
     * colour". Call it before the dialog is first shown.
     */
    public void setNoColorButton(int stringRes) {
        setButton(BUTTON_NEUTRAL, getContext().getString(stringRes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.colorSelected(Color.WHITE);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mHsv[0] = mHue.getProgress();
        mHsv[1] = mSaturation.getProgress() / 100f;
        mHsv[2] = mValue.getProgress() / 100f;
        mPreview.setBackgroundColor(Color.HSVToColor(mHsv));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }
}
