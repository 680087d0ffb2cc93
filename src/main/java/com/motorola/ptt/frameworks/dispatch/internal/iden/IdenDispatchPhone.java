/*
 * Routes dispatch requests for a phone that can use two technologies, NDM and OMICRON, each
 * reached through its own command interface. Dialing and full-duplex answers go to the call
 * tracker, while attach, detach, affiliation and service state go to the service-state tracker.
 * Ping start and stop go to the SandPinger. The constructor builds all three helpers around this
 * object and adds a service-mask tracker only for each interface that is non-null. attach()
 * registers the object for self-capability changes, and each change pushes the private-fleet flag
 * to both interfaces.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.DispatchState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchPhoneBase;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Implements the capability listener so that onSelfCapabilitiesChanged can refresh the
 * private-fleet flag. Only the no-argument attach() registers it, and detach() unregisters it.
 */
public class IdenDispatchPhone extends DispatchPhoneBase implements CapabilityManager.ISelfCapabilitiesChangedListener {
    static final String LOG_TAG = "Omega";

    final DispatchCommandsInterface mNdmRil;
    final IdenCallTracker mCT;
    final IdenServiceStateTracker mSST;
    final SandPinger mSandPinger;

    /**
     * Stays null when no NDM interface was given, so every caller except
     * maskIncomingDispatchCallOnAlternativeTech checks it before use; the same holds for the XMPP
     * tracker.
     */
    ServiceMaskTracker mNdmServiceMaskTracker;

    final DispatchCommandsInterface mXmppRil;
    ServiceMaskTracker mXmppServiceMaskTracker;

    /**
     * Either interface may be null; the mask tracker for that technology is then never created.
     */
    public IdenDispatchPhone(Context cx, DispatchCommandsInterface iRil,
            final DispatchCommandsInterface xRil) {
        super(cx);

        mNdmRil = iRil;
        mXmppRil = xRil;

        mSandPinger = new SandPinger(this);
        mCT = new IdenCallTracker(this);
        mSST = new IdenServiceStateTracker(this);

        if (mNdmRil != null) {
            mNdmServiceMaskTracker = new ServiceMaskTracker(mNdmRil, Dispatch.Technology.NDM);
        }

        if (mXmppRil != null) {
            mXmppServiceMaskTracker = new ServiceMaskTracker(mXmppRil, Dispatch.Technology.OMICRON);
        }
    }

    @Override
    public void notifyDispatchDisconnect(DispatchConnection cn) {
        mDispatchDisconnectRegistrants.notifyResult(cn);
    }

    /**
     * Plain private calls are half duplex; use the three-argument overload to request full duplex.
     */
    public DispatchConnection dialPrivate(final String address, final Technology tech) throws DispatchCallStateException {
        return mCT.dialPrivate(address, tech, false);
    }

    public DispatchConnection dialPrivate(final String address, final Technology tech, final boolean fullDuplex) throws DispatchCallStateException {
        return mCT.dialPrivate(address, tech, fullDuplex);
    }

    /**
     * Crowd calls are always placed over OMICRON.
     */
    public DispatchConnection dialCrowd(String crowd) throws DispatchCallStateException {
        return mCT.dialCrowd(crowd, Technology.OMICRON);
    }

    /**
     * Group calls and, below, affiliations default to NDM when no technology is given.
     */
    public DispatchConnection dialGroup(int dialed, int area) throws DispatchCallStateException {
        return dialGroup(dialed, area, Technology.NDM);
    }

    public DispatchConnection dialGroup(int dialed, int area, Technology tech) throws DispatchCallStateException {
        return mCT.dialGroup(dialed, area, tech);
    }

    public DispatchConnection dialCallAlert(String address, Technology tech) throws DispatchCallStateException {
        return mCT.dialCallAlert(address, tech);
    }

    public void affiliateGroup(String gid) {
        affiliateGroup(gid, Technology.NDM);
    }

    public void affiliateGroup(String gid, Technology tech) {
        mSST.affiliateGroup(gid, tech);
    }

    /**
     * Starts from the OMICRON state and switches to the NDM state only when self is Omega-capable,
     * outgoing OMICRON calls are not forced, and the OMICRON state is non-zero. For example, if
     * capable, not forced and OMICRON reports 1, the NDM state is returned without checking its
     * value. If forcing is on, the OMICRON state is returned whatever it is.
     */
    public DispatchServiceState getDispatchServiceState() {
        final boolean isSelfOmegaCapable = CapabilityManager.getInstance(MainApp.getInstance()).isSelfOmegaCapable();
        final boolean isOutgoingOmicronForced = MainApp.getInstance().shouldForceOutgoingOmicronCalls();

        DispatchServiceState result = mSST.getDispatchServiceState(Technology.OMICRON);
        if (isSelfOmegaCapable && !isOutgoingOmicronForced && (result.getState() != 0)) {
            result = mSST.getDispatchServiceState(Technology.NDM);
        }
        return result;
    }

    public DispatchServiceState getDispatchServiceState(final Technology tech) {
        return mSST.getDispatchServiceState(tech);
    }

    public DispatchState getDispatchState() {
        return mCT.dispatchState;
    }

    public DispatchCall getForegroundDispatchCall() {
        return mCT.foregroundDispatchCall;
    }

    /**
     * Reads the persisted NdmSettings value rather than asking the NDM interface.
     */
    public int getLastSelectTalkgroupID() {
        return NdmSettings.getInstance(getContext()).getInt(NdmSettings.WIFI_PTT_TALKGROUPID);
    }

    public boolean getTalkgroupSilentSetting() {
        return NdmSettings.getInstance(getContext()).getBoolean(NdmSettings.WIFI_PTT_TALKGROUP_SILENT);
    }

    /**
     * Unlike the getter, which reads NdmSettings, this writes through the NDM interface and does
     * nothing when that interface is absent.
     */
    public void setTalkgroupSilentSetting(boolean state) {
        if (mNdmRil != null) mNdmRil.setTalkgroupSilent(state);
    }

    /**
     * Only the tracker matching tech is updated, and only if it exists; any other tech value
     * changes nothing.
     */
    public void maskServices(int serviceHint, boolean mask, int handle, Technology tech) {
        if (tech == Technology.NDM && mNdmServiceMaskTracker != null) {
            mNdmServiceMaskTracker.maskServices(serviceHint, mask, handle);
        }

        if (tech == Technology.OMICRON && mXmppServiceMaskTracker != null) {
            mXmppServiceMaskTracker.maskServices(serviceHint, mask, handle);
        }
    }

    /**
     * Applies the same mask to every mask tracker that exists.
     */
    public void maskServices(int serviceHint, boolean mask, int handle) {

        if (mNdmServiceMaskTracker != null) {
            mNdmServiceMaskTracker.maskServices(serviceHint, mask, handle);
        }

        if (mXmppServiceMaskTracker != null) {
            mXmppServiceMaskTracker.maskServices(serviceHint, mask, handle);
        }

    }

    public void reattachXmpp() {
        ((XmppRil) mXmppRil).reattach();
    }

    /**
     * Forces the tracker attach and then pushes the current private-fleet flag at once, so both
     * interfaces hold the right value before any capability-change callback arrives.
     */
    public void attach() {
        OLog.v(LOG_TAG, "attach");

        mSST.attach(true);
        CapabilityManager.getInstance(getContext()).addSelfCapabilitiesChangedListener(this);
        updatePrivateFleet();
    }
    //initialize call chanel
    public void initCallChannel(String targetId) {
        // Opens an outgoing P2P channel only for a valid UFMI, and skips it when the foreground
        // call has an incoming connection.
        if (DispatchNumberUtils.isValidUfmi(targetId) == true) {
            DispatchCall foreCall = getForegroundDispatchCall();
            if ((foreCall == null) || (foreCall.getConnection() == null)
                    || (foreCall.getConnection().isIncoming() == false)) {
                ((XmppRil) mXmppRil).openP2pChannel(targetId);
            }
        }
    }

    public void closeCallChannel() {
        ((XmppRil) mXmppRil).closeOutgoingP2pChannel();
    }

    /**
     * Does nothing except log while the user has IP dispatch turned off.
     */
    public void validatePtxAuthentication() {
        if (mSST.isIpDispatchEnabledByUser()) {
            ((NdmRil) mNdmRil).validatePtxAuthentication();
        } else {
            OLog.v(LOG_TAG, "validatePtxAuthentication, isIpDispatchEnabledByUser=false, ignoring");
        }
    }

    public String getSIMSubscriptionInfo() {
        return mSST.getSIMSubscriptionInfo();
    }

    public void disableDig() {
        mSST.disableDig();
    }

    /**
     * Unlike attach(), this neither registers the capability listener nor refreshes the
     * private-fleet flag.
     */
    public void attach(boolean force) {
        OLog.v(LOG_TAG, "attach with force: " + force);

        mSST.attach(force);
    }

    public void detach(boolean deregister) {
        mSST.detach(deregister);
        CapabilityManager.getInstance(getContext()).removeSelfCapabilitiesChangedListener(this);
    }

    public String getDispatchId() {
        return mNdmRil.getDispatchId();
    }

    public void setDispatchId(String ufmi) {
        ((NdmRil) mNdmRil).writeOwnUfmi(ufmi);
    }

    /**
     * Returns null for any technology other than OMICRON or NDM, and also when the matching
     * interface was null at construction.
     */
    public DispatchCommandsInterface getDispatchCommandsInterface(Technology tech) {
        DispatchCommandsInterface rtd = null;
        if (tech == Technology.OMICRON) {
            rtd = mXmppRil;
        } else if (tech == Technology.NDM) {
            rtd = mNdmRil;
        }
        return rtd;
    }

    public String getIpDispatchNetworkDescription() {
        return mSST.getAttemptedIpDispatchNetworkDescription();
    }

    public int getIpDispatchNetworkType() {
        return mSST.getAttemptedIpDispatchNetworkType();
    }

    public void startSandPing(int priority, int timeout) {
        mSandPinger.startPing(priority, timeout);
    }

    public void startSandPing(int priority, String idenUser, int timeout) {
        mSandPinger.startPing(priority, idenUser, timeout);
    }

    public void stopSandPing(int priority) {
        mSandPinger.stopPing(priority);
    }

    /**
     * Stops only these three ping sources; any other SandPinger priority keeps running.
     */
    public void stopNonInCallSandPings() {
        mSandPinger.stopPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
        mSandPinger.stopPing(SandPinger.SRC_SESSION);
        mSandPinger.stopPing(SandPinger.SRC_UI_ACTIVE);
    }

    public void setNativeLogLevel(int level) {
        mNdmRil.setNativeLogLevel(level);
        mXmppRil.setNativeLogLevel(level);
    }

    public void setRadioDormant() {
        OLog.d(LOG_TAG, "setRadioDormant");
        mXmppRil.voteToGoDormant();
    }

    public void foregroundStateChanged(boolean fgState) {
        mSST.foregroundStateChanged(fgState);
    }

    public boolean getBackgroundDataState() {
        return mSST.getBackgroundDataState();
    }

    // Full-Duplex
    public void acceptFullDuplex() throws DispatchCallStateException {
        mCT.respondToFullDuplex(true);
    }

    public void rejectFullDuplex() throws DispatchCallStateException {
        mCT.respondToFullDuplex(false);
    }

    /**
     * Masks incoming voice on the other technology: an NDM tech masks the OMICRON tracker, and an
     * OMICRON tech masks the NDM tracker. Both use the multi-dispatch source handle, so a later
     * call with mask false and the same tech lifts that mask.
     */
    public void maskIncomingDispatchCallOnAlternativeTech(Technology tech, boolean mask) {
        if (tech == Technology.NDM) {
            mXmppServiceMaskTracker.maskServices(ServiceMask.INCOMING_VOICE_SERVICES, mask, ServiceMask.SOURCE_MULTI_DISPATCH_SERVICE_LAYER);
        } else if (tech == Technology.OMICRON) {
            mNdmServiceMaskTracker.maskServices(ServiceMask.INCOMING_VOICE_SERVICES, mask, ServiceMask.SOURCE_MULTI_DISPATCH_SERVICE_LAYER);
        }
    }

    public void sendCapabilityReq(String targetJid) {
        mXmppRil.sendCapabilityReq(targetJid);
    }

    public boolean isXmppConnected() {
        return mXmppRil.isAuthenticated();
    }

    public String getCurrentMccMnc() {
        return mSST.getCurrentMccMnc();
    }

    @Override
    public void onSelfCapabilitiesChanged() {
        updatePrivateFleet();
    }

    /**
     * Queries the capability anew on each call and sends the same flag to each interface that
     * exists.
     */
    private void updatePrivateFleet() {
        final boolean isSelfPrivateFleetCapable = CapabilityManager.getInstance(getContext()).isSelfPrivateFleetCapable();
        if (mNdmRil != null) mNdmRil.setPrivateFleet(isSelfPrivateFleetCapable);
        if (mXmppRil != null) mXmppRil.setPrivateFleet(isSelfPrivateFleetCapable);
    }

    public void releaseSharedPrefsListener() {
        mSandPinger.releaseSPListener();
    }

}
