/*
 * Serves binder calls from other processes. Call-state queries, state notices and listener
 * registrations are relayed to the MainService singleton when it exists, and otherwise get a
 * default value or are dropped. Service-masking requests go through maskServices. It reads each
 * list row as an array of three Integers (service, direction, status) and ORs the matching bits
 * into one mask per status. It then maps the caller's source code to the dispatch numbering and
 * makes up to two calls on the IP dispatch from MainApp, unmask first and then mask.
 */
package com.motorola.ptt;

import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.List;

/**
 * Binder implementation of IOmegaInterface. Call state requests are forwarded to MainService and service mask
 * requests to the IP dispatch.
 */
public class OmegaInterface extends IOmegaInterface.Stub {
    private static final String TAG = "OmegaInterface";

    /**
     * Package-private, so only code in this package can create the binder object.
     */
    OmegaInterface() {

    }

    /**
     * Accepts the key state but neither stores nor forwards it.
     */
    @Override
    public void setPttKeyPressedStatus(boolean status) {
    }

    @Override
    public int getOmegaPttCallState() {
        MainService mainService = MainService.getInstance();

        // Reports 0 while MainService has no instance, so the caller gets a value instead of an
        // exception.
        return mainService != null ? mainService.getOmegaPttCallState() : 0;
    }

    @Override
    public int getOmegaPttCallDetailState() {
        // Returns the same fixed value on every call; no service is consulted.
        return 100;
    }

    @Override
    public void notifyNativePttCallState(int state) {
        MainService mainService = MainService.getInstance();

        // Without a running MainService the state notice is dropped and the caller is not told.
        if (mainService != null) {
            mainService.notifyNativePttCallState(state);
        }
    }

    @Override
    public void listen(IOmegaListener listener, int types) {
        MainService mainService = MainService.getInstance();

        // A registration made while MainService is absent is lost; nothing retries it later.
        if (mainService != null) {
            mainService.listen(listener, types, true);
        }
    }

    @Override
    public int getOmegaPttServiceState() {
        // A fixed value, not read from the dispatch state.
        return 1;
    }

    /**
     * Positions inside each row array of the list passed to maskServices.
     */
    private static final int TYPE_SERVICE = 0;

    private static final int TYPE_DIRECTION = 1;

    private static final int TYPE_STATUS = 2;

    /**
     * Service codes recognised in a row; any other value, such as 3 or 4, falls to the default
     * branches and adds no bit.
     */
    private static final int SERVICE_CALL_ALERT_INDEX = 0;

    private static final int SERVICE_GROUP_CALL_INDEX = 1;

    private static final int SERVICE_PRIVATE_CALL_INDEX = 2;

    private static final int SERVICE_SDGC_INDEX = 5;

    /**
     * Direction codes; BOTH sets the outgoing bit and the incoming bit for the same service.
     */
    private static final int DIRECTION_OUTGOING_INDEX = 0;

    private static final int DIRECTION_INCOMING_INDEX = 1;

    private static final int DIRECTION_BOTH_INDEX = 2;

    /**
     * Status codes also index the per-status mask array in maskServices, so they must stay 0 and
     * 1.
     */
    private static final int STATUS_UNMASK_INDEX = 0;

    private static final int STATUS_MASK_INDEX = 1;

    /**
     * Source codes accepted from callers; convertSource passes 0 to 10 through unchanged and moves
     * 62 and 63 to 11 and 12.
     */
    private static final int SOURCE_PHONE_APP_INDEX = 0;

    private static final int SOURCE_SDGC_FEATURE_ENABLE_INDEX = 1;

    private static final int SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX = 2;

    private static final int SOURCE_CALL_ALERT_QUEUED_INDEX = 3;

    private static final int SOURCE_BATT_TEMP_MONITOR_INDEX = 4;

    private static final int SOURCE_PROVISIONING_APP_INDEX = 5;

    private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX = 6;

    private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX = 7;

    private static final int SOURCE_GC_FEATURE_ENABLE_INDEX = 8;

    private static final int SOURCE_OMEGA_APP_INDEX = 9;

    private static final int SOURCE_NOT_IDEN_PHONE_APP_INDEX = 10;

    private static final int SOURCE_TELEPHONY_MANAGER_INDEX = 62;

    private static final int SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX = 63;

    @Override
    public void maskServices(List groupServiceStatus, int source, boolean renewGuard, boolean existingGuards) {
        // Any failure is caught and logged, so the binder call still returns normally. This covers
        // a null list, a row that is not an Object[], or a row element that is not an Integer.
        try {
            Dispatch mainDispatch = MainApp.getInstance().getIpDispatch();

            if (mainDispatch != null) {
                // One combined service bit mask per status (unmask, mask)
                int[] maskServices = new int[2];
                // An empty list leaves both masks at 0, so no dispatch call is made.
                int count = groupServiceStatus.size();

                for (int i = 0; i < count; i++) {
                    Object[] rows4 = (Object[]) groupServiceStatus.get(i);

                    int serviceIndex = (Integer) rows4[TYPE_SERVICE];
                    int dirIndex = (Integer) rows4[TYPE_DIRECTION];
                    int statusIndex = (Integer) rows4[TYPE_STATUS];

                    // Rows with any other status value are skipped entirely.
                    if (statusIndex == STATUS_MASK_INDEX || statusIndex == STATUS_UNMASK_INDEX) {
                        // Outgoing services use the even bits
                        if (dirIndex == DIRECTION_OUTGOING_INDEX || dirIndex == DIRECTION_BOTH_INDEX) {
                            switch (serviceIndex) {
                                case SERVICE_CALL_ALERT_INDEX:
                                    // Example: the row {2, 2, 1} (private call, both directions,
                                    // mask) sets 0x8 here and 0x4 below in maskServices[1], giving
                                    // 0xC.
                                    maskServices[statusIndex] |= 0x2;
                                    break;
                                case SERVICE_PRIVATE_CALL_INDEX:
                                    maskServices[statusIndex] |= 0x8;
                                    break;
                                case SERVICE_GROUP_CALL_INDEX:
                                    maskServices[statusIndex] |= 0x20;
                                    break;
                                case SERVICE_SDGC_INDEX:
                                    maskServices[statusIndex] |= 0x80;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Incoming services use the odd bits
                        if (dirIndex == DIRECTION_INCOMING_INDEX || dirIndex == DIRECTION_BOTH_INDEX) {
                            switch (serviceIndex) {
                                case SERVICE_CALL_ALERT_INDEX:
                                    maskServices[statusIndex] |= 0x1;
                                    break;
                                case SERVICE_PRIVATE_CALL_INDEX:
                                    maskServices[statusIndex] |= 0x4;
                                    break;
                                case SERVICE_GROUP_CALL_INDEX:
                                    maskServices[statusIndex] |= 0x10;
                                    break;
                                case SERVICE_SDGC_INDEX:
                                    maskServices[statusIndex] |= 0x40;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // An unknown source gives -1, and the masks already built are then discarded
                // without any dispatch call.
                int convertSource = convertSource(source);

                if (convertSource != -1) {
                    // The masks only use bits up to 0x80, so they are never negative, and 0 means
                    // nothing was asked for that status. The unmask call is made before the mask
                    // call.
                    if (maskServices[STATUS_UNMASK_INDEX] > 0) {
                        mainDispatch.maskServices(maskServices[STATUS_UNMASK_INDEX], false, convertSource);
                    }

                    if (maskServices[STATUS_MASK_INDEX] > 0) {
                        mainDispatch.maskServices(maskServices[STATUS_MASK_INDEX], true, convertSource);
                    }
                }
            }
        } catch (Throwable t) {
            OLog.e(TAG, "Error in maskServices", t);
        }
    }

    /**
     * Maps caller source codes onto the dispatch's contiguous range 0 to 12. For example, 62 gives
     * 11, 63 gives 12, and an unlisted code such as 11 gives -1.
     */
    private static int convertSource(int source) {
        int dispatchSource;

        switch (source) {
            case SOURCE_PHONE_APP_INDEX:
                dispatchSource = 0;
                break;
            case SOURCE_SDGC_FEATURE_ENABLE_INDEX:
                dispatchSource = 1;
                break;
            case SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX:
                dispatchSource = 2;
                break;
            case SOURCE_CALL_ALERT_QUEUED_INDEX:
                dispatchSource = 3;
                break;
            case SOURCE_BATT_TEMP_MONITOR_INDEX:
                dispatchSource = 4;
                break;
            case SOURCE_PROVISIONING_APP_INDEX:
                dispatchSource = 5;
                break;
            case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX:
                dispatchSource = 6;
                break;
            case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX:
                dispatchSource = 7;
                break;
            case SOURCE_GC_FEATURE_ENABLE_INDEX:
                dispatchSource = 8;
                break;
            case SOURCE_OMEGA_APP_INDEX:
                dispatchSource = 9;
                break;
            case SOURCE_NOT_IDEN_PHONE_APP_INDEX:
                dispatchSource = 10;
                break;
            case SOURCE_TELEPHONY_MANAGER_INDEX:
                dispatchSource = 11;
                break;
            case SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX:
                dispatchSource = 12;
                break;
            default:
                dispatchSource = -1;
                break;
        }
        return dispatchSource;
    }

}
