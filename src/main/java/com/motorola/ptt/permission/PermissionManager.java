/*
 * Checks, requests and explains Android runtime permissions for the app. Each permission group is
 * a constant array. The has... helpers either only query the grant state through
 * checkSelfPermission, or also collect the missing permissions and start a system request. The
 * request's outcome arrives in the caller's onRequestPermissionsResult with the given request
 * code. After a denial, callers can pass the grant results to verifyPermissions and use
 * isNeverAskAgainChecked to choose between a warning toast and the settings dialog. The only
 * mutable shared state is the last warning toast.
 */
package com.motorola.ptt.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionManager {

    /**
     * Last toast shown by handleWarningToast, kept so the next warning can cancel it; null until
     * the first warning is shown.
     */
    private static Toast sWarningToast;

    /**
     * Request codes are positive, so they pass the requestCode > 0 check that gates the Activity
     * and Fragment/Context request paths.
     */
    public static final int RC_STORAGE_PERMISSION = 101;
    public static final int RC_CONTACTS_PERMISSION = 102;

    /**
     * Phone state and audio recording; the mandatory helpers below put these ahead of any extra
     * permissions a caller passes.
     */
    public static final String[] MANDATORY_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};
    public static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    public static final String[] CONTACT_PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Background location is kept apart from LOCATION_PERMISSIONS, so each can get its own
     * never-ask-again check.
     */
    public static final String[] LOCATION_BACKGROUND_PERMISSIONS = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    public static boolean hasMandatoryPermissions(Context ctx) {
        return hasPermissions(ctx, MANDATORY_PERMISSIONS);
    }

    /**
     * Merges MANDATORY_PERMISSIONS with the caller's extras (null or empty adds nothing), then
     * checks and requests whatever is missing; duplicates are harmless because missing ones are
     * gathered into a set. Example: with extras [READ_CONTACTS] and only RECORD_AUDIO granted,
     * READ_PHONE_STATE and READ_CONTACTS are requested and the result is false.
     */
    public static boolean hasMandatoryPermissionsAndRequest(Activity activity, List<String> permissions, int requestCode) {
        List<String> permissionList = new ArrayList<>(Arrays.asList(MANDATORY_PERMISSIONS));

        if (permissions != null && !permissions.isEmpty()) {
            permissionList.addAll(permissions);
        }

        return hasPermissionsAndRequest(activity, permissionList.toArray(new String[]{}), requestCode);
    }

    /**
     * Same merge as the Activity variant, but the request goes through the fragment, so the
     * fragment's onRequestPermissionsResult gets the outcome; ctx is used only for the grant
     * checks.
     */
    public static boolean hasMandatoryPermissionsAndRequest(Fragment fragment, Context ctx, List<String> permissions, int requestCode) {
        List<String> permissionList = new ArrayList<>(Arrays.asList(MANDATORY_PERMISSIONS));

        if (permissions != null && !permissions.isEmpty()) {
            permissionList.addAll(permissions);
        }

        return hasPermissionsAndRequest(fragment, ctx, permissionList.toArray(new String[]{}), requestCode);

    }

    /**
     * Besides checking, this starts a request for any missing mandatory permission when
     * requestCode is positive.
     */
    public static boolean hasMandatoryPermissions(Activity activity, int requestCode) {
        return hasPermissionsAndRequest(activity, MANDATORY_PERMISSIONS, requestCode);
    }

    public static boolean hasTelephonyPermission(Context ctx) {
        return hasPermissions(ctx, PHONE_PERMISSIONS);
    }

    public static boolean hasContactsPermissions(Context ctx) {
        return hasPermissions(ctx, CONTACT_PERMISSIONS);
    }

    public static boolean hasContactsPermissions(Activity activity, int requestCode) {
        return hasPermissionsAndRequest(activity, CONTACT_PERMISSIONS, requestCode);
    }

    public static boolean hasLocationPermissions(Context ctx) {
        return hasPermissions(ctx, LOCATION_PERMISSIONS);
    }

    public static boolean hasLocationPermissions(Activity activity, int requestCode) {
        return hasPermissionsAndRequest(activity, LOCATION_PERMISSIONS, requestCode);
    }

    public static boolean hasStoragePermissions(Context ctx) {
        return hasPermissions(ctx, STORAGE_PERMISSIONS);
    }

    public static boolean hasStoragePermissions(Activity activity, int requestCode) {
        return hasPermissionsAndRequest(activity, STORAGE_PERMISSIONS, requestCode);
    }

    /**
     * True only if every listed permission is granted; stops at the first missing one, and an
     * empty list yields true.
     */
    public static boolean hasPermissions(Context ctx, String... permissions) {
        for (String permission : permissions) {
            if (!checkSelfPermission(ctx, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks grant results such as those passed to onRequestPermissionsResult: null or empty input
     * is false, as for an interrupted request, and so is any entry other than PERMISSION_GRANTED.
     * Example: {0, -1} returns false at the second value.
     */
    public static boolean verifyPermissions(int... values) {
        if (values == null || values.length == 0) {
            return false;
        }

        for (int value : values) {
            if (value != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Grant checks use the fragment's host activity, and the request is sent through
     * ActivityCompat on that activity, so the activity's callback, not the fragment's, receives
     * the result. Unlike the other request variants, requestCode is not required to be positive
     * here.
     */
    public static boolean hasPermissionsAndRequest(final Fragment fragment, int requestCode, String... permissions) {
        Set<String> permissionSet = new HashSet<>();
        for (String permission: permissions) {
            if (!checkSelfPermission(fragment.getActivity(), permission)) {
                permissionSet.add(permission);
            }
        }

        if (fragment.getActivity() != null && !permissionSet.isEmpty()) {
            ActivityCompat.requestPermissions(fragment.getActivity(), permissionSet.toArray(new String[]{}), requestCode);
        }

        return permissionSet.isEmpty();
    }

    /**
     * Collects missing permissions into a set, so each is requested once and in no fixed order,
     * and returns true only when none are missing. With requestCode 0 or negative it only checks
     * and never shows the system prompt.
     */
    public static boolean hasPermissionsAndRequest(final Activity activity, String[] permissions, int requestCode) {
        Set<String> permissionSet = new HashSet<>();
        for (String permission: permissions) {
            if (!checkSelfPermission(activity, permission)) {
                permissionSet.add(permission);
            }
        }

        if (!permissionSet.isEmpty() && requestCode > 0) {
            ActivityCompat.requestPermissions(activity,
                    permissionSet.toArray(new String[]{}), requestCode);
        }
        return permissionSet.isEmpty();
    }

    /**
     * Like the Activity variant, but the prompt is started by the fragment itself, so its own
     * onRequestPermissionsResult receives the outcome.
     */
    public static boolean hasPermissionsAndRequest(Fragment fragment, Context ctx, String[] permissions, int requestCode) {
        Set<String> permissionSet = new HashSet<>();
        for (String permission: permissions) {
            if (!checkSelfPermission(ctx, permission)) {
                permissionSet.add(permission);
            }
        }

        if (!permissionSet.isEmpty() && requestCode > 0) {
            fragment.requestPermissions(permissionSet.toArray(new String[]{}), requestCode);
        }
        return permissionSet.isEmpty();
    }

    /**
     * Single-permission grant check shared by every helper above.
     */
    private static boolean checkSelfPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Adds the caller's extras to the mandatory list, as hasMandatoryPermissionsAndRequest does,
     * before the never-ask-again test.
     */
    public static boolean isMandatoryNeverAskAgainChecked(Activity activity, List<String> permissions) {
        List<String> permissionList = new ArrayList<>(Arrays.asList(MANDATORY_PERMISSIONS));

        if (permissions != null && !permissions.isEmpty()) {
            permissionList.addAll(permissions);
        }
        return isNeverAskAgainChecked(activity, permissionList.toArray(new String[]{}));
    }

    public static boolean isMandatoryNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, MANDATORY_PERMISSIONS);
    }

    public static boolean isContactsNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, CONTACT_PERMISSIONS);
    }

    public static boolean isLocationBackgroundNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, LOCATION_BACKGROUND_PERMISSIONS);
    }

    public static boolean isLocationNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, LOCATION_PERMISSIONS);
    }

    public static boolean isStorageNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, STORAGE_PERMISSIONS);
    }

    public static boolean isCameraNeverAskAgainCheck(Activity activity) {
        return isNeverAskAgainChecked(activity, CAMERA_PERMISSIONS);
    }

    /**
     * Returns true only when at least one listed permission is missing and the system offers a
     * rationale for none of them; if all are granted it returns false.
     * shouldShowRequestPermissionRationale is also false for a permission never requested, so call
     * this after a request has been denied.
     */
    public static boolean isNeverAskAgainChecked(Activity activity, String... permissions) {
        if (!hasPermissions(activity, permissions)) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The explanation resource must hold one format slot, which is filled with the app name before
     * delegating.
     */
    public static AlertDialog.Builder getPermissionDeniedDialog(final Activity activity, int explanation) {
        String appName = activity.getString(R.string.app_name);
        return getPermissionDeniedDialog(activity,
                String.format(activity.getString(explanation), appName));
    }

    /**
     * Returns an unshown builder whose message is the explanation followed by the formatted
     * settings instructions. Go-to-settings opens this app's system details screen and finishes
     * the activity; Exit only finishes it. Because the dialog is not cancelable, the user must
     * pick one of the two buttons.
     */
    public static AlertDialog.Builder getPermissionDeniedDialog(final Activity activity, String explanation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String appName = activity.getString(R.string.app_name);
        String instructionText = String.format(activity.getString(R.string.permission_denied_instructions), appName);
        builder.setTitle(R.string.permission_denied_title);
        builder.setMessage(explanation + "\n\n" + instructionText);
        builder.setPositiveButton(R.string.permission_denied_go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getApplication().getPackageName()));
                activity.startActivity(intent);
                activity.finish();
            }
        });

        builder.setNegativeButton(R.string.permission_denied_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        });
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Each warning shows a short, centered toast that replaces any earlier one.
     */
    public static void showContactsWarning(Context ctx) {
        handleWarningToast(ctx, R.string.contacts_permission_denied);
    }

    public static void showLocationWarning(Context ctx) {
        handleWarningToast(ctx, R.string.location_permission_denied);
    }

    public static void showStorageWarning(Context ctx) {
        handleWarningToast(ctx, R.string.storage_permission_denied);
    }

    public static void showCameraWarning(Context ctx) {
        handleWarningToast(ctx, R.string.camera_permission_denied);
    }

    /**
     * Unlike getPermissionDeniedDialog, this shows the dialog at once and has no settings button.
     * text is a string resource id used directly as the message, and the OK click goes to the
     * caller's listener.
     */
    public static void showStoragePermissionDeniedDialog(final Context context, DialogInterface.OnClickListener onClickListener, int text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.permission_denied_title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.ok_label, onClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Cancels the previous warning first, so repeated denials show only the newest message instead
     * of queueing toasts.
     */
    private static void handleWarningToast(Context ctx, int text) {
        if (sWarningToast != null) {
            sWarningToast.cancel();
        }

        sWarningToast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        sWarningToast.setGravity(Gravity.CENTER, 0, 0);
        sWarningToast.show();
    }
}
