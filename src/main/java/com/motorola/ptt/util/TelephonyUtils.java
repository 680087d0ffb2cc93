/*
 * Reads network and SIM details from TelephonyManager behind a telephony permission check,
 * returning a default instead of throwing when the permission is missing. Each Context-taking
 * getter follows the same steps: check PermissionManager, fetch the system service, read one
 * value, and log at verbose level when the permission is denied. Most of them turn a null string
 * into "" or leave 0 for numbers, so callers can use the result directly. getIsoCountryCode does
 * not touch the service and maps a dialing code to an ISO country code.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

import java.util.Objects;

public final class TelephonyUtils {

    private static final String TAG = "TelephonyUtils";

    /**
     * Only "55" is mapped, to "BR"; any other code returns null, and countryCode must be non-null.
     */
    public static String getIsoCountryCode(String countryCode) {
        if (countryCode.equals("55")) {
            return "BR";
        }
        return null;
    }

    /**
     * Returns 0 (TelephonyManager.NETWORK_TYPE_UNKNOWN) when the permission is denied or the
     * service is unavailable; otherwise returns the raw network type constant.
     */
    public static int getNetworkType(Context context) {
        int networkType = 0;
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                networkType = telephonyManager.getNetworkType();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible get network type.");
        }
        return networkType;
    }

    /**
     * Returns "" when the permission is denied, the service is missing, or the operator name is
     * null.
     */
    public static String getNetworkOperatorName(Context context) {
        String networkOperator = "";
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                networkOperator = telephonyManager.getNetworkOperatorName();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible get network operator name.");
        }
        if (networkOperator == null) {
            networkOperator = "";
        }
        return networkOperator;
    }

    /**
     * Returns the operator code string, or "" when the permission is denied, the service is
     * missing, or the value is null.
     */
    public static String getNetworkOperator(Context context) {
        String name = "";
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                name = telephonyManager.getNetworkOperator();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Network Operator.");
        }
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * Unlike the other service getters, a missing TelephonyManager throws a NullPointerException
     * through requireNonNull instead of falling back to ""; a null serial still becomes "".
     */
    public static String getSimSerialNumber(Context context) {
        String simSerial = "";
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = Objects.requireNonNull((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            simSerial = telephonyManager.getSimSerialNumber();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible validate Sim Serial Number.");
        }
        if (simSerial == null) {
            simSerial = "";
        }
        return simSerial;
    }

    /**
     * Returns 0 when the permission is denied or the service is missing; TelephonyManager defines
     * 0 as SIM_STATE_UNKNOWN.
     */
    public static int getSimState(Context context) {
        int simState = 0;
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                simState = telephonyManager.getSimState();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible validate Sim State.");
        }
        return simState;
    }

    /**
     * Returns "" when the permission is denied, the service is missing, or the value is null.
     */
    public static String getSimOperator(Context context) {
        String simOperator = "";
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                simOperator = telephonyManager.getSimOperator();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get SIM Operator.");
        }
        if (simOperator == null) {
            simOperator = "";
        }
        return simOperator;
    }

    public static String getLine1Number(Context context) {
        String lin1Number = "";
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                lin1Number = telephonyManager.getLine1Number();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Line 1 Number.");
        }
        if (lin1Number == null) {
            lin1Number = "";
        }
        return lin1Number;
    }

    /**
     * The service is only asked below API level 29; on later levels the result is always "", even
     * with the permission.
     */
    public static String getSubscriberId(Context context) {
        String subscriberId = "";
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                if (Build.VERSION.SDK_INT < 29) {
                    subscriberId = telephonyManager.getSubscriberId();
                }
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Subscribe ID.");
        }
        if (subscriberId == null) {
            subscriberId = "";
        }
        return subscriberId;
    }

    /**
     * There is no null-to-"" step here, so a null from TelephonyManager is returned as is; ""
     * comes back only when the permission is denied or the service is missing.
     */
    public static String getSimCountryIso(Context context) {
        String simCountryISO = "";
        boolean hasPermission = PermissionManager.hasTelephonyPermission(context);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                simCountryISO = telephonyManager.getSimCountryIso();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Sim Country Code.");
        }
        return simCountryISO;
    }
}
