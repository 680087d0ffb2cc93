/*
 * Lets the user override the XMPP dispatch account's credentials, server host and port, server
 * environment, encryption mode and certificate policy, and stores them in AccountOverrides. The
 * form is prefilled from the current overrides and account values. Text fields start empty and
 * show the current value, or an "auto" string, only as a hint, so any typed text counts as a
 * change. Each edit, radio change or checkbox toggle compares the form with its initial state and
 * enables Apply to match. Apply writes and saves the overrides, then either finishes (at login) or
 * restarts the account and waits for XmppRil to report the new service state.
 */
package com.motorola.ptt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

import org.json.JSONException;

public class XmppConnectionSettingsActivity extends BaseActivity {
    private static final String TAG = "XmppSettingsActivity";
    /**
     * Message code given to XmppRil when apply() registers the handler; ServiceStateHandler acts
     * only on this value.
     */
    private static final int EVENT_NEW_SERVICE_STATE = 0;

    private XmppRil mXmppRil;
    private Handler mServiceStateHandler;

    private RadioButton mRbtnServerEnvStag;
    private RadioButton mRbtnServerEnvProd;
    private RadioButton mRbtnServerEnvDev;
    private RadioButton mRbtnServerEncNone;
    private RadioButton mRbtnServerEncSsl;
    private RadioButton mRbtnServerEncTlsUpgrade;
    private RadioGroup mRgServerEnv;
    private RadioGroup mRgServerEnc;
    /**
     * Buttons that were checked when the form was prefilled; serverEnvironmentChanged and
     * serverEncryptionChanged compare the current selection against these.
     */
    private RadioButton mInitialRbtnServerEnv;
    private RadioButton mInitialRbtnServerEnc;
    private CheckBox mCbCertsAllowAny;
    private EditText mEtUsername;
    private EditText mEtPassword;
    private EditText mEtHost;
    private EditText mEtPort;
    private Button mBtnApply;
    /**
     * True when started with the "atlogin" extra. It selects the Apply or Reconnect label, forces
     * the "auto" hints, and makes apply() finish at once instead of waiting to reconnect.
     */
    private boolean mAtLogin;

    /**
     * Single watcher instances shared by all four text fields, both radio groups and the checkbox;
     * each one only recomputes the Apply state.
     */
    private final EditTextWatcher mEtWatcher = new EditTextWatcher();
    private final RadioGroupWatcher mRgWatcher = new RadioGroupWatcher();
    private final CheckboxWatcher mCbWatcher = new CheckboxWatcher();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xmpp_connection_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        OLog.i(TAG, "Enter");

        mServiceStateHandler = new ServiceStateHandler();
        // onDestroy unregisters from this interface, so it must be obtained here before any other
        // lifecycle step can run.
        mXmppRil = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().
                getIpDispatch()).getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        mEtUsername = (EditText) findViewById(R.id.xmpp_connection_settings_creds_username);
        mEtPassword = (EditText) findViewById(R.id.xmpp_connection_settings_creds_password);
        mEtHost = (EditText) findViewById(R.id.xmpp_connection_settings_server_address);
        mEtPort = (EditText) findViewById(R.id.xmpp_connection_settings_server_port);
        mRgServerEnv = (RadioGroup) findViewById(R.id.xmpp_connection_settings_server_env);
        mRbtnServerEnvStag =
            (RadioButton) findViewById(R.id.xmpp_connection_settings_server_env_stag);
        mRbtnServerEnvProd =
            (RadioButton) findViewById(R.id.xmpp_connection_settings_server_env_prod);
        mRbtnServerEnvDev = (RadioButton) findViewById(R.id.xmpp_connection_settings_server_env_dev);
        mRgServerEnc = (RadioGroup) findViewById(R.id.xmpp_connection_settings_server_enc);
        mRbtnServerEncNone =
            (RadioButton) findViewById(R.id.xmpp_connection_settings_server_enc_none);
        mRbtnServerEncSsl = (RadioButton) findViewById(R.id.xmpp_connection_settings_server_enc_ssl);
        mRbtnServerEncTlsUpgrade =
            (RadioButton) findViewById(R.id.xmpp_connection_settings_server_enc_tlsup);
        mCbCertsAllowAny = (CheckBox) findViewById(R.id.xmpp_connection_settings_certs_allow_all);
        mBtnApply = (Button) findViewById(R.id.xmpp_connection_settings_apply);
        Button btnReset = (Button) findViewById(R.id.xmpp_connection_settings_reset);

        // getExtras() is null when the activity starts without extras; that case is treated as not
        // at login.
        mAtLogin =
            (this.getIntent().getExtras() != null) ?
                this.getIntent().getExtras().getBoolean("atlogin") : false;
        mBtnApply.setText(mAtLogin ?
                getResources()
                    .getString(R.string.xmpp_connection_settings_apply) :
                getResources()
                    .getString(R.string.xmpp_connection_settings_reconnect));

        // Prefilling happens before the listeners are attached, so the setChecked and setText
        // calls here don't fire the watchers.
        prefillEnvironmentAndEncryption();
        prefillCredentialsAndServer(mAtLogin);

        mEtUsername.addTextChangedListener(mEtWatcher);
        mEtPassword.addTextChangedListener(mEtWatcher);
        mEtHost.addTextChangedListener(mEtWatcher);
        mEtPort.addTextChangedListener(mEtWatcher);
        mRgServerEnv.setOnCheckedChangeListener(mRgWatcher);
        mRgServerEnc.setOnCheckedChangeListener(mRgWatcher);
        mCbCertsAllowAny.setOnCheckedChangeListener(mCbWatcher);
        mBtnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apply();
                }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The watchers are attached by this point, so prefilling fires them and may
                    // disable Apply. The setEnabled(true) after the prefill re-enables it so the
                    // defaults can be applied even though the form now matches its initial state.
                    // Hints are always forced to the auto string here, whatever mAtLogin is.
                    AccountOverrides.resetToDefaults(XmppConnectionSettingsActivity.this);
                    prefillEnvironmentAndEncryption();
                    prefillCredentialsAndServer(true);
                    mBtnApply.setEnabled(true);
                    Toast.makeText(XmppConnectionSettingsActivity.this, getResources().getString(R.string
                            .xmpp_connection_settings_default), Toast.LENGTH_LONG)
                            .show();
                }
        });
    }

    @Override
    public void onPause() {
        // Drops pending state messages and the delayed re-enable of Apply posted on this handler.
        // The XmppRil registration stays in place until onDestroy.
        mServiceStateHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mXmppRil.unregisterForNetworkStateChanged(mServiceStateHandler);
        super.onDestroy();
    }

    /**
     * Clears all four fields and sets their hints. With setAuto, every hint is the "auto" string;
     * otherwise each hint shows the current XmppAccount value, with the port converted to a
     * string. After this call credentialsOrServerChanged() returns false because every field is
     * empty.
     */
    private void prefillCredentialsAndServer(boolean setAuto) {
        String autoStr =
            getResources().getString(R.string.xmpp_connection_settings_creds_password_auto);

        mEtUsername.setText("");
        mEtUsername.setHint(setAuto ? autoStr : XmppAccount.getUsername());
        mEtPassword.setText("");
        mEtPassword.setHint(setAuto ? autoStr : XmppAccount.getPassword());
        mEtHost.setText("");
        mEtHost.setHint(setAuto ? autoStr : XmppAccount.getServerAddr());
        mEtPort.setText("");
        mEtPort.setHint(setAuto ?
                autoStr : String.valueOf(XmppAccount.getServerPort()));
    }

    private void prefillEnvironmentAndEncryption() {
        AccountOverrides.Env env = AccountOverrides.environment;

        // With no override, the environment is inferred from the activation_path resource. For
        // example, a path containing "DevActivation" lowercases to include "devactivation" and
        // selects Dev; any other path selects Prod.
        if (env == AccountOverrides.Env.DEFAULT) {
            String activationPath = getResources().getString(R.string.activation_path).toLowerCase();
            mInitialRbtnServerEnv = activationPath.contains("devactivation")
                ? mRbtnServerEnvDev : mRbtnServerEnvProd;
        } else {
            switch (AccountOverrides.environment) {
                case PRODUCTION:
                    mInitialRbtnServerEnv = mRbtnServerEnvProd;
                    break;
                case STAGING:
                    mInitialRbtnServerEnv = mRbtnServerEnvStag;
                    break;
                case DEVELOPMENT:
                    mInitialRbtnServerEnv = mRbtnServerEnvDev;
                    break;
            }
        }
        // Checking this button also unchecks the others in the same RadioGroup.
        mInitialRbtnServerEnv.setChecked(true);
        // 0 = none, 1 = SSL, 2 = TLS upgrade
        switch (XmppAccount.getEncryptionType()) {
            case 0:
                mRbtnServerEncNone.setChecked(true);
                mInitialRbtnServerEnc = mRbtnServerEncNone;
                break;
            case 1:
                mRbtnServerEncSsl.setChecked(true);
                mCbCertsAllowAny.setEnabled(true);
                mInitialRbtnServerEnc = mRbtnServerEncSsl;
                break;
            case 2:
                mRbtnServerEncTlsUpgrade.setChecked(true);
                mCbCertsAllowAny.setEnabled(true);
                mInitialRbtnServerEnc = mRbtnServerEncTlsUpgrade;
                break;
            default:
                OLog.e(TAG, "Unknown xmpp encryption type");
                break;
        }
        // Set from the same field that serverCertsPolicyChanged compares against, so the checkbox
        // starts out as unchanged.
        mCbCertsAllowAny.setChecked(AccountOverrides.allowAnySslCert);
    }

    /**
     * Text is never compared with the hint. Because prefilling clears every field, any non-empty
     * field counts as a change, even if it repeats the current value.
     */
    private boolean credentialsOrServerChanged() {
        return (mEtUsername.getText().length() != 0)
                || (mEtPassword.getText().length() != 0)
                || (mEtHost.getText().length() != 0)
                || (mEtPort.getText().length() != 0);
    }

    private boolean serverEnvironmentChanged() {
        // The comparison is by view ID. When no initial button was recorded, the result is false
        // and the setting is treated as unchanged.
        return mInitialRbtnServerEnv != null &&
            mRgServerEnv.getCheckedRadioButtonId() != mInitialRbtnServerEnv.getId();
    }

    private boolean serverEncryptionChanged() {
        return mInitialRbtnServerEnc != null &&
            mRgServerEnc.getCheckedRadioButtonId() != mInitialRbtnServerEnc.getId();
    }

    private boolean serverCertsPolicyChanged() {
        return mCbCertsAllowAny.isChecked() != AccountOverrides.allowAnySslCert;
    }

    private void apply() {
        // Apply is disabled first so it can't be pressed again. It comes back through further
        // edits, Reset, or the handler's disconnected path.
        mBtnApply.setEnabled(false);
        // The in-memory overrides are updated before saving, so the saved data holds the new
        // values. A JSONException is only logged, and the remaining steps still run with the
        // in-memory values.
        updateOverrides();
        try {
            AccountOverrides.saveToSharedPrefs(this);
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to save to shared prefs", e);
        }
        // The certificate policy is pushed straight to the live XMPP layer, in addition to being
        // stored in the overrides.
        mXmppRil.ignoreBadSslCertificates(mCbCertsAllowAny.isChecked());

        // Clear the stored time of the last XMPP detach
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong("preference_last_xmpp_detach", 0L).apply();

        // Remove existing crowds
        CrowdDAO crowdDAO = new CrowdDAO();
        crowdDAO.deleteAllCrowds(XmppConnectionSettingsActivity.this);

        if (mAtLogin) {
            this.finish();
        } else {
            // Register for state change event from Dispatch to determine when the settings
            // have been applied and the end user reconnected to PTT service.
            mXmppRil.registerForNetworkStateChanged(mServiceStateHandler, EVENT_NEW_SERVICE_STATE,
                    null);

            NdmAccount.setNdmEnabled(false);
            MainApp.getInstance().mOmegaAccountActivator.cleanup();

            // This Handler is separate from mServiceStateHandler, so onPause does not cancel it.
            // The account is re-enabled after 2500 ms even if the activity has paused.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NdmAccount.setNdmEnabled(true);
                }
            }, 2500);
        }
    }

    /**
     * Only non-empty fields replace an override; an empty field keeps whatever value was stored
     * before. The port is parsed with Integer.valueOf, so "5223" becomes 5223.
     */
    private void updateOverrides() {
        if (mEtUsername.getText().length() != 0) {
            AccountOverrides.xmppUsername = mEtUsername.getText().toString();
        }
        if (mEtPassword.getText().length() != 0) {
            AccountOverrides.xmppPassword = mEtPassword.getText().toString();
        }
        if (mEtHost.getText().length() != 0) {
            AccountOverrides.xmppHost = mEtHost.getText().toString();
        }
        if (mEtPort.getText().length() != 0) {
            AccountOverrides.xmppPort = Integer.valueOf(mEtPort.getText().toString());
        }

        // Environment and encryption are written only when the selection differs from the initial
        // one. This way an untouched DEFAULT environment stays DEFAULT instead of being pinned to
        // the button that was inferred for it, such as Prod.
        if (serverEnvironmentChanged()) {
            if (mRbtnServerEnvStag.isChecked()) {
                AccountOverrides.environment = AccountOverrides.Env.STAGING;
            } else if (mRbtnServerEnvProd.isChecked()) {
                AccountOverrides.environment = AccountOverrides.Env.PRODUCTION;
            } else {
                AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
            }
        }
        if (serverEncryptionChanged()) {
            if (mRbtnServerEncNone.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.NONE;
            } else if (mRbtnServerEncSsl.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.SSL;
            } else if (mRbtnServerEncTlsUpgrade.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.TLS_UPGRADE;
            }
        }
        // The certificate policy is always written, whether or not it changed.
        AccountOverrides.allowAnySslCert = mCbCertsAllowAny.isChecked();
    }

    /**
     * Receives the network state from XmppRil wrapped in an AsyncResult. In service, it shows a
     * toast and closes the screen. Out of service, it re-enables Apply after 2000 ms so the user
     * can try again. It is created in onCreate, so it runs on the main thread's looper.
     */
    private class ServiceStateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            IpDispatchNetworkStateInfo ns;

            switch (msg.what) {
                case EVENT_NEW_SERVICE_STATE:
                    AsyncResult ar = (AsyncResult) msg.obj;
                    ns = (IpDispatchNetworkStateInfo) ar.result;
                    if (ns.inService) {
                        OLog.d(TAG, "(Re)connected");
                        Toast.makeText(XmppConnectionSettingsActivity.this, getResources().getString(R.string
                                .xmpp_connection_settings_connected), Toast.LENGTH_LONG)
                                .show();
                        XmppConnectionSettingsActivity.this.finish();
                    } else {
                        OLog.d(TAG, "Disconnected");
                        mServiceStateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBtnApply.setEnabled(true);
                            }
                        }, 2000);
                    }
                    break;
            }
        }
    }

    private void updateApplyButtonState() {
        // Apply is enabled if any one of the four checks reports a difference from the initial
        // state, and disabled when all four report none.
        boolean enabled = credentialsOrServerChanged()
                       || serverEnvironmentChanged()
                       || serverEncryptionChanged()
                       || serverCertsPolicyChanged();
        mBtnApply.setEnabled(enabled);
    }

    private class EditTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            updateApplyButtonState();
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    private class RadioGroupWatcher implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group.equals(mRgServerEnv)) {
                // Changing the environment resets all four text fields, discarding anything typed.
                // The hints show "auto" when at login or when the environment differs from the
                // initial one. Switching back to the initial environment shows the current account
                // values again.
                prefillCredentialsAndServer(mAtLogin || serverEnvironmentChanged());
            } else if (group.equals(mRgServerEnc)) {
                // The certificate checkbox applies only to an encrypted connection, so it is
                // disabled while None is selected.
                mCbCertsAllowAny.setEnabled(!mRbtnServerEncNone.isChecked());
            }
            updateApplyButtonState();
        }
    }

    private class CheckboxWatcher implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateApplyButtonState();
        }
    }
}
