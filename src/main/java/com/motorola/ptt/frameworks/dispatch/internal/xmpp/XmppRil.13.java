package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.text.TextUtils;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallReceivedIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronCommandsPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Receives XMPP packets and routes each IQ or message to its handler by IQ type and concrete
 * packet class; unmatched packets are dropped without a reply.
 */
public class XmppRil extends DispatchBaseCommands {

    private static final String XMPP_ERROR_UNDEFINED_CONDITION =
            XMPPError.Condition.undefined_condition.toString();
    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED =
            XMPPError.Condition.feature_not_implemented.toString();
    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR =
            XMPPError.Condition.interna_server_error.toString();
    private static final String XMPP_ERROR_ITEM_NOT_FOUND =
            XMPPError.Condition.item_not_found.toString();
    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE =
            XMPPError.Condition.service_unavailable.toString();

    private int mCallAlertState;

    /**
     * Dispatch order matters: IQs are split by type first, then by class, so a class only reaches
     * its handler under the matching type, for example an OneToOnePageIq arriving as RESULT is
     * ignored.
     */
    class OmicronPacketListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof IQ) {
                IQ iq = (IQ) packet;
                IQ.Type type = iq.getType();

                if (type == IQ.Type.RESULT) {
                    if (iq instanceof StartCallAlertIqResult) {
                        StartCallAlertIqResult resultIq = (StartCallAlertIqResult) iq;
                        // The result code is parsed as a decimal int; a non-numeric or null code
                        // throws NumberFormatException out of processPacket.
                        handleCallAlertEnded(Integer.parseInt(resultIq.code));
                    }

                    else if (iq instanceof StartOneToOneIqResult) {
                        // handle acknowledgement of start one to one call
                        StartOneToOneIqResult resultIq = (StartOneToOneIqResult) iq;
                        handleStartOneToOneIqResult(resultIq);

                    }
                    // Start Crowd call acknowledgement
                    else if (iq instanceof StartCrowdCallIqResult) {
                        StartCrowdCallIqResult rcvResultIq = (StartCrowdCallIqResult) iq;
                        handleStartCrowdCallIqResult(rcvResultIq);

                    } else if (iq instanceof CapabilityIqResult) {

                        CapabilityIqResult resultIq = (CapabilityIqResult) iq;
                        handleCapIqResult(resultIq);
                    } else if (iq instanceof OmicronMessageIqResult) {

                        OmicronMessageIqResult resultIq = (OmicronMessageIqResult) iq;
                        handleOmicronMsgResult(resultIq);

                    } else if (packet instanceof PresenceIqResult) {
                        final PresenceIqResult presenceIqResult =
                                (PresenceIqResult) packet;
                        handlePresenceIqResult(presenceIqResult);

                    } else if (packet instanceof StartLocationIqResult) {
                        final StartLocationIqResult resultIq =
                                (StartLocationIqResult) packet;
                        handleStartLocationIqResult(resultIq);
                    } else if (packet instanceof TargetLocationRequestIqResult) {
                        final TargetLocationRequestIqResult resultIq =
                                (TargetLocationRequestIqResult) packet;
                        handleTargetLocationRequestIqResult(resultIq);
                    }

                }

                else if (type == IQ.Type.SET) {

                    // Incoming One to one page
                    if (packet instanceof OneToOnePageIq) {
                        // Acquire Wakelock
                        acquireWakeLock(4, 6000);

                        // Handle One to One page request

                        final OneToOnePageIq page = (OneToOnePageIq) packet;
                        handleOneToOnePageRequest(page);

                    } else if (packet instanceof CallAlertPageIq) {

                        // Handle Call Alert page request
                        final CallAlertPageIq page = (CallAlertPageIq) packet;
                        handleCallAlertPage(page);

                    }
                    // Incoming Crowd call page
                    else if (packet instanceof CrowdCallPageIq) {
                        // Acquire Wakelock
                        acquireWakeLock(4, 6000);
                        // Handle Crowd Call page request

                        final CrowdCallPageIq page = (CrowdCallPageIq) packet;
                        // A rejoin page while the current state is 13 first ends the existing call
                        // with cause 128 and sid "0", so the new crowd call page is handled after
                        // that teardown.
                        if (page.isRejoin() && OmicronStates.getOmicronCurrentState() == 13) {
                            handleOmicronDispatchCallEnded(128, "0", true);
                        }
                        handleCrowdCallPageRequest(page);

                    } else if (packet instanceof ModifyPageIq) {
                        handleModifyPageIq((ModifyPageIq) packet);

                    }

                    else if (packet instanceof AdminConfigUpdateIq) {

                        final AdminConfigUpdateIq adminConfigUpdate =
                                (AdminConfigUpdateIq) packet;
                        handleAdminConfigUpdate(adminConfigUpdate);

                    } else if (packet instanceof ContentPageIq) {
                        final ContentPageIq page = (ContentPageIq) packet;
                        handleContentPage(page);

                    } else if (packet instanceof ContentStatusIq) {
                        final ContentStatusIq statusIq = (ContentStatusIq) packet;
                        handleContentStatusIq(statusIq);

                    } else if (packet instanceof CrowdCreatedIndicationIq) {

                        final CrowdCreatedIndicationIq createdIndication =
                                (CrowdCreatedIndicationIq) packet;
                        handleCrowdCreatedIndication(createdIndication);

                    } else if (packet instanceof CrowdUpdatedIndicationIq) {
                        final CrowdUpdatedIndicationIq updatedIndication =
                                (CrowdUpdatedIndicationIq) packet;
                        handleCrowdUpdatedIndication(updatedIndication);

                    } else if (packet instanceof CrowdDeletedIndicationIq) {
                        final CrowdDeletedIndicationIq deletedIndication =
                                (CrowdDeletedIndicationIq) packet;
                        handleCrowdDeletedIndication(deletedIndication);

                    } else if (packet instanceof OmicronMessageIq) {
                        final OmicronMessageIq msgPacket = (OmicronMessageIq) packet;

                        final String crowdId = msgPacket.getCrowdId();
                        // Messages for a crowd that canHandleCrowdContent rejects are dropped
                        // silently.
                        if (canHandleCrowdContent(crowdId)) {
                            handleOmicronMessage(msgPacket);
                        }
                    }

                    else if (packet instanceof PresenceIq) {

                        final PresenceIq presenceIq = (PresenceIq) packet;
                        handlePresenceIq(presenceIq);

                    }

                    else if (packet instanceof MissedCallReceivedIq) {
                        handleMissedCallIq((MissedCallReceivedIq) packet);

                    }

                    else if (packet instanceof NotificationIq) {

                        final NotificationIq notificationIq = (NotificationIq) packet;
                        handleNotificationIq(notificationIq);

                    }

                    else if (packet instanceof LocationNotificationIQ) {

                        final LocationNotificationIQ locationNotificationIQ =
                                (LocationNotificationIQ) packet;

                        final String crowdId = locationNotificationIQ.getCrowdId();

                        // Only handled without a crowd or for an active crowd
                        if (TextUtils.isEmpty(crowdId)
                                || new CrowdDAO().getCrowd(mContext, crowdId, false).isActive()) {
                            handleLocationNotificationIQ(locationNotificationIQ);
                        }

                    } else if (packet instanceof LocationAckIq) {

                        final LocationAckIq locationAckIq = (LocationAckIq) packet;
                        handleLocationAckIq(locationAckIq);
                    } else if (packet instanceof EndLocationIQ) {

                        final EndLocationIQ endLocationIQ = (EndLocationIQ) packet;
                        handleEndLiveLocationIq(endLocationIQ);
                    } else if (packet instanceof OriginatorRequestLocationIq) {

                        final OriginatorRequestLocationIq locationRequestIQ =
                                (OriginatorRequestLocationIq) packet;
                        handleOriginatorRequestLocationIq(locationRequestIQ);
                    }

                } else if (type == IQ.Type.GET) {
                    if (packet instanceof InCallHeartBeatIq) {
                        final InCallHeartBeatIq heartBeat = (InCallHeartBeatIq) packet;
                        handleInCallHeartBeat(heartBeat);
                    }
                } else if (type == IQ.Type.ERROR) {
                    // An ERROR IQ is assumed to carry an error with a condition; getError or
                    // getCondition returning null throws a NullPointerException below.
                    final XMPPError xmppError = iq.getError();
                    final String errorCondition = xmppError.getCondition();

                    String fromAddr = iq.getFrom();
                    // getFrom is assumed non-null. Only errors from this sender are mapped to call
                    // fail causes; errors from any other sender go to handlePresenceIqError.
                    if (fromAddr.equals("o1.dispatch.example")) {

                        // undefined_condition with an omicron-error extension carries an
                        // application code; without the extension it falls back to cause 111.
                        if (errorCondition.equals(XMPP_ERROR_UNDEFINED_CONDITION)) {
                            final OmicronError omicronError =
                                    (OmicronError) xmppError.getExtension(
                                            "omicron-error",
                                            "omic1");
                            if (omicronError != null) {

                                final String code = omicronError.getCode();
                                final String reason = omicronError.getReason();
                                final String SID = omicronError.getSid();

                                // The omicron error code must be a decimal string, or parseInt
                                // throws.
                                final int rrcause = Integer.parseInt(code);

                                // Code 240 needs no action
                                if (rrcause != 240) {
                                    handleOmicronApplicationErrorMessage(
                                            rrcause, reason, SID);
                                }
                            } else {
                                // While a call alert is in progress (mCallAlertState != 0) the
                                // error ends the alert; otherwise it ends the dispatch call with
                                // no sid.
                                int callFailCause = 111;
                                if (mCallAlertState != 0) {
                                    handleCallAlertEnded(callFailCause);

                                } else {
                                    handleOmicronDispatchCallEnded(callFailCause, null);
                                }

                            }
                        } else if (errorCondition.equals(
                                XmppRil.XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)
                                || errorCondition.equals(
                                        XmppRil.XMPP_ERROR_INTERNAL_SERVER_ERROR)
                                || errorCondition.equals(
                                        XmppRil.XMPP_ERROR_SERVICE_UNAVAILABLE)) {

                            // feature_not_implemented, internal server error and
                            // service_unavailable all map to the same cause 133.
                            int callFailCause = 133;

                            if (mCallAlertState != 0) {
                                handleCallAlertEnded(callFailCause);
                            } else {
                                handleOmicronDispatchCallEnded(callFailCause, null);
                            }
                        } else if (errorCondition.equals(XMPP_ERROR_ITEM_NOT_FOUND)) {
                            // item_not_found maps to cause 230.
                            int callFailCause = 230;
                            if (mCallAlertState != 0) {
                                handleCallAlertEnded(callFailCause);
                            } else {
                                handleOmicronDispatchCallEnded(callFailCause, null);
                            }

                        } else {
                            // Any other error condition uses the same cause 111 as an
                            // undefined_condition without an extension.
                            int callFailCause = 111;
                            if (mCallAlertState != 0) {
                                handleCallAlertEnded(callFailCause);
                            } else {
                                handleOmicronDispatchCallEnded(callFailCause, null);
                            }
                        }

                    } else {
                        // Errors from other senders
                        handlePresenceIqError(iq);
                    }

                }
            }

            else if (packet instanceof com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) {
                final com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message message =
                        (com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) packet;
                // Messages are routed by the element name of their omic1 extension; each name
                // implies the extension's class, so a mismatched class throws ClassCastException
                // at the cast.
                PacketExtension observablePK = message.getExtension("omic1");
                if (observablePK != null) {

                    String nodeName = observablePK.getElementName();
                    if ("floor".equals(nodeName)) {
                        final FloorStatus floorStatus = (FloorStatus) observablePK;
                        handleOmicronFloorStatusMessage(floorStatus);
                    } else if ("end".equals(nodeName)) {
                        final CallEnd end = (CallEnd) observablePK;
                        // The end code is parsed as a decimal int and becomes the call end cause
                        // together with the session id.
                        int rrCause = Integer.parseInt(end.getCode());

                        final String SID = end.getSid();

                        handleOmicronDispatchCallEnded(rrCause, SID);
                    } else if ("cc-status-group2".equals(nodeName)) {
                        final CrowdCallParticipantStatusGroup statusGroup =
                                (CrowdCallParticipantStatusGroup) observablePK;
                        handleOmicronParticipantStatusMessage(statusGroup);
                    } else if ("contact-provider".equals(nodeName)) {
                        final ContactDiscoveryResultPacketExtension result =
                                (ContactDiscoveryResultPacketExtension) observablePK;
                        handleContactDiscoveryPacketExtension(result);
                    } else if ("omicron-message-status".equals(nodeName)) {
                        final OmicronMessageStatus status =
                                (OmicronMessageStatus) observablePK;
                        handleOmicronMessageAck(status);

                    } else if ("omicron-commands".equals(nodeName)) {
                        final OmicronCommandsPacketExtension command =
                                (OmicronCommandsPacketExtension) observablePK;
                        handleOmicronCommandsPacketExtension(command);
                    } else if ("missed-calls".equals(nodeName)) {
                        final MissedCallPacketExtension missedCallPacketExtension =
                                (MissedCallPacketExtension) observablePK;
                        handleMissedCallPacketExtension(missedCallPacketExtension);

                    } else if ("location".equals(nodeName)) {
                        final LocationMessageTarget locationMessageTarget =
                                (LocationMessageTarget) observablePK;
                        handleLocationMessageTarget(locationMessageTarget);
                    }
                } else if (message.getExtensions().size() == 0) {
                    // legacy EW packet
                    OLog.d("XmppRil", "legacy EW packets");
                } else {
                    OLog.d("XmppRil", "unknown message: " + packet.toXML());
                }
            }
        }

    }

    /**
     * Holds a relay server address, empty by default, and a flag for whether that relay failed,
     * false by default.
     */
    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;

    }
}
