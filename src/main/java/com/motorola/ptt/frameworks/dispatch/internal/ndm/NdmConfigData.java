/*
 * Carries configuration values as public fields with no behaviour of its own. Most values,
 * including the timers and ports, are strings that start empty rather than null, while ranType,
 * talkgroupId and the two boolean flags default to 0 and false.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

public class NdmConfigData {

    public String username = "";
    public String buid = "";
    public String domain = "";
    public String passwd = "";
    public String regRenewalBaseTimer = "";
    public String regRenewalSpreadTimer = "";
    public String regRetryBaseTimer = "";
    public String regRetrySpreadTimer = "";
    public String reconnBaseTimer = "";
    public String reconnSpreadTimer = "";
    public String asp1IpAddr = "";
    public String asp1Port = "";
    public String asp2IpAddr = "";
    public String asp2Port = "";
    public String ttsVoiceUri = "";
    public String ttsVoiceFontUri = "";
    public String pbUri = "";
    public String pwdUri = "";
    public int ranType;
    public boolean isTalkgroupSilent;
    public String egcAvail = "";
    public String dmPort = "";
    public int talkgroupId;
    public boolean forceFullReg;
}
