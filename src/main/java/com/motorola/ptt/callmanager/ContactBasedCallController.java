/*
 * Keeps a conversation controller's contact in step with its address. Whenever the address, call
 * state, voice-note recording state or top bar changes, it cancels any running lookup, starts a
 * background ContactLoadTask for the current address, stores the result in mContact and retitles
 * the screen. While contacts permission is held, a ContentObserver on the contacts provider
 * triggers the same lookup on any contact edit; destroy cancels the task and removes the observer.
 * Call setup and floor events are logged to analytics with the current technology and channel, and
 * a menu action reloads the contact before opening a viewer or an editor.
 */
package com.motorola.ptt.callmanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.contacts.view.EditContactActivity;
import com.motorola.ptt.contacts.view.ShowContactActivity;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

import java.lang.ref.WeakReference;

public abstract class ContactBasedCallController extends AbstractCallController {
    /**
     * Only the most recent lookup is kept; each new request cancels the previous task before
     * replacing it.
     */
    private LoadContactTask mLoadContactTask;

    /**
     * Null when the address is empty, contacts permission is missing, or the lookup returned no
     * contact; subclasses read it directly.
     */
    protected Contact mContact;

    /**
     * Holds the controller weakly so the registered observer does not by itself keep a controller
     * reachable; the main-looper Handler makes onChange run on the main thread.
     */
    private static final class ContactObserver extends ContentObserver {
        private final WeakReference<ContactBasedCallController> mController;

        ContactObserver(ContactBasedCallController controller) {
            super(new Handler(Looper.getMainLooper()));
            mController = new WeakReference<ContactBasedCallController>(controller);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Notifications flagged as self changes are ignored, and nothing happens once the
            // controller has been collected.
            if (!selfChange) {
                ContactBasedCallController controller = mController.get();
                if (controller != null) {
                    controller.requestContactInfo();
                }
            }
        }
    }

    private ContactObserver mContactObserver;

    /**
     * Non-static so onPostExecute can update the outer controller's contact, title and menu.
     */
    private final class LoadContactTask extends ContactLoadTask {
        private Runnable mRunnable;

        LoadContactTask(Context context, boolean canSearchContact, Runnable runnable) {
            super(context, canSearchContact);
            mRunnable = runnable;
        }

        @Override
        protected void onPostExecute(Contact contact) {
            boolean validUfmi = false;
            // A null result clears the previous contact, so the title falls back to the address.
            setContact(contact);
            if (contact != null) {
                // The options menu is refreshed only when the loaded contact has a valid UFMI; a
                // null contact or an invalid UFMI leaves the menu as it is.
                validUfmi = DispatchNumberUtils.isValidUfmi(contact.getUfmi());
            }
            updateTitleWithContactInfo();
            IConversationContainer container = mConversationContainer.get();
            if (container != null && validUfmi) {
                container.updateOptionsMenu();
            }
            // A task that was cancelled by a newer request does not run its follow-up action, so
            // the add-or-view action cannot open an activity twice.
            if (!isCancelled() && mRunnable != null) {
                mRunnable.run();
            }
        }
    }

    protected ContactBasedCallController(IConversationContainer container) {
        super(container);
    }

    @Override
    public void setAddress(String address) {
        super.setAddress(address);
        // A new address invalidates the cached contact, so it is looked up again.
        requestContactInfo();
    }

    @Override
    public void start() {
        super.start();
        requestContactInfo();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cancelling here keeps a late result from touching the destroyed controller's title and
        // menu.
        if (mLoadContactTask != null) {
            mLoadContactTask.cancel();
            mLoadContactTask = null;
        }

        if (mContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }
    }


    @Override
    public void updateUiForDispatchCallState(DispatchCall.State callState) {
        super.updateUiForDispatchCallState(callState);

        // Each call-state change triggers a fresh lookup and, through it, a title and menu
        // refresh.
        requestContactInfo();
    }

    @Override
    protected void onCallSetupUpdated(long duration) {
        MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance()
                .getMainServiceBinder();
        // Without the service binder the technology and channel are unknown, so nothing is logged.
        if (mainServiceBinder == null) {
            return;
        }
        boolean isOmicron = mainServiceBinder.getCurrentCallTech() == Dispatch.Technology.OMICRON;
        // Slide-up is reported when the current channel is the P2P transport type.
        boolean isSlideUp = mainServiceBinder
                .getCurrentCallChannel() == OslConstants.TRANSPORT_TYPE_P2P;

        AnalyticsWrapper.logPttCallSetup(getAddress(), isOmicron, isSlideUp, duration);
    }

    @Override
    protected void onFloorEstablished(boolean isTalking) {
        MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance()
                .getMainServiceBinder();
        if (mainServiceBinder == null) {
            return;
        }
        boolean isOmicron = mainServiceBinder.getCurrentCallTech() == Dispatch.Technology.OMICRON;
        boolean isSlideUp = mainServiceBinder
                .getCurrentCallChannel() == OslConstants.TRANSPORT_TYPE_P2P;

        AnalyticsWrapper.logPttFloorEvent(getAddress(), isOmicron, isSlideUp);
    }

    @Override
    public void updateUiForVnRecording(boolean isRecording) {
        super.updateUiForVnRecording(isRecording);
        requestContactInfo();
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.updateOptionsMenu();
        }
    }

    /**
     * Either clears the contact synchronously or starts an async lookup, then keeps the contacts
     * observer in line with the permission. In the synchronous branch the runnable is not run; it
     * runs only after a lookup for a non-empty address with contacts permission completes.
     */
    private void requestContactInfo(Runnable runnable) {
        if (mLoadContactTask != null) {
            mLoadContactTask.cancel();
        }
        boolean permission = PermissionManager.hasContactsPermissions(mContext);
        if (TextUtils.isEmpty(getAddress()) || !permission) {
            setContact(null);
            updateTitleWithContactInfo();
            IConversationContainer container = mConversationContainer.get();
            if (container != null) {
                container.updateOptionsMenu();
            }
        } else {
            mLoadContactTask = new LoadContactTask(mContext, true, runnable);
            mLoadContactTask.execute(getAddress());
        }
        // The observer is registered once and only while permission is held, and removed as soon
        // as permission is found missing; notifyForDescendants is true so changes under any
        // contact URI fire it.
        if (permission) {
            if (mContactObserver == null) {
                mContactObserver = new ContactObserver(this);
                mContext.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
            }
        } else if (mContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }
    }

    private void requestContactInfo() {
        requestContactInfo(null);
    }

    private void setContact(Contact contact) {
        mContact = contact;
    }

    /**
     * With a contact the title shows its name and UFMI; otherwise there is no name and the raw
     * address is shown.
     */
    protected void updateTitleWithContactInfo() {
        if (mContact != null) {
            setTitle(mContact.getName(), mContact.getUfmi());
        } else {
            setTitle(null, getAddress());
        }
    }

    @Override
    protected TopBarFragment newTopBarFragment() {
        TopBarFragment fragment = new TopBarFragment();
        // The title is set at once from the cached contact, then refreshed when the new lookup
        // finishes.
        updateTitleWithContactInfo();
        requestContactInfo();
        return fragment;
    }

    @Override
    protected boolean dial(DeviceInputEvent.Source event) {
        MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
        // Returns false when the service binder is unavailable; otherwise the result of the
        // service's PTT key handling for the current address.
        return mainServiceBinder != null
                && mainServiceBinder.processPttKeyEvent(0, isDedicatedOrAccessory(event),
                getAddress(), false);
    }

    protected void handleAddOrViewContact() {
        // Ask for permission to write contacts, then show the existing
        // contact or open an editor to add one.
        final IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            // If the container has been collected, nothing is requested and no activity opens.
            container.requestPermission(Manifest.permission.WRITE_CONTACTS,
                    102,
                    new PermissionRequestHandler() {
                        @Override
                        public void onPermissionGranted() {
                            // The contact is reloaded first so the choice between viewing and
                            // adding uses current data.
                            requestContactInfo(() -> {
                                Intent intent;
                                // Four cases: existing contact with a contacts app opens its
                                // lookup URI; without one, the in-app viewer gets the UFMI; no
                                // contact with a contacts app inserts or edits with the address as
                                // phone; without one, the in-app editor gets the address as both
                                // address and name.
                                if (mContact != null) {
                                    if (ContactUtils.hasContactApplication()) {
                                        intent = new Intent(Intent.ACTION_VIEW,
                                                mContact.getLookupUri());
                                    } else {
                                        AnalyticsWrapper.logShowContactOpenedAction(
                                                AnalyticsWrapper.ShowContactOpenedAction.TALK_GROUP);

                                        intent = new Intent(mContext, ShowContactActivity.class);
                                        intent.putExtra("address",
                                                mContact.getUfmi());
                                    }
                                } else {
                                    if (ContactUtils.hasContactApplication()) {
                                        intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                        intent.setType(
                                                ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, getAddress());
                                    } else {
                                        AnalyticsWrapper.logEditContactOpenedAction(
                                                AnalyticsWrapper.EditContactOpenedAction.TALK_GROUP);

                                        intent = new Intent(mContext, EditContactActivity.class);
                                        intent.putExtra("address",
                                                getAddress());
                                        intent.putExtra("name",
                                                getAddress());
                                    }
                                }
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even if
                                // mContext is not an Activity context.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            });
                        }

                        @Override
                        public void onPermissionDenied(boolean neverAsk) {
                            // An ordinary denial is silent; the error message appears only when
                            // neverAsk is true.
                            if (neverAsk) {
                                container.showErrorMessage(
                                        R.string.contacts_permission_denied);
                            }
                        }
                    });
        }
    }
}
