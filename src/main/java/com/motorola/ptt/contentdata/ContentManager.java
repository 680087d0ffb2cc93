/*
 * Coordinates chat content (text messages, voice notes, images, files, contacts, locations and
 * live locations) between the local conversation database and the dispatch XMPP connection. One
 * lazily created instance runs as a Handler on its own HandlerThread. It receives content
 * indications, status reports and live-location updates from the dispatch commands interface and
 * hands each to a short-lived worker thread. Outgoing content is first stored as a Pending event,
 * then sent directly or through a ContentUploader; incoming media is fetched through a
 * ContentDownloader, image thumbnail first. Active transfers sit in a map keyed by event id, and
 * the listener callbacks move each event's status and drop finished or failed transfers.
 */
package com.motorola.ptt.contentdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.call.CallUtils;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contentdata.exception.InvalidPayloadException;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventType;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.conversation.LocationDAO;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.conversation.MediaDAO;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.settings.ContentTransferSettings;
import com.motorola.ptt.util.FileUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.motorola.ptt.vn.VoiceNoteUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extends Handler so the dispatch layer can post content events to it as Messages, and implements
 * ContentTransferListener so every uploader and downloader it creates reports back to this same
 * instance.
 */
public class ContentManager extends Handler implements ContentTransferListener {

    private static final String TAG = ContentManager.class.getSimpleName();

    /**
     * Message codes used as the what value when registering in getInstance; handleMessage switches
     * on them, so each must stay distinct and match the registration it belongs to.
     */
    private static final int CONTENT_INDICATION = 0;
    private static final int CONTENT_STATUS = 1;
    private static final int CONTENT_UPDATE_LIVE_LOCATION = 2;

    public static final int DEFAULT_MAX_FILE_COUNT = 10;
    public static final int DEFAULT_MAX_FILE_SIZE = 10485760;

    /**
     * Set only by getInstance, and stays null for as long as no dispatch phone is available.
     */
    private static ContentManager sInstance;

    /**
     * Active uploads and downloads keyed by ConversationEvent id. uploadContent and
     * downloadContent add entries, and onTransferFinished and onTransferFailed remove them. A
     * pause or abort leaves the entry in place, and uploadContent replaces a paused uploader with
     * a new one. setProgressListener and pauseTransfer only reach transfers that are still in
     * here.
     */
    private final LongSparseArray<ContentTransfer> mContentTransferMap =
            new LongSparseArray<>();
    /**
     * Unsent message text per conversation address, held in memory only, so drafts do not survive
     * the process.
     */
    private final Map<String, String> mDraftMessagesMap =
            new HashMap<>();

    /**
     * Private so that instances come only from getInstance, which supplies the looper of the
     * dedicated content thread.
     */
    private ContentManager(Looper looper) {
        super(looper);

        // Runs once, when the singleton is built, on whichever thread first calls getInstance
        // rather than on the handler thread.
        new MediaMover().moveMedia();
    }

    /**
     * Returns null when the dispatch phone is not available yet. Nothing is cached in that case,
     * so a later call tries again and builds the instance once the phone exists. The three
     * registrations are made only on the call that creates the instance.
     */
    public static ContentManager getInstance() {
        if (sInstance == null) {
            IdenDispatchPhone dispatchPhone =
                    (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

            if (dispatchPhone == null) {
                OLog.w(TAG, "DispatchPhone returned null");
                return null;
            }

            // The thread must be started before getLooper is called, because
            // HandlerThread.getLooper returns null for a thread that has not started; started
            // first, it waits until the looper is ready.
            HandlerThread handlerThread = new HandlerThread("ContentMessageThread");
            handlerThread.start();
            sInstance = new ContentManager(handlerThread.getLooper());

            // Registers the three message codes with the OMICRON commands interface, so content,
            // status and live-location updates arrive as Messages on the content thread.
            dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForContent(sInstance, CONTENT_INDICATION, null);
            dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForContentStatus(sInstance, CONTENT_STATUS, null);
            dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForUpdateLiveLocation(sInstance, CONTENT_UPDATE_LIVE_LOCATION, null);
        }

        return sInstance;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Each registered callback wraps its payload in an AsyncResult. The cast of ar.result in
        // each case depends on the payload type the dispatch layer sends for that code. The called
        // methods do their work on new threads, leaving this handler free for the next message.
        AsyncResult ar = (AsyncResult) msg.obj;

        switch (msg.what) {
            case CONTENT_INDICATION:
                OLog.v(TAG, "CONTENT_INDICATION");
                notifyIncomingContent((AbstractContentRemoteData) ar.result);
                break;
            case CONTENT_STATUS:
                OLog.v(TAG, "CONTENT_STATUS");
                handleContentStatus((ContentStatusData) ar.result);
                break;
            case CONTENT_UPDATE_LIVE_LOCATION:
                OLog.v(TAG, "CONTENT_UPDATE_LIVE_LOCATION");
                handleUpdateContentLiveLocation((AbstractContentRemoteData) ar.result);
                break;
            default:
                break;
        }
    }

    /**
     * Public entry point for sharing a fixed location. The event is stored first with Pending
     * status and the current time, and is sent only if the database insert succeeded.
     */
    public void sendLocation(final double latitude,
                             final double longitude,
                             final String address,
                             final boolean isForwarded) {
        // Outgoing locations get an empty remote id and a null originator; insertLocationOnDb
        // returns null when the row was not added, which skips the send.
        ConversationEvent conversationEvent = insertLocationOnDb(address, null, "",
                latitude, longitude, ConversationEvent.EventDirection.Outgoing,
                EventStatus.Status.Pending,
                System.currentTimeMillis(),
                isForwarded);
        if (conversationEvent != null) {
            sendLocation(conversationEvent, address);
        }
    }

    /**
     * Shared by the public send and by transferPendingContent, so it works from the stored event's
     * LocationInfo rather than from raw coordinates.
     */
    private void sendLocation(ConversationEvent conversationEvent, String address) {
        IdenDispatchPhone dispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        LocationInfo loc = conversationEvent.getLocation();

        // If XMPP is down or the event has no location, nothing is sent and the stored status
        // stays as it was, which leaves the event for a later transferPendingContent pass.
        if (dispatchPhone.isXmppConnected() &&
                loc != null) {
            final String dispatchId = dispatchPhone.getDispatchId();

            try {
                // The Location is built only to carry the stored latitude and longitude into the
                // request data; no other field is set.
                Location location = new Location("com.motorola.ptt");
                location.setLatitude(loc.getLatitude());
                location.setLongitude(loc.getLongitude());

                final LocationContentRequestData contentRequestData =
                        new LocationContentRequestData(DispatchNumberUtils.getJidFromUfmi(dispatchId),
                                address,
                                location);

                OLog.v(TAG, "Sending location");
                contentRequestData.setForwarded(conversationEvent.isForwarded());
                // uploadContent registers the transfer, marks the event Transferring and starts
                // the uploader, unless a non-paused transfer for this event already exists.
                uploadContent(conversationEvent, contentRequestData);
            } catch (InvalidUserException | InvalidPayloadException e) {
                OLog.e(TAG, "Fail to create LocationContentRequestData", e);
            }
        }
    }

    /**
     * Stores an outgoing image event with Pending status, zero duration and no streamed count,
     * then tries to send it; the insert helper returns the event whether or not the database add
     * succeeded.
     */
    public void sendImage(final Uri imageUri, final String address, final boolean isForwarded) {
        ConversationEvent conversationEvent =
                insertOutgoingContentOnDb(address,
                        imageUri.toString(),
                        EventMediaSubtype.Image,
                        0,
                        EventStatus.Status.Pending,
                        0L,
                        isForwarded,
                        false);
        if (conversationEvent != null) {
            sendImage(conversationEvent, address);
        }
    }

    /**
     * Shared by the public send, sendContent and transferPendingContent; it sends only while XMPP
     * is connected and the event has remote media.
     */
    private void sendImage(ConversationEvent conversationEvent, String address) {
        IdenDispatchPhone dispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        RemoteMedia media = conversationEvent.getRemoteMedia();

        if (dispatchPhone.isXmppConnected() &&
                media != null) {
            final String dispatchId = dispatchPhone.getDispatchId();

            // With inJustDecodeBounds set, BitmapFactory reads only the image size and allocates
            // no pixels. If decoding fails, outWidth and outHeight are left at -1 and passed on as
            // they are.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(media.getPath(), bitmapOptions);

            try {
                final ImageContentRequestData contentRequestData =
                        new ImageContentRequestData(DispatchNumberUtils.getJidFromUfmi(dispatchId),
                                address,
                                media,
                                bitmapOptions.outWidth,
                                bitmapOptions.outHeight);

                OLog.v(TAG, "Sending image");
                contentRequestData.setForwarded(conversationEvent.isForwarded());
                uploadContent(conversationEvent, contentRequestData);
            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create ImageContentRequestData", e);
            }
        }
    }

    /**
     * Same store-then-send flow as sendImage, with the File subtype.
     */
    public void sendFile(final Uri fileUri, final String address, final boolean isForwarded) {
        ConversationEvent conversationEvent = insertOutgoingContentOnDb(address,
                fileUri.toString(), EventMediaSubtype.File,
                0, EventStatus.Status.Pending, 0L, isForwarded, false);
        if (conversationEvent != null) {
            sendFile(conversationEvent, address);
        }
    }

    /**
     * Builds the request from the media URI, so the file is read at upload time from wherever the
     * stored path points.
     */
    private void sendFile(ConversationEvent conversationEvent, String address) {
        IdenDispatchPhone dispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        RemoteMedia media = conversationEvent.getRemoteMedia();

        if (dispatchPhone.isXmppConnected() &&
                media != null) {
            final String dispatchId = dispatchPhone.getDispatchId();
            try {
                final FileContentRequestData contentRequestData =
                        new FileContentRequestData(DispatchNumberUtils.getJidFromUfmi(dispatchId),
                                address,
                                media.getPathUri());
                // If the media already carries a remote id, the request reuses it as its content
                // id instead of leaving the id unset.
                String contentId = media.getRemoteId();
                if (!TextUtils.isEmpty(contentId)) {
                    contentRequestData.setContentId(contentId);
                }

                OLog.v(TAG, "Sending file");
                contentRequestData.setForwarded(conversationEvent.isForwarded());
                uploadContent(conversationEvent, contentRequestData);
            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create FileContentRequestData", e);
            }
        }
    }

    /**
     * Same store-then-send flow as sendFile; the vCard URI is stored as the media path with the
     * Contact subtype.
     */
    public void sendContact(final Uri vCardUri, final String address, final boolean isForwarded) {
        ConversationEvent conversationEvent = insertOutgoingContentOnDb(address,
                vCardUri.toString(), EventMediaSubtype.Contact,
                0, EventStatus.Status.Pending, 0L, isForwarded, false);
        if (conversationEvent != null) {
            sendContact(conversationEvent, address);
        }
    }

    /**
     * Mirrors sendFile, including the reuse of an existing remote id, but builds
     * ContactContentRequestData.
     */
    private void sendContact(ConversationEvent conversationEvent, String address) {
        IdenDispatchPhone dispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        RemoteMedia media = conversationEvent.getRemoteMedia();

        if (dispatchPhone.isXmppConnected() &&
                media != null) {
            final String dispatchId = dispatchPhone.getDispatchId();
            try {
                final ContactContentRequestData contentRequestData =
                        new ContactContentRequestData(DispatchNumberUtils.getJidFromUfmi(dispatchId),
                                address,
                                media.getPathUri());
                String contentId = media.getRemoteId();
                if (!TextUtils.isEmpty(contentId)) {
                    contentRequestData.setContentId(contentId);
                }

                OLog.v(TAG, "Sending contact");
                contentRequestData.setForwarded(conversationEvent.isForwarded());
                uploadContent(conversationEvent, contentRequestData);
            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create ContactContentRequestData", e);
            }
        }
    }

    /**
     * Text messages get a locally generated id before they are stored. Media gets its remote id
     * from the transfer instead, in onTransferStarted or onTransferFinished.
     */
    public void sendMessage(final String message,
                            final String address,
                            final boolean isForwarded) {
        // The message text goes into the media row and the generated id is stored as its remote
        // id, which the private sendMessage then sends as the message id.
        ConversationEvent conversationEvent = insertMessageOnDb(address,
                null,
                message,
                generateBase64Uuid(),
                ConversationEvent.EventDirection.Outgoing,
                EventStatus.Status.Pending,
                System.currentTimeMillis(),
                isForwarded);

        if (conversationEvent != null) {
            sendMessage(conversationEvent, address);
        }
    }

    /**
     * Messages bypass uploadContent and the transfer map: the text goes out directly through
     * sendOmicronMessage, and this method sets the final status itself.
     */
    private void sendMessage(final ConversationEvent conversationEvent, final String address) {
        Context context = MainApp.getInstance().getApplicationContext();
        // Starts at Pending, so a missing media row or a disconnected XMPP session writes Pending
        // and leaves the event to transferPendingContent.
        EventStatus.Status status = EventStatus.Status.Pending;

        RemoteMedia media = conversationEvent.getRemoteMedia();
        if (media != null) {
            IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp.getInstance()
                    .getIpDispatch();
            if (dispatchPhone.isXmppConnected()) {
                OLog.v(TAG, "Sending chat message");
                OmicronMessageRequestData dataMessage =
                        new OmicronMessageRequestData(media.getRemoteId());
                dataMessage.setOriginatorJid(DispatchNumberUtils.getJidFromUfmi(
                        dispatchPhone.getDispatchId()));
                dataMessage.setTargetAddress(address);
                dataMessage.setMessage(media.getText());
                dataMessage.setForwarded(conversationEvent.isForwarded());

                dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                        .sendOmicronMessage(dataMessage);

                // Transferring is written as soon as the message is handed to the commands
                // interface; a later CONTENT_STATUS report, applied through handleContentStatus,
                // moves it on.
                status = EventStatus.Status.Transferring;
            }
        } else {
            OLog.v(TAG, "Not sending chat message because it's offline");
        }

        // The status is written on every path, including when nothing was sent.
        EventStatusDAO eventStatusDAO = new EventStatusDAO();
        eventStatusDAO.updateStatus(context, conversationEvent, status);
    }

    /**
     * Stores an outgoing live-location event stamped with the current time, using the coordinates,
     * duration, last-update time and session number of the given LiveLocation, and sends it if the
     * insert succeeded.
     */
    public void sendLiveLocation(String address, String originator, LiveLocation liveLocation) {
        ConversationEvent conversationEvent = insertLiveLocationOnDb(address,
                originator,
                liveLocation.getLatitude(),
                liveLocation.getLongitude(),
                liveLocation.getDuration(),
                ConversationEvent.EventDirection.Outgoing,
                EventStatus.Status.Pending,
                System.currentTimeMillis(),
                liveLocation.getLastUpdated(),
                liveLocation.getSessionNumber());

        if (conversationEvent != null) {
            sendLiveLocation(conversationEvent, address);
        }
    }

    /**
     * Sends a start-location IQ and schedules the alarm that ends sharing; like sendMessage, it
     * writes Pending or Transferring itself instead of going through uploadContent.
     */
    private void sendLiveLocation(ConversationEvent conversationEvent, String address) {
        EventStatus.Status status = EventStatus.Status.Pending;

        LiveLocation liveLocation = conversationEvent.getLiveLocation();
        if (liveLocation != null) {
            IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp
                    .getInstance()
                    .getIpDispatch();
            // Copies the event's stored live-location id into the LiveLocation so both the IQ id
            // and the alarm use the id from the database.
            liveLocation.setLiveLocationId(conversationEvent.getLiveLocationId());
            if (dispatchPhone.isXmppConnected()) {
                OLog.v(TAG, "Sending LiveLocation IQ");

                // Double-to-string concatenation: latitude 12.5 and longitude -3.25 give
                // "12.5,-3.25".
                String location =
                        liveLocation.getLatitude() + "," + liveLocation.getLongitude();
                StartLocationIq startLocationIq = new StartLocationIq();
                startLocationIq.setLocation(location);
                startLocationIq.setDuration(liveLocation.getDuration());

                // A crowd address is sent as the crowd id; any other address is treated as a UFMI
                // and turned into a JID for the target.
                if (PttUtils.isValidCrowdAddress(address)) {
                    startLocationIq.setCrowdId(address);
                } else {
                    startLocationIq.setTarget(DispatchNumberUtils.getJidFromUfmi(address));
                }

                startLocationIq.setId(liveLocation.getLiveLocationId());
                startLocationIq.setSid(liveLocation.getSessionNumber());

                dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                        .sendStartLocationIq(startLocationIq);

                // The alarm is keyed by the int value of the id, so without an id no alarm is set
                // and nothing here ends the session.
                if (liveLocation.getLiveLocationId() != null) {
                    setLiveLocationAlarm(liveLocation.getLiveLocationId().intValue(),
                            liveLocation.getDuration());
                }

                status = EventStatus.Status.Transferring;
            }
        } else {
            OLog.v(TAG, "Not sending Live Location because it's offline");
        }

        EventStatusDAO eventStatusDAO = new EventStatusDAO();
        eventStatusDAO.updateStatus(MainApp.getInstance(), conversationEvent, status);
    }

    /**
     * Has no effect when no transfer for the event is in the map, for example before it starts or
     * after it has finished or failed.
     */
    public void setProgressListener(long eventId, ContentProgressListener listener) {
        ContentTransfer contentTransfer = mContentTransferMap.get(eventId);
        if (contentTransfer != null) {
            contentTransfer.setProgressListener(listener);
        }
    }

    /**
     * Maps the content type to the event type it is stored under and looks for an existing event
     * with the same content id. MESSAGE, CONTACT and any other unmapped type are never looked up,
     * so they always count as new. An IMAGE whose id is already stored returns false.
     */
    private boolean isNewEvent(AbstractContentRemoteData abstractContentRemoteData) {
        Context context = MainApp.getInstance().getApplicationContext();
        ConversationEvent event = null;

        EventType eventType;
        switch (abstractContentRemoteData.getType()) {
            case VOICE_NOTE_OPUS:
            case VOICE_NOTE_VSELP:
            case FILE:
            case IMAGE:
                eventType = EventType.Media;
                break;
            case LOCATION:
                eventType = EventType.Location;
                break;
            case LIVE_LOCATION:
                eventType = EventType.LiveLocation;
                break;
            default:
                eventType = null;
        }

        if (eventType != null) {
            ConversationEventDAO eventDAO = new ConversationEventDAO();
            event = eventDAO.getContentEvent(context, abstractContentRemoteData.getId(), eventType);
        }

        return eventType == null || event == null;
    }

    /**
     * Runs on a new thread so database work and downloads stay off the handler thread. The
     * sender's capabilities are updated even for duplicates, and only content whose id is not
     * stored yet is dispatched.
     */
    private void notifyIncomingContent(final AbstractContentRemoteData abstractContentRemoteData) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Receiving content of a type is taken as proof that the sender supports it; see
                // updateTargetCapabilities.
                updateTargetCapabilities(abstractContentRemoteData.getOriginator(),
                        abstractContentRemoteData.getType());

                if (isNewEvent(abstractContentRemoteData)) {
                    switch (abstractContentRemoteData.getType()) {
                        case VOICE_NOTE_OPUS:
                        case VOICE_NOTE_VSELP:
                            onVoiceNoteReceived((VoiceNoteRemoteData) abstractContentRemoteData);
                            break;
                        case FILE:
                            onFileReceived((FileContentRemoteData) abstractContentRemoteData);
                            break;
                        case IMAGE:
                            onImageReceived((ImageContentRemoteData) abstractContentRemoteData);
                            break;
                        case LOCATION:
                            onLocationReceived((LocationContentRemoteData) abstractContentRemoteData);
                            break;
                        case LIVE_LOCATION:
                            onLiveLocationReceived((LiveLocationContentRemoteData) abstractContentRemoteData);
                            break;
                        case MESSAGE:
                            onMessageReceived((OmicronMessageRemoteData) abstractContentRemoteData);
                            break;
                        case CONTACT:
                            onContactReceived((ContactContentRemoteData) abstractContentRemoteData);
                            break;
                        default:
                    }
                } else {
                    // Duplicates are dropped without any local change; only a Crashlytics log line
                    // records them.
                    FirebaseCrashlytics.getInstance().log("The user received more than 1 event with the same contentID");
                }
            }
        });
        t.start();
    }

    /**
     * Handles live-location updates on a new thread. Only a LIVE_LOCATION payload whose id has no
     * stored live-location event is applied.
     */
    private void handleUpdateContentLiveLocation(final AbstractContentRemoteData abstractContentRemoteData) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                LiveLocationContentRemoteData liveLocationContentRemoteData =
                        (LiveLocationContentRemoteData) abstractContentRemoteData;

                // An ended session does not update the sender's capabilities; any other update
                // does, as in notifyIncomingContent.
                if (!liveLocationContentRemoteData.getEnded()) {
                    updateTargetCapabilities(abstractContentRemoteData.getOriginator(),
                            abstractContentRemoteData.getType());
                }

                if (isNewEvent(abstractContentRemoteData)) {
                    if (abstractContentRemoteData.getType() == ContentTypes.LIVE_LOCATION) {
                        onUpdateLiveLocationReceived((LiveLocationContentRemoteData) abstractContentRemoteData);
                    } else {
                        OLog.v(TAG, "This content can't be updated.");
                    }
                } else {
                    FirebaseCrashlytics.getInstance().log("The user received more than 1 event with the same contentID");
                }
            }
        });
        t.start();
    }

    /**
     * Finds the event a server status report refers to and applies the status and recipient UFMI
     * to it on a new thread. Text messages and contacts are looked up as Media events here, unlike
     * in isNewEvent.
     */
    private void handleContentStatus(final ContentStatusData status) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = MainApp.getInstance().getApplicationContext();
                ConversationEventDAO eventDAO = new ConversationEventDAO();
                ConversationEvent event = null;

                switch (status.getType()) {
                    case VOICE_NOTE_OPUS:
                    case VOICE_NOTE_VSELP:
                    case FILE:
                    case IMAGE:
                    case MESSAGE:
                    case CONTACT:
                        event = eventDAO.getContentEvent(context, status.getId(), EventType.Media);
                        break;
                    case LOCATION:
                        event = eventDAO.getContentEvent(context, status.getId(), EventType.Location);
                        break;
                    case LIVE_LOCATION:
                        String contentID;

                        // A live-location status may come without a content id; the event is then
                        // found through the live-location id stored for that session and recipient
                        // UFMI, turned into a string.
                        if (status.getId() != null) {
                            contentID = status.getId();
                        } else {
                            contentID = String.valueOf(eventDAO.getLiveLocationId(
                                    context,
                                    status.getLiveLocationSession(),
                                    status.getAddressUfmi()
                            ));
                        }

                        event = eventDAO.getContentEvent(
                                context, contentID, EventType.LiveLocation
                        );
                        break;
                    default:
                }

                // A report for an unknown event is ignored.
                if (event != null) {
                    EventStatusDAO eventStatusDAO = new EventStatusDAO();
                    // Converts the server receive time to the local clock, as
                    // getEventStatusTimestamp shows.
                    long timestamp = getEventStatusTimestamp(status);
                    eventStatusDAO.updateStatus(context, event, status.getAddressUfmi(), status.getStatus(), timestamp);
                }
            }
        });
        t.start();
    }

    /**
     * Moves the server receive time onto the local clock by the gap between local now and server
     * now. Local 1,000,500, server now 1,000,000 and server receive 999,000 give 1,000,500 -
     * 1,000,000 + 999,000 = 999,500, i.e. 1,000 ms before local now, as on the server.
     */
    private long getEventStatusTimestamp(ContentStatusData contentStatus) {
        return System.currentTimeMillis() - contentStatus.getServerCurrentDate() + contentStatus.getServerReceivingDate();
    }

    /**
     * Replays every event the DAO returns as pending. Outgoing events are sent again by type and
     * subtype; incoming media is requested again when auto-download applies. Each conversation is
     * read once and cached in a local map, since many events can share one conversation.
     */
    public void transferPendingContent() {
        Context context = MainApp.getInstance().getApplicationContext();
        ConversationEventDAO eventDAO = new ConversationEventDAO();
        List<ConversationEvent> allPendingEvents = eventDAO.getAllPendingEvents(context);

        LongSparseArray<Conversation> conversations = new LongSparseArray<>();
        ConversationDAO conversationDAO = new ConversationDAO();

        for (ConversationEvent event : allPendingEvents) {
            long id = event.getConversationId();
            Conversation conversation = conversations.get(id);

            if (conversation == null) {
                conversation = conversationDAO.getConversation(context, id);
                conversations.put(id, conversation);
            }

            if (event.getDirection() == ConversationEvent.EventDirection.Outgoing) {
                if (event.getType() == ConversationEvent.EventType.Media) {
                    // The subtype is stored as the enum ordinal, so it must be a valid index into
                    // EventMediaSubtype.values().
                    EventMediaSubtype subtype = EventMediaSubtype.values()[event.getSubtype()];

                    switch (subtype) {
                        case TextOnly:
                            sendMessage(event, conversation.getAddress());
                            break;
                        case VoiceNote:
                            // fall through
                        case AutoVoiceNotes:
                            // Voice notes and auto voice notes share one send path; the private
                            // sendVoiceNote recomputes the auto flag from the subtype.
                            sendVoiceNote(event, conversation.getAddress());
                            break;
                        case Image:
                            sendImage(event, conversation.getAddress());
                            break;
                        case File:
                            sendFile(event, conversation.getAddress());
                            break;
                        case Contact:
                            sendContact(event, conversation.getAddress());
                            break;
                        default:
                    }
                } else if (event.getType() == ConversationEvent.EventType.Location) {
                    sendLocation(event, conversation.getAddress());
                } else if (event.getType() == ConversationEvent.EventType.LiveLocation) {
                    sendLiveLocation(event, conversation.getAddress());
                }
            } else { // Incoming
                // Only incoming media is requested again; incoming locations, live locations and
                // text need no download.
                if (event.getType() == ConversationEvent.EventType.Media) {
                    boolean canAutoRequest = false;

                    ContentTransferSettings contentTransferSettings =
                            ContentTransferSettings.getInstance();
                    EventMediaSubtype subtype = EventMediaSubtype.values()[event.getSubtype()];
                    // Voice notes and contacts are always requested again, and images and files
                    // only when the transfer settings allow. AutoVoiceNotes and TextOnly fall to
                    // the default case and are not requested.
                    switch (subtype) {
                        case VoiceNote:
                            // fall through
                        case Contact:
                            canAutoRequest = true;
                            break;
                        case Image:
                            canAutoRequest = contentTransferSettings.canTransferImage();
                            break;
                        case File:
                            canAutoRequest = contentTransferSettings.canTransferFile();
                            break;
                        default:
                    }

                    if (canAutoRequest) {
                        // The conversation address is passed as the crowd id, as in the other
                        // requestFile calls that pass a crowd id.
                        requestFile(
                                event, event.getOriginatorAddress(), conversation.getAddress());
                    }
                }
            }
        }
    }

    /**
     * Deletes cached contact files and the recorded voice-note folders; database rows that point
     * at them are not touched.
     */
    public void clearCacheFiles() {
        // Clear cached VCF contacts
        clearVcfContactsCache();

        // Clear cached voice note files
        clearRecordedVoiceCache();
    }

    /**
     * Clears the sent and received voice-note folders that MediaUtils names for this context,
     * skipping any folder that does not exist.
     */
    private void clearRecordedVoiceCache() {
        Context context = MainApp.getInstance().getApplicationContext();
        String sentDirPath = MediaUtils.generateFolderName(context, "vhd");
        String receivedDirPath = MediaUtils.generateFolderName(context, "chd");
        File sentVoiceNotePath = new File(sentDirPath);
        File receivedVoiceNotePath = new File(receivedDirPath);

        if (sentVoiceNotePath.exists()) {
            deleteRecordedFolders(sentVoiceNotePath);
        }
        if (receivedVoiceNotePath.exists()) {
            deleteRecordedFolders(receivedVoiceNotePath);
        }
    }

    /**
     * Expects a two-level layout: root, then subfolders, then files. Files in each subfolder are
     * deleted, then the subfolder, then the root. A directory nested one level deeper is not
     * emptied, so its delete fails and is logged, and the deletes of its parents then fail too.
     */
    private void deleteRecordedFolders(File voiceNoteRootPath) {
        File[] dateFolderList = voiceNoteRootPath.listFiles();

        // listFiles returns null when the root is not a directory or cannot be read, which skips
        // straight to deleting the root itself.
        if (dateFolderList != null) {
            for (File dateFolder : dateFolderList) {
                File[] conversationFolderList = dateFolder.listFiles();
                if (conversationFolderList != null) {
                    for (File file : conversationFolderList) {
                        if (!file.delete()) {
                            OLog.e(TAG, "Failed to remove file: " + file);
                        }
                    }
                }
                if (!dateFolder.delete()) {
                    OLog.e(TAG, "Failed to remove sub folder: " + dateFolder);
                }
            }
        }
        if (!voiceNoteRootPath.delete()) {
            OLog.e(TAG, "Failed to remove folder: " + voiceNoteRootPath);
        }
    }

    /**
     * An empty path skips deletion, and so does a folder that does not exist.
     */
    private void clearVcfContactsCache() {
        String rootContactsFolderPath = MediaUtils.getRootContactFolder();
        File rootContactFolder = new File(rootContactsFolderPath);

        if (!rootContactsFolderPath.isEmpty() && rootContactFolder.exists()) {
            deleteFolders(rootContactFolder);
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete cannot remove
     * a directory that still has entries. A failure is logged and the walk goes on.
     */
    private void deleteFolders(File rootFolder) {
        if (rootFolder.isDirectory()) {
            File[] files = rootFolder.listFiles();

            for (File file : files) {
                deleteFolders(file);
            }
        }

        if (!rootFolder.delete()) {
            OLog.e(TAG, "Failed to remove folder: " + rootFolder.getAbsolutePath());
        }
    }

    /**
     * Convenience overload for a manual voice note: not automatic and with no streamed PTT count.
     */
    public void sendVoiceNote(String voiceNoteFilePath, final String targetUfmi,
                              final boolean isForwarded, final boolean isForwardedOutgoing) {
        sendVoiceNote(voiceNoteFilePath, targetUfmi, false, 0L,
                isForwarded, isForwardedOutgoing);
    }

    /**
     * The duration is measured from the file before storing. Unlike the other public send methods,
     * this one passes the stored event on without a null check, since insertOutgoingContentOnDb
     * always returns it.
     */
    public void sendVoiceNote(String voiceNoteFilePath, final String targetUfmi, boolean isAutoVoiceNote,
                              long numberOfStreamedPtts, final boolean isForwarded,
                              final boolean isForwardedOutgoing) {
        File file = new File(voiceNoteFilePath);
        ConversationEvent conversationEvent = insertOutgoingContentOnDb(targetUfmi,
                voiceNoteFilePath,
                isAutoVoiceNote ? EventMediaSubtype.AutoVoiceNotes :
                        EventMediaSubtype.VoiceNote,
                VoiceNoteUtils.calculateDuration(file),
                EventStatus.Status.Pending,
                numberOfStreamedPtts,
                isForwarded,
                isForwardedOutgoing
        );

        sendVoiceNote(conversationEvent, targetUfmi);
    }

    /**
     * Chooses the codec from the stored path and sends the auto flag and streamed count through
     * uploadContent.
     */
    private void sendVoiceNote(ConversationEvent conversationEvent, String address) {
        IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        RemoteMedia media = conversationEvent.getRemoteMedia();

        if (dispatchPhone.isXmppConnected() &&
                media != null) {
            try {
                final String path = media.getPath();
                final String dispatchId = dispatchPhone.getDispatchId();
                // The content type is chosen from the stored path by VoiceNoteUtils.isOpus; paths
                // it does not report as Opus are sent as VSELP.
                final ContentTypes contentType = VoiceNoteUtils.isOpus(path) ?
                        ContentTypes.VOICE_NOTE_OPUS :
                        ContentTypes.VOICE_NOTE_VSELP;
                // The flag is sent as text, "true" only for the AutoVoiceNotes subtype;
                // requestFile and onVoiceNoteReceived use the same string form.
                final String isAutoVoiceNote = Boolean.toString(
                        conversationEvent.getSubtype() ==
                                EventMediaSubtype.AutoVoiceNotes.ordinal());

                final VoiceNoteRequestData data =
                        new VoiceNoteRequestData(DispatchNumberUtils.getJidFromUfmi(dispatchId),
                                address, contentType, media);
                data.setAutoVoiceNotes(isAutoVoiceNote);
                data.setNumberOfStreamedPtt(conversationEvent.getNumberOfStreamed());
                data.setForwarded(conversationEvent.isForwarded());

                OLog.v(TAG, "Sending voice note");
                uploadContent(conversationEvent, data);
            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create VoiceNoteRequestData", e);
            }
        }
    }

    /**
     * Deletes the media of events older than the configured PTT record retention.
     */
    public void clearOutdatedPttRecords(Context context) {
        // The preference is read in seconds and clamped at zero before being turned into
        // milliseconds: 86,400 seconds gives 86,400,000 ms, and a negative value gives 0.
        long retentionTimeInSeconds = Math.max(0L,
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getLong("preference_record_ptt", CallUtils.RECORD_DEFAULT_VALUE));
        long maxRetentionInMillis = retentionTimeInSeconds * 1000L;

        ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
        List<ConversationEvent> outdatedEvents = conversationEventDAO
                .getEventsOlderThan(context, maxRetentionInMillis);

        if (!outdatedEvents.isEmpty()) {
            VoiceNotePlayer voiceNotePlayer = VoiceNotePlayer.getInstance();

            List<Media> medias = new ArrayList<>(outdatedEvents.size());
            for (ConversationEvent event : outdatedEvents) {
                // If the player holds one of the media about to be deleted, it is reset before the
                // delete.
                if (voiceNotePlayer.getMediaId() == event.getMediaId()) {
                    voiceNotePlayer.reset();
                }

                medias.add(event.getMedia());
            }

            MediaDAO mediaDAO = new MediaDAO();
            // The media rows are deleted in one batch call after the loop.
            mediaDAO.deleteMultipleMedia(context, medias);
        }
    }

    /**
     * A payload without a Location is ignored; otherwise it is stored as a Received incoming
     * location carrying the remote id, forwarded flag and server-adjusted time.
     */
    private void onLocationReceived(LocationContentRemoteData locationRemoteData) {
        Location location = locationRemoteData.getLocation();

        if (location != null) {
            insertLocationOnDb(locationRemoteData.getConversationAddress(),
                    locationRemoteData.getOriginator(),
                    locationRemoteData.getId(),
                    location.getLatitude(),
                    location.getLongitude(),
                    ConversationEvent.EventDirection.Incoming,
                    EventStatus.Status.Received,
                    getEventTimestamp(locationRemoteData),
                    locationRemoteData.checkForwarded());
        }
    }

    /**
     * Records the sender's position for the live map and, when the payload also has a duration and
     * a last-update time, stores a live-location event in the conversation.
     */
    private void onLiveLocationReceived(LiveLocationContentRemoteData liveLocationRemoteData) {
        if (liveLocationRemoteData.getCoordinates() != null) {
            // The coordinates arrive Base64 encoded and decode to text holding latitude and
            // longitude separated by a comma.
            final String decodedCoordinates = new String(Base64.decode(
                    liveLocationRemoteData.getCoordinates(),
                    0
            ));

            // Splits on a comma with optional spaces around it; any space left on a part is
            // ignored by Double.parseDouble. "12.5, -3.25" gives latitude 12.5 and longitude
            // -3.25. Decoded text without a comma has no second element, and the index throws.
            double latitude = Double.parseDouble(decodedCoordinates.split(" *?, *?")[0]);
            double longitude = Double.parseDouble(decodedCoordinates.split(" *?, *?")[1]);

            ArrayList<LocationByUfmi> locationList = new ArrayList<>();
            locationList.add(
                    new LocationByUfmi(
                            liveLocationRemoteData.getOriginator(),
                            latitude,
                            longitude,
                            decodedCoordinates,
                            null,
                            liveLocationRemoteData.getLastUpdated(),
                            true
                    )
            );

            // The single-entry list goes through the same bulk update used when a session ends,
            // keyed by the session number.
            updateBundleLiveLocationOnDb(
                    locationList,
                    liveLocationRemoteData.getLiveLocationSession()
            );

            // The last-update time is used as both the event timestamp and the LiveLocation update
            // time.
            if (liveLocationRemoteData.getDuration() != null &&
                    liveLocationRemoteData.getLastUpdated() != null) {
                insertLiveLocationOnDb(
                        liveLocationRemoteData.getConversationAddress(),
                        liveLocationRemoteData.getOriginator(),
                        latitude,
                        longitude,
                        liveLocationRemoteData.getDuration(),
                        ConversationEvent.EventDirection.Incoming,
                        EventStatus.Status.Received,
                        liveLocationRemoteData.getLastUpdated(),
                        liveLocationRemoteData.getLastUpdated(),
                        liveLocationRemoteData.getLiveLocationSession()
                );
            }
        }
    }

    /**
     * A payload with a location id links that id to the session and starts live-location updates.
     * An ended payload writes the final positions and stops updates. Anything else is only logged.
     */
    private void onUpdateLiveLocationReceived(LiveLocationContentRemoteData liveLocationRemoteData) {
        if (liveLocationRemoteData.getLocationId() != null) {
            updateLiveLocationOnDb(
                    liveLocationRemoteData.getLiveLocationSession(),
                    liveLocationRemoteData.getLocationId()
            );

            // Goes through the main service binder, so the service must be bound when this runs.
            MainApp.getInstance().getMainServiceBinder().registerLiveLocationUpdates();
        } else if (liveLocationRemoteData.getEnded()) {
            // An empty list clears the session's id in updateBundleLiveLocationOnDb instead of
            // writing positions.
            updateBundleLiveLocationOnDb(
                    liveLocationRemoteData.getLocationList(),
                    liveLocationRemoteData.getLiveLocationSession()
            );

            MainApp.getInstance().getMainServiceBinder().unregisterLiveLocationUpdates(false);
        } else {
            OLog.v(TAG, "There isn't Live Location to update!");
        }
    }

    /**
     * Downloads only when storage can hold the payload size; otherwise the user is notified that
     * the download failed and nothing is stored.
     */
    private void onVoiceNoteReceived(VoiceNoteRemoteData voiceNote) {
        if (MediaUtils.hasSufficientSpace(MainApp.getInstance().getApplicationContext(),
                voiceNote.getPayloadSize())) {
            final boolean isVisible = shouldNotify(ConversationEvent.EventDirection.Incoming,
                    voiceNote.getConversationAddress());
            // The event is only built here; it is written to the database in onTransferFinished
            // once the audio file exists.
            final ConversationEvent eventRegistered = createIncomingContentEvent(voiceNote,
                    Boolean.parseBoolean(voiceNote.isAutoVoiceNotes())
                            ? ConversationEvent.EventMediaSubtype.AutoVoiceNotes
                            : ConversationEvent.EventMediaSubtype.VoiceNote,
                    null,
                    isVisible);

            // The crowd id from the payload decides which conversation the request is made for.
            requestFile(eventRegistered, voiceNote.getOriginator(), voiceNote.getCrowdId());
        } else {
            EventNotificationManager.INSTANCE.notifyDownloadFailed(voiceNote.getConversationAddress());
        }
    }

    /**
     * The thumbnail is downloaded first, so the image appears in the conversation before, or
     * without, the full download.
     */
    private void onImageReceived(ImageContentRemoteData contentRequestData) {
        IdenDispatchPhone dispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        try {
            final String clientSignature = dispatchPhone.getDispatchId();
            // The dispatch id signs the thumbnail request; InvalidUserException from building it
            // aborts the whole receive.
            final ThumbnailContentRemoteData thumbnailContentRemoteData =
                    new ThumbnailContentRemoteData(contentRequestData.getOriginatorJid(),
                            contentRequestData.getCrowdId(), clientSignature,
                            contentRequestData.getId());
            thumbnailContentRemoteData.setContentId(contentRequestData.getId());

            final boolean isVisible = shouldNotify(ConversationEvent.EventDirection.Incoming,
                    contentRequestData.getConversationAddress());
            // The event carries the thumbnail's planned path and is not stored yet;
            // onTransferFinished stores it as Pending when the thumbnail arrives, and may then
            // request the full image.
            final ConversationEvent eventRegistered =
                    createIncomingContentEvent(contentRequestData,
                            EventMediaSubtype.Image,
                            thumbnailContentRemoteData.getFilePath(),
                            isVisible);

            downloadContent(eventRegistered, thumbnailContentRemoteData);
        } catch (InvalidUserException e) {
            OLog.e(TAG, "Could not create the client signature to download the thumbnail", e);
        }
    }

    /**
     * Contacts are stored as Pending and requested at once, regardless of the transfer settings.
     */
    private void onContactReceived(ContactContentRemoteData contactContentRemoteData) {
        ConversationEvent eventRegistered =
                insertIncomingContentOnDb(contactContentRemoteData,
                        EventMediaSubtype.Contact,
                        EventStatus.Status.Pending);

        // A missing media object means nothing was built to download into, so only an error is
        // logged.
        if (eventRegistered.getMedia() != null) {
            requestFile(eventRegistered,
                    contactContentRemoteData.getOriginator(),
                    contactContentRemoteData.getCrowdId());
        } else {
            OLog.e(TAG, "Fail to generate contact file");
        }
    }

    /**
     * Files are stored as Pending at once; the download starts only when the settings allow files.
     * Otherwise the event waits for transferPendingContent or a manual request.
     */
    private void onFileReceived(FileContentRemoteData contactRemoteData) {
        Context context = MainApp.getInstance().getApplicationContext();

        ConversationEvent eventRegistered =
                insertIncomingContentOnDb(contactRemoteData,
                        EventMediaSubtype.File,
                        EventStatus.Status.Pending);

        if (eventRegistered.getMedia() != null) {
            ContentTransferSettings contentTransferSettings =
                    ContentTransferSettings.getInstance();
            if (contentTransferSettings.canTransferFile()) {
                requestFile(eventRegistered,
                        contactRemoteData.getOriginator(),
                        contactRemoteData.getCrowdId());
            }
        } else {
            OLog.e(TAG, "Fail to generate file");
        }
    }

    /**
     * Text needs no transfer, so the message is stored directly as Received with the
     * server-adjusted time and the sender's id as remote id.
     */
    private void onMessageReceived(OmicronMessageRemoteData messageRemoteData) {
        insertMessageOnDb(messageRemoteData.getConversationAddress(),
                messageRemoteData.getOriginator(),
                messageRemoteData.getMessage(),
                messageRemoteData.getId(),
                ConversationEvent.EventDirection.Incoming,
                EventStatus.Status.Received,
                getEventTimestamp(messageRemoteData),
                messageRemoteData.checkForwarded());
    }

    /**
     * Builds and stores an outgoing media event stamped with the current time. The event is
     * returned whether or not addMedia succeeded.
     */
    private ConversationEvent insertOutgoingContentOnDb(String address, String path,
                                                        EventMediaSubtype eventMediaSubtype,
                                                        long duration, EventStatus.Status status,
                                                        long numberOfStreamedPtts,
                                                        final boolean isForwarded,
                                                        final boolean isForwardedOutgoing) {
        Context context = MainApp.getInstance().getApplicationContext();

        ConversationEvent conversationEvent = new ConversationEvent();
        conversationEvent.setTimestamp(System.currentTimeMillis());
        conversationEvent.setType(ConversationEvent.EventType.Media);
        conversationEvent.setSubtype(eventMediaSubtype.ordinal());
        conversationEvent.setDirection(ConversationEvent.EventDirection.Outgoing);
        conversationEvent.setDuration(duration);
        conversationEvent.setForwarded(isForwarded);

        final boolean isAutoVoiceNote =
                eventMediaSubtype == EventMediaSubtype.AutoVoiceNotes;
        final boolean isVoiceNote =
                eventMediaSubtype == EventMediaSubtype.VoiceNote;

        // The streamed PTT count is kept only for auto voice notes sent to a crowd address.
        if (PttUtils.isValidCrowdAddress(address) && isAutoVoiceNote) {
            conversationEvent.setNumberOfStreamed(numberOfStreamedPtts);
        }

        String voiceNoteFilePath = path;
        // A forwarded outgoing voice note is copied into a new file for the target address and the
        // duration is measured from the copy, so the stored path and duration refer to the new
        // file.
        if ((isAutoVoiceNote || isVoiceNote) && isForwardedOutgoing) {
            voiceNoteFilePath = FileUtils.cloneVoiceNoteFile(
                    context,
                    path,
                    address
            );

            //adjust the duration to the cloned voice note
            conversationEvent.setDuration(VoiceNoteUtils.calculateDuration(
                    new File(voiceNoteFilePath))
            );
        }

        // Name and size come from the file behind the path URI; when the URI or the file info is
        // missing, they stay unset.
        RemoteMedia media = new RemoteMedia();
        media.setPath(voiceNoteFilePath);
        Uri uri = media.getPathUri();
        if (uri != null) {
            FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(context, uri);
            if (fileInfo != null) {
                media.setName(fileInfo.getCompleteName());
                media.setSize(fileInfo.getSize());
            }
        }

        ConversationEventDAO eventDAO = new ConversationEventDAO();
        eventDAO.addMedia(context, address, conversationEvent, media, status);

        return conversationEvent;
    }

    /**
     * Stores an incoming media event with the given status. The notification is refreshed only
     * when the conversation is not on screen.
     */
    private ConversationEvent insertIncomingContentOnDb(AbstractContentRemoteData data,
                                                        EventMediaSubtype eventMediaSubtype,
                                                        EventStatus.Status status) {
        Context context = MainApp.getInstance().getApplicationContext();

        final String conversationAddress = data.getConversationAddress();
        boolean visible = shouldNotify(ConversationEvent.EventDirection.Incoming,
                conversationAddress);

        ConversationEvent conversationEvent = createIncomingContentEvent(data,
                eventMediaSubtype,
                null,
                visible);

        ConversationEventDAO eventDAO = new ConversationEventDAO();
        eventDAO.addMedia(context, conversationAddress,
                conversationEvent, conversationEvent.getRemoteMedia(),
                status);

        // Runs whether or not addMedia succeeded, since its result is not checked here.
        if (visible) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        return conversationEvent;
    }

    /**
     * Builds an incoming media event without storing it. The last parameter sets the new-event
     * flag, and callers pass the visibility from shouldNotify.
     */
    private ConversationEvent createIncomingContentEvent(AbstractContentRemoteData remoteData,
                                                         EventMediaSubtype subtype,
                                                         String thumbnailPath,
                                                         boolean isNewEvent) {
        ConversationEvent conversationEvent = new ConversationEvent();

        conversationEvent.setTimestamp(getEventTimestamp(remoteData));
        conversationEvent.setType(ConversationEvent.EventType.Media);
        conversationEvent.setSubtype(subtype.ordinal());
        conversationEvent.setDirection(ConversationEvent.EventDirection.Incoming);
        conversationEvent.setForwarded(remoteData.checkForwarded());

        final boolean isVoiceNote = remoteData instanceof VoiceNoteRemoteData;

        if (isVoiceNote) {
            conversationEvent.setDuration(((VoiceNoteRemoteData) remoteData).getDuration());
        }

        conversationEvent.setNewEvent(isNewEvent);
        conversationEvent.setOriginatorAddress(remoteData.getOriginator());

        // The streamed PTT count is kept only for auto voice notes in a crowd conversation.
        if (PttUtils.isValidCrowdAddress(remoteData.getConversationAddress())) {
            if (subtype == EventMediaSubtype.AutoVoiceNotes) {
                conversationEvent.setNumberOfStreamed(remoteData.getNumberOfStreamedPtt());
            }
        }

        RemoteMedia media = new RemoteMedia();
        media.setThumbnailPath(thumbnailPath);

        // Voice notes get a generated name from the conversation address and codec; file-based
        // content keeps the sender's file name; any other payload gets no name.
        if (isVoiceNote) {
            media.setName(VoiceNoteUtils.generateFileName(remoteData.getConversationAddress(),
                    remoteData.getType() == ContentTypes.VOICE_NOTE_OPUS));
        } else if (remoteData instanceof AbstractFileContentRemoteData) {
            media.setName(((AbstractFileContentRemoteData) remoteData).getFileName());
        }

        media.setSize(remoteData.getPayloadSize());
        media.setRemoteId(remoteData.getId());
        conversationEvent.setMedia(media);

        return conversationEvent;
    }

    /**
     * Stores a location event with zero duration. The second coordinate parameter receives the
     * longitude from both callers. Returns null when the DAO did not add the row.
     */
    private ConversationEvent insertLocationOnDb(String address,
                                                 String originator,
                                                 String remoteId,
                                                 double latitude,
                                                 double latitudeLongitude,
                                                 ConversationEvent.EventDirection direction,
                                                 EventStatus.Status status,
                                                 long timestamp,
                                                 final boolean isForwarded) {
        boolean visible = shouldNotify(direction, address);

        LocationInfo locationInfo = new LocationInfo();
        locationInfo.setRemoteId(remoteId);
        locationInfo.setCoordinates(latitude, latitudeLongitude);

        ConversationEvent conversationEvent = new ConversationEvent();
        conversationEvent.setDirection(direction);
        conversationEvent.setType(ConversationEvent.EventType.Location);
        conversationEvent.setOriginatorAddress(originator);
        conversationEvent.setDuration(0);
        conversationEvent.setNewEvent(visible);
        conversationEvent.setForwarded(isForwarded);
        conversationEvent.setTimestamp(timestamp);

        ConversationEventDAO eventDAO = new ConversationEventDAO();
        boolean locationAdded = eventDAO.addLocation(MainApp.getInstance(),
                address,
                conversationEvent,
                locationInfo,
                status);
        if (locationAdded && visible) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        // A null return tells sendLocation not to send.
        return !locationAdded ? null : conversationEvent;
    }

    /**
     * Links the live-location id to the session number in the live-location table.
     */
    private boolean updateLiveLocationOnDb(String sessionNumber, long id) {
        LiveLocationDao liveLocationDao = new LiveLocationDao();

        return liveLocationDao.updateLiveLocationSession(id, sessionNumber, MainApp.getInstance());
    }

    /**
     * Returns the DAO's success flag. An empty list takes the second branch, which writes a null
     * id for the session instead of positions.
     */
    private boolean updateBundleLiveLocationOnDb(ArrayList<LocationByUfmi> locationList,
                                                 String sessionNumber) {
        if (!locationList.isEmpty()) {
            ConversationEventDAO eventDAO = new ConversationEventDAO();

            return eventDAO.updateBundleLiveLocation(
                    locationList,
                    sessionNumber,
                    MainApp.getInstance()
            );
        } else {
            LiveLocationDao liveLocationDao = new LiveLocationDao();

            return liveLocationDao.updateLiveLocationSession(
                    null,
                    sessionNumber,
                    MainApp.getInstance()
            );
        }
    }

    /**
     * Stores a TextOnly media event whose text and remote id sit in the media row. Returns null
     * when the add failed, and notifies only on success for a conversation not on screen.
     */
    private ConversationEvent insertMessageOnDb(String address,
                                                String originator,
                                                String message,
                                                String remoteId,
                                                ConversationEvent.EventDirection direction,
                                                EventStatus.Status status,
                                                long timestamp,
                                                final boolean isForwarded) {
        Context context = MainApp.getInstance().getApplicationContext();
        boolean visible = shouldNotify(direction, address);

        ConversationEvent conversationEvent = new ConversationEvent();
        conversationEvent.setTimestamp(timestamp);
        conversationEvent.setType(ConversationEvent.EventType.Media);
        conversationEvent.setSubtype(EventMediaSubtype.TextOnly.ordinal());
        conversationEvent.setDirection(direction);
        conversationEvent.setDuration(0);
        conversationEvent.setNewEvent(visible);
        conversationEvent.setForwarded(isForwarded);
        conversationEvent.setOriginatorAddress(originator);

        RemoteMedia remoteMedia = new RemoteMedia();
        remoteMedia.setText(message);
        remoteMedia.setRemoteId(remoteId);

        ConversationEventDAO eventDAO = new ConversationEventDAO();
        boolean messageAdded = eventDAO.addMedia(context, address,
                conversationEvent,
                remoteMedia,
                status);

        if (messageAdded && visible) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        return !messageAdded ? null : conversationEvent;
    }

    /**
     * The duration and session go into the LiveLocation, while the event itself gets duration 0.
     * No forwarded flag is set for live locations.
     */
    private ConversationEvent insertLiveLocationOnDb(String address,
                                                     String originator,
                                                     double latitude,
                                                     double latitudeLongitude,
                                                     int duration,
                                                     ConversationEvent.EventDirection direction,
                                                     EventStatus.Status status,
                                                     long timestamp,
                                                     long lastUpdate,
                                                     String sessionNumber) {
        boolean visible = shouldNotify(direction, address);

        LiveLocation liveLocationInfo =
                new LiveLocation(
                        latitude, latitudeLongitude, lastUpdate, duration, sessionNumber
                );

        ConversationEvent conversationEvent = new ConversationEvent();
        conversationEvent.setDirection(direction);
        conversationEvent.setType(ConversationEvent.EventType.LiveLocation);
        conversationEvent.setOriginatorAddress(originator);
        conversationEvent.setDuration(0);
        conversationEvent.setNewEvent(visible);
        conversationEvent.setTimestamp(timestamp);

        ConversationEventDAO eventDAO = new ConversationEventDAO();
        boolean liveLocationAdded = eventDAO.addLiveLocation(MainApp.getInstance(),
                address,
                conversationEvent,
                liveLocationInfo,
                status);

        if (liveLocationAdded && visible) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        return !liveLocationAdded ? null : conversationEvent;
    }

    /**
     * Receiving a content type marks the sender as supporting it, and the manager is told only
     * when at least one capability was set.
     */
    private void updateTargetCapabilities(String target, ContentTypes type) {
        Context context = MainApp.getInstance().getApplicationContext();
        Capabilities trigger = new Capabilities(target);

        switch (type) {
            // Opus falls through to set VoiceNotes as well, and LIVE_LOCATION falls through to set
            // Message as well; VSELP sets only VoiceNotes.
            case VOICE_NOTE_OPUS:
                trigger.enableCapability(CapabilitiesIndex.OpusVoiceNote);
                // fall through
            case VOICE_NOTE_VSELP:
                trigger.enableCapability(CapabilitiesIndex.VoiceNotes);
                break;
            case FILE:
                trigger.enableCapability(CapabilitiesIndex.File);
                break;
            case IMAGE:
                trigger.enableCapability(CapabilitiesIndex.Image);
                break;
            case LOCATION:
                trigger.enableCapability(CapabilitiesIndex.Location);
                break;
            case LIVE_LOCATION:
                trigger.enableCapability(CapabilitiesIndex.LiveLocation);
                // fall through
            case MESSAGE:
                trigger.enableCapability(CapabilitiesIndex.Message);
                break;
            case CONTACT:
                trigger.enableCapability(CapabilitiesIndex.Contact);
                break;
            default:
        }

        // A type with no case sets nothing, so the manager is not called.
        if (trigger.hasEnableCapability()) {
            CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
            capabilityManager.updateTargetCapabilities(trigger);
        }
    }

    /**
     * Builds the download request for the event's media subtype and starts it, if XMPP is
     * connected and the event has remote media. An unsupported subtype throws
     * IllegalArgumentException, which this method does not catch.
     */
    public void requestFile(final ConversationEvent conversationEvent,
                            String originatorUfmi, String crowdId) {
        IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        RemoteMedia remoteMedia = conversationEvent.getRemoteMedia();

        if (dispatchPhone.isXmppConnected() && remoteMedia != null) {
            try {
                final String originatorJid = DispatchNumberUtils.getJidFromUfmi(originatorUfmi);
                final String clientSignature = dispatchPhone.getDispatchId();

                final int subtype = conversationEvent.getSubtype();
                AbstractFileContentRemoteData contentRequestData;
                // The subtype is the stored ordinal, so it must be a valid EventMediaSubtype
                // index.
                switch (EventMediaSubtype.values()[subtype]) {
                    case VoiceNote:
                        // fall through
                    case AutoVoiceNotes:
                        contentRequestData = new VoiceNoteRemoteData(originatorJid,
                                clientSignature, crowdId, remoteMedia.getRemoteId(),
                                VoiceNoteUtils.isOpus(remoteMedia.getName()) ?
                                        ContentTypes.VOICE_NOTE_OPUS :
                                        ContentTypes.VOICE_NOTE_VSELP);
                        ((VoiceNoteRemoteData) contentRequestData).setAutoVoiceNotes(
                                Boolean.toString(
                                        conversationEvent.getSubtype() ==
                                                EventMediaSubtype.AutoVoiceNotes.ordinal()));
                        break;
                    case Image:
                        // A Pending image has only its thumbnail so far. The full download goes to
                        // a new path, which is stored first when the media has none, so
                        // onTransferAborted and later requests can find the file.
                        if (conversationEvent.getGlobalStatus() == EventStatus.Status.Pending) {
                            ImageContentRemoteData data = new ImageContentRemoteData(originatorJid,
                                    crowdId,
                                    clientSignature, remoteMedia.getRemoteId());
                            contentRequestData = data;
                            if (TextUtils.isEmpty(remoteMedia.getPath())) {
                                remoteMedia.setPath(data.getFilePath());
                                MediaDAO mediaDAO = new MediaDAO();
                                mediaDAO.updateMedia(
                                        MainApp.getInstance().getApplicationContext(), remoteMedia);
                            }
                        } else {
                            // Any other status, such as Paused after a storage failure, reuses the
                            // path already stored.
                            contentRequestData = new ImageContentRemoteData(originatorJid,
                                    crowdId,
                                    clientSignature, remoteMedia.getRemoteId(),
                                    remoteMedia.getPath());
                        }
                        break;
                    case File:
                        // Without a stored path the request is built from the file name; with one
                        // it targets the existing file. Contacts below follow the same rule.
                        if (remoteMedia.getPath() == null) {
                            contentRequestData = new FileContentRemoteData(originatorJid,
                                    crowdId, clientSignature, remoteMedia.getRemoteId(),
                                    remoteMedia.getName());
                        } else {
                            contentRequestData = new FileContentRemoteData(originatorJid,
                                    crowdId, clientSignature,
                                    remoteMedia.getRemoteId(), new File(remoteMedia.getPath()));
                        }
                        break;
                    case Contact:
                        if (remoteMedia.getPath() == null) {
                            contentRequestData = new ContactContentRemoteData(originatorJid,
                                    crowdId, clientSignature,
                                    remoteMedia.getRemoteId(), remoteMedia.getName());
                        } else {
                            contentRequestData = new ContactContentRemoteData(originatorJid,
                                    crowdId, clientSignature,
                                    remoteMedia.getRemoteId(), new File(remoteMedia.getPath()));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid call for subtype " + subtype);
                }
                // The content id is always the remote id stored for the media.
                contentRequestData.setContentId(remoteMedia.getRemoteId());

                downloadContent(conversationEvent, contentRequestData);
            } catch (InvalidUserException e) {
                OLog.e(TAG, "Could not create the client signature", e);
            }
        }
    }

    /**
     * A downloader for an event whose id is -1 is started but not tracked, so pause and progress
     * calls cannot reach it.
     */
    private void downloadContent(ConversationEvent conversationEvent,
                                 AbstractFileContentRemoteData fileContent) {
        final ContentDownloader contentDownloader =
                new ContentDownloader(conversationEvent, fileContent, this);
        if (conversationEvent.getId() != -1L) {
            mContentTransferMap.put(conversationEvent.getId(), contentDownloader);
        }
        contentDownloader.start();
    }

    private void uploadContent(ConversationEvent conversationEvent,
                               AbstractContentData data) {
        long id = conversationEvent.getId();

        ContentTransfer contentTransfer = mContentTransferMap.get(id);
        // Add the uploader in the list only if we don't already have one for this media
        // or if it was paused
        if (contentTransfer == null ||
                contentTransfer.getConversationEvent().getGlobalStatus() ==
                        EventStatus.Status.Paused) {
            final ContentUploader contentUploader =
                    new ContentUploader(conversationEvent, data, this);
            mContentTransferMap.put(id, contentUploader);

            // Transferring is written before start, so any status the uploader's callbacks write
            // comes after it rather than being overwritten.
            EventStatusDAO eventStatusDAO = new EventStatusDAO();
            eventStatusDAO.updateStatus(MainApp.getInstance(),
                    conversationEvent, EventStatus.Status.Transferring);

            contentUploader.start();
        }
    }

    //returns a 22 character string
    private String generateBase64Uuid() {
        final UUID uuid = UUID.randomUUID();
        final ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        // Packs the 128 UUID bits into 16 bytes; standard Base64 of 16 bytes is 24 characters
        // ending in two padding characters, so the first 22 hold all the data.
        return Base64.encodeBytes(bb.array()).substring(0, 22);
    }

    /**
     * Returns null both when no draft exists and when a null draft was stored; hasMessageDraft
     * tells the two apart.
     */
    public String getMessageDraft(String address) {
        return mDraftMessagesMap.get(address);
    }

    public void setMessageDraft(String address, String message) {
        mDraftMessagesMap.put(address, message);
    }

    public boolean hasMessageDraft(String address) {
        // True for any stored key, even with a null or empty message.
        return mDraftMessagesMap.containsKey(address);
    }

    public void removeMessageDraft(String address) {
        mDraftMessagesMap.remove(address);
    }

    public void clearDrafts() {
        mDraftMessagesMap.clear();
    }

    /**
     * Same clock-offset formula as getEventStatusTimestamp, applied to incoming payloads to stamp
     * events on the local clock.
     */
    private long getEventTimestamp(AbstractContentRemoteData abstractContentRemoteData) {
        return System.currentTimeMillis()
                - abstractContentRemoteData.getServerCurrentDate()
                + abstractContentRemoteData.getServerReceivingDate();
    }

    /**
     * Only incoming events in a conversation that is not on screen count as new and update the
     * notification.
     */
    private boolean shouldNotify(ConversationEvent.EventDirection direction, String address) {
        return direction == ConversationEvent.EventDirection.Incoming &&
                !ConversationControllerFactory
                        .getInstance().isConversationVisible(address);
    }

    /**
     * Only asks the transfer to pause; the Paused status is written by onTransferPaused when the
     * transfer reports back.
     */
    public void pauseTransfer(final ConversationEvent event) {
        ContentTransfer contentTransfer = mContentTransferMap.get(event.getId());
        if (contentTransfer != null) {
            contentTransfer.pause();
        }
    }

    /**
     * Sends a stored event again, for images, files and contacts only; other subtypes are ignored.
     */
    public void sendContent(final ConversationEvent conversationEvent, String address) {
        EventMediaSubtype subtype = EventMediaSubtype.values()[conversationEvent.getSubtype()];
        switch (subtype) {
            case Image:
                sendImage(conversationEvent, address);
                break;
            case File:
                sendFile(conversationEvent, address);
                break;
            case Contact:
                sendContact(conversationEvent, address);
                break;
            default:
        }
    }

    @Override
    public void onTransferStarted(ContentTransfer contentTransfer) {
        ConversationEvent conversationEvent = contentTransfer.getConversationEvent();

        // Incoming voice notes and thumbnails are written to the database only in
        // onTransferFinished, so at this point there is no stored row to attach a remote id or
        // status to.
        if (conversationEvent.getDirection() == ConversationEvent.EventDirection.Incoming &&
                (conversationEvent.getSubtype() == EventMediaSubtype.VoiceNote.ordinal() ||
                        conversationEvent.getSubtype() == EventMediaSubtype.AutoVoiceNotes.ordinal() ||
                        MediaUtils.isThumbnailPath(contentTransfer.getFilePath()))) {
            // Incoming voice notes and thumbnails keep their current status
            return;
        }

        Context context = MainApp.getInstance().getApplicationContext();

        EventStatus.Status status;
        MediaDAO mediaDAO = new MediaDAO();
        String remoteId = contentTransfer.getContentId();
        // A failed remote id write marks the event Failed; without a remote id the write is
        // skipped and the status becomes Transferring.
        if (remoteId != null &&
                !mediaDAO.setRemoteId(context, conversationEvent.getMediaId(), remoteId)) {
            OLog.e(TAG, "Unable to set media remote id on RemoteMedia object.");
            status = EventStatus.Status.Failed;
        } else {
            status = EventStatus.Status.Transferring;
        }

        EventStatusDAO eventStatusDAO = new EventStatusDAO();
        eventStatusDAO.updateStatus(context, conversationEvent, status);
    }

    @Override
    public void onTransferPaused(ContentTransfer contentTransfer) {
        Context context = MainApp.getInstance().getApplicationContext();
        EventStatusDAO eventStatusDAO = new EventStatusDAO();
        // Writes only the status; the transfer stays in the map, so uploadContent can replace it
        // later.
        eventStatusDAO.updateStatus(context, contentTransfer.getConversationEvent(),
                EventStatus.Status.Paused);
    }

    @Override
    public void onTransferAborted(ContentTransfer contentTransfer) {
        // Deletes the partial file of a stopped transfer. It neither updates the status nor
        // removes the transfer from the map.
        ConversationEvent conversationEvent = contentTransfer.getConversationEvent();
        RemoteMedia media = conversationEvent.getRemoteMedia();

        if (media != null) {
            String path = null;

            // For incoming media the thumbnail is removed if there is one; otherwise the full
            // file's path is resolved through its URI.
            if (conversationEvent.getDirection() == ConversationEvent.EventDirection.Incoming) {
                String thumbnailPath = media.getThumbnailPath();

                if (TextUtils.isEmpty(thumbnailPath)) {
                    Uri uri = media.getPathUri();
                    if (uri != null) {
                        FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(MainApp.getInstance(),
                                uri);
                        if (fileInfo != null) {
                            path = fileInfo.getPath();
                        }
                    } else {
                        path = thumbnailPath;
                    }
                } else {
                    path = thumbnailPath;
                }
            } else {
                // Outgoing files are left in place
                EventMediaSubtype subtype =
                        EventMediaSubtype.values()[conversationEvent.getSubtype()];

                // For outgoing images, voice notes and contacts, a thumbnail path wins over the
                // main path.
                if (subtype != EventMediaSubtype.File) {
                    if (!TextUtils.isEmpty(media.getThumbnailPath())) {
                        path = media.getThumbnailPath();
                    } else {
                        path = media.getPath();
                    }
                }
            }

            if (path != null) {
                File mediaFile = new File(path);
                if (!mediaFile.delete()) {
                    OLog.e(TAG, "Failed to delete media when transfer was stopped.");
                }
            }
        }
    }

    @Override
    public void onTransferFinished(ContentTransfer contentTransfer) {
        ConversationEvent conversationEvent = contentTransfer.getConversationEvent();
        // Removed first, so the event is no longer tracked even if a later step fails.
        mContentTransferMap.remove(conversationEvent.getId());
        Context context = MainApp.getInstance().getApplicationContext();
        EventStatus.Status status = null;

        // Incoming locations only get their remote id written. Incoming media gets its final path,
        // row and status by subtype, and a media scan of the file.
        if (conversationEvent.getDirection() == ConversationEvent.EventDirection.Incoming) {
            LocationInfo locationInfo = conversationEvent.getLocation();

            if (locationInfo != null) {
                locationInfo = conversationEvent.getLocation();
                locationInfo.setRemoteId(contentTransfer.getContentId());

                LocationDAO locationDAO = new LocationDAO();
                locationDAO.updateLocation(context, locationInfo);
            } else {
                RemoteMedia remoteMedia = conversationEvent.getRemoteMedia();

                if (remoteMedia != null) {
                    boolean isNewEvent = false;
                    String filePath = contentTransfer.getFilePath();
                    EventMediaSubtype subtype =
                            EventMediaSubtype.values()[conversationEvent.getSubtype()];

                    switch (subtype) {
                        case VoiceNote:
                            // fall through
                        case AutoVoiceNotes:
                            // Incoming voice notes were not stored before, so addMedia writes them
                            // now as Received. status stays null because addMedia has already set
                            // it.
                            remoteMedia.setPath(filePath);
                            ConversationEventDAO eventDAO = new ConversationEventDAO();
                            eventDAO.addMedia(context,
                                    contentTransfer.getAddress(),
                                    contentTransfer.getConversationEvent(),
                                    remoteMedia, EventStatus.Status.Received);
                            isNewEvent = conversationEvent.isNewEvent();
                            status = null;
                            break;
                        case Image:
                            // A finished thumbnail stores the image event as Pending, and the full
                            // image is then requested when the settings allow it. requestFile sees
                            // Pending and picks a new path for it.
                            if (MediaUtils.isThumbnailPath(filePath)) {
                                eventDAO = new ConversationEventDAO();
                                eventDAO.addMedia(context, contentTransfer.getAddress(),
                                        conversationEvent, remoteMedia,
                                        EventStatus.Status.Pending);
                                isNewEvent = conversationEvent.isNewEvent();
                                status = null;

                                final ContentTransferSettings contentTransferSettings =
                                        ContentTransferSettings.getInstance();

                                if (contentTransferSettings.canTransferImage()) {
                                    requestFile(conversationEvent,
                                            conversationEvent.getOriginatorAddress(),
                                            contentTransfer.getAddress());
                                }
                            } else {
                                // The full image replaces the thumbnail: the thumbnail file is
                                // deleted and its path cleared, so onTransferAborted and the
                                // stored row no longer point at it.
                                remoteMedia.setPath(filePath);
                                String thumbnailPath = remoteMedia.getThumbnailPath();
                                if (!TextUtils.isEmpty(thumbnailPath)) {
                                    File thumbnailFile = new File(thumbnailPath);
                                    if (!thumbnailFile.delete()) {
                                        OLog.e(TAG, "Failed to delete thumbnail");
                                    }
                                    remoteMedia.setThumbnailPath(null);
                                }

                                MediaDAO mediaDAO = new MediaDAO();
                                mediaDAO.updateMedia(context, remoteMedia);

                                status = EventStatus.Status.Received;
                            }
                            break;
                        case File:
                            // Files were stored when announced, so only the path and the Received
                            // status are written.
                            remoteMedia.setPath(filePath);
                            MediaDAO mediaDAO = new MediaDAO();
                            mediaDAO.updateMedia(context, remoteMedia);

                            status = EventStatus.Status.Received;
                            break;
                        default:
                    }

                    // Only voice notes and thumbnails set this flag, from the event's new-event
                    // value.
                    if (isNewEvent) {
                        EventNotificationManager.INSTANCE.updateNotification();
                    }

                    // Runs for every incoming media subtype, including thumbnail paths.
                    MediaUtils.requestMediaScan(context, filePath);
                }
            }
        } else {
            // For outgoing content, the id the transfer got from the server is copied onto the
            // location or media row. The event becomes Sent whether or not an id was returned.
            String contentId = contentTransfer.getContentId();

            if (contentId != null) {
                LocationInfo locationInfo = conversationEvent.getLocation();

                if (locationInfo != null) {
                    locationInfo.setRemoteId(contentId);
                    LocationDAO locationDAO = new LocationDAO();
                    locationDAO.updateLocation(context, locationInfo);
                } else {
                    RemoteMedia remoteMedia = conversationEvent.getRemoteMedia();

                    if (remoteMedia != null) {
                        remoteMedia.setRemoteId(contentId);

                        MediaDAO mediaDAO = new MediaDAO();
                        mediaDAO.updateMedia(context, remoteMedia);
                    }
                }
            }

            status = EventStatus.Status.Sent;
        }

        // A null status means the row was already written with its status, as for incoming voice
        // notes and thumbnails.
        if (status != null) {
            EventStatusDAO eventStatusDAO = new EventStatusDAO();
            eventStatusDAO.updateStatus(context, conversationEvent, status);
        }
    }

    @Override
    public void onTransferFailed(ContentTransfer contentTransfer, TransferResult result) {
        Context context = MainApp.getInstance().getApplicationContext();
        ConversationEvent conversationEvent = contentTransfer.getConversationEvent();
        EventStatus.Status status = null;

        // Handshake and network errors go back to Pending, so transferPendingContent retries them.
        // A storage shortage becomes Paused and shows a download-failed notice. Unavailable media
        // and fatal errors are final.
        switch (result) {
            case HANDSHAKE_ERROR:
                status = EventStatus.Status.Pending;
                break;
            case NETWORK_ERROR:
                status = EventStatus.Status.Pending;
                break;
            case INSUFFICIENT_STORAGE:
                status = EventStatus.Status.Paused;
                EventNotificationManager.INSTANCE.notifyDownloadFailed(contentTransfer.getAddress());
                break;
            case MEDIA_NOT_AVAILABLE:
                status = EventStatus.Status.MediaNotAvailable;
                break;
            case FATAL_ERROR:
                status = EventStatus.Status.Failed;
                break;
            default:
        }

        EventStatusDAO eventStatusDAO = new EventStatusDAO();
        eventStatusDAO.updateStatus(context, conversationEvent, status);

        // Removed after the status write, so a retry through uploadContent or downloadContent
        // starts a fresh transfer.
        mContentTransferMap.remove(conversationEvent.getId());
    }

    /**
     * Saves where a download is writing, so an abort or a later request can find the file.
     * Thumbnail paths go to the thumbnail field; full files set the absolute path and name.
     */
    @Override
    public void onFileCreated(ContentTransfer contentTransfer) {
        RemoteMedia remoteMedia = contentTransfer.getConversationEvent().getRemoteMedia();
        String filePath = contentTransfer.getFilePath();

        if (remoteMedia != null && filePath != null) {
            if (MediaUtils.isThumbnailPath(filePath)) {
                remoteMedia.setThumbnailPath(filePath);
            } else {
                File file = new File(filePath);
                remoteMedia.setPath(file.getAbsolutePath());
                remoteMedia.setName(file.getName());
            }

            Context context = MainApp.getInstance().getApplicationContext();

            MediaDAO mediaDAO = new MediaDAO();
            mediaDAO.updateMedia(context, remoteMedia);
        }
    }

    /**
     * Schedules a broadcast to MainReceiver carrying the live-location id when the sharing time
     * runs out.
     */
    private void setLiveLocationAlarm(int liveLocationId, long durationMinutes) {
        Context context = MainApp.getInstance().getApplicationContext();

        Intent alarmIntent = new Intent("com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME");
        alarmIntent.setClass(context, MainReceiver.class);
        alarmIntent.putExtra("live_map_live_location_id", liveLocationId);

        // The id doubles as the request code, so each live location gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT and AlarmManager's rule for equal PendingIntents mean that
        // scheduling the same id again replaces the earlier alarm.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context,
                liveLocationId,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // The duration is treated as minutes, and it is a long, so the product cannot
            // overflow: 15 minutes gives 15 × 60 × 1000 = 900,000 ms after now.
            // ELAPSED_REALTIME_WAKEUP ignores wall-clock changes and wakes the device.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + durationMinutes * 60 * 1000,
                    alarmPendingIntent);

            OLog.d(TAG, "AlarmManager started to Live Location Id " + liveLocationId);
        }
    }

}
