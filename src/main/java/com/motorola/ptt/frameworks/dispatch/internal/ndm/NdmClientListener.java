/*
 * Declares the callbacks an NDM client implementation reports through, together with the numeric
 * codes used with them: char call modifiers and release causes, and int call states and events.
 * The notification methods are grouped into registration, binding and NAT, PC, GC and call alert
 * flows. These are followed by timer, wake lock and logging hooks that the implementor must
 * provide. Because this is an interface, every field is implicitly public static final and every
 * method public abstract, whether or not those modifiers are written.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

public interface NdmClientListener {
        /**
         * Modifier values are chars, matching the char mod parameters of the registration, GC and
         * call alert callbacks below.
         */
        public static final char CALL_MODIFIER_NONE                          = 0x00;
        public static final char CALL_MODIFIER_EMERGENCY_CALL                = 0x01;

        /**
         * Release cause codes are chars, the type of the cause parameter in
         * notifyUpdRegistrationReject, notifyPCComplete, notifyGCComplete, notifyGCOpenChannel and
         * notifyCallAlertComplete. char is unsigned 16 bit, so 0xff here equals an int 255 and is
         * not equal to a byte holding -1.
         */
        public static final char RRC_NORMAL_RELEASE                                 = 0x00;
        public static final char RRC_ABNORMAL_RELEASE_UNSPECIFIED                   = 0x01;
        public static final char RRC_ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE          = 0x02;
        public static final char RRC_ABNORMAL_RELEASE_TIMER_EXPIRY                  = 0x03;
        public static final char RRC_ABNORMAL_RELEASE_NO_ACTIVITY_ON_RADIO_PATH     = 0x04;
        public static final char RRC_PREEMTIVE_RELEASE                              = 0x05;
        /**
         * The codes are not declared in numeric order (0x89 comes before 0x88, and 0x41 after
         * 0x90), so a new code must be checked against every value in this list, not just its
         * neighbours.
         */
        public static final char RRC_NORMAL_END_OF_CALL                             = 0x80;
        public static final char RRC_CALL_ABORTED_AT_USER_REQUEST                   = 0x82;
        public static final char RRC_REGISTRATION_REQUIRED                          = 0x89;
        public static final char RRC_UNRECOGNIZED_INDIVIDUAL_ID                     = 0x88;
        public static final char RRC_NOT_AUTHORIZED_TO_INITIATE_CALL                = 0x84;
        public static final char RRC_REQUESTED_SERVICE_NOT_AVAILABLE                = 0x85;
        /**
         * This constant is distinct from RRC_REQUESTED_SERVICE_NOT_AVAILABLE (0x85), so a
         * comparison against one does not match the other.
         */
        public static final char RRC_REQUESTED_SERVICE_NOT_AVAILABLE_2              = 0xff;

        public static final char RRC_REQUIRED_RESOURCES_NOT_AVAILABLE               = 0xc1;
        public static final char RRC_TEMPORARY_CALL_FAILURE                         = 0xc2;

        public static final char RRC_INCORRECT_GROUP_ID                             = 0x90;
        public static final char RRC_CALL_ALREADY_CLEARED                           = 0x41;

        /**
         * The six values 0xa0 to 0xa5 are consecutive, but the last two entries of this group,
         * 0xc0 and 0xc4, are not, so a range test over 0xa0..0xa5 misses them.
         */
        public static final char RRC_CALL_TARGET_NON_EXISTENT                       = 0xa0;
        public static final char RRC_INSUFFICIENT_NUMBER_OF_CALL_TARGETS            = 0xa1;
        public static final char RRC_CALL_TARGET_BUSY_IN_DISPATCH_CALL              = 0xa2;
        public static final char RRC_CALL_TARGET_BUSY_IN_PACKET_DATA                = 0xa3;
        public static final char RRC_CALL_TARGET_NOT_AUTHORIZED                     = 0xa4;
        public static final char RRC_CALL_TARGET_NOT_REACHABLE                      = 0xa5;
        public static final char RRC_CALL_TARGET_NOT_RESPONDING                     = 0xc0;
        public static final char RRC_NETWORK_OUT_OF_ORDER                           = 0xc4;

        public static final char RRC_CALL_CONFLICT                                  = 0xe2;

        /**
         * 0x5f, 0x61, 0x62, 0x64 and 0x6f leave gaps, so these codes cannot be checked with a
         * single range either.
         */
        public static final char RRC_INVALID_MESSAGE                                = 0x5f;
        public static final char RRC_MESSAGE_TYPE_NON_EXISTENT                      = 0x61;
        public static final char RRC_MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE         = 0x62;
        public static final char RRC_INVALID_IE                                     = 0x64;

        public static final char RRC_PROTOCOL_ERROR                                 = 0x6f;

        /**
         * State numbers run without gaps from 0 to 22 across all the groups below. As compile-time
         * constants they are copied into every class compiled against this interface, so
         * renumbering one requires recompiling those classes.
         */
        public static final int STATE_DISCONNECTED                              = 0;
        public static final int STATE_CONNECTED                                 = 1;

        public static final int STATE_ACTIVATING                                = 2;
        public static final int STATE_REGISTERING_AGENT                         = 3;
        public static final int STATE_REGISTERED_AGENT                          = 4;
        public static final int STATE_DEREGISTERING                             = 5;

        /**
         * PC and GC states are numbered in separate runs, 6 to 13 and 14 to 20, with 21 and 22 for
         * CA; a new state appended after 22 leaves the existing numbers unchanged.
         */
        public static final int STATE_PC_CHANNEL_LOCKED_LOCAL                   = 6;
        public static final int STATE_PC_CHANNEL_LOCKED_REMOTE                  = 7;

        public static final int STATE_PC_INCALL_IDLE                            = 8;
        public static final int STATE_PC_WAIT_FOR_BOT_RSP                       = 9;
        public static final int STATE_PC_WAIT_FOR_CHANNEL                       = 10;
        public static final int STATE_PC_RCV_PAGING_REQ                         = 11;
        public static final int STATE_PC_SENT_PAGE_RSP                          = 12;
        public static final int STATE_PC_ABORTING                               = 13;

        public static final int STATE_GC_RCV_PAGING_REQ                         = 14;
        public static final int STATE_GC_WAIT_FOR_BOT_RSP                       = 15;

        public static final int STATE_GC_CHANNEL_LOCKED_LOCAL                   = 16;
        public static final int STATE_GC_CHANNEL_LOCKED_REMOTE                  = 17;

        public static final int STATE_GC_INCALL_IDLE                            = 18;
        public static final int STATE_GC_WAIT_FOR_CHANNEL                       = 19;
        public static final int STATE_GC_SENT_PAGE_RSP                          = 20;

        public static final int STATE_CA_WAIT_FOR_RSP                           = 21;
        public static final int STATE_CA_RCV_REQ                                = 22;

        /**
         * Event numbers also run without gaps, from 0 to 37, in a space separate from the STATE_
         * values, so the int 2 means EVENT_CONNECT_EVENT here and STATE_ACTIVATING there.
         */
        public static final int EVENT_TIMEOUT_EVENT                     = 0;
        public static final int EVENT_DEREG_EVENT                       = 1;
        public static final int EVENT_CONNECT_EVENT                     = 2;
        public static final int EVENT_DISCONNECT_EVENT                  = 3;
        public static final int EVENT_REG_REQUEST_EVENT                 = 4;
        public static final int EVENT_REG_DENIED_EVENT                  = 5;
        public static final int EVENT_REG_ACCEPT_EVENT                  = 6;

        public static final int EVENT_ACTIVATING_EVENT                  = 7;
        public static final int EVENT_ACTIVATED_EVENT                   = 8;
        public static final int EVENT_ACTIVATE_FAILED_EVENT             = 9;
        public static final int EVENT_CLIENT_KILLED_EVNET               = 10;

        /**
         * PC events occupy 11 to 21, GC events 22 to 31 and CA events 32 to 37; the GC run has no
         * counterpart to EVENT_PC_PAGEBUSY_INCOMING_EVENT, so it is one shorter than the PC run.
         */
        public static final int EVENT_PC_CALL_REJECT_EVENT              = 11;
        public static final int EVENT_PC_VOICE_READY_EVENT              = 12;
        public static final int EVENT_PC_VOICE_CONT_EVENT               = 13;
        public static final int EVENT_PC_EOT_EVENT                      = 14;
        public static final int EVENT_PC_OPEN_CHANNEL_EVENT             = 15;
        public static final int EVENT_PC_CHANNEL_LOCKED_EVENT           = 16;
        public static final int EVENT_PC_ENDCALL_INCOMING_EVENT         = 17;
        public static final int EVENT_PC_ENDCALL_OUTGOING_EVENT         = 18;
        public static final int EVENT_PC_PAGEREQ_INCOMING_EVENT         = 19;
        public static final int EVENT_PC_PAGEBUSY_INCOMING_EVENT        = 20;
        public static final int EVENT_PC_PAGERSP_OUTGOING_EVENT         = 21;
        public static final int EVENT_GC_CALL_REJECT_EVENT              = 22;
        public static final int EVENT_GC_VOICE_READY_EVENT              = 23;
        public static final int EVENT_GC_VOICE_CONT_EVENT               = 24;
        public static final int EVENT_GC_EOT_EVENT                      = 25;
        public static final int EVENT_GC_OPEN_CHANNEL_EVENT             = 26;
        public static final int EVENT_GC_CHANNEL_LOCKED_EVENT           = 27;
        public static final int EVENT_GC_ENDCALL_INCOMING_EVENT         = 28;
        public static final int EVENT_GC_ENDCALL_OUTGOING_EVENT         = 29;
        public static final int EVENT_GC_PAGEREQ_INCOMING_EVENT         = 30;
        public static final int EVENT_GC_PAGERSP_OUTGOING_EVENT         = 31;
        public static final int EVENT_CA_INIT_EVENT                     = 32;
        public static final int EVENT_CA_COMP_EVENT                     = 33;
        public static final int EVENT_CA_CALL_REJECT_EVENT              = 34;
        public static final int EVENT_CA_REQ_INCOMING_EVENT             = 35;
        public static final int EVENT_CA_BUSY_INCOMING_EVENT            = 36;
        public static final int EVENT_CA_RSP_OUTGOING_EVENT             = 37;

        /**
         * The accept callback passes the FQUID and modifier along with three further strings,
         * while reject passes only a char cause of the same type as the RRC_ codes above.
         */
        public void notifyUpdRegistrationRequest(String FQUID,char mod);
        public void notifyUpdRegistrationAccept(String FQUID,char mod,String AS1, String AS2,String AS3);
        void notifyUpdRegistrationReject(char cause);
        void notifyUpdRegistrationTimeout();

        /**
         * notifyBindingRequestComplete reports an int transaction id and result with a text
         * reason; notifyBindingInvalidated and notifyNatProcedureComplete take no arguments, so an
         * implementor learns only that the event occurred.
         */
        void notifyBindingRequestComplete(int mTransactionId, int nguResult, String reason);
        void notifyBindingInvalidated();
        void notifyNatProcedureComplete();

        /**
         * Only the request, paging, missed and pre-NAT paging callbacks pass an FQUID; the other
         * PC callbacks carry no identity, so an implementor that needs it must keep it from an
         * earlier call.
         */
        void notifyPCRequest(String FQUID);
        void notifyPCReceivePagingRequest(String FQUID);
        void notifyPCPagingResponse();
        void notifyPCOpenChannel();
        void notifyPCChannelLockedLocal();
        void notifyPCChannelLockedRemote();
        void notifyPCComplete(char cause);
        void notifyMissedPCReceived(String FQUID);
        void notifyPreNatPCPagingRequest(String FQUID);

        /**
         * GC callbacks take no FQUID; notifyGCChannelLockedRemote is the only one passing a
         * string, GPURI, alongside the modifier, and the open and complete callbacks pass a char
         * cause.
         */
        void notifyGCRequest();
        void notifyGCReceivePagingRequest(char mod);
        void notifyGCPagingResponse();
        void notifyGCChannelLockedRemote(String GPURI,char mod);
        void notifyGCChannelLockedLocal();
        void notifyGCUpdateRequest();
        void notifyGCMsgTimeout();
        void notifyGCOpenChannel(char cause);
        void notifyGCComplete(char cause);
        void notifyMissedGCReceived();
        void notifyPreNatGCPagingRequest(char mod);

        /**
         * These four callbacks take no arguments and are declared apart from their PC and GC
         * groups, but every implementor must still provide them.
         */
        void notifyPCUpdateRequest();
        void notifyPCMsgTimeout();
        void notifyPCEot();
        void notifyGCEot();

        /**
         * Like the PC callbacks, these pass an FQUID on request and paging, add a modifier to the
         * paging request, and pass a char cause on completion.
         */
        void notifyCallAlertRequest(String FQUID);
        void notifyCallAlertPagingRequest(String FQUID,char mod);
        void notifyCallAlertPagingResponse(String FQUID);
        void notifyCallAlertComplete(char cause);
        void notifyCallAlertMsgTimeout();

        /**
         * These pass plain int counts or scores, with no range constrained by this interface.
         */
        void         notifyNoAudioPacketsReceived(int noPackets);
        void         notifyListenerAudioQualityScore(int score) ;
        void         notifyNatTimeoutOnPageReq();
        void         notifyRSDisabled();

        /**
         * From here on the methods are hooks the implementor supplies rather than notifications;
         * cancel and release take only ndmTimer, so that int is the only link to the matching
         * schedule or acquire call.
         */
        public void printEndUserLogNative(String Tag, String Message);
        public void scheduleNdmAlarmManagerTimer(int ndmTimer, int interval);
        public void cancelNdmAlarmManagerTimer(int ndmTimer);
        public void acquireTimedWakeLock(int ndmTimer, int duration);
        public void releaseTimedWakeLock(int ndmTimer);
        /**
         * The only method in the interface that returns a value; the signature fixes no unit for
         * the returned wait time.
         */
        public int getMaxKeepAliveWaitTime();

        /**
         * Reports a state change as three ints; the signature does not fix which of the STATE_,
         * EVENT_ or RRC_ values go in each argument.
         */
        public void stateChangeEvent(int callType,int stateChangeType,int cause);

}
