/*
 * Switches dispatch service masks on and off for the phone app. A broadcast receiver masks all
 * services, under the alert-queued source, while the in-call alert dialog is shown, and unmasks
 * them when the dialog is dismissed. The EVENT_UNMASK_INCOMING_GROUP_CALL message lifts the
 * phone-app mask on incoming group calls; GroupCallInterface posts it with a delay after a local
 * hang-up. The constructor clears any leftover alert mask and registers the receiver, and destroy
 * unregisters it.
 */
package com.motorola.ptt.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.logger.OLog;

public class MainServiceMaskHandler extends Handler {
    private static final String TAG = "MainServiceMaskHandler";

    private final Context mContext;
    private final boolean DBG = false;
    /**
     * How long GroupCallInterface waits before posting EVENT_UNMASK_INCOMING_GROUP_CALL after
     * masking incoming group calls.
     */
    public static final int INCOMING_GROUP_CALL_MASK_DURATION = 6000;// ms
    public static final int EVENT_UNMASK_INCOMING_GROUP_CALL = 5;

    private BroadcastReceiver mMainServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The dispatch is fetched from the app singleton on each broadcast rather than held in
            // a field.
            Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
            if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP".equals(action)) {
                ipDispatch.maskServices(ServiceMask.ALL_SERVICES, true,
                        ServiceMask.SOURCE_CALL_ALERT_QUEUED);
            } else if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS".equals(action)) {
                ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false,
                        ServiceMask.SOURCE_CALL_ALERT_QUEUED);
            }
        }
    };

    /**
     * Registers a receiver on the given context, so destroy must be called to unregister it.
     */
    public MainServiceMaskHandler(Context context) {
        mContext = context;
        // Reset any maskings on starting up
        MainApp.getInstance().getIpDispatch()
                .maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_CALL_ALERT_QUEUED);

        registerDispatchServiceReceiver();
    }

    private void registerDispatchServiceReceiver() {
        // Listen for the in-call alert dialog being shown or dismissed
        IntentFilter filter = new IntentFilter(
                "motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS");
        filter.addAction("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP");
        mContext.registerReceiver(mMainServiceReceiver, filter);
    }

    /**
     * Clears the field only after a successful unregister, so a second destroy does nothing; a
     * failure is logged and the field is kept.
     */
    private void unRegisterDispatchServiceReceiver() {
        if (mMainServiceReceiver != null) {
            try {
                mContext.unregisterReceiver(mMainServiceReceiver);
                mMainServiceReceiver = null;
            } catch (Exception err) {
                OLog.e(TAG, err.toString());
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Only EVENT_UNMASK_INCOMING_GROUP_CALL is acted on; this unmasks just the phone-app
        // source and leaves alert-dialog masking as it is.
        super.handleMessage(msg);

        switch (msg.what) {
            case EVENT_UNMASK_INCOMING_GROUP_CALL:
                MainApp.getInstance().getIpDispatch()
                        .maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);
                break;
        }
    }

    public void destroy() {
        unRegisterDispatchServiceReceiver();
    }
}
