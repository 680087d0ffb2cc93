/*
 * Plain pair of a subdata type code and its string value.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class CallSentSubdata {

    public int type;
    public String data;

}
