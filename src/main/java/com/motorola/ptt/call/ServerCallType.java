/*
 * Call and message kinds; private calls pass PRIVATE_CALL to createCdrData.
 */
package com.motorola.ptt.call;

public enum ServerCallType {
    PRIVATE_CALL,
    CALL_ALERT,
    FULL_DUPLEX,
    OMICRON_GROUP_CALL,
    VOICE_NOTE,
    TEXT,
    LOCATION,
    IMAGE,
    VIDEO,
    DOCUMENT,
    CONTACT,
    TALK_GROUP
}
