/*
 * Shows a shared location as a map marker inside a status bubble. The MapView is set up once when
 * content is created and delivers its GoogleMap asynchronously, so the position can arrive either
 * before or after the map. bind and the map callback each place the marker only when both are
 * present, with mLatLng holding the pending position. A click or Enter sends a local broadcast
 * carrying the position to open a full map, or shows a toast while no location is known yet.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class LocationBubbleView extends StatusBubbleView<ConversationListItem>
        implements View.OnClickListener {

    private GoogleMap mGoogleMap;
    private LatLng mLatLng;
    /**
     * Guards every clear and marker change so the map callback and bind never redraw the map at
     * the same time.
     */
    private final Object mLock = new Object();

    public LocationBubbleView(Context context) {
        super(context);
    }

    public LocationBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocationBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    private void showMap() {
        // Selection mode sets mDisableClick, so taps then select the bubble instead of opening the
        // map.
        if (mDisableClick) {
            return;
        }
        if (mLatLng != null) {
            // Only receivers registered with LocalBroadcastManager for this action in this process
            // get the LatLng extra.
            Intent intent = new Intent("show_map_fragment");
            intent.putExtra("location", mLatLng);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            Toast.makeText(getContext(), R.string.waiting_for_location_dialog_msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        showMap();
    }

    @Override
    protected void onEnterPressed() {
        showMap();
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();

        mBubble.setOnClickListener(this);

        final MapView mapView = findViewById(R.id.location_map);
        // Initialization must come before the MapView is created so map factories such as
        // CameraUpdateFactory are ready.
        MapsInitializer.initialize(getContext());
        mapView.setClickable(false);
        // Passing null creates the map with no saved state, which suits a recycled list item.
        mapView.onCreate(null);
        mapView.getMapAsync(map -> {
            mGoogleMap = map;
            // Covers bind having run before the map arrived; otherwise the next bind places the
            // marker.
            if (mLatLng != null) {
                setMarkerOn(mLatLng);
            }
        });
    }

    @Override
    public void bind(ConversationAdapterData viewData,
            ConversationListItem listItem,
            Contact contact,
            RecordingInfo recording) {
        super.bind(viewData, listItem, contact, recording);

        ConversationEvent event = listItem.getNewestConversationEvent();

        setForwardedIndicationVisibility(event.isForwarded());

        LocationInfo locationInfo = event.getLocation();
        if (locationInfo != null) {
            mLatLng = locationInfo.getLatLng();
            if (mGoogleMap != null) {
                setMarkerOn(mLatLng);
            }
        } else {
            // Cleared so a later map callback for a recycled view does not show the previous
            // item's position.
            mLatLng = null;
            if (mGoogleMap != null) {
                synchronized (mLock) {
                    mGoogleMap.clear();
                }
            }
        }
    }

    private void setMarkerOn(LatLng latLng) {
        synchronized (mLock) {
            // Clearing first keeps a single marker on a recycled view.
            mGoogleMap.clear();
            mGoogleMap.addMarker(new MarkerOptions().position(latLng));

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_location;
    }
}
