/*
 * Pairs a label showing the calling code of the current region with a phone-number edit field.
 * Every reading of the number (the watcher, the E.164 and international getters, the validity
 * check) goes through parse, which reads the typed text against the region, so digits without a
 * leading plus are taken as a national number of that region. setE164PhoneNumber can move the
 * region to the one the number belongs to.
 */
package com.belrazo.mepsdk.widget.country;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * A phone number field: the country calling code of the device's country, then the number, read
 * back in E.164 or international form.
 */
public class EditPhoneNumberView extends LinearLayout {

    public interface PhoneNumberWatcher {
        void onPhoneNumberChanged(Phonenumber.PhoneNumber phoneNumber);
    }

    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final AppCompatTextView countryCodeView;
    private final AppCompatEditText numberView;
    /**
     * The constructor replaces this with US when it is empty or unknown to the phone library.
     */
    private String region = Locale.getDefault().getCountry();
    private PhoneNumberWatcher watcher;
    private FragmentManager fragmentManager;

    public EditPhoneNumberView(Context context) {
        this(context, null);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getCountryCodeForRegion returns 0 for a region the library doesn't know, which would
        // show "+0".
        if (TextUtils.isEmpty(region) || util.getCountryCodeForRegion(region) == 0) {
            region = "US";
        }
        countryCodeView = new AppCompatTextView(context);
        numberView = new AppCompatEditText(context);
        numberView.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(countryCodeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(numberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Runs once the region is settled, so the label matches the parsing region from the start.
        showRegion();
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (watcher != null) {
                    // Receives null while the field is empty or its text can't be parsed.
                    watcher.onPhoneNumberChanged(parse());
                }
            }
        });
    }

    /** The fragment manager the country picker would open in. */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setPhoneNumberWatcher(PhoneNumberWatcher watcher) {
        this.watcher = watcher;
    }

    public void setE164PhoneNumber(String e164) {
        try {
            // The region is only a fallback for text without a country code.
            Phonenumber.PhoneNumber number = util.parse(e164, region);
            String numberRegion = util.getRegionCodeForNumber(number);
            if (numberRegion != null) {
                // E.g. "+442071234567" parsed while the region is US moves the region to GB, shows
                // "+44" and fills the field with "2071234567".
                region = numberRegion;
                showRegion();
            }
            // Setting the text runs the watcher too.
            numberView.setText(util.getNationalSignificantNumber(number));
        } catch (NumberParseException e) {
            // Unparseable input is shown as given, and the region stays.
            numberView.setText(e164);
        }
    }

    public String getE164Number() {
        Phonenumber.PhoneNumber number = parse();
        // E.g. "2125551234" typed with region US gives "+12125551234"; an empty or unparseable
        // field gives "".
        return number == null ? "" : util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public String getInternationalNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? "" : util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public boolean isValidNumber() {
        Phonenumber.PhoneNumber number = parse();
        // A parsed number can still fail the library's validity rules, e.g. with too few digits
        // for its region.
        return number != null && util.isValidNumber(number);
    }

    public void clearNumber() {
        numberView.setText("");
    }

    private void showRegion() {
        countryCodeView.setText("+" + util.getCountryCodeForRegion(region));
    }

    private Phonenumber.PhoneNumber parse() {
        String text = numberView.getText() == null ? "" : numberView.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return null;
        }
        try {
            return util.parse(text, region);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
