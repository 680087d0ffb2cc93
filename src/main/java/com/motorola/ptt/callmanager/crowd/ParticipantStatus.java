/*
 * Join states a crowd call participant can be in.
 */
package com.motorola.ptt.callmanager.crowd;

public enum ParticipantStatus {
    Joined, Left, NotCapable, Pending
}
