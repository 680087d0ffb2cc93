/*
 * Feeds a RecyclerView with conversation list items, turning each item into one of many event
 * views and handling touch-driven multi-selection through a shared ActionMode. setData copies
 * items and contacts out of a ConversationAdapterData snapshot and rebinds everything.
 * getItemViewType maps each item's type, plus its newest event's direction or control subtype, to
 * an AdapterViewType ordinal. onCreateViewHolder decodes that ordinal to build the matching view,
 * and onBindViewHolder binds it and installs touch listeners. The selected view list, its count
 * and the action mode are shared by updateSelected and clearSelection; the alert, full duplex and
 * live location views read a flag from the parent ConversationContentFragment.
 */
package com.motorola.ptt.conversation.ui;

import android.annotation.SuppressLint;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.event.ui.AlertBubbleView;
import com.motorola.ptt.conversation.event.ui.ContactBubbleView;
import com.motorola.ptt.conversation.event.ui.ControlView;
import com.motorola.ptt.conversation.event.ui.CrowdAliasChangedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdBubbleView;
import com.motorola.ptt.conversation.event.ui.CrowdCallJoinedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdDeletedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdUserAddedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdUserLeftControlView;
import com.motorola.ptt.conversation.event.ui.CrowdUserRemovedControlView;
import com.motorola.ptt.conversation.event.ui.EventView;
import com.motorola.ptt.conversation.event.ui.FileBubbleView;
import com.motorola.ptt.conversation.event.ui.FullDuplexBubbleView;
import com.motorola.ptt.conversation.event.ui.ImageBubbleView;
import com.motorola.ptt.conversation.event.ui.LiveLocationBubbleView;
import com.motorola.ptt.conversation.event.ui.LocationBubbleView;
import com.motorola.ptt.conversation.event.ui.MessageBubbleView;
import com.motorola.ptt.conversation.event.ui.PrivateBubbleView;
import com.motorola.ptt.conversation.event.ui.TalkgroupBubbleView;
import com.motorola.ptt.conversation.event.ui.TalkgroupControlView;
import com.motorola.ptt.conversation.event.ui.TimeSectionView;
import com.motorola.ptt.conversation.event.ui.VoiceNoteBubbleView;
import com.motorola.ptt.conversation.ui.ConversationListItem.AdapterEventType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Items are kept in display order, so an adapter position indexes straight into the item list and
 * the same position is valid for getItemId, getItemViewType and onBindViewHolder.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationItemViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();
    /**
     * Adapter-owned copy of the snapshot's items, refilled by setData; every position-based method
     * reads from here.
     */
    private final List<ConversationListItem> mConversationListItems = new ArrayList<>();
    /**
     * Holds the selected event views themselves, not items, and is handed to each view through
     * setSelectedItems so menu actions can see the whole selection.
     */
    private final List<EventView<ConversationListItem>> mSelectedItems = new ArrayList<>();
    /**
     * Kept in step with mSelectedItems by updateSelected; reaching zero ends the action mode, and
     * atLeastOneSelectedItem reads it.
     */
    private int mSelectedItemsCount = 0;
    /**
     * Contacts keyed by address, looked up by getContact; a miss falls back to a fresh Contact for
     * that address.
     */
    private final Map<String, Contact> mContactMap = new HashMap<>();
    /**
     * Last snapshot passed to setData; getContact reads its crowd and conversation and every bind
     * receives it, so setData must run before any bind.
     */
    private ConversationAdapterData mData;
    /**
     * One action mode shared by all selected views: created by the first selection and set to null
     * when the count drops to zero or clearSelection runs.
     */
    private ActionMode mActionMode;
    /**
     * Passed unchanged to every bind; setRecordingInfo replaces it and rebinds all rows.
     */
    private RecordingInfo mRecordingInfo = null;
    /**
     * Set only when the parent's runtime class is exactly ConversationContentFragment, because the
     * constructor compares classes with == rather than instanceof.
     */
    private ConversationContentFragment mCurrentFragment;

    /**
     * Two-level lookup from item type and event direction to view type; TIME and CONTROL items
     * have no entry because getItemViewType resolves them in their own cases.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<AdapterEventType, Map<ConversationEvent.EventDirection, AdapterViewType>> sAdapterTypes;

    static {
        // Built in temporary maps and wrapped once at the end, so the shared static table cannot
        // be changed after class loading.
        Map<AdapterEventType, Map<ConversationEvent.EventDirection, AdapterViewType>> tempEventDirectionMap = new HashMap<>();

        // Call, Incoming/Outgoing
        Map<ConversationEvent.EventDirection, AdapterViewType> tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.CALL_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.CALL_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.CALL, tempDirectionMap);

        // Alert, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.ALERT_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.ALERT_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.ALERT, tempDirectionMap);

        // Voice Note, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.VOICE_NOTE_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.VOICE_NOTE_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.VOICE_NOTE, tempDirectionMap);

        // Full Text Messaging
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.MESSAGE_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.MESSAGE_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.MESSAGE, tempDirectionMap);

        // Full Duplex
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.FULL_DUPLEX_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.FULL_DUPLEX_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.FULL_DUPLEX, tempDirectionMap);

        // Talkgroup, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.TALKGROUP_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.TALKGROUP_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.TALKGROUP_CALL, tempDirectionMap);

        // Crowd, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.CROWD_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.CROWD_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.CROWD, tempDirectionMap);

        // Location, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.LOCATION_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.LOCATION_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.LOCATION, tempDirectionMap);

        // LiveLocation, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.LIVE_LOCATION_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.LIVE_LOCATION_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.LIVE_LOCATION, tempDirectionMap);

        // Image, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.IMAGE_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.IMAGE_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.IMAGE, tempDirectionMap);

        // File, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.FILE_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.FILE_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.FILE, tempDirectionMap);

        // Contact, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.CONTACT_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.CONTACT_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.CONTACT, tempDirectionMap);

        // Auto Voice Notes, Incoming/Outgoing
        tempDirectionMap = new HashMap<>();
        tempDirectionMap.put(ConversationEvent.EventDirection.Incoming, AdapterViewType.AUTO_VOICE_NOTES_INCOMING);
        tempDirectionMap.put(ConversationEvent.EventDirection.Outgoing, AdapterViewType.AUTO_VOICE_NOTES_OUTGOING);
        tempEventDirectionMap.put(AdapterEventType.AUTO_VOICE_NOTES, tempDirectionMap);

        // The wrapper rejects writes; the inner direction maps are reachable only through it and
        // are only read.
        sAdapterTypes = Collections.unmodifiableMap(tempEventDirectionMap);
    }

    /**
     * Each constant's ordinal is the int view type handed to RecyclerView and decoded by
     * values()[viewType], so both sides stay consistent as long as every constant keeps a case in
     * onCreateViewHolder.
     */
    private enum AdapterViewType {
        //View object.
        CALL_INCOMING,
        CALL_OUTGOING,
        ALERT_INCOMING,
        ALERT_OUTGOING,
        VOICE_NOTE_INCOMING,
        VOICE_NOTE_OUTGOING,
        FULL_DUPLEX_INCOMING,
        FULL_DUPLEX_OUTGOING,
        TALKGROUP_INCOMING,
        TALKGROUP_OUTGOING,
        TALKGROUP_CONTROL,
        CROWD_INCOMING,
        CROWD_OUTGOING,
        LOCATION_INCOMING,
        LOCATION_OUTGOING,
        LIVE_LOCATION_INCOMING,
        LIVE_LOCATION_OUTGOING,
        IMAGE_INCOMING,
        IMAGE_OUTGOING,
        FILE_INCOMING,
        FILE_OUTGOING,
        CONTACT_INCOMING,
        CONTACT_OUTGOING,

        // Full text messaging.
        MESSAGE_INCOMING,
        MESSAGE_OUTGOING,

        // Control.
        CROWD_DELETED_CONTROL,
        CROWD_ALIAS_CHANGED_CONTROL,
        CROWD_USER_ADDED_CONTROL,
        CROWD_USER_REMOVED_CONTROL,
        CROWD_USER_LEFT_CONTROL,
        CROWD_JOINED_CONTROL,

        TIME_SECTION,
        AUTO_VOICE_NOTES_INCOMING,
        AUTO_VOICE_NOTES_OUTGOING
    }

    /**
     * Keeps a typed reference to the parent only for the views that need its mIsTargetWhitelisted
     * flag.
     */
    public ConversationAdapter(Fragment mParentFragment) {
        Class<?> clss = mParentFragment.getClass();
        if(clss == ConversationContentFragment.class)
            mCurrentFragment = (ConversationContentFragment) mParentFragment;
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's own id for this position rather than the position itself.
        return mConversationListItems.get(position).getId();
    }

    @Override
    public ConversationItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Reverses getItemViewType: MESSAGE with an Outgoing newest event gives ordinal 24, and
        // values()[24] is MESSAGE_OUTGOING, which builds a MessageBubbleView with the outgoing
        // flag true.
        AdapterViewType adapterViewType = AdapterViewType.values()[viewType];
        EventView<ConversationListItem> eventView;
        switch (adapterViewType) {
            case CALL_INCOMING:
            case CALL_OUTGOING:
                // The boolean argument tells the view whether to draw itself as an outgoing
                // bubble; most of the paired cases below follow the same pattern.
                eventView = new PrivateBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.CALL_OUTGOING);
                break;

            case ALERT_INCOMING:
            case ALERT_OUTGOING:
                // The third argument is the flag read from the parent fragment.
                eventView = new AlertBubbleView(viewGroup.getContext(),
                        adapterViewType == AdapterViewType.ALERT_OUTGOING, mCurrentFragment.mIsTargetWhitelisted);
                break;

            case MESSAGE_INCOMING:
                case MESSAGE_OUTGOING:
                    eventView = new MessageBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.MESSAGE_OUTGOING);
                    break;

            case VOICE_NOTE_INCOMING:
            case AUTO_VOICE_NOTES_INCOMING:
                case VOICE_NOTE_OUTGOING:
                case AUTO_VOICE_NOTES_OUTGOING:
                    // Manual and auto voice notes share one view class; it is outgoing when either
                    // outgoing constant matched, so AUTO_VOICE_NOTES_INCOMING gives false.
                    eventView = new VoiceNoteBubbleView(viewGroup.getContext(),
                            (adapterViewType == AdapterViewType.VOICE_NOTE_OUTGOING) ||
                                    (adapterViewType == AdapterViewType.AUTO_VOICE_NOTES_OUTGOING));
                    break;

            case FULL_DUPLEX_INCOMING:
            case FULL_DUPLEX_OUTGOING:
                eventView = new FullDuplexBubbleView(viewGroup.getContext(),
                       adapterViewType == AdapterViewType.FULL_DUPLEX_OUTGOING, mCurrentFragment.mIsTargetWhitelisted);
                break;

            case TALKGROUP_INCOMING:
            case TALKGROUP_OUTGOING:

                eventView = new TalkgroupBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.TALKGROUP_OUTGOING);
                break;

            case TALKGROUP_CONTROL:
                eventView = new TalkgroupControlView(viewGroup.getContext());
                break;

            case CROWD_INCOMING:
            case CROWD_OUTGOING:
                eventView = new CrowdBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.CROWD_OUTGOING);
                break;

            case CROWD_DELETED_CONTROL:
                eventView = new CrowdDeletedControlView(viewGroup.getContext());
                break;

            case CROWD_ALIAS_CHANGED_CONTROL:
                eventView = new CrowdAliasChangedControlView(viewGroup.getContext());
                break;

            case CROWD_USER_ADDED_CONTROL:
                eventView = new CrowdUserAddedControlView(viewGroup.getContext());
                break;

            case CROWD_USER_REMOVED_CONTROL:
                eventView = new CrowdUserRemovedControlView(viewGroup.getContext());
                break;

            case CROWD_USER_LEFT_CONTROL:
                eventView = new CrowdUserLeftControlView(viewGroup.getContext());
                break;

            case CROWD_JOINED_CONTROL:
                eventView = new CrowdCallJoinedControlView(viewGroup.getContext());
                break;

            case LOCATION_INCOMING:
            case LOCATION_OUTGOING:
                eventView = new LocationBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.LOCATION_OUTGOING);
                break;

            case LIVE_LOCATION_INCOMING:
            case LIVE_LOCATION_OUTGOING:
                eventView = new LiveLocationBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.LIVE_LOCATION_OUTGOING,
                        mCurrentFragment.mIsTargetWhitelisted);
                break;

            case IMAGE_INCOMING:
            case IMAGE_OUTGOING:
                eventView = new ImageBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.IMAGE_OUTGOING);
                break;

            case FILE_INCOMING:
            case FILE_OUTGOING:
                eventView = new FileBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.FILE_OUTGOING);
                break;

            case CONTACT_INCOMING:
            case CONTACT_OUTGOING:
                // The raw cast is what lets ContactBubbleView be assigned to the
                // EventView<ConversationListItem> variable.
                eventView = (EventView) new ContactBubbleView(viewGroup.getContext(), adapterViewType == AdapterViewType.CONTACT_OUTGOING);
                break;

            case TIME_SECTION:
                eventView = new TimeSectionView(viewGroup.getContext());
                break;

            default:
                // Logs and throws for any view type with no case here.
                OLog.e(TAG, "Unsupported view type.");
                throw new IllegalArgumentException("Unsupported view type:" + viewType);
        }

        // The event view itself becomes the holder's item view.
        return new ConversationItemViewHolder(eventView);
    }
    @Override
    public void onBindViewHolder(final ConversationItemViewHolder holder, int position) {
        ConversationListItem conversationListItem = mConversationListItems.get(position);
        // Resolved before binding because each bubble is drawn with the contact of its originator
        // or of the conversation target.
        final Contact contact = getContact(conversationListItem);

        View view = holder.itemView;
        EventView<ConversationListItem> eventView = holder.eventView;
        // Time sections and control rows are bound but get no touch listeners, so they can never
        // be selected or highlighted.
        boolean isSpecial = eventView instanceof TimeSectionView || eventView instanceof ControlView;

        // Every row receives the same snapshot and recording info, together with its own item and
        // contact.
        eventView.bind(mData, conversationListItem, contact, mRecordingInfo);

        if (!isSpecial) {
            // The root, the bubble and the retry child each get their own listeners and their own
            // long-click flag, so a press on any of them toggles selection of the same event view.
            setViewOnTouchListener(view, eventView);
            // Only layouts that contain a bubble child get the extra listener.
            if ((view.findViewById(R.id.bubble) != null)
                    && (((ConstraintLayout) view.findViewById(R.id.bubble)) != null)) {
                ConstraintLayout bubble = (ConstraintLayout) view.findViewById(R.id.bubble);
                setViewOnTouchListener(bubble, eventView);
            }
            // Only layouts that contain a retry child get the extra listener.
            if (view.findViewById(R.id.retry) != null) {
                View retry = view.findViewById(R.id.retry);
                setViewOnTouchListener(retry, eventView);
            }
        }

    }

    @NonNull
    private Contact getContact(@NonNull ConversationListItem conversationListItem) {
        // In a crowd conversation each event can come from a different member, so the newest
        // event's originator is used; otherwise the conversation's single address is used. For
        // example, a crowd event from an address missing from mContactMap yields a new Contact
        // built from that address.
        String origOrDestAddr;

        if (mData.getCrowd() != null) {
            origOrDestAddr = conversationListItem.getNewestConversationEvent().getOriginatorAddress();
        } else {
            origOrDestAddr = mData.getConversation().getAddress();
        }

        return mContactMap.get(origOrDestAddr) != null ? mContactMap.get(origOrDestAddr) : new Contact(origOrDestAddr);
    }

    @Override
    public void onViewRecycled(@NonNull ConversationItemViewHolder holder) {
        super.onViewRecycled(holder);
        // The position is NO_POSITION when the item is no longer in the adapter; state is saved
        // only while the holder still maps to an item.
        final int position = holder.getAdapterPosition();

        if (position != RecyclerView.NO_POSITION) {
            final ConversationListItem conversationListItem = mConversationListItems.get(position);
            // The view writes its state into the item's own bundle, so the state stays with the
            // item rather than with the reused view.
            holder.eventView.onSaveInstanceState(conversationListItem.getSaveStateBundle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        ConversationListItem conversationListItem = mConversationListItems.get(position);
        // The item type decides which branch resolves the view type: time rows, control rows, or a
        // direction lookup in sAdapterTypes.
        AdapterEventType adapterEventType = conversationListItem.getType();


        AdapterViewType viewType = null;
        switch (adapterEventType) {
            case TIME: {
                viewType = AdapterViewType.TIME_SECTION;
                break;
            }

            case CONTROL: {
                // Converts the newest event's subtype string by enum name.
                ConversationEvent.EventControlSubtype eventSubtype = ConversationEvent.EventControlSubtype.valueOf(conversationListItem.getNewestConversationEvent().getSubtype());
                viewType = (eventSubtype != null)
                        ? getControlViewType(eventSubtype)
                        : null;

                // Subtypes that getControlViewType has no case for are shown as talkgroup control
                // rows.
                if (viewType == null) {
                    viewType = AdapterViewType.TALKGROUP_CONTROL;
                }
                break;
            }

            default: {
                // An item type without an entry in sAdapterTypes makes requireNonNull throw
                // NullPointerException here.
                Map<ConversationEvent.EventDirection, AdapterViewType> eventDirections = Objects.requireNonNull(sAdapterTypes.get(adapterEventType));
                // Gives null when the newest event's direction is neither Incoming nor Outgoing.
                viewType = eventDirections.get(conversationListItem.getNewestConversationEvent().getDirection());
                break;
            }
        }

        // Returns the ordinal that onCreateViewHolder decodes, or NO_POSITION (-1) when no view
        // type was found.
        return viewType != null
                ? viewType.ordinal()
                : RecyclerView.NO_POSITION;
    }

    /**
     * Get control view type from correspondent event subtype.
     * @param eventControlSubtype - EventControlSubtype
     * @return - AdapterViewType
     */
    @Nullable
    private AdapterViewType getControlViewType(@NonNull ConversationEvent.EventControlSubtype eventControlSubtype) {
        AdapterViewType viewType = null;
        // Talkgroup joins and leaves share one view type; any subtype without a case leaves
        // viewType null.
        switch (eventControlSubtype) {
            case TalkgroupJoined:
            case TalkgroupLeft: {
                viewType = AdapterViewType.TALKGROUP_CONTROL;
                break;
            }

            case CrowdCallJoined: {
                viewType = AdapterViewType.CROWD_JOINED_CONTROL;
                break;
            }

            case CrowdCallLeft: {
                viewType = AdapterViewType.CROWD_USER_LEFT_CONTROL;
                break;
            }

            case CrowdCallUserAdded: {
                viewType = AdapterViewType.CROWD_USER_ADDED_CONTROL;
                break;
            }

            case CrowdCallUserRemoved: {
                viewType = AdapterViewType.CROWD_USER_REMOVED_CONTROL;
                break;
            }

            case CrowdCallDeleted: {
                viewType = AdapterViewType.CROWD_DELETED_CONTROL;
                break;
            }

            case CrowdCallAliasChanged: {
                viewType = AdapterViewType.CROWD_ALIAS_CHANGED_CONTROL;
                break;
            }
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        // Counts every item, including time section and control rows.
        return mConversationListItems.size();
    }

    public boolean atLeastOneSelectedItem() {
        return mSelectedItemsCount > 0;
    }

    public void updateSelected(final EventView<ConversationListItem> eventView, final boolean isLongClickEnabled) {

        // Toggles the view: a selected view is always deselected, and the last deselection
        // finishes the action mode and clears the shared reference.
        if (eventView.isSelected()) {
            eventView.setUnselected();
            mSelectedItems.remove(eventView);
            --mSelectedItemsCount;

            if (mSelectedItemsCount == 0) {
                eventView.disableActionMode(mActionMode);
                mActionMode = null;
            }
        } else if (isLongClickEnabled || atLeastOneSelectedItem()) {
            eventView.setSelected();
            mSelectedItems.add(eventView);
            // The view receives the current mode, or null for the first selection, and returns the
            // mode to share from then on.
            mActionMode = eventView.enableActionMode(mActionMode);
            ++mSelectedItemsCount;
        }

        // With 2 selected, the quantity string for 2 is formatted with 2 to set the title; the
        // view then gets the full selection list and sets up the menu.
        if (mActionMode != null) {
            String disclaimerText = eventView.getContext().getResources().getQuantityString(R.plurals.item_count_selected_menu, mSelectedItemsCount);

            String customText = String.format(disclaimerText, mSelectedItemsCount);
            mActionMode.setTitle(customText);

            eventView.setSelectedItems(mSelectedItems);
            eventView.setupCommonMenuItems(mActionMode.getMenu());
        }

        // Tells the view whether any selection exists, so it can change how it handles clicks
        // while selecting.
        eventView.setDisableClick(atLeastOneSelectedItem());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setViewOnTouchListener(final View viewObject, final EventView<ConversationListItem> eventView) {

        Boolean onLongClickFlag = false;
        // The flag is an AtomicBoolean because both lambdas must share one mutable value while
        // captured locals stay effectively final.
        final AtomicBoolean onLongClickHasTriggered = new AtomicBoolean(onLongClickFlag);

        // On DOWN the view is highlighted and the flag reset; on UP the highlight is cleared and
        // updateSelected receives whether a long press fired in between. Any other action,
        // including MOVE and CANCEL, only clears the highlight.
        viewObject.setOnTouchListener((view, event) -> {

            Boolean onTouchTrue = true;
            Boolean onTouchFalse = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //long click or touch event
                    eventView.setActivated(onTouchTrue);
                    onLongClickHasTriggered.set(onTouchFalse);
                    break;

                case MotionEvent.ACTION_UP:
                    eventView.setActivated(onTouchFalse);
                    updateSelected(eventView, onLongClickHasTriggered.get());
                    break;

                default:
                    eventView.setActivated(onTouchFalse);
                    break;
            }

            // Returning false leaves the event unconsumed, so the view's own handling still runs
            // and can detect the long press that sets the flag before UP.
            return false;
        });

        // Returning true consumes the long click, and marks the gesture so that the UP which
        // follows selects the view.
        viewObject.setOnLongClickListener(v -> {
            //long click event/value
            Boolean onLongClickTrue = true;
            onLongClickHasTriggered.set(onLongClickTrue);

            return onLongClickHasTriggered.get();
        });
    }

    public void setData(ConversationAdapterData data) {
        // The snapshot is kept for getContact and bind, but its items and contacts are copied into
        // the adapter's own collections, so changes to the snapshot's list or map show only after
        // the next setData.
        mData = data;
        mConversationListItems.clear();
        mConversationListItems.addAll(mData.getConversationListItems());
        mContactMap.clear();
        mContactMap.putAll(mData.getContactMap());
        // Not efficient since it causes full re-binding of objects.
        notifyDataSetChanged();
    }

    public void setRecordingInfo(RecordingInfo status) {
        // A full rebind is used so that every bound row gets the new recording info.
        mRecordingInfo = status;
        notifyDataSetChanged();
    }
    public ConversationListItem getConversationItem(int index) {
        return mConversationListItems.get(index);
    }

    public void clearSelection() {
        // Resets the shared selection state directly; the action mode reference is dropped without
        // calling disableActionMode.
        mActionMode = null;
        mSelectedItemsCount = 0;

        // Null entries are skipped; each remaining view is visually deselected before the list is
        // emptied.
        for (EventView<ConversationListItem> eventView : mSelectedItems) {
            if (eventView != null) {
                eventView.setUnselected();
            }
        }

        mSelectedItems.clear();
        // Rebinds all rows so that recycled views reflect the cleared selection.
        notifyDataSetChanged();
    }
}
