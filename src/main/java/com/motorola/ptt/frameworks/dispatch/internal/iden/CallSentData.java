/*
 * Plain record of a sent call: id, state, number and number type, a service code compared with the
 * SERVICE_ constants, and typed subdata entries.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import java.util.ArrayList;

public class CallSentData {

    public static final int STATE_ACTIVE_CONNECTED = 0x00;

    public static final int SERVICE_PRIVATE = 0x01;
    public static final int SERVICE_CALL_ALERT = 0x02;
    public static final int SERVICE_GROUP = 0x03;
    public static final int SERVICE_CROWDCALL = 0x64;

    public int callId;
    public int state;
    public int numberType;
    public String number;
    public int service;
    public ArrayList<CallSentSubdata> subdata;
}
