/*
 * Ties the process's network traffic to a cellular network with the CBS capability. init registers
 * a callback: onAvailable remembers the network and tries to bind, and onLost forgets it and
 * unbinds. Binding needs both a remembered network and, at that moment, the own CBS APN
 * capability. mCbsNetwork and mBound are guarded by this instance's monitor, which both the
 * callbacks and the synchronized methods use. Until init has run and a network is available,
 * bindProcessToCbsApn does nothing.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Binds the process to the carrier's CBS network (the mobile network with the CBS capability)
 * when the own capabilities ask for the CBS APN; the binding is dropped when another transport
 * (Wi-Fi, WiMAX) takes over.
 */
public final class CbsNetworkBinder {
    private static final String TAG = "CbsNetworkBinder";
    private static final CbsNetworkBinder sInstance = new CbsNetworkBinder();

    /**
     * The last CBS network reported as available, or null when there is none.
     */
    private Network mCbsNetwork;
    /**
     * True only after bindProcessToNetwork succeeded here, so unbinding never clears a binding
     * this class did not make.
     */
    private boolean mBound;

    private CbsNetworkBinder() {
    }

    public static CbsNetworkBinder getInstance() {
        return sInstance;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) MainApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Requests the CBS network, remembering it while it is available. */
    public void init() {
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_CBS)
                .build();
        try {
            connectivity().registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    OLog.d(TAG, "CBS network available");
                    synchronized (CbsNetworkBinder.this) {
                        mCbsNetwork = network;
                    }
                    bindProcessToCbsApn();
                }

                @Override
                public void onLost(Network network) {
                    OLog.d(TAG, "CBS network lost");
                    synchronized (CbsNetworkBinder.this) {
                        // A network is forgotten only if it is the remembered one, so losing an
                        // older network keeps a newer one. The unbind below still runs either way.
                        if (network.equals(mCbsNetwork)) {
                            mCbsNetwork = null;
                        }
                    }
                    unbindProcessFromCbsApn();
                }
            });
        } catch (RuntimeException e) {
            OLog.e(TAG, "init, cannot watch the CBS network", e);
        }
    }

    public boolean shouldUseCbsApn() {
        // The capability is looked up on each call, so the answer can change between calls.
        return CapabilityManager.getInstance(MainApp.getInstance()).isSelfCbsApnCapable();
    }

    public synchronized void bindProcessToCbsApn() {
        if (mCbsNetwork != null && shouldUseCbsApn()) {
            // bindProcessToNetwork returns false on failure, which leaves mBound false.
            mBound = connectivity().bindProcessToNetwork(mCbsNetwork);
            OLog.d(TAG, "bindProcessToCbsApn, bound=" + mBound);
        }
    }

    public synchronized void unbindProcessFromCbsApn() {
        if (mBound) {
            // Binding to null restores the default network for the process.
            connectivity().bindProcessToNetwork(null);
            mBound = false;
            OLog.d(TAG, "unbindProcessFromCbsApn");
        }
    }

    public synchronized boolean isBoundToCbsNetwork() {
        return mBound;
    }
}
