/*
 * Shows a Google map centred on one marker passed in at creation, and turns on the device-location
 * layer when fine-location permission is held. newInstance stores the marker LatLng in the
 * fragment arguments, and onViewCreated reads it back once the map is ready asynchronously.
 * mGoogleMap is the state the callbacks share: it is null until the map arrives, so showMyLocation
 * does nothing before then. The location layer is enabled from three places (map ready, resume,
 * permission result), so it turns on whichever comes last.
 */
package com.motorola.ptt.conversation.location.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.motorola.ptt.frameworks.logger.OLog;

public final class MapContentFragment extends SupportMapFragment {
    private static final String ARG_MARKER_POSITION = "marker_position";

    private static final String TAG = MapContentFragment.class.getSimpleName();

    private static final int RC_LOCATION_PERMISSION = 1;

    private static final float MAP_ZOOM = 15F;

    /**
     * Set only in the getMapAsync callback, so it stays null until the map has loaded.
     */
    private GoogleMap mGoogleMap;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusable(true);
        view.requestFocus();

        // Runs once the map is loaded, which may be after onResume has already run and skipped the
        // location layer.
        getMapAsync(googleMap -> {
            mGoogleMap = googleMap;

            if (MapContentFragment.this.getArguments() != null) {
                LatLng markerPosition = MapContentFragment.this.getArguments().getParcelable(ARG_MARKER_POSITION);

                if (markerPosition != null) {
                    // Removes any earlier markers so the map shows only the argument's position,
                    // drawn at zoom 15.
                    googleMap.clear();
                    googleMap.addMarker(new MarkerOptions().position(markerPosition));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, MAP_ZOOM));
                }
            }

            FragmentActivity activity = getActivity();

            // isAdded guards against the callback arriving after the fragment was detached.
            if (activity != null && isAdded()
                    && ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                showMyLocation();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checked on every resume so a permission granted while the fragment was in the
        // background takes effect.
        if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showMyLocation();
        }
    }

    /**
     * Callers check ACCESS_FINE_LOCATION first, because enabling the location layer without it
     * raises SecurityException.
     */
    private void showMyLocation() throws SecurityException {
        if (mGoogleMap != null) {
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results carrying request code 1 are handled; any other code is passed to the
        // superclass alone.
        if (requestCode == RC_LOCATION_PERMISSION) {

            // GRANTED
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                OLog.v(TAG, "Location permission has now been granted.");
                showMyLocation();

            // DENIED
            } else {
                OLog.v(TAG, "Location permission was NOT granted.");
            }

        }
    }

    /**
     * A null markerPosition is allowed: the map then opens with no marker and the default camera.
     */
    public static MapContentFragment newInstance(LatLng markerPosition) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_MARKER_POSITION, markerPosition);

        MapContentFragment mapContentFragment = new MapContentFragment();
        mapContentFragment.setArguments(bundle);
        return mapContentFragment;
    }
}
