// Stand-in for TrueTime-Rx (com.instacart.library.truetime), which no registry serves: the network
// time the app calls, written from its callers. initializeRx asks an NTP server (SNTP over UDP
// port 123) for the offset of the device clock, keeps it, and now() adds it to the device clock.
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import io.reactivex.Single;

public class TrueTimeRx {

    private static final String CACHE_NAME = "truetime_cache";
    private static final String KEY_OFFSET = "offset";
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int SOCKET_TIMEOUT_MS = 30000;
    /** Seconds from 1900 (NTP era) to 1970 (Unix epoch). */
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;

    private static final TrueTimeRx INSTANCE = new TrueTimeRx();

    private static volatile Long sOffsetMs;
    private SharedPreferences mCache;

    public static TrueTimeRx build() {
        return INSTANCE;
    }

    /** Keeps the offset in preferences, so an earlier result serves until the next query. */
    public TrueTimeRx withSharedPreferencesCache(Context context) {
        mCache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        if (sOffsetMs == null && mCache.contains(KEY_OFFSET)) {
            sOffsetMs = mCache.getLong(KEY_OFFSET, 0L);
        }
        return this;
    }

    /** Queries the NTP host once per subscription and emits the corrected time. */
    public Single<Date> initializeRx(final String ntpHost) {
        return Single.fromCallable(() -> {
            long offset = requestOffset(ntpHost);
            sOffsetMs = offset;
            if (mCache != null) {
                mCache.edit().putLong(KEY_OFFSET, offset).apply();
            }
            return now();
        });
    }

    public static boolean isInitialized() {
        return sOffsetMs != null;
    }

    /** Throws IllegalStateException until a query succeeded (or a cached offset was loaded). */
    public static Date now() {
        Long offset = sOffsetMs;
        if (offset == null) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        // Adds the offset to the wall clock, so a change of the device clock after the query moves
        // this time; the real TrueTime counts from device uptime instead.
        return new Date(System.currentTimeMillis() + offset);
    }

    private static long requestOffset(String host) throws IOException {
        byte[] buffer = new byte[NTP_PACKET_SIZE];
        // LI 0, version 3, mode 3 (client)
        buffer[0] = 0x1B;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(host);
            long requestTime = System.currentTimeMillis();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            long originate = readTimestamp(buffer, 24);
            long receive = readTimestamp(buffer, 32);
            long transmit = readTimestamp(buffer, 40);
            if ((buffer[0] & 0x7) != 4 || transmit == 0) {
                throw new IOException("Invalid answer from NTP server " + host);
            }
            return ((receive - originate) + (transmit - responseTime)) / 2;
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xFF);
        }
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long timeMs) {
        long seconds = timeMs / 1000 + NTP_TO_UNIX_SECONDS;
        long fraction = (timeMs % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xFF);
            buffer[offset + 4 + i] = (byte) (fraction & 0xFF);
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
