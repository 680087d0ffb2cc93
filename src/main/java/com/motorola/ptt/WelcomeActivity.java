/*
 * Shows the terms-acceptance screen and records the user's agreement before sending them on to
 * login. The start button starts hidden. Clicking the checkbox or its label swaps the checkbox and
 * terms text for the button after a short delay. Pressing the button writes the acceptance flags,
 * the accepted version and a fresh restart timestamp, then opens MainActivity and finishes. On
 * every resume the window is styled for the SDK level, and an unfinished upgrade redirects to an
 * alert screen instead.
 */
package com.motorola.ptt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.update.UpgradeAlertActivity;

public class WelcomeActivity extends BaseActivity {
    public static final String TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        // The button is focused here but made invisible further down, where focus moves to the
        // checkbox.
        final Button button = (Button) findViewById(R.id.button_start);
        button.requestFocus();
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor preferencesEditor
                    = PreferenceManager.getDefaultSharedPreferences(
                        WelcomeActivity.this).edit();
                preferencesEditor
                    .putBoolean("preferences_welcome_complete", true);
                // Each apply() queues the editor's pending changes for an asynchronous write;
                // reusing one editor carries earlier puts into later applies.
                preferencesEditor.apply();
                preferencesEditor.putBoolean("preference_new_terms_and_condition", true);
                preferencesEditor.apply();
                // If the package lookup fails, the accepted version is not stored and only a log
                // entry results; the flow still continues to login.
                try {
                    String versionName = WelcomeActivity.this.getPackageManager().getPackageInfo(WelcomeActivity.this.getPackageName(), 0).versionName;
                    preferencesEditor.putString("VERSION_LEGAL_INFO_ACCEPTED",versionName);
                    preferencesEditor.apply();
                } catch (PackageManager.NameNotFoundException e) {
                    OLog.e(TAG, e.getMessage());
                }

                // Setting the last restart time to now makes WatchDogTask wait a full restart
                // interval before any periodic restart.
                long currentTime = System.currentTimeMillis();
                preferencesEditor.putLong("preference_last_restart_timestamp",currentTime).apply();

                // The extra asks MainActivity for login; finishing removes this screen from the
                // back stack.
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("EXTRA_NEED_LOGIN", true);
                startActivity(intent);
                WelcomeActivity.this.finish();
            }
        });

        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        // The description is formatted with the app name, then a space, then the terms text, which
        // becomes a link over its full length.
        Spannable abbreviations = Spannable.Factory.getInstance().newSpannable(getResources().getString(R.string.eula_description,getString(R.string.app_name)));
        spanTxt.append(abbreviations);
        spanTxt.append(" ");
        abbreviations = Spannable.Factory.getInstance().newSpannable(getResources().getText(R.string.terms_conditions));
        ClickableSpan span = new ClickableSpan(){
            @Override
            public void onClick(View textView) {
                // Tapping the terms link opens the EULA as a dialog fragment without leaving this
                // screen.
                EulaDialog eula =new EulaDialog();
                eula.show(getSupportFragmentManager(),null);
            }
        };
        abbreviations.setSpan(span, 0, abbreviations.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.append(abbreviations);

        final TextView textView = (TextView) findViewById(R.id.terms_and_conditions);
        textView.setText(spanTxt);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        button.setVisibility(View.INVISIBLE);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.requestFocus();
        // Key presses keep focus on the checkbox; whether the event is consumed depends on
        // keyListenerToClick's return value.
        checkBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                checkBox.requestFocus();
                return keyListenerToClick(view, i, keyEvent);
            }
        });
        // Any click on the checkbox starts the reveal of the start button.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeListenerToClick(button);
            }
        });
        View textViewCheckBox = findViewById(R.id.checkbox_text);
        // A click on the label ticks the checkbox itself before the same reveal.
        textViewCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(true);
                agreeListenerToClick(button);
            }
        });
        View checkBoxLayout = findViewById(R.id.custom_check_box);
        checkBoxLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                checkBox.requestFocus();
                return keyListenerToClick(view, i, keyEvent);
            }
        });
    }
    private void agreeListenerToClick(final Button btn){
        // The no-argument Handler posts to the calling thread's looper, the UI thread here. After
        // 500 ms it hides the checkbox layout and terms text and zooms the button into view.
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                final Animation animZoomIn = AnimationUtils.loadAnimation(MainApp.getInstance(), R.anim.zoom_in);
                View checkbox = findViewById(R.id.custom_check_box);
                checkbox.setVisibility(View.INVISIBLE);
                btn.setVisibility(View.VISIBLE);
                btn.startAnimation(animZoomIn);
                TextView textView = (TextView) findViewById(R.id.terms_and_conditions);
                textView.setVisibility(View.INVISIBLE);
            }
        }, 500);
    }
    @Override
    public void onResume() {
        super.onResume();
        // On O and later, the bars are drawn white with light-style icons; earlier versions go
        // fullscreen instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.WHITE));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.WHITE));
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The flag defaults to true, so a device that never stored it is treated as upgraded.
        boolean result = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
            "preference_upgrade_completed", true);

        if (!result) {
            // upgrade not completed
            Intent intent = new Intent();
            intent.setClass(this, UpgradeAlertActivity.class);
            intent.putExtra("dlg_title", getString(R.string.app_name));
            intent.putExtra("dlg_message",
                getString(R.string.app_upgrade_message, getString(R.string.app_name)));
            intent.putExtra("dlg_type", 0);
            // FLAG_ACTIVITY_NEW_TASK starts the alert in its own task, and this screen then
            // finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            WelcomeActivity.this.finish();
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
