/*
 * Provides a login input that is either one free-form identification field or, in simple login
 * mode, a phone field split into a country code and a user number. In phone mode, init wires a
 * listener on the country code that replaces the number-formatting watcher on the user field
 * whenever the code changes. The getters join the country code with the digits of the number, and
 * setLogin splits a stored login back across the two fields. Most methods use whether mCountryCode
 * is null to tell which mode is active.
 */
package com.motorola.ptt.authenticator.ui;

import android.content.Context;
import android.graphics.Rect;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.util.TelephonyUtils;

public final class IdentificationView extends LinearLayout {
    private static final int DEFAULT_COUNTRY_CODE_LENGTH = 2;

    private EditText mUserId;

    private EditText mCountryCode;

    /**
     * Holds the formatting watcher currently attached to mUserId so it can be detached before a
     * new one is added; null when none is attached.
     */
    private PhoneNumberFormattingTextWatcher mTextWatcher;

    private TextInputLayout mIdentificationInputLayout;

    public IdentificationView(Context context) {
        super(context, null);
        init(context);
    }

    public IdentificationView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public IdentificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In a layout preview only the phone layout is inflated and no fields are looked up, so
        // mUserId and mCountryCode stay null.
        if (isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.view_edit_phone, this);
            return;
        }

        int res = R.layout.view_edit_phone;
        boolean isSimpleModeOn = MainApp.isSimpleLoginModeOn();

        if (!isSimpleModeOn) {
            res = R.layout.view_edit_identification;
        }

        LayoutInflater.from(context).inflate(res, this);
        mIdentificationInputLayout = findViewById(R.id.identification_input_layout);
        mUserId = findViewById(R.id.identification);

        if (!isSimpleModeOn) {
            return;
        }

        final String packageCountryCode = getPackageCountryCode();
        mCountryCode = findViewById(R.id.country_code);
        mCountryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the old watcher first keeps at most one formatter on the field, so a
                // code change never leaves the previous country's formatter running.
                if (mTextWatcher != null) {
                    mUserId.removeTextChangedListener(mTextWatcher);
                    mTextWatcher = null;
                }

                if (!s.toString().isEmpty()) {
                    String countryCode = TelephonyUtils.getIsoCountryCode(s.toString());
                    if (countryCode != null) {
                        mTextWatcher = new PhoneNumberFormattingTextWatcher(countryCode);
                        mUserId.addTextChangedListener(mTextWatcher);
                    }

                    String userId = mUserId.getText().toString();
                    // Resetting the number as digits only strips punctuation from the previous
                    // format and lets a newly attached watcher format it again.
                    if (!userId.isEmpty()) {
                        mUserId.setText(userId.replaceAll("[^0-9]", ""));
                    }
                }
            }
        });

        // Setting the starting code fires afterTextChanged above; when the package has no code the
        // text is empty and no formatter is attached.
        mCountryCode.setText(packageCountryCode);

        setCustomPhoneHint(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mUserId.setEnabled(enabled);
        if (mCountryCode != null) {
            mCountryCode.setEnabled(enabled);
        }
    }

    private String getPackageCountryCode() {
        final String brasilPackage = "com.motorola.ptt.prip.br";
        // Only the one package name below has a fixed code, "55"; any other package gets null,
        // which leaves the country field empty and makes setLogin split after two characters.
        switch (MainApp.sManifestPackage) {
            case brasilPackage:
                return "55";
            default:
                return null;
        }
    }

    private void setCustomPhoneHint(Context context) {
        final String brasilPackage = "com.motorola.ptt.prip.br";
        if (brasilPackage.equals(MainApp.sManifestPackage)) {
            mIdentificationInputLayout.setHint(context.getString(R.string.simp_login_phonenumber_br_hint));
        } else {
            mIdentificationInputLayout.setHint(context.getString(R.string.phone_number_label));
        }
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mUserId.addTextChangedListener(watcher);
        if (mCountryCode != null) {
            mCountryCode.addTextChangedListener(watcher);
        }
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        mUserId.removeTextChangedListener(watcher);
        if (mCountryCode != null) {
            mCountryCode.removeTextChangedListener(watcher);
        }
    }

    public void setLogin(String login) {
        if (login == null) {
            login = "";
        }

        // Input type 3 selects the split handling, which writes to mCountryCode, so this branch
        // needs the country field. An unchanged login is skipped to avoid rewriting the fields and
        // firing their listeners.
        if (mUserId.getInputType() == 3) {
            String packageCountryCode = getPackageCountryCode();
            int countryCodeLength = (packageCountryCode != null)
                    ? packageCountryCode.length()
                    : DEFAULT_COUNTRY_CODE_LENGTH;

            if (!getLogin().equals(login)) {
                // Example with no package code: "5511987654321" becomes code "55" and number
                // "11987654321", while "5" fills only the code and clears the number. The code is
                // written first, so its listener installs the formatter before the number arrives.
                if (login.length() > countryCodeLength) {
                    mCountryCode.setText(login.substring(0, countryCodeLength));
                    mUserId.setText(login.substring(countryCodeLength));
                } else {
                    mCountryCode.setText(login);
                    mUserId.setText("");
                }
            }
        } else {
            mUserId.setText(login);
        }
    }

    // To be used to display a user friendly login string
    public String getFormattedLogin() {
        if (mCountryCode != null) {
            // Example: code "55" and number "11 9876" display as "+55 11 9876".
            return "+" + mCountryCode.getText().toString() + " " + mUserId.getText().toString();
        } else {
            return mUserId.getText().toString();
        }
    }

    public String getLogin() {
        if (mCountryCode != null) {
            // Only the digits of the number are kept, so formatting added by the watcher is
            // dropped: code "55" and "(11) 9876" yield "55119876".
            String userId = getUserId().replaceAll("[^0-9]", "");
            return mCountryCode.getText().toString() + userId;
        } else {
            return getUserId();
        }
    }

    public String getUserId() {
        return mUserId.getText().toString();
    }

    public void setUserId(String login) {
        mUserId.setText(login);
    }

    public void setSelection(int index) {
        if (mCountryCode != null) {
            // The index counts through the code and then the number: with code "55", index 1 lands
            // in the code and index 5 becomes position 3 of the number.
            int countryCodeLength = mCountryCode.getText().length();
            if (countryCodeLength > index) {
                mCountryCode.setSelection(index);
            } else {
                mUserId.setSelection(index - countryCodeLength);
            }
        } else {
            mUserId.setSelection(index);
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // An empty country code takes focus first so the user fills it before the number; this
        // branch also needs mCountryCode to exist.
        if (mUserId.getInputType() == 3) {
            if (TextUtils.isEmpty(mCountryCode.getText())) {
                return mCountryCode.requestFocus();
            } else {
                return mUserId.requestFocus();
            }
        } else {
            return mUserId.requestFocus();
        }
    }

    public boolean isLoginTyped() {
        if (mCountryCode != null) {
            return !TextUtils.isEmpty(mCountryCode.getText()) && !TextUtils.isEmpty(getUserId());
        }

        return !TextUtils.isEmpty(getUserId());
    }
}
