/*
 * Turns app events into named analytics events with JSON properties. Each public log* method
 * passes a fixed event name and zero or more key/value pairs to the private log. log converts each
 * value into a form JSON accepts and hands the finished object to AmplitudeWrapper.logEvent.
 * Values from the nested enums are reported by constant name, while EventSource and EventAction
 * arguments are reported through their description text. The object keeps no state of its own, so
 * calls may come in any order; IntervalOption also carries a pair of ordinal converters.
 */
package com.motorola.ptt.analytics

import android.content.Context
import org.json.JSONObject

/**
 * The app's analytics events: each log* call names one event and its properties and hands it to
 * [AmplitudeWrapper], which sends it once the service is initialised. The enums are the values
 * the screens report.
 */
object AnalyticsWrapper {

    /**
     * Each constant of these enums reaches the analytics service as its name string through log:
     * AttachmentBarAction.GALLERY becomes "GALLERY". Renaming a constant therefore changes the
     * value recorded for the event, while reordering constants does not.
     */
    enum class AttachmentBarAction { CAMERA, CONTACT, FILE, GALLERY, LOCATION }

    enum class CreateTaskAction { ADD_LOCATION, CHANGE_DATE, CHANGE_END, CHANGE_START }

    enum class DialerOpenedAction { FLOATING_BUTTON, LEFT_DRAWER }

    enum class EditContactOpenedAction { CONTACTS_MENU, CONTACT_ATTACHMENT, CONTACT_BADGE, PRIVATE_MENU, PROFILE, TALK_GROUP }

    enum class EditProfileAction { CANCEL, SAVE }

    enum class EndUserLogAction { END_REMOTE_FORCED, END_REMOTE_TIMEOUT, END_TIMEOUT, START_REMOTE }

    enum class ImportContactDetails { BUTTON, MENU }

    enum class InternalNotificationAction { LONG_CLICK, MARK_ALL_READ, MARK_AS_READ, REMOVE }

    enum class InviteFriendsAction { DIALOG_NO, DIALOG_YES, LEFT_DRAWER }

    enum class LeftDrawerAction { CONTACTS, GROUPS, INVITE_FRIENDS, MONITORING, NOTIFICATION, RECENTS, REPORTS, SCHEDULE, SETTINGS, TALKGROUP }

    enum class LockedLogoutCase { NO_INTERNET, SUCCESSFUL, UNSUCCESSFUL }

    enum class MyProfileAction { ABOUT, EMAIL, PHONE, PROFILE_IMAGE, PTT }

    enum class ProfileContactAction { ADD, VIEW }

    enum class PublicProfile { MY_PROFILE, OTHER_PROFILE }

    enum class RefreshedScreen { DAILY_FORM_LIST, GOAL, MONITORING_DETAILS, NOTIFICATION, REPORT, TASK_FORM_LIST }

    enum class SaveContactState { DATABASE_ERROR, EMPTY_NAME, EMPTY_UFMI, INVALID_EMAIL, INVALID_PHONE, INVALID_UFMI, SUCCESSFUL }

    enum class SaveContactsDetails { CANCELED, ERROR, NO_CONTACT, SAVED }

    enum class SelectedDay { OTHER, TODAY }

    enum class ShowContactOpenedAction { CALL_BUBBLE, CONTACT_BADGE, PRIVATE_MENU, PROFILE, TALK_GROUP }

    enum class StopLiveLocation { ACTIVE_LIST, BUBBLE, MAP_FRAGMENT }

    enum class SubscriptionPendingAction { BANNER_DISMISS, BANNER_HOW, DIALOG_DISMISS, DIALOG_HOW }

    enum class SurveyFilterAction { MARK_ALL, NO_ACTION, REMOVE_ALL, SHOW_ONLY_ONE }

    enum class SurveyMenuSource { DISCARD, FILTER, SAVE, SEARCH }

    enum class SurveyProgressState { OK, NO_INTERNET, GENERIC_ERROR, FORM_ALREADY_ANSWERED, FORM_VERSION_MISMATCH, TASK_NOT_STARTED, TASK_WITH_ANSWER_OUT }

    enum class SurveySendCase { OK, EMPTY, INCOMPLETE, INVALID_IMEI, ANSWER_OUT_OF_RANGE }

    enum class SurveyState { NEW, DRAFT, SENT }

    enum class SyncState { TRY_SYNC_AUTO, TRY_SYNC_MENU, ALREADY_SYNCING, SYNCING_TASKS, TASKS_SYNCED, ERROR_SYNCING_TASK, FAILURE_SYNCING_TASK, SYNCING_DAY_SURVEYS, DAY_SURVEYS_SYNCED }

    enum class TaskDetailsAction { PRESS_TITLE, PRESS_STATUS, PRESS_DESCRIPTION, PRESS_SCHEDULED_TIME, PRESS_START_TIME, PRESS_END_TIME, OPEN_MAP, OPEN_START_EVIDENCE, OPEN_REPORT_EVIDENCE }

    enum class UserProfilePictureAction { CAMERA, GALLERY, REMOVED, CANCEL }

    enum class VoiceNoteClick { SINGLE, LONG }

    enum class VolumeBarHolders { RECENTS, CONTACTS, GROUPS, CROWD_CALL, DIALER, CONVERSATION }

    /** Interval a report is built for; stored with the report template as its ordinal. */
    enum class IntervalOption {
        /**
         * Unlike the other enums, these constants also live on as ordinals, so inserting or
         * reordering constants changes which option a saved ordinal reads back as. Appending a new
         * constant after CUSTOM keeps every existing ordinal.
         */
        TODAY, LAST_WEEK, LAST_MONTH, CUSTOM;

        /** Persistence converter pair; unknown ordinals map to CUSTOM. */
        object Converter {
            /**
             * values() is searched in declaration order: 1 matches LAST_WEEK, while 4 matches
             * nothing and yields CUSTOM instead of failing the way values()[4] would.
             */
            @JvmStatic
            fun ordinalToIntervalOption(ordinal: Int): IntervalOption =
                values().firstOrNull { it.ordinal == ordinal } ?: CUSTOM

            /**
             * Inverse of ordinalToIntervalOption for every constant: CUSTOM gives 3, and 3 reads
             * back as CUSTOM, so a round trip keeps the option.
             */
            @JvmStatic
            fun intervalOptionToOrdinal(intervalOption: IntervalOption): Int = intervalOption.ordinal
        }
    }

    /** Event names are the method names without "log", in snake case: logCrowdLeft -> crowd_left. */
    private fun log(event: String, vararg properties: Pair<String, Any?>) {
        // A new object on each call, so properties from one event never carry into the next.
        val json = JSONObject()
        // Pairs are applied in argument order, and JSONObject.put replaces an existing key, so a
        // key passed twice would send only its later value.
        for ((key, value) in properties) {
            // Enums are sent by name, which an enum cannot override, rather than by toString,
            // which it can. Anything that is not a number, boolean, string or enum falls back to
            // toString.
            json.put(key, when (value) {
                // org.json removes a key that is put with a plain null, so null is swapped for
                // JSONObject.NULL; the key then stays in the event with a JSON null value, and
                // logAddressTyped(null) still sends a type property.
                null -> JSONObject.NULL
                is Enum<*> -> value.name
                is Number, is Boolean, is String -> value
                else -> value.toString()
            })
        }
        // The object is handed over by a direct call on the caller's thread; log returns nothing,
        // so callers cannot tell whether the event was delivered.
        AmplitudeWrapper.logEvent(event, json)
    }

    @JvmStatic fun logActionDialed(source: EventSource.ActionSource) = log("action_dialed", "source" to source.description)
    @JvmStatic fun logAddToCrowdOpened(source: EventSource.AddToCrowdSource) = log("add_to_crowd_opened", "source" to source.description)
    @JvmStatic fun logAddToCrowdFinished(action: EventAction.AddToCrowdAction) = log("add_to_crowd_finished", "action" to action.description)
    /**
     * The safe call turns a null source into a JSON null type property rather than leaving the key
     * out.
     */
    @JvmStatic fun logAddressTyped(source: EventSource.AddressTypeSource?) = log("address_typed", "type" to source?.description)
    @JvmStatic fun logAlertEvent(source: EventSource.AlertSource) = log("alert_event", "source" to source.description)
    @JvmStatic fun logAttachmentBarOptionAction(action: AttachmentBarAction) = log("attachment_bar_option", "action" to action)
    /**
     * A null holder is sent as a JSON null screen; otherwise the VolumeBarHolders name is sent,
     * such as "DIALER".
     */
    @JvmStatic fun logAudioRouteClickedAction(holder: VolumeBarHolders?) = log("audio_route_clicked", "screen" to holder)
    /**
     * Accepts an enum of any class; only its constant name reaches the event, so the enum class
     * itself is not recorded.
     */
    @JvmStatic fun logAutoBackupScheduleAction(frequency: Enum<*>?) = log("auto_backup_schedule", "frequency" to frequency)
    @JvmStatic fun logBackupSettingFromNotification() = log("backup_setting_from_notification")
    @JvmStatic fun logBindingFailure() = log("binding_failure")
    @JvmStatic fun logBluetoothVoiceResponder(deviceName: String?) = log("bluetooth_voice_responder", "device" to deviceName)
    @JvmStatic fun logCallDetailSeekbarUsage() = log("call_detail_seekbar_usage")
    /**
     * The Long is sent unchanged as a JSON number, with no unit conversion here, so callers pass
     * milliseconds as the key delay_ms states.
     */
    @JvmStatic fun logCapabilityRequestDelay(delayMs: Long) = log("capability_request_delay", "delay_ms" to delayMs)
    @JvmStatic fun logClickOnToolbar(address: String?) = log("click_on_toolbar", "address" to address)
    /**
     * One event carries two properties taken from the descriptions of two different types.
     */
    @JvmStatic fun logClickOnViewDetails(source: EventSource.ClickInsideViewDetailsSource, action: EventAction.MediaDetailsEventAction) =
        log("click_on_view_details", "source" to source.description, "action" to action.description)
    @JvmStatic fun logContactBubbleAction(action: EventAction.ContactBubbleInteraction) = log("contact_bubble_action", "action" to action.description)
    @JvmStatic fun logConversationOpened(address: String?) = log("conversation_opened", "address" to address)
    @JvmStatic fun logCreateTaskAction(action: CreateTaskAction) = log("create_task_action", "action" to action)
    @JvmStatic fun logCreateTaskDateChange(day: SelectedDay) = log("create_task_date_change", "day" to day)
    @JvmStatic fun logCreateTaskProgressState(state: Enum<*>) = log("create_task_progress_state", "state" to state)
    /**
     * The counts are recorded as given: (1200, 5, 3) sends setup_ms 1200, members 5 and joined 3.
     */
    @JvmStatic fun logCrowdCallSetup(setupTimeMs: Long, memberCount: Int, joinedCount: Int) =
        log("crowd_call_setup", "setup_ms" to setupTimeMs, "members" to memberCount, "joined" to joinedCount)
    @JvmStatic fun logCrowdCreated(memberCount: Int) = log("crowd_created", "members" to memberCount)
    @JvmStatic fun logCrowdDeleted(memberCount: Int) = log("crowd_deleted", "members" to memberCount)
    /**
     * aliasChanged goes in as a JSON boolean and the two counts as numbers.
     */
    @JvmStatic fun logCrowdEdited(added: Int, removed: Int, aliasChanged: Boolean) =
        log("crowd_edited", "added" to added, "removed" to removed, "alias_changed" to aliasChanged)
    @JvmStatic fun logCrowdFloorEvent(memberCount: Int, joinedCount: Int) = log("crowd_floor", "members" to memberCount, "joined" to joinedCount)
    @JvmStatic fun logCrowdLeft() = log("crowd_left")
    /**
     * Only the simple name of the runtime class is sent, not the content of the event; a null
     * event gives a JSON null property.
     */
    @JvmStatic fun logDetailsScreenOpened(event: Any?) = log("details_screen_opened", "event" to event?.javaClass?.simpleName)
    /**
     * Both enums are optional and independent of each other; either may be null and is then sent
     * as JSON null.
     */
    @JvmStatic fun logDeviceEvent(action: Enum<*>?, source: Enum<*>?) = log("device_event", "action" to action, "source" to source)
    /**
     * The property key here is from, not action; keys do not follow parameter names, so queries
     * must use each key exactly as this call writes it.
     */
    @JvmStatic fun logDialerOpenedAction(action: DialerOpenedAction) = log("dialer_opened", "from" to action)
    @JvmStatic fun logDisabledRoaming() = log("disabled_roaming")
    @JvmStatic fun logDownloadBackupButton(isRetry: Boolean) = log("download_backup_button", "retry" to isRetry)
    @JvmStatic fun logDownloadBackupFromSettings() = log("download_backup_from_settings")
    @JvmStatic fun logEditContactOpenedAction(from: EditContactOpenedAction) = log("edit_contact_opened", "from" to from)
    @JvmStatic fun logEditProfileAboutAction(action: EditProfileAction) = log("edit_profile_about", "action" to action)
    @JvmStatic fun logEditProfileEmailAction(action: EditProfileAction) = log("edit_profile_email", "action" to action)
    @JvmStatic fun logEditProfilePhoneAction(action: EditProfileAction) = log("edit_profile_phone", "action" to action)
    @JvmStatic fun logEditProfileUfmiAction(action: EditProfileAction) = log("edit_profile_ufmi", "action" to action)
    @JvmStatic fun logEndUserLogAction(action: EndUserLogAction) = log("end_user_log", "action" to action)
    @JvmStatic fun logFDCallEstablished(wideband: Boolean) = log("fd_call_established", "wideband" to wideband)
    /**
     * The interval and both Enum<*> values are sent by name, not by ordinal: LAST_MONTH goes out
     * as "LAST_MONTH" even though its ordinal is 2.
     */
    @JvmStatic fun logGenerateReportOptions(interval: IntervalOption, hasInactiveForms: Boolean, aggregationType: Enum<*>, mainAxis: Enum<*>, context: Context?) =
        log("generate_report", "interval" to interval, "inactive_forms" to hasInactiveForms, "aggregation" to aggregationType, "axis" to mainAxis)
    /**
     * Both sources are nullable, and a missing one is sent as a JSON null, so the event always
     * carries both keys.
     */
    @JvmStatic fun logHeadsetPttUsed(level: EventSource.ButtonShortcutsSecurityLevelSource?, preference: EventSource.ButtonShortcutsPreferenceSource?) =
        log("headset_ptt_used", "security_level" to level?.description, "preference" to preference?.description)
    @JvmStatic fun logImportContactAction(from: ImportContactDetails) = log("import_contact", "from" to from)
    @JvmStatic fun logInternalNotificationAction(action: InternalNotificationAction) = log("internal_notification", "action" to action)
    @JvmStatic fun logInviteFriend(source: EventSource.InviteSource) = log("invite_friend", "via" to source.description)
    @JvmStatic fun logInviteFriendsDialogAction(action: InviteFriendsAction) = log("invite_friends_dialog", "action" to action)
    @JvmStatic fun logLeftDrawerAction(action: LeftDrawerAction) = log("left_drawer", "item" to action)
    @JvmStatic fun logLiveLocationDurationAction(minutes: Long) = log("live_location_duration", "minutes" to minutes)
    @JvmStatic fun logLiveLocationInfoWindowClicked() = log("live_location_info_window_clicked")
    @JvmStatic fun logLiveLocationListStopAllLocationsAction() = log("live_location_list_stop_all")
    @JvmStatic fun logLiveLocationMapMarkerClicked() = log("live_location_map_marker_clicked")
    @JvmStatic fun logLiveLocationMapOpened() = log("live_location_map_opened")
    @JvmStatic fun logLiveLocationsListShowConversationAction() = log("live_locations_list_show_conversation")
    @JvmStatic fun logLockedLogoutFeedback(case: LockedLogoutCase) = log("locked_logout", "result" to case)
    @JvmStatic fun logMemberListOpened(memberCount: Int) = log("member_list_opened", "members" to memberCount)
    @JvmStatic fun logMemberListOpenedCallState() = log("member_list_opened_in_call")
    @JvmStatic fun logMyProfileAction(action: MyProfileAction) = log("my_profile", "item" to action)
    @JvmStatic fun logOneTouchPrimaryPTTChosen(preference: EventSource.ButtonShortcutsPreferenceSource?) =
        log("one_touch_primary_ptt", "preference" to preference?.description)
    @JvmStatic fun logOneTouchPttUsed(level: EventSource.ButtonShortcutsSecurityLevelSource?, preference: EventSource.ButtonShortcutsPreferenceSource?) =
        log("one_touch_ptt_used", "security_level" to level?.description, "preference" to preference?.description)
    @JvmStatic fun logOneTouchSecurityLevelChosen(level: EventSource.ButtonShortcutsSecurityLevelSource?) =
        log("one_touch_security_level", "security_level" to level?.description)
    @JvmStatic fun logOpenSurvey(state: SurveyState) = log("open_survey", "state" to state)
    @JvmStatic @JvmOverloads fun logPingHasInternetConnection(connected: Boolean, responseCode: Int? = null, throwable: Throwable? = null) =
        log("ping_internet", "connected" to connected, "response_code" to responseCode, "error" to throwable?.javaClass?.simpleName)
    @JvmStatic fun logProfileAddOrViewContactAction(action: ProfileContactAction) = log("profile_contact", "action" to action)
    /**
     * maxSize is a Double and the two sizes are Ints; all three are sent as JSON numbers, in
     * whatever units the caller uses.
     */
    @JvmStatic fun logProfilePhotoSize(maxSize: Double, originalSize: Int, savedSize: Int) =
        log("profile_photo_size", "max" to maxSize, "original" to originalSize, "saved" to savedSize)
    @JvmStatic fun logProfilePictureSelection(action: UserProfilePictureAction) = log("profile_picture", "action" to action)
    /**
     * A null address is sent as a JSON null, next to the two booleans and the setup duration.
     */
    @JvmStatic fun logPttCallSetup(address: String?, isOmicron: Boolean, isSlideUp: Boolean, durationMs: Long) =
        log("ptt_call_setup", "address" to address, "omicron" to isOmicron, "slide_up" to isSlideUp, "setup_ms" to durationMs)
    @JvmStatic fun logPttFloorEvent(address: String?, isOmicron: Boolean, isSlideUp: Boolean) =
        log("ptt_floor", "address" to address, "omicron" to isOmicron, "slide_up" to isSlideUp)
    @JvmStatic fun logPttPressedEvent(source: EventSource.PttSource) = log("ptt_pressed", "source" to source.description)
    @JvmStatic fun logPublicProfileOpened(profile: PublicProfile) = log("public_profile_opened", "profile" to profile)
    @JvmStatic fun logRecenterButtonPressed() = log("recenter_button")
    /**
     * As in logDetailsScreenOpened, only the simple class name of event is recorded.
     */
    @JvmStatic fun logRecordedPttCall(event: Any?) = log("recorded_ptt_call", "event" to event?.javaClass?.simpleName)
    @JvmStatic fun logRecordedPttCallPlayed(event: Any?) = log("recorded_ptt_call_played", "event" to event?.javaClass?.simpleName)
    @JvmStatic fun logRefresh(screen: RefreshedScreen) = log("refresh", "screen" to screen)
    @JvmStatic fun logRestoreBackupSkipped() = log("restore_backup_skipped")
    @JvmStatic fun logSaveContactState(state: SaveContactState) = log("save_contact", "state" to state)
    @JvmStatic fun logSaveImportedContacts(details: SaveContactsDetails) = log("save_imported_contacts", "result" to details)
    @JvmStatic fun logScheduleCalendarChangeDay(day: SelectedDay) = log("schedule_change_day", "day" to day)
    @JvmStatic fun logSendSurveyLocal(case: SurveySendCase) = log("send_survey_local", "result" to case)
    @JvmStatic fun logServiceClickedAction(enabled: Boolean) = log("service_clicked", "enabled" to enabled)
    /**
     * status is a raw Int sent as a number; its meaning is set by the caller.
     */
    @JvmStatic fun logShareContactInfo(status: Int) = log("share_contact", "status" to status)
    /**
     * Seven counts in one event, each its own numeric property; none of them is summed here.
     */
    @JvmStatic fun logShareContent(texts: Int, voiceNotes: Int, locations: Int, images: Int, files: Int, contacts: Int, failed: Int) =
        log("share_content", "texts" to texts, "voice_notes" to voiceNotes, "locations" to locations, "images" to images,
            "files" to files, "contacts" to contacts, "failed" to failed)
    @JvmStatic fun logShareFileInfo(fileSize: Long, maxFileSize: Long) = log("share_file", "size" to fileSize, "max_size" to maxFileSize)
    @JvmStatic fun logShareLocationOnIncomingBubble() = log("share_location_on_incoming_bubble")
    @JvmStatic fun logSharingLocationNotificationPressed(source: String?) = log("sharing_location_notification", "source" to source)
    @JvmStatic fun logShowContactOpenedAction(from: ShowContactOpenedAction) = log("show_contact_opened", "from" to from)
    @JvmStatic fun logStopLiveLocationAction(from: StopLiveLocation) = log("stop_live_location", "from" to from)
    @JvmStatic fun logSubscriptionPendingAction(action: SubscriptionPendingAction) = log("subscription_pending", "action" to action)
    @JvmStatic fun logSurveyFilterAction(action: SurveyFilterAction) = log("survey_filter", "action" to action)
    @JvmStatic fun logSurveyMenuAction(source: SurveyMenuSource) = log("survey_menu", "item" to source)
    @JvmStatic fun logSurveyProgressState(state: SurveyProgressState) = log("survey_progress", "state" to state)
    @JvmStatic fun logSyncState(state: SyncState) = log("sync_state", "state" to state)
    @JvmStatic fun logTaskDetailsClick(action: TaskDetailsAction) = log("task_details_click", "action" to action)
    @JvmStatic fun logUploadBackupButton(isRetry: Boolean) = log("upload_backup_button", "retry" to isRetry)
    @JvmStatic fun logUploadBackupCancel() = log("upload_backup_cancel")
    @JvmStatic fun logVoiceNoteClick(click: VoiceNoteClick) = log("voice_note_click", "click" to click)
    /**
     * Takes the same screen values as logAudioRouteClickedAction, plus the boost flag as a JSON
     * boolean.
     */
    @JvmStatic fun logVolumeBarSelectedAction(holder: VolumeBarHolders?, boosted: Boolean) =
        log("volume_bar", "screen" to holder, "boosted" to boosted)
    @JvmStatic fun logWidgetPressed() = log("widget_pressed")
    /**
     * Like the other calls without properties, this sends an empty JSON object rather than null.
     */
    @JvmStatic fun logWidgetUsed() = log("widget_used")
}
