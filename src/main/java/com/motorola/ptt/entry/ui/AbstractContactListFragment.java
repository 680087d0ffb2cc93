/*
 * Base class for contact-backed entry lists that starts the list loader only once the app may read
 * contacts. Permission is asked for when the fragment starts and again when the floating button is
 * pressed, each under its own request code. The result callback uses that code to decide what
 * follows: the start-up request only starts the loader, while the button request also opens the
 * add-contact flow. On refusal it shows a contacts warning if "never ask again" applies and
 * otherwise turns the options menu off.
 */
package com.motorola.ptt.entry.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;

public abstract class AbstractContactListFragment extends EntryListFragment
        implements FloatingActionButtonHandler {

    private static final String TAG = AbstractContactListFragment.class.getSimpleName();

    /**
     * Request codes route the permission result: 1 is the request made on start, 2 is the one made
     * from the floating button.
     */
    private static final int RC_CONTACTS_PERMISSION = 1;
    private static final int RC_ADD_CONTACTS_PERMISSION = 2;
    /**
     * The start-up request asks for read and write together; the floating button asks for read
     * only.
     */
    private static final String[] CONTACT_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Without read permission the loader is not started here, so the permission result
            // callback has to start it later under the same id 0.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The else branch also covers the case where no loader is running, for example while
        // permission is still missing.
        if (LoaderManager.getInstance(this).hasRunningLoaders() && mEntryListAdapter.isEmpty()) {
            // Loading is shown only when the list is empty
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // This runs on every start, so a user who refused without "never ask again" is asked
            // again each time the fragment returns.
            requestPermissions(CONTACT_PERMISSIONS, RC_CONTACTS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case RC_CONTACTS_PERMISSION:
                // The loader is started only when every entry in grantResults is granted, as
                // checked by verifyPermissions.
                if (PermissionManager.verifyPermissions(grantResults)) {
                    LoaderManager.getInstance(this).initLoader(0, null, this);
                } else {
                    final FragmentActivity activity = getActivity();

                    // The cast assumes the host is MainActivity; the floating button is hidden
                    // because the add action needs permission the user just refused.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).getFloatingActionButton()
                                .setVisibility(View.GONE);
                    }

                    if (PermissionManager.isContactsNeverAskAgainChecked(activity)) {
                        PermissionManager.showContactsWarning(activity);
                    } else {
                        setHasOptionsMenu(false);
                    }
                }
                break;
            case RC_ADD_CONTACTS_PERMISSION:
                if (getActivity() != null
                        && PermissionManager.verifyPermissions(grantResults)) {
                    // The loader starts before the add-contact flow so the list is filled when the
                    // user returns from it.
                    LoaderManager.getInstance(this).initLoader(0, null, this);
                    ContactUtils.addContact(getActivity());
                } else {
                    OLog.v(TAG, "Contact permission has not been granted");
                    if (PermissionManager.isContactsNeverAskAgainChecked(
                            getActivity())) {
                        PermissionManager.showContactsWarning(
                                getActivity());
                    } else {
                        setHasOptionsMenu(false);
                    }
                }
        }
    }

    @Override
    public void onFloatingActionButtonClicked() {
        if (getActivity() != null
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactUtils.addContact(getActivity());
        } else {
            // Pressing the button without read permission defers the add action until
            // onRequestPermissionsResult, under request code 2.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, RC_ADD_CONTACTS_PERMISSION);
        }
    }
}
