/*
 * Base for outgoing content: it carries a metadata map that is turned into JSON with every value
 * Base64 encoded, and it names the handshake and upload routes. Its stream and length hooks return
 * null and zero here, so a subclass that sends bytes overrides them.
 */
package com.motorola.ptt.contentdata;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractContentRequestData extends AbstractContentData {

    protected final Map<String, String> mMetaData = new HashMap<String, String>();

    public AbstractContentRequestData() {
    }

    public AbstractContentRequestData(String originatorJid, String addressJid) {
        super(originatorJid);
        setTargetAddress(addressJid);
    }

    InputStream openInputStream(final long offset) throws IOException {
        return null;
    }
    
    public long getLength(){
        return 0;
    }

    public abstract String getMimeType();

    /**
     * Each key is copied unchanged, and each value is encoded from its bytes in the platform
     * default charset. NO_WRAP keeps line breaks out of the JSON string. An empty map gives an
     * empty object.
     */
    public JSONObject buildMetaDataJson() throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> iterator = mMetaData.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = mMetaData.get(key);
            result.put(key,
                    Base64.encodeToString(value.getBytes(), Base64.NO_WRAP));
        }
        return result;
    }

    private static final String HANDSHAKE_ROUTE = "v2/handshake";
    
    public String getHandshakeRoute(){
        return HANDSHAKE_ROUTE;
    }    

    private static final String UPLOAD_ROUTE = "v2/contentUpload";

    public String getUploadRoute() {
        return UPLOAD_ROUTE;
    }
}
