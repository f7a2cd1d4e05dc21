/*
 * A password field built in code, a TextInputLayout around a password-type edit text, that checks
 * input against counts taken from a JSON rule. setPasswordRuleVos stores the minimums.
 * isValidPassword counts the characters of a password and compares them with the minimums.
 * showError puts a message on the layout that names only the minimum length.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.isdk.json.JsonData;
import com.belrazo.mepsdk.R;

/**
 * A password field checked against the org's password rule: a minimum length and minimum counts
 * of letters, lower-case and upper-case letters, digits and other characters.
 */
public class MXPasswordView extends LinearLayout {
    private final TextInputLayout inputLayout;
    private final TextInputEditText editText;
    /**
     * Starts at 1, so an empty password fails the length check; setPasswordRuleVos keeps that
     * floor.
     */
    private int minLength = 1;
    private int letters;
    private int lowercase;
    private int uppercase;
    private int digits;
    private int specials;

    public MXPasswordView(Context context) {
        this(context, null);
    }

    public MXPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inputLayout = new TextInputLayout(context);
        editText = new TextInputEditText(context);
        editText.setId(R.id.et_password);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputLayout.addView(editText);
        addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHintText(String hint) {
        inputLayout.setHint(hint);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public String getPassword() {
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    /** Takes the rule (min_length, character, lowercase, uppercase, digit, special). */
    public void setPasswordRuleVos(JsonData rule) {
        // A rule length of 0 or less becomes 1. The other minimums are taken as given, so 0 means
        // no requirement.
        minLength = Math.max(1, rule.getInt("min_length"));
        letters = rule.getInt("character");
        lowercase = rule.getInt("lowercase");
        uppercase = rule.getInt("uppercase");
        digits = rule.getInt("digit");
        specials = rule.getInt("special");
    }

    public boolean isValidPassword(String password) {
        int l = 0, lower = 0, upper = 0, d = 0, s = 0;
        // Each character lands in exactly one of letters, digits or others. A letter that is
        // neither lower-case nor upper-case counts only as a letter.
        for (char c : password.toCharArray()) {
            if (Character.isLetter(c)) {
                l++;
                if (Character.isLowerCase(c)) {
                    lower++;
                } else if (Character.isUpperCase(c)) {
                    upper++;
                }
            } else if (Character.isDigit(c)) {
                d++;
            } else {
                s++;
            }
        }
        // Example: with minimum 8, one upper-case letter and one digit, "abcdefG1" passes (8
        // characters, 1 upper-case, 1 digit), while "abcdefgh" fails on both counts.
        return password.length() >= minLength && l >= letters && lower >= lowercase
                && upper >= uppercase && d >= digits && s >= specials;
    }

    public void showError(boolean show) {
        // The message is formatted with minLength only, whatever other counts the rule sets.
        inputLayout.setError(show ? getContext().getString(R.string.Password_does_not_meet_the_requirements, minLength) : null);
    }

    public void clearError() {
        showError(false);
    }

    /** Empties the field and clears its error. */
    public void reset() {
        editText.setText("");
        clearError();
    }
}
