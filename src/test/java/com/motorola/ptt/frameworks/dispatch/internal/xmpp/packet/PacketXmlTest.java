/*
 * Checks how the dispatch XMPP packet classes write and read their XML, under Robolectric. Packets
 * the app sends are built with setters, and their toXML output is read back with an Android pull
 * parser. Stanzas the server sends go through PacketManager.parsePacket, which picks a provider by
 * element name and namespace from those registered in registerProviders. Many are round-tripped
 * (parsed, written, parsed again), so each written form must parse back into the same type. The
 * last test checks that processed packets reach only the listener whose token and type filter
 * match.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Xml;

import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * XML of each packet family: what the app writes (requests, answers) read back as the server
 * reads it, and what the server sends parsed through the providers the app registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketXmlTest {
    /**
     * Every stanza built by iq() comes from this address, so a page answer addressed to it shows
     * the answer goes back to the page's sender.
     */
    private static final String SERVER = "o1.dispatch.example";
    /**
     * Address of the signed-in client, used as the `to` of inbound stanzas; the resource after the
     * slash never needs to appear in parsed results.
     */
    private static final String ME = "1*2*3@ptt.example/omicron-1";

    /**
     * Runs before every test because the providers live in the ProviderManager singleton that
     * parsePacket consults; a stanza whose element and namespace pair has no provider here is not
     * turned into its packet class.
     */
    @Before
    public void registerProviders() {
        // as XmppRil registers them
        ProviderManager pm = ProviderManager.getInstance();
        // Keys are element name plus namespace, so "pc-page-omg" and "pc" under the same namespace
        // reach different providers, one for an inbound page and one for the answer to the app's
        // own request.
        pm.addIQProvider("pc-page-omg", "omic1", new OneToOnePageIq.Provider());
        pm.addIQProvider("pc", "omic1", new StartOneToOneIqResult.Provider());
        pm.addIQProvider("cc", "omic1", new StartCrowdCallIqResult.Provider());
        pm.addIQProvider("ca", "omic1", new StartCallAlertIqResult.Provider());
        pm.addIQProvider("cc-page2", "omic1", new CrowdCallPageIq.Provider());
        pm.addIQProvider("cc-page-rejoin", "omic1", new RejoinCrowdCallPageIq.Provider());
        pm.addIQProvider("modify-page", "omic1", new ModifyPageIq.Provider());
        pm.addIQProvider("crowd-update", "omic1", new CrowdUpdatedIndicationIq.Provider());
        pm.addIQProvider("omicron-message", "omic1", new OmicronMessageIq.Provider());
        pm.addIQProvider("omicron-message-result", "omic1", new OmicronMessageIqResult.Provider());
        pm.addIQProvider("presence", "omic1", new PresenceIq.Provider());
        pm.addIQProvider("presence-result", "omic1", new PresenceIqResult.Provider());
        // The same pair is registered again further down as an extension provider; which one
        // applies depends on whether the element sits in an iq or in a message.
        pm.addIQProvider("missed-calls", "missedcallhandler", new MissedCallReceivedIq.Provider());
        pm.addIQProvider("ping", "omic1", new InCallHeartBeatIq.Provider());
        // Content packets use their own namespace, so a content-cap element under omic1 would not
        // reach this provider.
        pm.addIQProvider("content-cap", "ocontent1", new CapabilityIqResult.Provider());
        pm.addIQProvider("content-page", "ocontent1", new ContentPageIq.Provider());
        pm.addIQProvider("content-status", "ocontent1", new ContentStatusIq.Provider());
        pm.addIQProvider("start-location", "omic1", new StartLocationIqResult.Provider());
        pm.addIQProvider("location-notification", "omic1", new LocationNotificationIQ.Provider());
        pm.addIQProvider("end-location", "omic1", new EndLocationIQ.Provider());
        pm.addIQProvider("target-location-request", "omic1",
                new TargetLocationRequestIqResult.Provider());
        // Extension providers handle child elements of message stanzas and of an iq's error
        // element, such as omicron-error.
        pm.addExtensionProvider("floor", "omic1", new FloorStatus.Provider());
        pm.addExtensionProvider("end", "omic1", new CallEnd.Provider());
        pm.addExtensionProvider("omicron-error", "omic1", new OmicronError.Provider());
        pm.addExtensionProvider("omicron-message-status", "omic1",
                new OmicronMessageStatus.Provider());
        pm.addExtensionProvider("omicron-commands", "omic1",
                new OmicronCommandsPacketExtension.Provider());
        pm.addExtensionProvider("missed-calls", "missedcallhandler",
                new MissedCallPacketExtension.Provider());
        pm.addExtensionProvider("contact-provider", "contactprovider",
                new ContactDiscoveryResultPacketExtension.Provider());
    }

    @Test
    public void privateCallRequestResultPageAndPageAnswer() throws Exception {
        StartOneToOneIq request = new StartOneToOneIq();
        request.setType(IQ.Type.SET);
        request.setTo("o1.ptt-service.example");
        request.setTarget("4*5*6@ptt.example");
        request.setFullDuplex(true);
        request.setCallChannel(0x80);
        request.setReflexiveAddress("10.0.0.1:4000");
        request.setRelayServer("relay.example");
        // childAttributes skips the iq root and reads the first child element, here the pc
        // request.
        Map<String, String> pc = childAttributes(request.toXML());
        assertEquals("4*5*6@ptt.example", pc.get("target"));
        assertEquals("true", pc.get("fd"));
        // The channel set as hex 0x80 is written in decimal.
        assertEquals("128", pc.get("channel"));
        assertEquals("10.0.0.1:4000", pc.get("ip"));
        assertEquals("relay.example", pc.get("relay"));

        // The string attributes fd and p2p become booleans, and encryption-key is decoded into the
        // byte array the assertion lists.
        StartOneToOneIqResult result = (StartOneToOneIqResult) roundTrip(iq("result",
                "<pc xmlns='omic1' sid='s1' rid='77' trackId='t1' fd='true' p2p='true'"
                        + " encryption-key='AQID'/>"));
        assertEquals(IQ.Type.RESULT, result.getType());
        assertEquals("s1", result.getSid());
        assertEquals("77", result.getRid());
        assertEquals("t1", result.getTrackId());
        assertTrue(result.getFD());
        assertTrue(result.isP2pAllowed());
        assertArrayEquals(new byte[] {1, 2, 3}, result.getEncryptionKey());

        // The page's orig carries a resource, which the parsed originator no longer has.
        OneToOnePageIq page = (OneToOnePageIq) roundTrip(iq("set",
                "<pc-page-omg xmlns='omic1' sid='s2' rid='78' relay='r.example'"
                        + " orig='4*5*6@ptt.example/omicron-1' trackId='t2' fd='false'/>"));
        assertEquals("pc-page-omg", page.name);
        assertEquals("4*5*6@ptt.example", page.originator);
        assertEquals("r.example", page.omicronRelayServer);
        assertEquals("78", page.rid);
        assertFalse(page.fullDuplex);
        // Without an encryption-key attribute the key is null.
        assertNull(page.getEncryptionKey());

        // Built from the parsed page as a refusal with code 227; the assertions below show it
        // reuses the page's packet id and is addressed to SERVER, the page's `from`.
        OneToOnePageIqResult answer = new OneToOnePageIqResult(page, false, "", "", 227,
                "target-busy-in-another-call", -1, true, false);
        Map<String, String> iqAttributes = rootAttributes(answer.toXML());
        assertEquals("result", iqAttributes.get("type"));
        assertEquals(page.getPacketID(), iqAttributes.get("id"));
        assertEquals(SERVER, iqAttributes.get("to"));
        Map<String, String> pageAnswer = childAttributes(answer.toXML());
        assertEquals("s2", pageAnswer.get("sid"));
        assertEquals("false", pageAnswer.get("accept"));
        assertEquals("227", pageAnswer.get("code"));
        // This refusal writes no channel attribute at all.
        assertFalse(pageAnswer.containsKey("channel"));
    }

    @Test
    public void crowdCallResultPagesAndRejoinAnswer() throws Exception {
        // An empty encryption-key yields null, the same as a missing one.
        StartCrowdCallIqResult result = (StartCrowdCallIqResult) roundTrip(iq("result",
                "<cc xmlns='omic1' sid='s3' rid='79' trackId='t3' encryption-key=''/>"));
        assertEquals("s3", result.getSid());
        assertEquals("79", result.getRid());
        assertNull(result.getEncryptionKey());

        // cc-page2 is the plain crowd page: not a rejoin, ver parsed to the int 3 and the resource
        // dropped from orig.
        CrowdCallPageIq page = (CrowdCallPageIq) roundTrip(iq("set",
                "<cc-page2 xmlns='omic1' sid='s4' rid='80' relay='r.example' orig='4*5*6@x/res'"
                        + " crowd-id='c1' ver='3' trackId='t4' encryption-key=''/>"));
        assertFalse(page.isRejoin());
        assertEquals(3, page.getCrowdVersion());
        assertEquals("4*5*6@x", page.originator);

        // The rejoin provider's result casts to CrowdCallPageIq, so one type serves both kinds of
        // page and isRejoin tells them apart.
        CrowdCallPageIq rejoin = (CrowdCallPageIq) roundTrip(iq("set",
                "<cc-page-rejoin xmlns='omic1' sid='s5' rid='81' relay='r.example'"
                        + " orig='4*5*6@x' crowd-id='c1' ver='x' trackId='t5'/>"));
        assertTrue(rejoin.isRejoin());
        assertEquals("t5", rejoin.getTrackId());
        assertEquals("c1", rejoin.getCrowdAddress());
        // A ver that is not a number gives -1 rather than an exception.
        assertEquals(-1, rejoin.getCrowdVersion());
        String answer = new RejoinCrowdCallPageIqResult(rejoin, true, "10.0.0.1:4000", "", true,
                false).toXML();
        // The answer keeps the rejoin element name, not cc-page2, so it matches the page it
        // answers.
        assertEquals("cc-page-rejoin", childName(answer));
        assertEquals("s5", childAttributes(answer).get("sid"));
    }

    @Test
    public void floorEndAndErrorReachTheRouterUnderOmic1() throws Exception {
        // The nested vocoder-option elements are collected into a map from name to Integer, and
        // recording becomes a Boolean.
        Message floorMessage = (Message) roundTrip("<message from='" + SERVER + "' to='" + ME
                + "'><floor xmlns='omic1' sid='s1' state='listening' talker='4*5*6@x' vocoder='4'"
                + " channel='128' recording='true'><vocoder-option name='PL' value='5'/>"
                + "<vocoder-option name='RR' value='2'/></floor></message>");
        FloorStatus floor = (FloorStatus) floorMessage.getExtension("omic1");
        assertEquals("listening", floor.getState());
        assertEquals("4*5*6@x", floor.getTalker());
        assertEquals(4, floor.getVocoder());
        assertEquals(128, floor.getCallChannelTarget());
        assertEquals(Boolean.TRUE, floor.isCallRecording());
        assertEquals(Integer.valueOf(5), floor.getVocoderOptions().get("PL"));
        assertEquals(Integer.valueOf(2), floor.getVocoderOptions().get("RR"));

        Message endMessage = (Message) roundTrip("<message from='" + SERVER + "'>"
                + "<end xmlns='omic1' sid='s1' code='235' reason='call-target-rejected'/></message>");
        CallEnd end = (CallEnd) endMessage.getExtension("omic1");
        // The end code stays a string.
        assertEquals("235", end.getCode());

        // An omic1 child with no registered provider leaves the message with no extensions, so a
        // round trip drops unknown elements.
        Message legacy = (Message) roundTrip("<message><z xmlns='omic1' z='abc'/></message>");
        assertTrue(legacy.getExtensions().isEmpty());

        // The error condition comes from the element in the stanza-errors namespace, and the
        // omicron-error inside the error is parsed by its extension provider and found by element
        // name plus namespace.
        IQ error = (IQ) roundTrip("<iq type='error' id='e1' from='" + SERVER + "'>"
                + "<error type='cancel'><undefined-condition"
                + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><omicron-error xmlns='omic1'"
                + " code='227' reason='target-busy-in-another-call' sid='s9'/></error></iq>");
        assertEquals(IQ.Type.ERROR, error.getType());
        assertEquals(XMPPError.Condition.undefined_condition.toString(),
                error.getError().getCondition());
        OmicronError detail = (OmicronError) error.getError().getExtension("omicron-error", "omic1");
        assertEquals("227", detail.getCode());
        assertEquals("s9", detail.getSid());

        // Parsed once only; the condition name is compared with the enum's string form.
        IQ notFound = (IQ) parse("<iq type='error' id='e2' from='" + SERVER + "'><error"
                + " type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                + "</error></iq>");
        assertEquals(XMPPError.Condition.item_not_found.toString(),
                notFound.getError().getCondition());

        // RequestFloor's attributes are on its root element; only the sid is set, and the channel
        // comes out as "1".
        Map<String, String> request = rootAttributes(new RequestFloor("s1").toXML());
        assertEquals("s1", request.get("sid"));
        assertEquals("1", request.get("channel"));
    }

    @Test
    public void callAlertModifyPageAndHeartBeat() throws Exception {
        StartCallAlertIq alert = new StartCallAlertIq();
        alert.setTarget("4*5*6@x");
        assertEquals("4*5*6@x", childAttributes(alert.toXML()).get("target"));
        // The alert result keeps its code as a string.
        StartCallAlertIqResult alertResult = (StartCallAlertIqResult) roundTrip(iq("result",
                "<ca xmlns='omic1' code='165'/>"));
        assertEquals("165", alertResult.code);

        ModifyPageIq modify = (ModifyPageIq) roundTrip(iq("set",
                "<modify-page xmlns='omic1' sid='s1' fd='true'/>"));
        assertTrue(modify.fullDuplex);
        // The refusal writes accept as "false" and the int code 232 in decimal.
        Map<String, String> refusal = childAttributes(
                new ModifyPageIqResult("s1", false, 232, "bad-call-state").toXML());
        assertEquals("false", refusal.get("accept"));
        assertEquals("232", refusal.get("code"));

        // The GET type survives the round trip; the app's answer echoes the same sid back.
        InCallHeartBeatIq heartBeat = (InCallHeartBeatIq) roundTrip(iq("get",
                "<ping xmlns='omic1' sid='s1'/>"));
        assertEquals(IQ.Type.GET, heartBeat.getType());
        assertEquals("s1", heartBeat.sid);
        assertEquals("s1", childAttributes(new InCallHeartBeatIqResult("s1").toXML()).get("sid"));
    }

    @Test
    public void textMessageResultAndDeliveryStatus() throws Exception {
        OmicronMessageIq message = new OmicronMessageIq();
        message.setCid("m1");
        message.setMessage("aGk=");
        message.setOriginator("1*2*3@x");
        message.setTarget("4*5*6@x");
        message.setForwarded("true");
        // The app's own child XML is wrapped in an iq and parsed by the inbound provider, so one
        // class has to read what it writes.
        OmicronMessageIq received = (OmicronMessageIq) roundTrip(iq("set",
                message.getChildElementXML()));
        assertEquals("m1", received.getCid());
        assertEquals("aGk=", received.getMessage());
        assertEquals("1*2*3@x", received.getOriginator());
        assertEquals("4*5*6@x", received.getTarget());
        // isForwarded returns the string, not a boolean.
        assertEquals("true", received.isForwarded());
        // A crowd id never set stays null after the round trip.
        assertNull(received.getCrowdId());

        OmicronMessageIqResult taken = (OmicronMessageIqResult) roundTrip(iq("result",
                "<omicron-message-result xmlns='omic1' cid='m1'/>"));
        // getId returns the cid attribute, not the iq's packet id "i1".
        assertEquals("m1", taken.getId());

        OmicronMessageStatus ack = new OmicronMessageStatus();
        ack.setCid("m1");
        ack.setFrom("4*5*6@x");
        ack.setTarget("1*2*3@x");
        ack.setAckType("ack");
        // The server dates are spliced in by replacing "/>", which holds only while toXML writes
        // the status as a self-closing element; they parse to longs.
        Message delivered = (Message) parse("<message>" + ack.toXML().replace("/>",
                " serverCurrentDate='1000' serverReceivingDate='900'/>") + "</message>");
        OmicronMessageStatus status = (OmicronMessageStatus) delivered.getExtension("omic1");
        assertEquals("m1", status.getCid());
        assertEquals("4*5*6@x", status.getFrom());
        assertEquals(1000L, status.getServerCurrentDate());
        assertEquals(900L, status.getServerReceivingDate());
    }

    @Test
    public void presenceRequestOfflineErrorAndResult() throws Exception {
        PresenceIq request = new PresenceIq();
        request.setPresenceRequestDate(5L);
        // The request date is written in decimal as request-date.
        assertEquals("5", childAttributes(request.toXML()).get("request-date"));

        // An error iq that carries a presence child is still built by the presence provider, so
        // the last-logout time and the error condition both survive.
        IQ offline = (IQ) roundTrip("<iq type='error' id='p1' from='4*5*6@x'><presence"
                + " xmlns='omic1' last-logout='1234'/><error type='cancel'><service-unavailable"
                + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        assertTrue(offline instanceof PresenceIq);
        assertEquals(1234L, ((PresenceIq) offline).getLastLogoutTime());
        assertEquals("service-unavailable", offline.getError().getCondition());

        PresenceIqResult answer = new PresenceIqResult();
        answer.setType(IQ.Type.RESULT);
        answer.setPresenceResponseDate(42L);
        // The written result parses back to the result class, not to PresenceIq.
        assertTrue(roundTrip(answer.toXML()) instanceof PresenceIqResult);
    }

    @Test
    public void contactDiscoveryPairsEmailsWithTheirOwnIds() throws Exception {
        // ufmisForPtns pairs with ptns and ufmisForEmails with emails, each split on ';'; the list
        // holds the phone-number contacts first, then the email ones, three in all.
        Message result = (Message) parse("<message><contact-provider xmlns='contactprovider'"
                + " orig='1*2*3@x' ufmisForPtns='4*5*6' ptns='+5511990000004'"
                + " ufmisForEmails='7*8*9;7*8*10' emails='ana@x.example;ivo@x.example'"
                + " page='1' count='3'/></message>");
        List<String> ufmis = new ArrayList<>();
        for (ContactDiscoveredInfo info : ((ContactDiscoveryResultPacketExtension)
                result.getExtension("omic1")).getContacts()) {
            ufmis.add(info.getUfmi());
        }
        assertEquals(Arrays.asList("4*5*6", "7*8*9", "7*8*10"), ufmis);
    }

    @Test
    public void crowdUpdateMissedCallsAndCommands() throws Exception {
        // added-members splits on commas and an empty removed-members gives an empty list;
        // allowUserLeaveGroup='0' reads as exit restricted and allowNonAdminInteract='1' as not
        // broadcast.
        CrowdUpdatedIndicationIq update = (CrowdUpdatedIndicationIq) parse(iq("set",
                "<crowd-update xmlns='omic1' crowd-id='c1' alias='New' owner='1*2*3@x'"
                        + " added-members='4*5*6@x,7*8*9@x' removed-members=''"
                        + " allowUserLeaveGroup='0' allowNonAdminInteract='1' isFromPortal='true'"
                        + " disablePttFeature='1' version='4' serverCurrentDate='20'/>"));
        assertEquals(Arrays.asList("4*5*6@x", "7*8*9@x"), update.getMembersToAdd());
        assertTrue(update.getMembersToRemove().isEmpty());
        assertEquals(4, update.getCrowdVersion());
        assertTrue(update.isExitRestricted());
        assertFalse(update.isBroadcast());
        assertTrue(update.isFromPortal());
        assertTrue(update.isPttFeatureDisabled());
        assertEquals(20L, update.getServerCurrentDate());
        // Writing the update and parsing it again keeps the member list.
        assertEquals(update.getMembersToAdd(),
                ((CrowdUpdatedIndicationIq) roundTrip(update.toXML())).getMembersToAdd());
        // The acknowledgement names the crowd it acknowledges.
        Map<String, String> ack = childAttributes(new CrowdUpdatedIqResult(update).toXML());
        assertEquals("c1", ack.get("crowd-id"));

        // The payload is JSON whose eventTime value is itself an escaped JSON string.
        String json = "[{\"originator\":\"4*5*6@x\",\"conversationId\":\"4*5*6\","
                + "\"eventTime\":\"[{\\\"time\\\":\\\"100\\\",\\\"event\\\":0}]\"}]";
        // The quotes go into element text as &quot;; getData returns the unescaped JSON unchanged,
        // and the round trip shows toXML escapes it again.
        MissedCallReceivedIq missed = (MissedCallReceivedIq) roundTrip(iq("set",
                "<missed-calls xmlns='missedcallhandler' serverCurrentDate='30'>"
                        + json.replace("\"", "&quot;") + "</missed-calls>"));
        assertEquals(json, missed.getData());
        assertEquals(30L, missed.getServerCurrentDate());
        // The answer reuses the indication's packet id.
        MissedCallResultIq answer = new MissedCallResultIq(missed, "{\"conversationId\":\"4*5*6\"}");
        assertEquals(missed.getPacketID(), rootAttributes(answer.toXML()).get("id"));

        // The same missed-calls element inside a message becomes an extension, not an iq.
        Message inMessage = (Message) roundTrip("<message><missed-calls"
                + " xmlns='missedcallhandler' serverCurrentDate='31'>[]</missed-calls></message>");
        MissedCallPacketExtension extension =
                (MissedCallPacketExtension) inMessage.getExtension("omic1");
        assertEquals("[]", extension.getData());

        Message command = (Message) parse("<message><omicron-commands xmlns='omic1'"
                + " command='reconnect' timestamp='7'/></message>");
        OmicronCommandsPacketExtension reconnect =
                (OmicronCommandsPacketExtension) command.getExtension("omic1");
        // fromValue maps the command string to its enum constant.
        assertSame(OmicronCommandsPacketExtension.CommandTypes.RECONNECT,
                OmicronCommandsPacketExtension.CommandTypes.fromValue(reconnect.getCommandType()));
    }

    @Test
    public void contentCapabilitiesAndLiveLocation() throws Exception {
        // The cap child's for address loses its domain and resource, so the member key is the bare
        // "4*5*6".
        CapabilityIqResult crowdCaps = (CapabilityIqResult) parse(iq("result",
                "<content-cap xmlns='ocontent1' for='c1'><cap for='4*5*6@x/omicron-1'"
                        + " cap64='12'/></content-cap>"));
        assertEquals("12", crowdCaps.getCrowdMembersCap().get("4*5*6"));
        CapabilityIqResult userCaps = (CapabilityIqResult) roundTrip(iq("result",
                "<content-cap xmlns='ocontent1' for='4*5*6@x' cap='5'/>"));
        assertEquals("5", userCaps.getCap());
        // With only cap given, cap64 comes back as "0".
        assertEquals("0", userCaps.getCap64());

        ContentPageIq page = (ContentPageIq) parse(iq("set", "<content-page xmlns='ocontent1'"
                + " orig='4*5*6@x' ctype='image' cid='k1' crowdId='c1' metaData='{&quot;a&quot;:1}'"
                + " serverCurrentDate='50' serverReceivingDate='40'/>"));
        // The &quot; entities in metaData are unescaped into plain JSON.
        assertEquals("{\"a\":1}", page.getJsonMetaData());
        assertEquals("c1", page.getCrowdId());
        assertEquals(40L, page.getServerReceivingDate());
        ContentPageIqResult taken = new ContentPageIqResult();
        taken.setCid(page.getCid());
        taken.setHasErrors(true);
        // setHasErrors(true) writes error="true".
        assertEquals("true", childAttributes(taken.toXML()).get("error"));
        ContentStatusIq status = (ContentStatusIq) roundTrip(iq("set", "<content-status"
                + " xmlns='ocontent1' status='dlvr' ctype='image' cid='k1' for='4*5*6@x'/>"));
        // The short status code dlvr maps to the DELIVERED constant.
        assertEquals(ContentStatusIq.DELIVERED, status.getStatus());
        assertEquals("4*5*6@x", status.getForUser());

        StartLocationIqResult started = (StartLocationIqResult) roundTrip(iq("result",
                "<start-location xmlns='omic1' sid='l1' active='true' id='5'/>"));
        assertEquals("l1", started.getSessionId());
        // The id parses to a Long, and duration below to an Integer.
        assertEquals(Long.valueOf(5), started.getId());
        LocationNotificationIQ notified = (LocationNotificationIQ) roundTrip(iq("set",
                "<location-notification xmlns='omic1' latest-location='MSwy'"
                        + " server-current-date='1' server-receiving-date='1' duration='60'"
                        + " sid='l1' originator='4*5*6@x'/>"));
        assertEquals(Integer.valueOf(60), notified.getDuration());
        // The latest location stays the encoded string; only end-location and target-location
        // answers are split into coordinates.
        assertEquals("MSwy", notified.getLatestLocation());

        // "MS41LDIuNQ==" is "1.5,2.5"; only the originator's own location is kept
        EndLocationIQ ended = (EndLocationIQ) parse(iq("set", "<end-location xmlns='omic1'"
                + " sid='l1' server-current-date='1' server-receiving-date='1'"
                + " originator='4*5*6@x'><location ufmi='4*5*6@x' latest-location='MS41LDIuNQ=='"
                + " latest-location-date='9'/><location ufmi='7*8*9@x'"
                + " latest-location-date='9' latest-location='MS41LDIuNQ=='/></end-location>"));
        assertEquals(1, ended.getLocationList().size());
        // The longitude is the second of the two numbers.
        assertEquals(2.5, ended.getLocationList().get(0).getLongitude(), 0.0);

        // An answer with only a status and no location children still parses.
        TargetLocationRequestIqResult gone = (TargetLocationRequestIqResult) parse(iq("result",
                "<target-location-request xmlns='omic1' sid='l1'"
                        + " status='liveLocationNonExistentSession'/>"));
        assertEquals("liveLocationNonExistentSession", gone.getStatus());
        TargetLocationRequestIqResult sharing = (TargetLocationRequestIqResult) parse(iq("result",
                "<target-location-request xmlns='omic1' sid='l1' server-current-date='1'"
                        + " server-receiving-date='1' ufmi='1*2*3@x'><location ufmi='4*5*6@x'"
                        + " latest-location='MS41LDIuNQ==' isSharing='true' duration='60'"
                        + " latest-location-date='9' start-sharing-date='3'/>"
                        + "</target-location-request>"));
        assertEquals(1.5, sharing.getLocationList().get(0).getLatestLatitude(), 0.0);
        // isSharing='true' becomes a boolean on the location entry.
        assertTrue(sharing.getLocationList().get(0).isSharing());
        // the app's reply with the locations it shares, as the server reads it
        TargetLocationRequestIqResult reply = (TargetLocationRequestIqResult) parse(sharing.toXML());
        // getSessionId returns the sid attribute, and the location survives being written and
        // parsed again.
        assertEquals("l1", reply.getSessionId());
        assertEquals(2.5, reply.getLocationList().get(0).getLatestLongitude(), 0.0);
    }

    @Test
    public void answerReachesOnlyTheListenerOfItsRequestToken() {
        PacketManager manager = PacketManager.getInstance();
        // A fresh token, so packets tagged by other tests do not match.
        int token = manager.nextPacketToken();
        List<Packet> keepAlive = new ArrayList<>();
        // Collects every packet delivered, to count them afterwards.
        PacketListener listener = keepAlive::add;
        // Both filters must pass: the packet's token must equal this one and it must be an IQ.
        manager.addPacketListener(listener, new AndFilter(new PacketTokenFilter(token),
                new PacketTypeFilter(IQ.class)));
        // Right type, wrong token: dropped.
        manager.processPacket("<iq type='result' id='k1' from='ptt.example'/>", token + 1);
        // Right token, but a message rather than an IQ: dropped.
        manager.processPacket("<message><floor xmlns='omic1' sid='s' state='open'/></message>",
                token);
        // Only this packet matches both filters.
        manager.processPacket("<iq type='result' id='k2' from='ptt.example'/>", token);
        manager.removePacketListener(listener);
        // After removal, a matching packet is no longer delivered, so exactly one packet, k2, was
        // collected.
        manager.processPacket("<iq type='result' id='k3' from='ptt.example'/>", token);
        assertEquals(1, keepAlive.size());
        assertEquals("k2", keepAlive.get(0).getPacketID());
    }

    // helpers

    private static String iq(String type, String child) {
        // Every iq built here has the packet id "i1" and comes from SERVER to ME.
        return "<iq type='" + type + "' id='i1' from='" + SERVER + "' to='" + ME + "'>" + child
                + "</iq>";
    }

    private static Packet parse(String xml) throws Exception {
        // Uses the PacketManager singleton, so the providers from registerProviders apply.
        return PacketManager.getInstance().parsePacket(xml);
    }

    /** Parses the stanza, writes the packet again and parses that. */
    private static Packet roundTrip(String xml) throws Exception {
        // Fails unless the packet's written form parses back through a registered provider.
        return parse(parse(xml).toXML());
    }

    private static Map<String, String> rootAttributes(String xml) throws Exception {
        // Reads the attributes of the outermost element, e.g. the iq's type, id and to.
        return attributes(xml, false);
    }

    private static Map<String, String> childAttributes(String xml) throws Exception {
        // Reads the attributes of the first element inside the root, e.g. the request element of
        // an iq.
        return attributes(xml, true);
    }

    private static String childName(String xml) throws Exception {
        XmlPullParser parser = parser(xml);
        // parser() leaves the parser on the root tag, so one more nextTag reaches the first child,
        // which must come before any text.
        parser.nextTag();
        return parser.getName();
    }

    private static Map<String, String> attributes(String xml, boolean child) throws Exception {
        XmlPullParser parser = parser(xml);
        if (child) {
            parser.nextTag();
        }
        Map<String, String> attributes = new HashMap<>();
        // With namespace processing on, xmlns declarations are not reported as attributes, so only
        // real attributes land in the map.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attributes;
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Without this feature xmlns declarations would also show up as attributes.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // Positions the parser on the root start tag; nextTag throws if anything but whitespace
        // comes first.
        parser.nextTag();
        return parser;
    }
}
