package com.rensabex.whendo.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * UnicodeTextView is a custom TextView class. This class is inherited from AppCompatTextView
 * and sets the custom unicode font for the TextView.
 */

public class UnicodeTextView extends AppCompatTextView {

    public UnicodeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public UnicodeTextView(Context context) {
        super(context);
        init();
    }

    public UnicodeTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }
    
    /**
     * Every constructor calls this, so the typeface from MyApplication.unicodeTF applies whether
     * the view is inflated from XML or built in code.
     */
    private void init() {
        setTypeface(MyApplication.unicodeTF);
    }
}
