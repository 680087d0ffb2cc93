// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core.data;

/**
 * Login settings of the voice client.
 */
public class Connection {
    private String mUsername;
    private String mPassword;
    private String mResource;
    private String mStunHost;
    private String mRelayHost;
    private String mTurnHost;
    private String mTurnUsername;
    private String mTurnPassword;
    private String mXmppHost;
    private int mXmppPort;
    private int mXmppUseSsl;

    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = username; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    public String getResource() { return mResource; }
    public void setResource(String resource) { mResource = resource; }
    public String getStunHost() { return mStunHost; }
    public void setStunHost(String stunHost) { mStunHost = stunHost; }
    public String getRelayHost() { return mRelayHost; }
    public String getTurnHost() { return mTurnHost; }
    public String getTurnUsername() { return mTurnUsername; }
    public String getTurnPassword() { return mTurnPassword; }
    public String getXmppHost() { return mXmppHost; }
    public void setXmppHost(String xmppHost) { mXmppHost = xmppHost; }
    public int getXmppPort() { return mXmppPort; }
    public void setXmppPort(int xmppPort) { mXmppPort = xmppPort; }
    /** 0 none, 1 SSL, 2 STARTTLS. */
    public int getXmppUseSsl() { return mXmppUseSsl; }
    public void setXmppUseSsl(int xmppUseSsl) { mXmppUseSsl = xmppUseSsl; }
}
