/*
 * Base view for one conversation list row, typed by its list item, which also acts as the
 * contextual action mode callback for multi-selection. Subclasses fill the row in bind, and the
 * caller hands in the shared selection with setSelectedItems. setupCommonMenuItems reads that
 * selection to decide which contextual actions are visible, and warns once when the selection
 * grows past the forwarding limit held in default shared preferences. Choosing delete asks for
 * confirmation, deletes every event of every selected row on a background task, and then finishes
 * the action mode.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.ArrayList;
import java.util.List;

public abstract class EventView<T extends ConversationListItem> extends RelativeLayout
        implements ActionMode.Callback {
    private static final String TAG = EventView.class.getSimpleName();

    /**
     * Adapter state whose selection data is cleared when the action mode is destroyed.
     */
    protected ConversationAdapterData mAdapterData;
    protected boolean mDisableClick = false;
    protected T mListItem;
    /**
     * Assigned on the first action item click. Both dialog buttons and the delete task call finish
     * on it, so it must be set before askToDeleteConversationEvents runs.
     */
    protected ActionMode mMode;

    /**
     * Assigned by getForwardingLimit and read by checkForwardingLimit and the limit toast. In
     * checkForwardingLimit the limit is read first, so this field is assigned by the time it is
     * tested.
     */
    private Context mContext;
    /**
     * Rows currently selected, supplied by the caller. When it is null, nothing is counted and
     * copy, forward and info stay hidden.
     */
    protected List<EventView<ConversationListItem>> mSelectedItems;
    /**
     * Static, so it is shared by all event views. It holds the selection size from the last menu
     * setup, which lets the limit warning fire when the selection grows to the limit plus one but
     * not when it shrinks back.
     */
    protected static int mPreviousSelectedItemsCount;

    public EventView(Context context) {
        super(context);
    }

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void bind(ConversationAdapterData data,
                              T conversationListItem,
                              Contact contact,
                              RecordingInfo recordingInfo);

    public void setUnselected() {
        setSelected(false);
    }

    public boolean setSelected() {
        setSelected(true);
        return true;
    }

    public void onSaveInstanceState(Bundle bundle) {
        // default implementation does nothing.
    }

    /**
     * Starts a new action mode with this view as its callback only when none is active. Otherwise
     * it returns the existing mode, so callers keep a single mode.
     */
    public ActionMode enableActionMode(final ActionMode actionMode) {
        return actionMode == null ? startActionMode(this) : actionMode;
    }

    public void disableActionMode(final ActionMode actionMode) {
        if (actionMode != null) {
            actionMode.finish();
        }
    }


    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        final MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.conversation_contextual_menu, menu);
        setupCommonMenuItems(menu);
        return true;
    }

    /**
     * Returning false tells the framework that the menu was not changed.
     */
    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Items other than delete are left unhandled by returning false.
     */
    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        mMode = mode;
        switch (item.getItemId()) {
            case R.id.menu_conversation_delete:
                askToDeleteConversationEvents();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Runs whenever the mode ends, including after finish is called from the delete dialog or
     * task, so selection never outlives the mode.
     */
    @Override public void onDestroyActionMode(ActionMode mode) {
        if (mAdapterData != null) {
            mAdapterData.clearSelectionData();
        }
    }

    public void setupCopyMenuItem(
            final Menu menu, final boolean visible) {
        menu.findItem(R.id.menu_conversation_copy).setVisible(visible);
    }

    public void setupForwardMenuItem(
            final Menu menu, final boolean visible) {
        menu.findItem(R.id.menu_conversation_forward).setVisible(visible);
    }

    public void setupInfoMenuItem(
            final Menu menu, final boolean visible) {
        menu.findItem(R.id.menu_conversation_info).setVisible(visible);
    }

    public void setupDeleteMenuItem(
            final Menu menu, final boolean visible) {
        menu.findItem(R.id.menu_conversation_delete).setVisible(visible);
    }

    /**
     * Delete is always made visible; the other three items follow their flags.
     */
    public void setupCommonMenuItems(
            final Menu menu, final boolean copy, final boolean forward, final boolean info) {
        setupCopyMenuItem(menu, copy);
        setupForwardMenuItem(menu, forward);
        setupInfoMenuItem(menu, info);
        setupDeleteMenuItem(menu, true);
    }

    /**
     * Counts the selected bubble rows that allow each action. An action appears only when every
     * selected row allows it, so selecting any non-bubble row hides copy, forward and info.
     */
    public void setupCommonMenuItems(final Menu menu) {

        boolean info = false;
        boolean copy = false;
        boolean forward = false;

        int copyCount = 0;
        int forwardCount= 0;
        int infoCount = 0;
        int totalCount = 0;

        if (mSelectedItems != null) {
            for (EventView<ConversationListItem> item : mSelectedItems) {
                if (item instanceof BubbleView) {
                    BubbleView bubbleView = (BubbleView) item;
                    if (ConversationEventUtils.isMessageType(bubbleView.mListItem)) {
                        copyCount++;
                    }

                    if (bubbleView.canForward()) {
                        forwardCount++;
                    }

                    // Info qualifies for outgoing bubbles in a crowd and for call bubbles.
                    boolean isGroupMsgOutgoing = (bubbleView.mCrowd != null) && (bubbleView.mIsOutgoing);
                    boolean isCallBubbleView = bubbleView instanceof CallBubbleView;
                    if (isGroupMsgOutgoing || isCallBubbleView) {
                        infoCount++;
                    }
                }
            }

            totalCount = mSelectedItems.size();

            // This must run before mPreviousSelectedItemsCount is updated, because the check
            // compares against the previous count.
            if (checkForwardingLimit(totalCount, forwardCount)) {
                showForwardingLimitMessageExceeded();
            }
            mPreviousSelectedItemsCount = totalCount;

            copy = (copyCount == totalCount);
            // With a limit of 10, growing from 10 to 11 forwardable items shows the toast and
            // hides forward. Dropping back to 10 shows forward again without a toast.
            forward = (forwardCount == totalCount) && totalCount <= getForwardingLimit();
            // Info needs exactly one selected row, and that row must qualify.
            info = (infoCount == totalCount) && infoCount == 1;
        }
        setupCommonMenuItems(menu, copy, forward, info);
    }


    public void setSelectedItems(final List<EventView<ConversationListItem>> items) {
        mSelectedItems = items;
    }

    public List<EventView<ConversationListItem>> getSelectedItems() {
        return mSelectedItems;
    }

    public void setDisableClick(boolean disableClick) {
        mDisableClick = disableClick;
    }

    /**
     * Reads the maximum from default shared preferences, with
     * ContentManager.DEFAULT_MAX_FILE_COUNT when the key is unset and 10 when the view has no
     * context.
     */
    private int getForwardingLimit() {
        mContext = getContext();

        if (mContext != null) {
            SharedPreferences preferences
                    = PreferenceManager.getDefaultSharedPreferences(mContext);
            return preferences.getInt("preference_max_file_count", ContentManager.DEFAULT_MAX_FILE_COUNT);
        }

        return 10;
    }

    /**
     * True only on the step to exactly one item over the limit with every item forwardable.
     * Selecting a twelfth item against a limit of 10 therefore does not repeat the warning.
     */
    private boolean checkForwardingLimit(final int selectedCount,
                                         final int forwardCounter) {
        return getForwardingLimit() + 1 == selectedCount
                && forwardCounter == selectedCount
                && mContext != null
                && mPreviousSelectedItemsCount < selectedCount;
    }

    /**
     * The plural form and the number shown both come from the forwarding limit.
     */
    private void showForwardingLimitMessageExceeded() {
        Context context = mContext;
        String message = context.getResources().getQuantityString(
                R.plurals.item_forwarded_limit_exceeded_message, getForwardingLimit(),
                getForwardingLimit());
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Collects every event grouped in each selected row, not only the newest one, before deleting.
     */
    private void askToDeleteConversationEvents() {
        final Context context = getContext();

        new androidx.appcompat.app.AlertDialog.Builder(context)
            .setMessage(R.string.conversation_single_item_delete_confirm)
            .setPositiveButton(R.string.delete_entry,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog,
                                                  final int which) {
                        new AsyncTaskWrapper<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(final Void... params) {
                                try {
                                    if (mSelectedItems != null) {
                                        List<ConversationEvent> events = new ArrayList<>();
                                        for (EventView eventView : mSelectedItems) {
                                            events.addAll(eventView.mListItem.getEvents());
                                        }
                                        new ConversationEventDAO()
                                                .deleteEvents(context, events);
                                    }
                                } catch (RemoteException | OperationApplicationException e) {
                                    OLog.e(TAG, "Error deleting bubble.", e);
                                    return true;
                                }

                                return false;
                            }

                            @Override
                            protected void onPostExecute(final Boolean failed) {
                                super.onPostExecute(failed);

                                // Finishing the mode triggers onDestroyActionMode, which clears
                                // the adapter's selection.
                                mMode.finish();

                                if (failed) {
                                    Toast.makeText(context, R.string.item_delete_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute();
                    }
                })
            .setNegativeButton(R.string.cancel_label,
                    (dialog, which) -> mMode.finish())
                .show();
    }

}
