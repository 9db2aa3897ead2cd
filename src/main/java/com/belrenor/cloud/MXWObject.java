/*
 * Provides the base for records sent to and fetched from CloudAPI.URL through the shared Volley
 * queue of MXWCloudWrapper. Subclasses fill a key-value map with put, which getJSONObject turns
 * into a JSON object, and they supply the save and restore payload strings. Saving and restoring
 * both queue a POST whose body comes from those payload methods when Volley asks for it. By
 * default, the listeners only log the reply or the error.
 */
package com.belrenor.cloud;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrenor.util.UtilDBG;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MXWObject {

    /**
     * Field values keyed by column name. A later put with the same key replaces the earlier value,
     * and HashMap gives no key order.
     */
    private HashMap<String, Object> mMap;
    protected String mTable;
    protected Context mContext;

    /**
     * Fallback success listener that only writes the reply to the debug log; it is used whenever a
     * caller passes no listener of its own.
     */
    protected Response.Listener<String> mDefaultResponse = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            UtilDBG.d("Volley Default Response : " + response);
        }
    };

    protected Response.ErrorListener mDefaultErrorResponse = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            UtilDBG.e("VolleyError : " + error.toString());
        }
    };

    public MXWObject(Context context, String table) {
        mMap = new HashMap<>();
        mContext = context;
        mTable = table;
    }

    public void put(String key, Object val) {
        mMap.put(key, val);
    }

    /**
     * Returns the POST body for a save. Returning null makes getBody return null, so the request
     * goes out without a body.
     */
    protected abstract String getSavePayload();

    protected abstract String getRestorePayload(long userGuid);

    /**
     * Every save uses mDefaultErrorResponse, so a failed save is only logged and no caller
     * listener hears of it.
     */
    public void saveInBackground() {
        doSyncRequest(mDefaultResponse);
    }

    public void saveInBackground(Response.Listener<String> response) {
        doSyncRequest(response);
    }

    public void restoreInBackground(long userGuid) {
        doRestoreRequest(userGuid, mDefaultResponse, mDefaultErrorResponse);
    }

    public void restoreInBackground(long userGuid, Response.Listener<String> response) {
        doRestoreRequest(userGuid, response, mDefaultErrorResponse);
    }

    public void restoreInBackground(long userGuid, Response.Listener<String> response, Response.ErrorListener errorResponse) {
        doRestoreRequest(userGuid, response, errorResponse);
    }

    private void doSyncRequest(Response.Listener<String> response) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, CloudAPI.URL,
                response,
                mDefaultErrorResponse
        ) {

            // Volley calls getBody while dispatching the request, so the payload reflects the
            // object's state at send time, not at enqueue time.
            @Override
            public byte[] getBody() {
                String postStr = getSavePayload();
                byte[] body = null;
                if (postStr != null) {
                    try {
                        body = postStr.getBytes(getParamsEncoding());
                    } catch (UnsupportedEncodingException uee) {
                        // The charset comes from getParamsEncoding, which is UTF-8 in Volley
                        // unless overridden. An unknown charset name stops the request with an
                        // unchecked exception.
                        throw new RuntimeException("Encoding not supported: " + getParamsEncoding(), uee);
                    }
                }
                return body;
            }
        };

        // The tag groups queued requests; restore requests use a different tag.
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        cloud.addToVolleyRequestQueue(postRequest, "sync_data_to_server");
    }

    private void doRestoreRequest(final long userGuid, Response.Listener<String> response, Response.ErrorListener errorResponse) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, CloudAPI.URL,
                response,
                errorResponse
        ) {

            @Override
            public byte[] getBody() {
                String postStr = getRestorePayload(userGuid);
                byte[] body = null;
                if (postStr != null) {
                    try {
                        body = postStr.getBytes(getParamsEncoding());
                    } catch (UnsupportedEncodingException uee) {
                        throw new RuntimeException("Encoding not supported: " + getParamsEncoding(), uee);
                    }
                }
                return body;
            }
        };

        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        cloud.addToVolleyRequestQueue(postRequest, "restore_data_from_server");
    }

    /**
     * Copies each map entry into a new JSONObject. An entry that JSONObject.put rejects, such as a
     * non-finite Double, has its stack trace printed and is skipped, so the remaining entries
     * still get through.
     */
    protected JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        Iterator i = mMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry val = (Map.Entry) i.next();
            String key = (String) val.getKey();
            try {
                json.put(key, val.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
