/*
 * Talks to the trip methods of the cloud API for one trip record whose fields are collected with
 * put from MXWObject. Reads are GET requests whose query strings come from the private params
 * helpers: restoring all trips, trip data by timestamp, and a trip's kml or data file. Writes
 * (create, update, delete) send the field map as a json form field, and file uploads go as
 * multipart parts. Each call reads the current auth token from MXWCloudWrapper and queues its
 * request there, answering through the given listener.
 */
package com.belrenor.cloud;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.File;

import org.json.JSONObject;

public class PKTripObj extends MXWObject {

    /**
     * Binds the object to the trip table name from MXWDBUtils.
     */
    public PKTripObj(Context context) {
        super(context, MXWDBUtils.PKTrip.TABLE_NAME);
    }

    private PKTripObj(Context context, String table) {
        super(context, table);
    }

    /**
     * Replaces the inherited POST with a GET that carries everything in the query string, so
     * getRestorePayload plays no part here. Only this three-argument overload takes the GET path.
     * The shorter MXWObject overloads call doRestoreRequest directly and post with the null
     * payload.
     */
    @Override
    public void restoreInBackground(long userGuid, Response.Listener<String> response, Response.ErrorListener errorResponse) {
        String url = CloudAPI.URL + "?" + getRestoreParams(userGuid);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url, response, errorResponse);
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        cloud.addToVolleyRequestQueue(getRequest, "restore_data_from_server");
    }

    /**
     * Fetches trip data for the user, passing the timestamp as a query value. Failures go to
     * mDefaultErrorResponse and are only logged.
     */
    public void getDataInBackground(long userGuid, long timestamp, Response.Listener<String> response) {
        String url = CloudAPI.URL + "?" + getTripDataParams(userGuid, timestamp);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url, response, mDefaultErrorResponse);
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        cloud.addToVolleyRequestQueue(getRequest, "get_trip_data_from_server");
    }

    /**
     * Downloads a trip's kml file. getXMLInBackground differs only in sending type=data, and both
     * share the queue tag of getDataInBackground.
     */
    public void getKMLInBackground(long userGuid, long tripId, Response.Listener<String> response, Response.ErrorListener errorResponse) {
        String url = CloudAPI.URL + "?" + getKmlParams(userGuid, tripId);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url, response, errorResponse);
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        cloud.addToVolleyRequestQueue(getRequest, "get_trip_data_from_server");
    }

    public void getXMLInBackground(long userGuid, long tripId, Response.Listener<String> response, Response.ErrorListener errorResponse) {
        String url = CloudAPI.URL + "?" + getXmlParams(userGuid, tripId);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url, response, errorResponse);
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        cloud.addToVolleyRequestQueue(getRequest, "get_trip_data_from_server");
    }

    /**
     * Creates the trip on the server. MXWRequest carries the method, owner, key, token and the
     * whole field map as a json string field. The JSON string is taken before queuing, so put
     * calls made after this method are not sent.
     */
    public void createInBackground(long userGuid, Response.Listener<String> response) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();
        JSONObject json = getJSONObject();

        MXWRequest multipartRequest = new MXWRequest(CloudAPI.URL, response, mDefaultErrorResponse);
        multipartRequest.addStringBody("method", "trip.create");
        multipartRequest.addStringBody("userGuid", String.valueOf(userGuid));
        multipartRequest.addStringBody("api_key", CloudAPI.API_KEY);
        multipartRequest.addStringBody("auth_token", authToken);
        multipartRequest.addStringBody("json", json.toString());

        cloud.addToVolleyRequestQueue(multipartRequest, "sync_data_to_server");
    }

    /**
     * Same form fields as createInBackground plus tripId. The server id of the trip to change
     * comes from the caller, not from the map.
     */
    public void updateInBackground(long userGuid, long serverID, Response.Listener<String> response) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();
        JSONObject json = getJSONObject();

        MXWRequest multipartRequest = new MXWRequest(CloudAPI.URL, response, mDefaultErrorResponse);
        multipartRequest.addStringBody("method", "trip.update");
        multipartRequest.addStringBody("userGuid", String.valueOf(userGuid));
        multipartRequest.addStringBody("tripId", String.valueOf(serverID));
        multipartRequest.addStringBody("api_key", CloudAPI.API_KEY);
        multipartRequest.addStringBody("auth_token", authToken);
        multipartRequest.addStringBody("json", json.toString());

        cloud.addToVolleyRequestQueue(multipartRequest, "sync_data_to_server");
    }

    /**
     * Deletes the trip with the given serverID; the current field map is still sent as json
     * alongside it.
     */
    public void deleteInBackground(long userGuid, long serverID, Response.Listener<String> response) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();
        JSONObject json = getJSONObject();

        MXWRequest multipartRequest = new MXWRequest(CloudAPI.URL, response, mDefaultErrorResponse);
        multipartRequest.addStringBody("method", "trip.delete");
        multipartRequest.addStringBody("userGuid", String.valueOf(userGuid));
        multipartRequest.addStringBody("tripId", String.valueOf(serverID));
        multipartRequest.addStringBody("api_key", CloudAPI.API_KEY);
        multipartRequest.addStringBody("auth_token", authToken);
        multipartRequest.addStringBody("json", json.toString());

        cloud.addToVolleyRequestQueue(multipartRequest, "sync_data_to_server");
    }

    /**
     * Uploads a trip file as multipart, with type=kml and the file in the kml part.
     * uploadXMLInBackground does the same with type=data and a data part. buildMultipartEntity is
     * called only after every part has been added.
     */
    public void uploadKMLInBackground(long userGuid, long tripId, File file, Response.Listener<String> response) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(CloudAPI.URL,
                response,
                mDefaultErrorResponse);
        multipartRequest.addStringBody("method", "trip.upload_data");
        multipartRequest.addStringBody("userGuid", String.valueOf(userGuid));
        multipartRequest.addStringBody("tripId", String.valueOf(tripId));
        multipartRequest.addStringBody("api_key", CloudAPI.API_KEY);
        multipartRequest.addStringBody("auth_token", authToken);
        multipartRequest.addStringBody("type", "kml");
        multipartRequest.addFileBody("kml", file);
        multipartRequest.buildMultipartEntity();
        cloud.addToVolleyRequestQueue(multipartRequest, "user_upload_kml");
    }

    public void uploadXMLInBackground(long userGuid, long tripId, File file, Response.Listener<String> response) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(CloudAPI.URL,
                response,
                mDefaultErrorResponse);
        multipartRequest.addStringBody("method", "trip.upload_data");
        multipartRequest.addStringBody("userGuid", String.valueOf(userGuid));
        multipartRequest.addStringBody("tripId", String.valueOf(tripId));
        multipartRequest.addStringBody("api_key", CloudAPI.API_KEY);
        multipartRequest.addStringBody("auth_token", authToken);
        multipartRequest.addStringBody("type", "data");
        multipartRequest.addFileBody("data", file);
        multipartRequest.buildMultipartEntity();

        cloud.addToVolleyRequestQueue(multipartRequest, "user_upload_xml");
    }

    /**
     * Example: userGuid 42 gives
     * method=trip.restore_trip_data_by_user_guid&userGuid=42&api_key=...&auth_token=..., with the
     * key and token inserted as they are. The token is read when this URL is built, not when the
     * request is sent.
     */
    private String getRestoreParams(long userGuid) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();
        String urlFormatter = "method=%s&userGuid=%s&api_key=%s&auth_token=%s";
        String url = String.format(urlFormatter, "trip.restore_trip_data_by_user_guid", userGuid, CloudAPI.API_KEY, authToken);
        return url;
    }

    /**
     * %s prints the long values in plain decimal; for example, timestamp 1500 becomes
     * timestamp=1500 in the query.
     */
    private String getTripDataParams(long userGuid, long timestamp) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();
        String urlFormatter = "method=%s&userGuid=%s&timestamp=%s&api_key=%s&auth_token=%s";
        String url = String.format(urlFormatter, "trip.get_trip_data_by_user_guid", userGuid, timestamp, CloudAPI.API_KEY, authToken);
        return url;
    }

    /**
     * getXmlParams uses the same template; only the type value differs, kml here and data there.
     */
    private String getKmlParams(long userGuid, long tripId) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();
        String urlFormatter = "method=%s&type=%s&userGuid=%s&tripId=%s&api_key=%s&auth_token=%s";
        String url = String.format(urlFormatter, "trip.get_data", "kml", userGuid, tripId, CloudAPI.API_KEY, authToken);
        return url;
    }

    private String getXmlParams(long userGuid, long tripId) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();
        String urlFormatter = "method=%s&type=%s&userGuid=%s&tripId=%s&api_key=%s&auth_token=%s";
        String url = String.format(urlFormatter, "trip.get_data", "data", userGuid, tripId, CloudAPI.API_KEY, authToken);
        return url;
    }

    /**
     * Both payloads are null, so the inherited saveInBackground posts a request with no body.
     * Trips reach the server through createInBackground, updateInBackground and
     * deleteInBackground.
     */
    @Override
    protected String getSavePayload() {
        return null;
    }

    @Override
    protected String getRestorePayload(long userGuid) {
        return null;
    }
}
