/*
 * Wraps one numeric edit field that takes at most CODE_LENGTH digits and mirrors its text into the
 * code field. Each edit passes through the text watcher, which updates code and tells the code
 * listener the old and new values when they differ. isEmpty reads that mirror, while clear,
 * setErrorEnabled and setEnabled act on the inner field.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/** The field for a verification code of a fixed number of digits. */
public class MXVerifyCodeView extends LinearLayout {
    /**
     * Caps the input through the LengthFilter and is also what getmEtNumber reports, so changing
     * it changes both.
     */
    private static final int CODE_LENGTH = 6;

    public interface OnCodeChangeListener {
        void onCodeChanged(String oldCode, String newCode);
    }

    public interface OnChildFocusChangeListener {
        void onFocusChanged(boolean hasFocus);
    }

    private final AppCompatEditText editText;
    private OnCodeChangeListener codeChangeListener;
    /**
     * Starts empty so the first comparison in the watcher never meets null.
     */
    private String code = "";

    public MXVerifyCodeView(Context context) {
        this(context, null);
    }

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new AppCompatEditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setGravity(Gravity.CENTER);
        editText.setLetterSpacing(0.5f);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String oldCode = code;
                code = s.toString();
                // Text replaced with equal text, such as clear on an empty field, fires no
                // callback.
                if (codeChangeListener != null && !oldCode.equals(code)) {
                    codeChangeListener.onCodeChanged(oldCode, code);
                }
            }
        });
    }

    /** The number of digits of a code. */
    public int getmEtNumber() {
        return CODE_LENGTH;
    }

    public void setOnCodeChangeListener(OnCodeChangeListener listener) {
        codeChangeListener = listener;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener listener) {
        editText.setOnFocusChangeListener((v, hasFocus) -> listener.onFocusChanged(hasFocus));
    }

    public boolean isEmpty() {
        return code.isEmpty();
    }

    /**
     * Goes through the watcher, so a listener hears the old code and "" when the field held
     * digits.
     */
    public void clear() {
        editText.setText("");
    }

    /** Marks the code as wrong (red) or not. */
    public void setErrorEnabled(boolean enabled) {
        // Only recolours the digits; the code and the listener are untouched.
        editText.setTextColor(enabled ? Color.RED : Color.BLACK);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // ViewGroup.setEnabled does not reach its children, so the state is passed to the field.
        editText.setEnabled(enabled);
    }
}
