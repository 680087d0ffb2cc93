/*
 * Keeps periodic early-wakeup pings going while any of several requesting sources is active, doing
 * every send on its own handler thread. startPing flags a source and sets the target, and posts an
 * immediate EVENT_SEND_PING when pinging was idle or the target changed. Each send then
 * reschedules itself every 2500 ms, or at the per-network in-call frequency while the in-call
 * source is set. The target string picks the path: a UDP datagram carrying a 16-bit sequence
 * number, an echo request, or a single or bulk wakeup through the command interface. stopPing
 * clears a source; once none is left it cancels the loop and closes the UDP socket.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

public class SandPinger {
   private static final String TAG = "SandPinger";
   private static final boolean DBG = false;
   public static final String OMEGA_SERVER_ECHO_TARGET = "ping-bot-echo";
   public static final String OMEGA_SERVER_TARGET = "ping-bot";
   /**
    * Delay between sends when the in-call source is not set; in a call the per-network freq is
    * used instead.
    */
   private static final long DEFAULT_SAND_SERVER_PING_PERIOD = 2500;
   public static final int DEFAULT_EARLY_WAKEUP_TIMER = 20000;
   public static final int DEFAULT_UI_ACTIVE_TIMER = 20000;
   public static final int DEFAULT_SESSION_TIMER = 20000;
   private static SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;

   public static final int SRC_SESSION = 0;
   public static final int SRC_EARLY_WAKEUP_TARGET = 1;
   public static final int SRC_UI_ACTIVE = 2;

   /**
    * SRC_LAST equals SRC_IN_CALL, so the flag array has four slots (0 to 3) and startPing accepts
    * exactly those indices.
    */
   private static final int SRC_LAST = 3;
   public static final int SRC_IN_CALL = SRC_LAST;

   private static final int MAX_UDP_PAYLOAD_SIZE = 1024;
   /**
    * Byte 0 of the payload stays zero and bytes 1 and 2 hold the sequence number, high byte first.
    */
   private static final int UDP_PAYLOAD_HEADER_SIZE = 3;

   private class PingSender extends Handler {
      private static final int EVENT_SEND_PING = 1;
      private static final int EVENT_STOP_SAND_PING = 2;

      public PingSender(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {

            case EVENT_SEND_PING:
               // The send is skipped on Wi-Fi unless the early-wakeup source is active, but the
               // reschedule below still runs, so the loop keeps ticking.
               if (mIsPinging[SRC_EARLY_WAKEUP_TARGET] || mPhone.getIpDispatchNetworkType() != ConnectivityManager.TYPE_WIFI) {
                  String mccmnc = mPhone.getCurrentMccMnc();
                  InCallEwParamsData inCallParams = getInCallEwParams(mccmnc);
                  if (OMEGA_SERVER_TARGET.equals(mPingTarget)) {
                     try {
                        if (prepareUdpPingSocket()) {
                           mUdpPayload[1] = (byte) (mSequenceNumber >> 8 & 0xff);
                           mUdpPayload[2] = (byte) (mSequenceNumber & 0xff);
                           OLog.d(TAG, "UDP EW " + mSequenceNumber);
                           // The datagram is never shorter than the 3-byte header; e.g.
                           // fastDormancySize 512 sends 512 bytes, while 0 sends just the 3 header
                           // bytes.
                           int size = inCallParams.fastDormancySize > UDP_PAYLOAD_HEADER_SIZE ?
                                   inCallParams.fastDormancySize : UDP_PAYLOAD_HEADER_SIZE;
                           mUdpSocket.send(new DatagramPacket(mUdpPayload, size, mUdpIp,
                                 OMEGA_UDP_SERVER_PORT));
                           // Wraps from 32767 to 0 rather than overflowing to a negative short, so
                           // the sequence number always stays non-negative.
                           if (mSequenceNumber == Short.MAX_VALUE) {
                              mSequenceNumber = 0;
                           } else {
                              ++mSequenceNumber;
                           }
                        }
                     } catch (IOException e) {
                     } catch (NullPointerException npe) {
                     }
                  } else if (OMEGA_SERVER_ECHO_TARGET.equals(mPingTarget)) {
                     boolean shouldSend = true;
                     int size = inCallParams.size;
                     // In a call the echo normally uses size, but switches to fastDormancySize
                     // while the call is ringing or remote ringing. If sendInAllStates is false
                     // and the call is listening, nothing is sent. Outside a call fastDormancySize
                     // is always used.
                     if (mIsPinging[SRC_IN_CALL]) {
                        if(inCallParams.sendInAllStates || mPhone.getForegroundDispatchCall().getState()!= DispatchCall.State.LISTENING){
                           if (mPhone.getForegroundDispatchCall().getState() == DispatchCall.State.RINGING || 
                                 mPhone.getForegroundDispatchCall().getState() == DispatchCall.State.REMOTE_RINGING) {
                              size = inCallParams.fastDormancySize;
                           }
                        } else {
                           shouldSend = false;
                        }
                     } else {
                        size = inCallParams.fastDormancySize;
                     }
                     if (shouldSend) {
                        mXmppRil.sendEarlyWakeup(mPingTarget + "." + XmppAccount.getDomain(),
                              size);
                     }
                  } else if (!mPingTarget.contains(",")) {
                     mXmppRil.sendEarlyWakeup(mPingTarget + "@" + XmppAccount.getDomain(),
                           inCallParams.fastDormancySize);
                  } else {
                     mXmppRil.sendBulkEarlyWakeup(mPingTarget,
                           inCallParams.fastDormancySize);
                  }
               }

               // A binding request goes out on every tick while Omicron is allowed and the in-call
               // source is not set, even when the ping itself was skipped.
               if (MainApp.getInstance().isOmicronAllowed() && !mIsPinging[SRC_IN_CALL]) {
                  mXmppRil.startBindingRequest();
               }

               // The loop continues only while this flag is set; stopPing clears it and removes
               // queued sends, which ends the chain.
               if (mIsPingingSandServer) {
                  long pingPeriod = DEFAULT_SAND_SERVER_PING_PERIOD;
                  if (mIsPinging[SRC_IN_CALL]) {
                     pingPeriod = getInCallEwParams(mPhone.getCurrentMccMnc()).freq;
                  }
                  sendMessageDelayed(obtainMessage(EVENT_SEND_PING), pingPeriod);
               }
               break;

            case EVENT_STOP_SAND_PING:
               // obj is the boxed source index attached by startPing when it queued the timed
               // stop.
               int src = ((Integer)msg.obj).intValue();
               stopPing(src);
               break;
         }
      }
   }

   final HandlerThread mPingSenderThread;
   final PingSender mPingSender;

   private final IdenDispatchPhone mPhone;
   private final DispatchCommandsInterface mXmppRil;

   private boolean mIsPingingSandServer = false;
   private String mPingTarget = OMEGA_SERVER_TARGET;

   /**
    * One flag per SRC_ index. Pinging continues while any flag is true.
    */
   final boolean[] mIsPinging;

   private DatagramSocket mUdpSocket = null;
   final private byte[] mUdpPayload;
   /**
    * Starts at a random value in [0, 32767) and is written into payload bytes 1 and 2 before each
    * send.
    */
   private short mSequenceNumber = (short)(Math.random() * Short.MAX_VALUE);
   /**
    * Filled lazily by updateUdpServerParams the first time a UDP send needs the address.
    */
   private String OMEGA_UDP_SERVER_NAME;
   private int OMEGA_UDP_SERVER_PORT;
   private InetAddress mUdpIp = null;

   /**
    * Keyed by MCC/MNC string, with key "0" as the fallback entry; the preference listener replaces
    * the whole map.
    */
   private Map<String, InCallEwParamsData> mInCallEwParamsMap;

   public SandPinger(IdenDispatchPhone phone) {
      mPhone = phone;
      mXmppRil = phone.mXmppRil;

      mUdpPayload = new byte[MAX_UDP_PAYLOAD_SIZE];
      Arrays.fill(mUdpPayload, (byte) 0);
      mUdpPayload[1] = (byte) (mSequenceNumber >> 8 & 0xff);
      mUdpPayload[2] = (byte) (mSequenceNumber & 0xff);

      mPingSenderThread = new HandlerThread("PingSender");
      mPingSenderThread.start();
      Looper looper = mPingSenderThread.getLooper();
      mPingSender = new PingSender(looper);

      mIsPinging = new boolean[SRC_LAST + 1];
      for (int i = 0; i < mIsPinging.length; i++) {
         mIsPinging[i] = false;
      }

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
      // The literal is used only when the preference is unset; the listener below uses the same
      // default.
      mInCallEwParamsMap = InCallEwParamsData.decodeInCallEwParams(
            prefs.getString("preference_in_call_ew_params",
                  "0,2500,0,false,512"));

      initSharedPrefsListener();
   }

   public void startPing(int src, int durationMillis) {
      startPing(src, SandPinger.OMEGA_SERVER_TARGET, durationMillis);
   }

   /**
    * Does nothing when the Omega server is disabled, and throws for src outside 0 to 3. A null
    * target keeps the current one. A duration of 0 cancels any pending timed stop for this source;
    * a positive one replaces it with a new stop after that delay; a negative one leaves any
    * pending stop as it is.
    */
   void startPing(int src, String pingTarget, long durationMillis) {
      if (!MainApp.isOmegaServerEnabled()) return;

      if (src > SRC_LAST || src < 0) {
         throw new RuntimeException("invalid src: " + src + "!");
      }

      if (src == SRC_SESSION) {
         OLog.customerKpi("UI Inactive", Dispatch.Technology.NDM);
      } else if (src == SRC_EARLY_WAKEUP_TARGET) {
         OLog.customerKpi("UI Active ", Dispatch.Technology.NDM);
      }

      mIsPinging[src] = true;

      boolean sendInitialPing = false;

      // Moving to a server target from another source first ends the early-wakeup source, which
      // resets the target. E.g. with "user1" active and a session call for "ping-bot-echo", the
      // target drops to "ping-bot", then differs from the request, so an initial ping is sent.
      if (pingTarget != null && src != SRC_EARLY_WAKEUP_TARGET
            && mIsPinging[SRC_EARLY_WAKEUP_TARGET] && changedTargetToServer(pingTarget)) {
         stopPing(SRC_EARLY_WAKEUP_TARGET);
      }

      if (!mIsPingingSandServer || (pingTarget != null && !pingTarget.equals(mPingTarget))) {
         sendInitialPing = true;
      }
      if (pingTarget != null) {
         mPingTarget = pingTarget;
      }

      mIsPingingSandServer = true;

      if (sendInitialPing) {
         // Clearing queued sends first keeps one chain running, so a restart never doubles the
         // ping rate.
         mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
         mPingSender.sendMessage(mPingSender.obtainMessage(PingSender.EVENT_SEND_PING));
      }

      if (durationMillis == 0) {
         mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, src);
      } else if (durationMillis > 0) {
         mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, src);
         mPingSender.sendMessageDelayed(
               mPingSender.obtainMessage(PingSender.EVENT_STOP_SAND_PING, src), durationMillis);
      }
   }

   /**
    * Also runs on the handler thread when a timed stop fires. Returns early if the source is not
    * active.
    */
   public void stopPing(int src) {
      if (!MainApp.isOmegaServerEnabled()) return;

      OLog.v(TAG, "+stopSandPing(" + srcToString(src) + ")");

      if (!mIsPinging[src]) {
         return;
      }

      mIsPinging[src] = false;

      if (src == SRC_SESSION || src == SRC_EARLY_WAKEUP_TARGET) {
         if (!mIsPinging[SRC_SESSION] && !mIsPinging[SRC_EARLY_WAKEUP_TARGET]) {
            OLog.customerKpi("UI Done", Dispatch.Technology.NDM);
         }
      }

      // Despite its name, shouldStopPinging becomes true when some source is still active; the
      // loop is torn down only if it stays false.
      boolean shouldStopPinging = false;
      for (int i = 0; i <= SRC_LAST; i++) {
         if (mIsPinging[i]) {
            shouldStopPinging = true;
         }
      }

      // Ending the early-wakeup source always returns the target to the UDP server target.
      if (src == SRC_EARLY_WAKEUP_TARGET) {
         mPingTarget = OMEGA_SERVER_TARGET;
      }

      if (!shouldStopPinging) {
         OLog.v(TAG, "stopPing, no more sources pinging");
         mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
         mIsPingingSandServer = false;
         if (mUdpSocket != null) {
            mUdpSocket.close();
            mUdpSocket = null;
         }
      }
      // Dropping this source's queued stop keeps it from clearing the source after a later
      // restart, including one whose negative duration would leave the old stop pending.
      mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, src);
   }

   private static String srcToString(int src) {
      switch (src) {
         case SRC_SESSION:
            return "SRC_SESSION";
         case SRC_EARLY_WAKEUP_TARGET:
            return "SRC_EARLY_WAKEUP_TARGET";
         case SRC_UI_ACTIVE:
            return "SRC_UI_ACTIVE";
         case SRC_IN_CALL:
            return "SRC_IN_CALL";
         default:
            return "<unknown src (" + src + ")>";
      }
   }

   /**
    * True only when the requested target is one of the two server targets and differs from the
    * current one. E.g. current "ping-bot" and target "ping-bot-echo" gives true; the same target,
    * or a user target, gives false.
    */
   public boolean changedTargetToServer(String target) {
      return (!mPingTarget.equals(OMEGA_SERVER_TARGET) && target.equals(OMEGA_SERVER_TARGET)
            || (!mPingTarget.equals(OMEGA_SERVER_ECHO_TARGET) && target
                  .equals(OMEGA_SERVER_ECHO_TARGET)));
   }

   /**
    * Resolves and caches the server address and socket on first use. A failed step leaves its
    * field null, so it is retried on the next tick. Returns true only when both are ready.
    */
   private boolean prepareUdpPingSocket() {
      if (mUdpIp == null) {
         updateUdpServerParams();

         try {
            mUdpIp = InetAddress.getByName(OMEGA_UDP_SERVER_NAME);
         } catch (UnknownHostException e) {
            mUdpIp = null;
         }
      }

      if (mUdpSocket == null) {
         try {
            mUdpSocket = new DatagramSocket();
         } catch (SocketException e) {
            mUdpSocket = null;
         }
      }

      return mUdpIp != null && mUdpSocket != null;
   }

   void updateUdpServerParams() {
      String overridePiglinUdpServerInfo =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                  .getString("preference_early_wakeup_server_address", "");
      // The override is "name:port", split at the first colon; e.g. "h:9000" gives name "h" and
      // port 9000.
      if (!overridePiglinUdpServerInfo.equals("")) {
         int colonIndex = overridePiglinUdpServerInfo.indexOf(':');
         OMEGA_UDP_SERVER_NAME = overridePiglinUdpServerInfo.substring(0, colonIndex);
         OMEGA_UDP_SERVER_PORT =
               Integer.parseInt(overridePiglinUdpServerInfo.substring(colonIndex + 1));
      } else {
         // Without an override, the built-in server name is used with port 11000.
         OMEGA_UDP_SERVER_PORT = 11000;
         OMEGA_UDP_SERVER_NAME = "pbudp.ptt-server.example";
      }
   }

   /**
    * Falls back from the exact MCC/MNC entry to the "0" entry, then to default-constructed params,
    * so it never returns null.
    */
   private InCallEwParamsData getInCallEwParams(String mccMnc) {
      InCallEwParamsData inCallParams = mInCallEwParamsMap.get(mccMnc);
      // If mccMnc is not there in the final list, get the default params
      if (inCallParams == null) {
         if ((inCallParams = mInCallEwParamsMap.get("0")) == null) {
            inCallParams = new InCallEwParamsData();
         }
      }
      return inCallParams;
   }

   /**
    * The listener is static and registered once per process. Because it captures the instance that
    * created it, map updates go only to that first SandPinger.
    */
   private void initSharedPrefsListener() {
      if (mSharedPrefsListener == null) {
         SharedPreferences prefs =
               PreferenceManager.getDefaultSharedPreferences(mPhone.getContext());
         mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
               if ("preference_in_call_ew_params".equals(key)) {
                  String prefValue =
                        sharedPreferences.getString("preference_in_call_ew_params",
                              "0,2500,0,false,512");
                  OLog.d(TAG,
                        "SHARED_PREF_IN_CALL_EW_PARAMS changes: "
                              + prefValue);
                  mInCallEwParamsMap = InCallEwParamsData.decodeInCallEwParams(prefValue);
               }
            }
         };
         prefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
      }
   }
   
   /**
    * Unregisters the static listener from the default preferences of this phone's context.
    */
   public void releaseSPListener(){
	   SharedPreferences prefs =
               PreferenceManager.getDefaultSharedPreferences(mPhone.getContext());

	   prefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
   }
}
