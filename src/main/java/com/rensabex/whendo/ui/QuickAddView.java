/*
 * A one-line entry bar with a submit button and a voice button. The constructor inflates the
 * layout, wires up the listeners, and checks once whether any activity can handle speech
 * recognition. Every text change reruns updateViewsVisibility: submit shows only while there is
 * text, voice shows only when the field is empty and recognition is available, and an optional
 * listener is told. Submitting, by button or by editor action, calls the submit listener only for
 * non-empty text, then empties the field and hides the keyboard. setText does the opposite: it
 * fills and focuses the field and shows the keyboard.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.rensabex.whendo.R;

public class QuickAddView extends LinearLayoutCompat {

    private EditText mEditTextView;
    private ImageView mSubmitButton;
    private ImageView mVoiceButton;

    private boolean mVoiceButtonEnabled;
    private View.OnClickListener mVoiceListener = null;
    private View.OnClickListener mSubmitListener = null;
    private ViewsVisibilityChangedListener mListener = null;

    public QuickAddView(Context context) {
        this(context, null);
    }

    public QuickAddView(Context context, AttributeSet attrs) {
        // Passes searchViewStyle as the default style attribute.
        this(context, attrs, R.attr.searchViewStyle);
    }

    public QuickAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.quickadd_view, this, true);
        mEditTextView = findViewById(R.id.edit_text);
        mSubmitButton = findViewById(R.id.go_btn);
        mVoiceButton = findViewById(R.id.voice_btn);

        mSubmitButton.setOnClickListener(mClickListener);
        mVoiceButton.setOnClickListener(mClickListener);

        mEditTextView.addTextChangedListener(mTextWatcher);
        mEditTextView.setOnEditorActionListener(mOnEditTextActionListener);

        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Checked once, at construction. If nothing resolves the recognition intent, the voice
        // button is never shown.
        mVoiceButtonEnabled = getContext().getPackageManager().resolveActivity(voiceIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;

        // Sets the initial button visibility. No listener is set yet, so nobody is notified.
        updateViewsVisibility();
    }

    public interface ViewsVisibilityChangedListener {
        void onViewsVisibilityChanged(boolean hasSearchText);
    }

    public void setViewsVisibilityChangedListener(ViewsVisibilityChangedListener listener) {
        mListener = listener;
    }

    private void updateViewsVisibility() {
        // Any non-empty text counts, including whitespace alone.
        boolean hasSearchText = !mEditTextView.getText().toString().isEmpty();
        mSubmitButton.setVisibility(hasSearchText ? VISIBLE : GONE);
        mVoiceButton.setVisibility(mVoiceButtonEnabled && !hasSearchText ? VISIBLE : GONE);
        if (mListener != null) mListener.onViewsVisibilityChanged(hasSearchText);
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        mEditTextView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the edit field's window token.
        imm.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0);
    }

    public void setVoiceListener(View.OnClickListener voiceListener) {
        mVoiceListener = voiceListener;
    }

    public void setSubmitListener(View.OnClickListener submitListener) {
        mSubmitListener = submitListener;
    }

    private TextView.OnEditorActionListener mOnEditTextActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any editor action, whatever its actionId, submits and is reported as handled.
            onSubmit(v);
            return true;
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSubmitButton) {
                onSubmit(v);
            } else if (v == mVoiceButton) {
                onVoice(v);
            }
        }
    };

    void onVoice(View v) {
        if (mVoiceListener != null) mVoiceListener.onClick(v);
    }

    void onSubmit(View v) {
        if (!mEditTextView.getText().toString().isEmpty()){
            // The listener receives this view rather than the clicked one, and can read getText
            // before the field is emptied just below.
            if (mSubmitListener != null) mSubmitListener.onClick(QuickAddView.this);
        }
        // Emptying the field fires the text watcher, which shows the voice button again if it is
        // available.
        mEditTextView.setText("");
        clearFocus();
    }

    public void setText(String text) {
        mEditTextView.setText(text);
        // Puts the caret at the end of the new text, which therefore must not be null.
        mEditTextView.setSelection(text.length());
        mEditTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the soft keyboard for the field that now has focus.
        imm.showSoftInput(mEditTextView, 0);

    }

    public String getText() {
        return mEditTextView.getText().toString();
    }

    public EditText getEditTextView() {return mEditTextView;}

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reruns on every edit, so the buttons always match whether the field is empty.
            updateViewsVisibility();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
