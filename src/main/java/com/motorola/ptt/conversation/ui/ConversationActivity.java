/*
 * Shows one push-to-talk conversation, or a dialer keypad when no address is given. For each
 * address it gets an IConversationController from a factory and puts that controller's top,
 * content and bottom fragments into three frames. The controller calls back through the
 * IConversationContainer methods to set titles, show dialogs and progress, request permissions and
 * update the UI for call state. The lifecycle methods pass start, resume, stop and destroy on to
 * whichever controller is current. The keyguard state, mIncomingCall and mUserAuthenticated decide
 * whether a padlock overlay covers the content, whether the window may show over the lock screen
 * and, with mEnableTopButtons, whether menu items are enabled. A proximity wake lock follows the
 * audio route, and key presses go to the keypad first, then become PTT down/up local broadcasts or
 * volume changes.
 */
package com.motorola.ptt.conversation.ui;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.IConversationController;
import com.motorola.ptt.callmanager.PermissionRequestHandler;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.PadlockFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBar;
import com.motorola.ptt.conversation.keypad.KeypadListener;
import com.motorola.ptt.conversation.keypad.ui.KeypadFragment;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;
import com.motorola.ptt.util.ViewUtilsKt;
import com.motorola.ptt.viewmodel.ProfileViewModel;
import com.motorola.ptt.vn.VoiceNotePlayer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity plays two roles. It is the container that the conversation controller drives, and
 * it is the keypad's listener, which swaps in a new controller each time the typed number changes.
 */
public class ConversationActivity extends BaseActivity implements KeypadListener,
        IConversationContainer {

    private static final String TAG = ConversationActivity.class.getSimpleName();
    /**
     * Tag used to find the single padlock overlay so it can be replaced or removed.
     */
    private static final String PADLOCK_FRAGMENT_TAG = "padlock_fragment";

    /**
     * Back-stack name reported to the controller when the stack is empty, meaning the base content
     * fragment is on top.
     */
    public static final String CONTENT_FRAGMENT = "CONTENT_FRAGMENT";
    /**
     * showDialog uses this one tag to tell whether a dialog of the same class is already showing.
     */
    public static final String DIALOG_TAG = "dialog";

    /**
     * The current controller. init, showKeypad and onNumberChanged replace it, and onDestroy sets
     * it to null.
     */
    private IConversationController mConversationController;
    /**
     * Static, so every instance of this activity shares one player. It is stopped in onPause.
     */
    private static VoiceNotePlayer sPlayer;
    private TopBarFragment mTopFragment;
    private ProgressDialog mProgressDialog;
    private KeypadFragment mKeypadFragment;
    /**
     * Made visible to cover the content and absorb touches while user interaction is disabled.
     */
    private View mTouchEventSinkView;
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener;

    private FrameLayout mTopFragmentLayout;
    private FrameLayout mContentFragmentLayout;
    private Toolbar mToolbar;
    private CircleImageView mAvatarPhoto;
    private ImageView mGroupEnterprise;
    private TextView mTitleTextView;
    private TextView mExtraInfoTextView;
    private TextView mSubtitleTextView;

    private Fragment mContentFragment;
    private Fragment mBottomContentFragment;
    /**
     * Set from the keypad in onNumberChanged and cleared on each new intent. setContentFrame logs
     * it when the keypad is replaced.
     */
    private EventSource.AddressTypeSource mAddressTyped;
    /**
     * Taken from the intent extra. It affects the padlock, showing over the lock screen, enabling
     * buttons and canStartCall.
     */
    private boolean mIncomingCall;
    /**
     * Whether the window should show over the lock screen. The call-state handler applies it to
     * the window flag.
     */
    private boolean mShowWhenLocked;
    /**
     * The wake-lock state the controller last asked for. Whether the lock is actually held also
     * depends on the earpiece route and on the activity not being paused.
     */
    private boolean mAcquireProximityWakeLock;
    private PowerManager.WakeLock mProximityWakeLock;
    private boolean mIsPaused;
    private KeyguardManager mKeyguardManager;
    /**
     * Set when the keyguard is dismissed and reset in onStop, so each new start needs
     * authentication again before the conversation counts as unlocked.
     */
    private boolean mUserAuthenticated;

    private Toast mToast;
    private ProfileViewModel mProfileViewModel;

    /**
     * Registered in onResume and unregistered in onPause. When the audio route changes it holds
     * the wake lock only if the controller asked for it and audio now goes to the earpiece;
     * otherwise it releases the lock.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener = new AudioModeManager.ModeChangeListener() {
        @Override
        public void onAudioModeChange() {
            if (mAcquireProximityWakeLock && NDMAudioManager.getInstance().getActivePath() == MDTAudioSystem.DEVICE_OUT_EARPIECE) {
                acquireProximityWakeLock();
            } else {
                releaseProximityWakeLock();
            }
        }
    };

    /**
     * handlers to be notified when the necessary permissions are either
     * approved or denied
     */
    private SparseArray<WeakReference<PermissionRequestHandler>> mPermissionHandlers = new SparseArray<>();

    /**
     * True while the top menu actions should be enabled. Both call-state and voice-note-recording
     * updates write it, so the last update wins.
     */
    private boolean mEnableTopButtons = true;

    /**
     * Ends the conversation screen when the logout local broadcast arrives. It is registered in
     * onStart.
     */
    private BroadcastReceiver mLoggedoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * ACTION_USER_PRESENT arrives once the device is unlocked. The padlock is then re-evaluated
     * and, if it is removed, that removal is animated.
     */
    private BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUiForScreenLocked(true);
        }
    };

    /**
     * When true, pressing Up returns to MainActivity instead of doing a normal back.
     */
    private boolean isStartedFromNotification = false;
    private Menu mOptionsMenu = null;
    /**
     * Defaults to true, so Up and Back go to MainActivity unless the intent that started the
     * activity turns this off.
     */
    private boolean mForceBackToMain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_activity);

        // Starts out allowed to show over the lock screen. Call states and onPause change it
        // later.
        mShowWhenLocked = true;
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The custom title views are looked up only when the toolbar became the action bar.
        if (getSupportActionBar() != null) {
            final View rootToolbarView = mToolbar.getRootView();

            mTitleTextView = rootToolbarView.findViewById(R.id.text_view_title);
            mExtraInfoTextView = rootToolbarView.findViewById(R.id.text_view_extra_info);
            mSubtitleTextView = rootToolbarView.findViewById(R.id.text_view_subtitle);
            mAvatarPhoto = rootToolbarView.findViewById(R.id.image_view_toolbar_photo);
            mGroupEnterprise = rootToolbarView.findViewById(R.id.group_enterprise_badge);
            ViewUtilsKt.setMarquee(mTitleTextView);
            ViewUtilsKt.setMarquee(mSubtitleTextView);
        }
        mTouchEventSinkView = findViewById(R.id.touch_event_sink_view);
        mTopFragmentLayout = findViewById(R.id.top_frame);
        mContentFragmentLayout = findViewById(R.id.content_frame);

        String address;
        // A saved address takes priority over the intent, so a recreated activity reopens the
        // conversation it was showing and not the one it was launched with.
        if (savedInstanceState != null && savedInstanceState.containsKey("address")) {
            address = savedInstanceState.getString("address");
        } else {
            address = getAddressFromExtras(getIntent());
        }

        mForceBackToMain = getIntent().getBooleanExtra("extra_force_back_to_main_activity", true);

        // init must run after the toolbar and frame views are found, because it places fragments
        // and sets a toolbar click listener.
        init(address);

        sPlayer = VoiceNotePlayer.getInstance();

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Reports the name of the top back-stack entry to the controller. With one entry named
        // "details" it reports "details". Pressing back makes the count 0, so it reports
        // CONTENT_FRAGMENT and also clears unread events.
        mBackStackChangedListener = () -> {
            if (mConversationController != null) {
                String backStackEntryName;
                int mBackStackEntryCount = fragmentManager.getBackStackEntryCount();

                if (mBackStackEntryCount > 0) {
                    backStackEntryName = fragmentManager
                            .getBackStackEntryAt(mBackStackEntryCount - 1).getName();
                } else {
                    clearNewEventFlagAndNotifications();
                    backStackEntryName = CONTENT_FRAGMENT;
                }

                mConversationController.onBackStackEntryChanged(backStackEntryName);

                // setContentFrame(null) sets the fragment reference to null after a pop. Here the
                // reference is restored from whatever now fills content_frame.
                if (mContentFragment == null) {
                    mContentFragment = fragmentManager.findFragmentById(R.id.content_frame);
                }
            }
        };
        fragmentManager.addOnBackStackChangedListener(mBackStackChangedListener);


        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // This lock type turns the screen off while something, such as the user's ear, is
            // close to the proximity sensor.
            mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }
        // Not reference-counted, so onResume, the audio listener and setProximityWakeLock can each
        // call acquire and still hold one lock, which a single release frees.
        mProximityWakeLock.setReferenceCounted(false);

        mIncomingCall = isIncomingCall(getIntent());

        // The unlock broadcast comes from the system, so it is registered on the Context rather
        // than the local manager. It is unregistered in onDestroy.
        registerReceiver(mUnlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // If a call to this address is already active, any pending PTT notification for it is
        // redundant.
        if (PttUtils.isDispatchCallActive(address))
            CallNotificationManager.INSTANCE.clearPendingPttNotification();

        mProfileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        // When profile lookups requested through requestProfiles finish, the content list is
        // redrawn so names and photos update.
        mProfileViewModel.getProfilesResult().observe(this, profiles -> {
            if (mContentFragment instanceof ConversationContentFragment) {
                ((ConversationContentFragment) mContentFragment).getAdapter().notifyDataSetChanged();
            }
        });

        isStartedFromNotification = getIntent().getBooleanExtra("extra_conversation_started_from_notification", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When the keypad controller was created with a null address, null is saved. onCreate then
        // finds the key with a null value and opens the keypad again.
        outState.putString("address", mConversationController.getAddress());
    }

    @Override
    protected void onDestroy() {
        // The controller is destroyed before the receivers and the back-stack listener go away.
        if (mConversationController != null) {
            mConversationController.destroy();
            mConversationController = null;
        }

        unregisterReceiver(mUnlockReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoggedoutReceiver);

        // Pending permission callbacks are dropped, so no result reaches a handler after
        // destruction.
        mPermissionHandlers.clear();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.removeOnBackStackChangedListener(mBackStackChangedListener);
        super.onDestroy();
    }

    @Override
    public void showErrorMessage(final int errorResId) {
        // The controller may call this from another thread, so the toast is built on the UI
        // thread. The previous toast is cancelled so that rapid errors replace each other instead
        // of queueing.
        runOnUiThread(() -> {
            if (mToast != null) {
                mToast.cancel();
            }

            mToast = Toast.makeText(ConversationActivity.this, errorResId, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        });
    }

    @Override
    public ProgressDialog showProgress(int stringId) {
        // While finishing, no dialog is shown and whatever is in the field is returned, which may
        // be null. The dialog is indeterminate and cannot be cancelled.
        if (!isFinishing()) {
            mProgressDialog = ProgressDialog.show(ConversationActivity.this, null,
                    getString(stringId), true, false);
        }
        return mProgressDialog;
    }

    @Override
    public void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // The field is cleared so a later showProgress always creates a fresh dialog.
            mProgressDialog = null;
        }
    }

    @Override
    public void showDialog(final DialogFragment dialogFragment) {
        Fragment currentDialogFragment =
                getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        // Lookup runs on the calling thread and show runs on the UI thread. A dialog of the same
        // class already under DIALOG_TAG blocks the new one; a dialog of a different class is
        // shown on top under the same tag.
        if (currentDialogFragment == null || !currentDialogFragment.getClass().equals(dialogFragment.getClass())) {
            runOnUiThread(
                    () -> dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG));
        }
    }

    @Override
    public void setTopFrame(TopBarFragment fragment) {
        // Compared by identity, so passing the current fragment again commits nothing. Allowing
        // state loss lets the swap happen even after state is saved.
        if (mTopFragment != fragment) {
            mTopFragment = fragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.top_frame, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void setProximityWakeLock(boolean isInEarPiece, boolean force) {
        // With force, the lock is acquired whatever the route or pause state. Example:
        // isInEarPiece=false and force=true stores true and acquires now; later, onResume and the
        // audio listener acquire without force, so only while on the earpiece.
        boolean acquireProximityWakeLock = isInEarPiece || force;
        mAcquireProximityWakeLock = acquireProximityWakeLock;
        if (acquireProximityWakeLock) {
            acquireProximityWakeLock(force);
        } else {
            releaseProximityWakeLock();
        }
    }

    @Override
    public void requestPermission(String permission, int requestCode,
                                  PermissionRequestHandler permissionrequesthandler) {
        // Permissions before Android M are granted at install, so the handler is told right away
        // that the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                // Handlers are held weakly and keyed by request code. A second request with the
                // same code replaces the first handler.
                mPermissionHandlers.put(requestCode, new WeakReference<>(permissionrequesthandler));

                this.requestPermissions(new String[]{permission}, requestCode);

            } else {
                permissionrequesthandler.onPermissionGranted();
            }
        } else {
            permissionrequesthandler.onPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If nothing is stored for the code, or the handler has been garbage collected, no
        // callback runs.
        WeakReference<PermissionRequestHandler> weakPermissionRequestHandler = mPermissionHandlers.get(requestCode);
        PermissionRequestHandler permissionRequestHandler = null;
        if (weakPermissionRequestHandler != null)
            permissionRequestHandler = weakPermissionRequestHandler.get();
        if (permissionRequestHandler != null) {
            // Only the first entry is read, because requestPermission always asks for exactly one
            // permission. An empty result array, such as from a cancelled request, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionRequestHandler.onPermissionGranted();
            } else {
                // The argument is true when a denial came without a rationale to show, which
                // Android reports after the user chooses not to be asked again.
                permissionRequestHandler.onPermissionDenied(permissions.length > 0
                        && !shouldShowRequestPermissionRationale(permissions[0]));
            }
            // Removing the entry after dispatch makes sure a handler is called at most once per
            // request.
            mPermissionHandlers.remove(requestCode);
        }
    }

    @Override
    public void setContentFrame(Fragment fragment, String tag) {
        // Tells analytics which screen owns the volume bar. Fragments of other types leave it
        // unchanged.
        if (fragment instanceof KeypadFragment) {
            setActionFragment(AnalyticsWrapper.VolumeBarHolders.DIALER);
        } else if (fragment instanceof ConversationContentFragment) {
            setActionFragment(AnalyticsWrapper.VolumeBarHolders.CONVERSATION);
        }

        // A null fragment pops the top entry. The back-stack listener then restores the reference
        // from content_frame.
        if (fragment == null) {
            getSupportFragmentManager().popBackStack();
            mContentFragment = null;
        } else if (mContentFragment != fragment) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // An untagged replacement removes the old fragment in its own transaction before the
            // new one is placed.
            if (mContentFragment != null && TextUtils.isEmpty(tag)) {
                fragmentManager.beginTransaction().remove(mContentFragment).commit();
            }

            // Checked before the field is reassigned, so it refers to the outgoing fragment. The
            // typed address is logged only when the keypad is being left.
            boolean isKeypadShownNow = isKeyPadShown();
            if (isKeypadShownNow && mAddressTyped != null) {
                AnalyticsWrapper.logAddressTyped(mAddressTyped);
            }

            mContentFragment = fragment;

            boolean usingBackStack = false;

            // If a tagged entry is already on the stack, popping to it with flags 0 keeps that
            // entry on top and reuses it, so no new transaction is built.
            if (!TextUtils.isEmpty(tag)) {
                usingBackStack =
                        fragmentManager.popBackStackImmediate(tag, 0);

            }

            if (!usingBackStack) {
                // With a null tag and the inclusive flag, every entry is popped, so the untagged
                // content sits on an empty stack.
                if (TextUtils.isEmpty(tag)) {
                    // only CONTENT_FRAGMENT is on the stack
                    fragmentManager.popBackStack(tag,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment);

                // Only tagged fragments get a back-stack entry, which is the name the back-stack
                // listener reports.
                if (!TextUtils.isEmpty(tag)) {
                    transaction.addToBackStack(tag);
                }
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                transaction.commitAllowingStateLoss();

                // Showing new content counts as the user seeing the conversation, so its unread
                // flags are cleared.
                clearNewEventFlagAndNotifications();
            }
        }
    }

    @Override
    public void setBottomFrame(Fragment fragment) {
        // The public variant always animates. Keypad typing calls the private one directly without
        // animation.
        setBottomFrame(fragment, true);
    }

    private void setBottomFrame(Fragment fragment, boolean animated) {
        // The same instance does nothing. Otherwise the old fragment is removed and the new one,
        // if any, takes bottom_frame; passing null just empties the frame.
        if (mBottomContentFragment != fragment) {
            if (mBottomContentFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(mBottomContentFragment)
                        .commitAllowingStateLoss();
            }

            if (fragment != null) {
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.bottom_frame, fragment);
                if (animated) {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                transaction.commitAllowingStateLoss();
            }

            mBottomContentFragment = fragment;
        }
    }

    private boolean isKeyPadShown() {
        return mContentFragment instanceof KeypadFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Kept so the rest of the activity can reach the menu after it is built.
        mOptionsMenu = menu;

        if (mConversationController != null) {
            // The controller picks the menu. A resource of 0 means no items are inflated.
            int menuId = mConversationController.getMenuResource();

            if (menuId != 0) {
                getMenuInflater().inflate(menuId, menu);

                final CapabilityManager capabilityManager = CapabilityManager.getInstance(MainApp.getInstance());
                final MenuItem fullDuplex = menu.findItem(R.id.menu_fd);
                final MenuItem addContact = menu.findItem(R.id.menu_add_contact);
                final MenuItem showContact = menu.findItem(R.id.menu_show_contact);
                final MenuItem enableAutoVoiceNote = menu.findItem(R.id.auto_voice_note_permission);
                final MenuItem alert = menu.findItem(R.id.menu_alert);
                final MenuItem removeMe = menu.findItem(R.id.remove_me);

                if (fullDuplex != null) {
                    Drawable drawable = fullDuplex.getIcon();
                    setIconColorFilter(drawable, R.color.text_emphasis_medium);
                }

                if (alert != null) {
                    Drawable drawable = alert.getIcon();
                    setIconColorFilter(drawable, R.color.text_emphasis_medium);
                }

                // Without READ_CONTACTS only "add" remains. With the permission, exactly one of
                // add or show stays visible, depending on whether the address resolves to a valid
                // contact URI.
                if (addContact != null && showContact != null) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        showContact.setVisible(false);
                    } else {
                        Uri uri = ContactUtils.getContactUri(this,
                                mConversationController.getAddress());
                        boolean validUri = ContactUtils.isValidUri(uri);

                        if (uri != null && validUri) {
                            addContact.setVisible(false);
                        } else {
                            showContact.setVisible(false);
                        }
                    }
                }
                if (enableAutoVoiceNote != null) {
                    // Shown only when the controller reports the enterprise PTT feature.
                    enableAutoVoiceNote.setVisible(
                            mConversationController.getCrowdIsEnterprisePttFeatureEnabled());
                    mConversationController.getAddress();
                }

                //Full Duplex Network condition.
                if (capabilityManager.isSelfFullDuplexCapable()) {
                    if (fullDuplex != null) {
                        fullDuplex.setVisible(true);
                    }
                }

                if (removeMe != null) {
                    removeMe.setVisible(mConversationController.getCrowdIsExitNotRestricted());
                }
            }
        }
        // Returning true shows the menu even when no items were inflated.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean locked = shouldShowPadlock();
        // Every item is dimmed and disabled while the padlock is shown or top buttons are off. The
        // alpha values come from integer resources.
        boolean enabled = !locked && mEnableTopButtons;
        int alpha = getResources().getInteger(
                enabled ? R.integer.enabled_alpha_value : R.integer.disabled_alpha_value);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                item.getIcon().setAlpha(alpha);
            }
            item.setEnabled(enabled);
        }

        if (mConversationController.getAutoVoiceNoteConfiguration() != -1) {
            MenuItem autoVoiceNoteMenuItem = menu.findItem(R.id.auto_voice_note_permission);
            if (autoVoiceNoteMenuItem != null) {
                mConversationController.getAutoVoiceNoteConfiguration();
                autoVoiceNoteMenuItem = menu.findItem(R.id.auto_voice_note_permission);
                String title = autoVoiceNoteMenuItem.getTitle().toString();
                int configuration = mConversationController.getAutoVoiceNoteConfiguration();
                // Configuration 0 or -1 offers "enable", 1 offers "disable", and any other value
                // keeps the current title.
                if (configuration == -1 || configuration == 0) {
                    title = getString(R.string.enable_auto_voice_note);
                } else if (configuration == 1) {
                    title = getString(R.string.disable_auto_voice_note);
                }
                autoVoiceNoteMenuItem.setTitle(title);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // A normal back happens only when the screen was not opened from a notification and
            // the caller turned off the forced return. Otherwise MainActivity is brought forward,
            // with CLEAR_TOP and SINGLE_TOP reusing an existing instance.
            if (!isStartedFromNotification && !mForceBackToMain) {
                super.onBackPressed();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            return true;
        }

        // All other items are handled by the controller.
        return mConversationController.onOptionsItemSelected(item.getItemId());
    }

    @Override
    public void updateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void setUserInteractionEnabled(boolean enabled) {
        // When interaction is disabled, the sink view becomes visible over the content and catches
        // touches.
        mTouchEventSinkView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void dimContent(boolean enabled) {
        // Dims only when the content fragment already has a view. The alpha value comes from
        // ViewUtils.
        if (mContentFragment.getView() != null) {
            mContentFragment.getView().animate().alpha(
                    ViewUtils.getStatusAlpha(MainApp.getInstance(), enabled));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent may be an incoming call arriving on the lock screen, so showing over the
        // lock is enabled unless one-touch is locked.
        if (!isOneTouchLocked()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        mAddressTyped = null;
        String address = getAddressFromExtras(intent);
        mIncomingCall = isIncomingCall(intent);
        // setIntent must come before init, because init reads CAN_START_CALL from getIntent().
        setIntent(intent);
        init(address);
    }

    private void init(final String address) {
        // Decides between refreshing the current controller, creating a new one or falling back to
        // the keypad.
        boolean isSameAddress = false;
        boolean isConversationControllerNotNull = mConversationController != null;

        if (address != null && isConversationControllerNotNull) {
            String currentAddress = mConversationController.getAddress();
            isSameAddress = address.equals(currentAddress);
        }

        // The listener captures this address, which may be null for the keypad.
        mToolbar.setOnClickListener(view -> AnalyticsWrapper.logClickOnToolbar(address));

        // Same conversation and not on the keypad: the controller is kept and only takes the new
        // intent's extras.
        if (isSameAddress && !isKeyPadShown()) {
            mConversationController.setInitCallRequested(getIntent().getBooleanExtra("CAN_START_CALL", false));
            mConversationController.onBundleUpdated();
        } else if (address != null) {
            IConversationController controller =
                    ConversationControllerFactory.getInstance().getConversationController(this,
                            address);
            mConversationController = controller;

            setTopFrame(controller.getTopFragment());
            setContentFrame(controller.getContentFragment(), null);
            setBottomFrame(controller.getBottomFragment(true));
            mConversationController.setInitCallRequested(getIntent().getBooleanExtra("CAN_START_CALL", false));

            // The controller is started here only when it replaces an existing one. The first
            // controller, made from onCreate, is started by onStart.
            if (isConversationControllerNotNull) {
                mConversationController.start();
            }
        } else {
            // A null address, which includes an empty extra, opens the dialer.
            showKeypad();
        }
    }

    private String getAddressFromExtras(Intent intent) {
        // An empty address is turned into null, so "" opens the keypad just as a missing extra
        // does.
        String address = intent.getStringExtra("address");
        if (TextUtils.isEmpty(address)) {
            address = null;
        }
        return address;
    }

    private void showKeypad() {
        // The keypad fragment is created once and reused each time the dialer is shown.
        if (mKeypadFragment == null) {
            mKeypadFragment = new KeypadFragment();
            mKeypadFragment.setListener(this);
        }

        // A controller with a null address backs the dialer until onNumberChanged replaces it.
        mConversationController = ConversationControllerFactory.getInstance().getConversationController(this, null);
        TopBarFragment topFragment = new TopBarFragment();
        // This comes before the keypad becomes the content fragment because setTitle ignores
        // updates while the keypad is shown. Called on the UI thread, runOnUiThread runs the
        // update immediately.
        setTitle(getString(R.string.activity_label_dialer), null, null, true);

        setTopFrame(topFragment);
        setContentFrame(mKeypadFragment, null);
        setBottomFrame(mConversationController.getBottomFragment(false));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // A visible keypad gets the first chance to consume the key.
        if (mKeypadFragment != null && mKeypadFragment.isVisible()) {
            result = mKeypadFragment.onKeyDown(keyCode, event);
        }

        if (!result) {
            // A PTT key becomes a local PTT-down broadcast marked as coming from a custom source,
            // and is always consumed.
            if (PttUtils.isPttKeycode(keyCode, this)) {
                Intent keyIntent;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    keyIntent = new Intent("com.motorola.ptt.ACTION_PTT_DOWN");
                } else {
                    keyIntent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
                }
                keyIntent.putExtra("extra_event_source", "custom");
                LocalBroadcastManager.getInstance(this).sendBroadcast(keyIntent);
                return true;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_BUTTON_2:
                    // Headset hook and button 2 go to the headphone manager, which decides whether
                    // they are consumed.
                    result = PttHeadphoneStateManager.INSTANCE.onHeadphoneButtonPressed(keyCode);
                    break;

                // Play/pause leaves result false, so the key is passed to the superclass.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Volume keys change the volume through the top bar fragment.
                    result = mTopFragment.increaseVolume();
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    result = mTopFragment.decreaseVolume();
                    break;

                default:
                    break;
            }
        }

        // Anything not consumed here goes to the default key handling.
        return result || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        if (mKeypadFragment != null && mKeypadFragment.isVisible()) {
            result = mKeypadFragment.onKeyUp(keyCode);
        }

        // Only a key-up with a repeat count of 0 sends the PTT-up broadcast.
        final boolean useVolumePtt = event.getRepeatCount() == 0;
        if (!result && useVolumePtt
                && PttUtils.isPttKeycode(keyCode, this)) {
            Intent keyIntent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
            keyIntent.putExtra("extra_event_source", "custom");
            LocalBroadcastManager.getInstance(this).sendBroadcast(keyIntent);
            result = true;
        }

        return result || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The controller starts only when the mandatory permissions are already granted at this
        // start.
        if (MainApp.askMandatoryPermissions(this)) {
            if (mConversationController != null) {
                mConversationController.start();
            }
        }
        // This is registered on every start but only unregistered on a finishing stop or at
        // destroy. It relies on LocalBroadcastManager ignoring a second registration of the same
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoggedoutReceiver,
                new IntentFilter("com.motorola.ptt.user_logged_out"));
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isMultiWindowModeSupported = false;
        boolean isInMultiWindowMode = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isMultiWindowModeSupported = true;
            isInMultiWindowMode = isInMultiWindowMode();
        }

        // The top frame is hidden only when the keypad is shown in multi-window mode. Below
        // Android N it is always visible, for example.
        boolean showTopFragment = !isKeyPadShown()
                || !(isMultiWindowModeSupported && isInMultiWindowMode);

        mTopFragmentLayout.setVisibility(showTopFragment ? View.VISIBLE : View.GONE);

        mIsPaused = false;

        DispatchCall.State state = PttUtils.getCallState(mConversationController.getAddress());

        // Call-state UI applies only to a real conversation, not to the dialer.
        if (!isKeyPadShown()) {
            updateUiForDispatchCallState(state);
        }

        if (mConversationController != null) {
            // The controller's early wakeup is started here; onPause stops the early wakeup
            // through MainApp.
            mConversationController.startEarlyWakeup();
            mConversationController.onResume();
        }

        clearNewEventFlagAndNotifications();

        // The lock is re-applied from the last request without force, so it is held only on the
        // earpiece.
        if (mAcquireProximityWakeLock) {
            acquireProximityWakeLock();
        } else {
            releaseProximityWakeLock();
        }

        AudioModeManager.getInstance().registerListener(mAudioRouteListener);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // A call that is already active makes any pending PTT notification redundant.
        if (PttUtils.isDispatchCallActive(mConversationController.getAddress()))
            CallNotificationManager.INSTANCE.clearPendingPttNotification();

        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);

        // The padlock is re-evaluated on each resume. Its removal is animated only while the top
        // buttons are enabled.
        updateUiForScreenLocked(mEnableTopButtons);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The fragments are resumed by now, so their lock-state UI can be updated.
        updateFragmentsForScreenLocked();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // On regaining focus the padlock is updated, animated only if the user has
            // authenticated, and the menu is rebuilt because the padlock affects which items are
            // enabled.
            updateUiForScreenLocked(mUserAuthenticated);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsPaused = true;
        // The app drops from full wake to sleep as long as this screen is not in the foreground.
        MainApp.requestWakeState(MainApp.WAKE_STATE_SLEEP);

        // Once the screen is off while the activity pauses, it no longer counts as needing to show
        // over the lock.
        if (!PowerManagerUtils.isScreenOn()) {
            mShowWhenLocked = false;
        }
        sPlayer.stop();
        MainApp.getInstance().stopEarlyWakeupOfTarget();
        AudioModeManager.getInstance().unregisterListener(mAudioRouteListener);
        // The lock is released on every pause. onResume acquires it again if needed.
        releaseProximityWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mConversationController != null) {
            // Each stop is paired with the start in onStart.
            mConversationController.stop();
        }

        if (isFinishing()) {
            // The logout receiver is unregistered here only when finishing; otherwise onDestroy
            // unregisters it.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoggedoutReceiver);
        }

        // Stopping resets authentication, so the next start counts as locked until the keyguard is
        // dismissed.
        mUserAuthenticated = false;
    }

    private void setTitleAndSubtitle(CharSequence mainTitle, CharSequence subTitle,
                                     String extraInfo, String address, boolean isDialerOpened) {
        mTitleTextView.setText(mainTitle);
        String currentAddress = null;

        // If the controller throws, the address passed in is used instead.
        try {
            currentAddress = mConversationController.getAddress();
        } catch (Exception e) {
            OLog.e(TAG, "Could not retrieve address :" + e.getMessage());
        }

        if (currentAddress == null) {
            currentAddress = address;
        }

        if (!isDialerOpened) {
            mAvatarPhoto.setVisibility(View.VISIBLE);
            // A crowd address shows the group icon and the enterprise badge. A PTT address loads
            // the profile photo. Any other address leaves the photo as it was.
            if (!TextUtils.isEmpty(currentAddress) && PttUtils.isValidCrowdAddress(currentAddress)) {
                mAvatarPhoto.setImageResource(R.drawable.ic_menu_group_call);
                mGroupEnterprise.setVisibility(ViewUtilsKt.toVisibility(mConversationController.getCrowdIsEnterprise()));
            } else if (!TextUtils.isEmpty(currentAddress) && PttUtils.isValidPttAddress(currentAddress)) {
                Profile profile = new Profile(currentAddress, mainTitle.toString());
                ProfileUtils.loadImage(profile, mAvatarPhoto);
            }
        } else {
            mAvatarPhoto.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(extraInfo)) {
            mExtraInfoTextView.setVisibility(View.VISIBLE);
            mExtraInfoTextView.setText(extraInfo);
        } else {
            mExtraInfoTextView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(subTitle)) {
            mSubtitleTextView.setVisibility(View.VISIBLE);
            // Compared by identity, so passing the same CharSequence instance again does not reset
            // the text.
            if (!(mSubtitleTextView.getText() == subTitle)) {
                mSubtitleTextView.setText(subTitle);
            }
        } else {
            mSubtitleTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty stack and a forced return, Back opens MainActivity and finishes. Otherwise
        // the controller may refuse to be dismissed, and with no controller Back always proceeds.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0 &&
                mForceBackToMain) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (mConversationController == null ||
                mConversationController.canDismissConversationContainer())
            super.onBackPressed();
    }

    @Override
    public void setTitle(final String name, final String address, final String extraInfo,
                         final boolean isDialerOpened) {
        runOnUiThread(() -> {
            CharSequence mainTitle = null;
            CharSequence internalSubTitle = null;

            ActionBar actionBar = getSupportActionBar();
            // Nothing changes while the keypad is shown or when there is no action bar.
            if (actionBar != null && !isKeyPadShown()) {
                // A name gives a bold name with the address as subtitle. With no name, the address
                // becomes the bold title and there is no subtitle; for example name "" and address
                // "123" shows "123" alone. With both empty the title is null.
                if (!TextUtils.isEmpty(name)) {
                    mainTitle = new SpannableStringBuilder(name);
                    ((SpannableStringBuilder) mainTitle).setSpan(new StyleSpan(Typeface.BOLD), 0,
                            name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    internalSubTitle = address;
                } else if (!TextUtils.isEmpty(address)) {
                    mainTitle = new SpannableStringBuilder(address);
                    ((SpannableStringBuilder) mainTitle).setSpan(new StyleSpan(Typeface.BOLD), 0,
                            address.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

                setTitleAndSubtitle(mainTitle, internalSubTitle, extraInfo, address, isDialerOpened);
            }
        });
    }

    private void clearNewEventFlagAndNotifications() {
        if (mConversationController != null) {
            // The address is read on the UI thread. The database work runs on a new thread for
            // each call, and nothing runs for an empty address such as the dialer's.
            final String address = mConversationController.getAddress();

            if (!TextUtils.isEmpty(address)) {
                Thread th = new Thread(() -> {
                    Context applicationContext = getApplicationContext();
                    final Conversation conversation = new ConversationDAO()
                            .getConversation(applicationContext, address, false);
                    // The event notification is cleared only if a stored conversation exists for
                    // the address.
                    if (conversation != null) {
                        new ConversationEventDAO().clearNewEvents(applicationContext, conversation);
                        EventNotificationManager.INSTANCE.clearEventNotification();
                    }
                });
                th.start();
            }
        }
    }

    @Override
    public void updateUiForDispatchCallState(final DispatchCall.State state) {
        runOnUiThread(() -> {
            boolean shouldEnableButtons = false;
            // Each state sets whether buttons are enabled and whether the window may show over the
            // lock. The window flag is then applied below.
            switch (state) {
                case IDLE_OR_DISCONNECTED:
                    shouldEnableButtons = true;

                    // Once the call ends on a locked device, the window stops showing over the
                    // lock screen.
                    if ((mKeyguardManager.inKeyguardRestrictedInputMode() ||
                            isOneTouchLocked())) {
                        mShowWhenLocked = false;
                    }

                    // The call is over, so notify the PTT button that it can be deactivated
                    Intent keyIntent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
                    keyIntent.putExtra("extra_event_source", "custom");
                    LocalBroadcastManager.getInstance(ConversationActivity.this).sendBroadcast(keyIntent);

                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.STANDARD);
                    break;

                case CONNECTING:
                    // While connecting, buttons are enabled only for incoming calls.
                    shouldEnableButtons = mIncomingCall;

                    mShowWhenLocked = true;

                    // The flag goes on for incoming calls or when one-touch is not unlocked.
                    if (shouldEnableButtons || !isOneTouchUnlocked()) {
                        getWindow()
                                .addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }

                    break;

                // The inhibit states reset the floor and then fall through. LISTENING and the
                // inhibit states enable buttons and then fall into TALKING. TALKING on its own
                // only allows showing over the lock and leaves buttons disabled.
                case TALK_INHIBIT:
                case LISTEN_INHIBIT:
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.STANDARD);
                case LISTENING:
                    shouldEnableButtons = true;
                case TALKING:
                    mShowWhenLocked = true;
                    break;

                default:
                    shouldEnableButtons = true;
                    break;
            }

            // The flag is not touched only for an outgoing call with one-touch unlocked.
            if (!isOneTouchUnlocked() || mIncomingCall) {
                if (mShowWhenLocked) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }

            // The menu is rebuilt only when the enabled state actually changes.
            if (shouldEnableButtons != mEnableTopButtons) {
                mEnableTopButtons = shouldEnableButtons;
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void updateUiForVnRecording(boolean isRecording) {
        boolean shouldEnableButtons = !isRecording;

        // The screen stays on and the top buttons are disabled while a voice note is being
        // recorded.
        if (isRecording) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (shouldEnableButtons != mEnableTopButtons) {
            mEnableTopButtons = shouldEnableButtons;
            invalidateOptionsMenu();
        }

    }

    @Override
    public Bundle getExtras() {
        // Returns null when there is no intent.
        return getIntent() != null ? getIntent().getExtras() : null;
    }

    @Override
    public void onNumberChanged(String number,
                                EventSource.AddressTypeSource addressTyped) {
        mAddressTyped = addressTyped;
        // An empty or missing current address is compared as "".
        String currentAddress = "";

        if (mConversationController != null && !TextUtils
                .isEmpty(mConversationController.getAddress())) {
            currentAddress = mConversationController.getAddress();
        }

        // Each distinct number gets a new controller, started at once because the activity is
        // already running. Typing "1", "12", "123" makes three controllers. An empty number with
        // no current address changes nothing.
        if (!currentAddress.equals(number)) {
            IConversationController controller =
                    ConversationControllerFactory.getInstance().getConversationController(this,
                            number);
            mConversationController = controller;

            mConversationController.start();
            // The bottom bar follows the new controller without animation, to avoid flicker while
            // typing.
            setBottomFrame(controller.getBottomFragment(false), false);
        }

        // The menu is rebuilt only once the typed number is a valid PTT address.
        if (PttUtils.isValidPttAddress(number)) {
            updateOptionsMenu();
        }
    }

    private boolean canAcquireProximityWakeLock() {
        // Not while paused, and only when audio goes to the earpiece.
        return !mIsPaused && NDMAudioManager.getInstance().getActivePath() == MDTAudioSystem.DEVICE_OUT_EARPIECE;
    }

    private void acquireProximityWakeLock() {
        acquireProximityWakeLock(false);
    }

    private void acquireProximityWakeLock(boolean forced) {
        if (mProximityWakeLock != null) {
            // A forced acquire skips both the route check and the pause check.
            if (forced || canAcquireProximityWakeLock()) {
                mProximityWakeLock.acquire();
            }
        }
    }

    private void releaseProximityWakeLock() {
        if (mProximityWakeLock != null) {
            // Flag value 1 is PowerManager's RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY, so the screen
            // stays off until the nearby object moves away.
            mProximityWakeLock.release(1);
        }
    }

    @Override
    public void onKeyguardDismiss() {
        // Authentication enables the menu and removes the padlock with animation.
        mUserAuthenticated = true;
        invalidateOptionsMenu();
        updateUiForScreenLocked(true);
    }

    private boolean isIncomingCall(Intent intent) {
        // Returns false when there are no extras, the extra is absent, or its value is false.
        return intent.getExtras() != null &&
                intent.hasExtra("extra_call_direction_incoming") &&
                intent.getExtras().getBoolean("extra_call_direction_incoming", false);
    }

    private void updateUiForScreenLocked(boolean animate) {
        boolean shouldShowPadlock = shouldShowPadlock();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(PADLOCK_FRAGMENT_TAG);

        // An existing padlock is always replaced by a new instance on top of content_frame. It is
        // never on the back stack, so Back cannot remove it.
        if (shouldShowPadlock) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }

            fragment = new PadlockFragment();
            // Committed now, so the padlock state is in place before the fragments are updated
            // below.
            transaction.add(R.id.content_frame, fragment, PADLOCK_FRAGMENT_TAG)
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .disallowAddToBackStack()
                    .commitNowAllowingStateLoss();
        } else if (fragment != null) {
            // Only removal can be animated; adding is never animated.
            int transit = animate
                    ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
                    : FragmentTransaction.TRANSIT_NONE;
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .setTransition(transit)
                    .commitNowAllowingStateLoss();
        }

        /*
         The following updates are needed so that it's ensured that these lock states
         are updated if the lock has just been removed
         */
        updateFragmentsForScreenLocked();
        // The menu is refreshed while buttons are disabled, since items depend on the lock state.
        if (!mEnableTopButtons) {
            updateOptionsMenu();
        }
    }

    private void updateFragmentsForScreenLocked() {
        // Only fragments whose views exist are updated.
        if (mTopFragment != null && mTopFragment.getView() != null) {
            mTopFragment.updateUiForScreenLocked();
        }

        // The private control bar is unlocked when the padlock is hidden or when the call is
        // incoming.
        if ((mBottomContentFragment instanceof PrivateControlBar)
                && mBottomContentFragment.getView() != null) {
            ((PrivateControlBar) mBottomContentFragment)
                    .updateUiForScreenLocked(!shouldShowPadlock() || mIncomingCall);
        }
    }

    @Override
    public boolean shouldShowPadlock() {
        // Example: on a locked device with no authentication, an incoming call or one-touch
        // semi-locked mode shows the padlock, while an outgoing call in fully locked mode does
        // not.
        return isConversationLocked() && (mIncomingCall || isOneTouchSemiLocked());
    }

    @Override
    public boolean isConversationLocked() {
        // Locked means the keyguard restricts input and the user has not dismissed it since the
        // last start.
        return !mUserAuthenticated && mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    public boolean canStartCall() {
        // A call cannot start only when it is outgoing, the conversation is locked and one-touch
        // is locked.
        return mIncomingCall || !isConversationLocked() || !isOneTouchLocked();
    }

    @Override
    public void requestProfiles(List<String> ufmis) {
        // A null list is ignored. Each identifier becomes a Profile, and results come back through
        // the observer set in onCreate.
        if (ufmis != null) {
            List<Profile> profiles = new ArrayList<>();
            for (String ufmi : ufmis) {
                profiles.add(new Profile(ufmi));
            }

            mProfileViewModel.requestProfiles(profiles);
        }
    }

    @Override
    public void showSubscriptionPendingErrorDialog() {
        // Shown without a tag, so showDialog's duplicate check does not cover it.
        new SubscriptionPendingDialog().show(getSupportFragmentManager(), null);
    }

    @Override
    public void showAppIsOffDialog() {
        // Opens as a separate activity in a new task. The dialog type is passed as its enum
        // ordinal.
        Intent dialogIntent = new Intent(this, DialogActivity.class);
        dialogIntent.putExtra("extra_dialog_type", DialogActivity.DialogType.APP_NOT_ENABLED.ordinal());
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(dialogIntent);
    }

    public void showAutoVoiceNoteDialog(Boolean isTarget, Runnable okCallback, Runnable cancelCallback) {
        final BaseDialog dialog = new BaseDialog(this);
        String key;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The target and source cases use different preference keys and texts.
        if (isTarget) {
            key = "preference_target_auto_voice_note";
            dialog.setTitle(R.string.contact_offline_ptt_to_voice_not_title);
            dialog.setDescription(R.string.contact_offline_ptt_to_voice_not_description);
        } else {
            key = "preference_source_auto_voice_note";
            dialog.setTitle(R.string.offline_ptt_to_voice_not_title);
            dialog.setDescription(R.string.offline_ptt_to_voice_not_description);
        }

        dialog.setCheckBoxText(R.string.do_not_ask_again);

        final String lambdaKey = key;
        dialog.setPositiveButton(R.string.send_label, (dialog1, which) -> {
            // "Send" stores 1 whatever the checkbox says.
            prefs.edit().putInt(lambdaKey, 1).apply();
            if (okCallback != null) {
                okCallback.run();
            }
            dialog.getDialog().dismiss();
        });

        dialog.setNegativeButton(R.string.do_not_send, (dialog1, which) -> {
            // "Do not send" stores -1 when the do-not-ask-again checkbox is checked, otherwise 0.
            int status = dialog.isCheckBoxChecked() ? -1 : 0;
            prefs.edit().putInt(lambdaKey, status).apply();
            if (cancelCallback != null) {
                cancelCallback.run();
            }
            dialog.getDialog().dismiss();
        });
        // The dialog cannot be cancelled, so one of the two buttons must be pressed, and each
        // records a choice.
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration config) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, config);

        // This only hides the top frame; showing it again happens through onResume's check.
        if (isKeyPadShown() && isInMultiWindowMode) {
            mTopFragmentLayout.setVisibility(View.GONE);
        }
    }
    public void showBaseDialog(BaseDialog dialog){
        // Shows the given dialog using its own showDialog method.
        dialog.showDialog();
    }

    public void setIconColorFilter(final Drawable drawable, final int color) {
        // Mutating gives this drawable its own state, so the tint does not spread to other users
        // of the same resource. SRC_IN replaces the color and keeps the icon's shape.
        final Drawable newDrawable = drawable.mutate();
            newDrawable.setColorFilter(ContextCompat.getColor(getBaseContext(), color),
                    PorterDuff.Mode.SRC_IN);
    }
}
