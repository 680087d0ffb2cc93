/*
 * Builds the outgoing request for a location share. No file is involved: the payload is the
 * meta-data JSON itself, serialized once in the constructor and served from memory. It is sent as
 * application/json to the "v2/location" upload route, and no handshake route is given.
 */
package com.motorola.ptt.contentdata;

import android.location.Location;

import com.motorola.ptt.contentdata.exception.InvalidPayloadException;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

class LocationContentRequestData extends AbstractContentRequestData {
    private static final String LOCATION_ROUTE = "v2/location";

    private static final String TAG = LocationContentRequestData.class.getSimpleName();
    private static final String LOCATION = "location";

    /**
     * Serialized once in the constructor. Each call to openInputStream wraps these same bytes in a
     * new stream.
     */
    private final byte[] mMetaDataBytes;

    LocationContentRequestData(String addressingType, String recipientId, Location location) throws InvalidUserException, InvalidPayloadException {
        super(addressingType, recipientId);

        // Stored as "latitude;longitude", so 12.5 and -3.25 become "12.5;-3.25". It has to be put
        // in the map before buildMetaDataJson runs so that the value ends up in the payload.
        mMetaData.put(LOCATION, location.getLatitude() + ";" + location.getLongitude());

        try {
            mMetaDataBytes = buildMetaDataJson().toString().getBytes();
        } catch (JSONException e) {
            OLog.e(TAG, "Can't build meta-data JSON for creating payload stream", e);
            // A JSON failure surfaces as InvalidPayloadException, so the object is never built
            // without its payload bytes.
            throw new InvalidPayloadException(e);
        }
    }

    public ContentTypes getType() {
        return ContentTypes.LOCATION;
    }

    InputStream openInputStream(long offset) throws IOException {
        // The offset is not applied, so every stream starts at the first byte of the payload.
        return new ByteArrayInputStream(mMetaDataBytes);
    }

    public String getHandshakeRoute() {
        return null;
    }

    public String getMimeType() {
        return "application/json";
    }

    public String getUploadRoute() {
        return LOCATION_ROUTE;
    }
}
