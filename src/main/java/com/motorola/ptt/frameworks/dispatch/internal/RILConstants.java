package com.motorola.ptt.frameworks.dispatch.internal;

public interface RILConstants {

    // from RIL_Errno
    int SUCCESS = 0; /* no error */
    int RADIO_NOT_AVAILABLE = 1; /* If radio did not start or is resetting */
    int GENERIC_FAILURE = 2;
    int PASSWORD_INCORRECT = 3; /* for PIN/PIN2 methods only! */
    int SIM_PIN2 = 4; /* Operation requires SIM PIN2 to be entered */
    int SIM_PUK2 = 5; /* Operation requires SIM PUK2 to be entered */
    int REQUEST_NOT_SUPPORTED = 6;
    int OP_NOT_ALLOWED_DURING_VOICE_CALL = 7;
    int OP_NOT_ALLOWED_BEFORE_REG_NW = 8;
    int SMS_SEND_FAIL_RETRY = 9;
    int CMS_ERROR = 101;
    /**
     * EXTENDED_ERROR is 100 and CMS_ERROR is 101; both sit apart from the 0 to 9 range, and -1
     * marks a response that could not be read.
     */
    int EXTENDED_ERROR = 100;
    int RIL_ERRNO_INVALID_RESPONSE = -1;

    //From RIL_UNSOL_RESPONSE_DISPATCH_CHANNEL_INFO
    int RIL_CALL_TYPE_PRIVATE = 1;
    int RIL_CALL_TYPE_CALL_ALERT = 2;
    int RIL_CALL_TYPE_GROUP = 3;
    /**
     * Full duplex (100) and crowd call (99) are outside the 1 to 3 range used for private, alert
     * and group calls.
     */
    int RIL_CALL_TYPE_FULL_DUPLEX = 100;
    int RIL_CALL_TYPE_CROWDCALL = 99;

    //From Floor Unsolicited commands
    int RIL_UNSOL_DISPATCH_CALL_FLOOR_TALKING = 1031;
    int RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN = 1032;
    int RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTENING = 1033;
    int RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTEN_OPEN = 1034;

    //From RIL for unsolicited AT Messages
    int RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING = 1100;
    int RIL_UNSOL_OMICRON_STATE_RINGING = 1101;
    int RIL_UNSOL_OMICRON_STATE_FULL_DUPLEX = 1102;
}
