/*
 * Four consecutive int codes, 0 to 3, with no method mapping them back to names.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class DispatchCallFailCauseRcsServiceStatus {

    public static final int UNSUPPORTED = 0;
    public static final int CONFLICT = 1;
    public static final int INACTIVE_SESS = 2;
    public static final int NOT_AVAILABLE = 3;

}
