package com.rensabex.whendo.ui;

import android.app.Application;
import android.graphics.Typeface;

/**
 * The application class named in the manifest. It holds the typeface that UnicodeTextView applies
 * to the repeat and alarm symbols; the system default font falls back to the system emoji font
 * for them.
 */
public class MyApplication extends Application {
    public static Typeface unicodeTF = Typeface.DEFAULT;
}
