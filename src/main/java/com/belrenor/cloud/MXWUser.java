/*
 * Defines the account operations of the cloud service. Credential fields are set by setters, while
 * register, login, social connect and password reset are left to subclasses. The query-string
 * templates and doRequest let subclasses turn those fields into a POST on the shared Volley queue.
 * The avatar upload builds a multipart request instead. The default error listener shows failures
 * to the user as a long Toast.
 */
package com.belrenor.cloud;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;

public abstract class MXWUser {
    /**
     * Query-string templates appended to CloudAPI.URL. Each takes the method name, then the API
     * key, then the user values in the order shown, all as %s.
     */
    protected static final String REGISTER_EMAIL_URL_FORMATE = "?method=%s&api_key=%s&email=%s&password=%s";
    protected static final String LOGIN_EMAIL_URL_FORMATE = "?method=%s&api_key=%s&username=%s&password=%s";
    protected static final String REQUEST_PASSWORD_FORMATE = "?method=%s&api_key=%s&username=%s";
    protected static final String SOCIAL_URL_FORMATE = "?method=%s&api_key=%s&username=%s&social_type=%s";
    protected Context mContext;
    protected Response.ErrorListener mErrorResponse = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(mContext, "onErrorResponse: " + error.toString(), Toast.LENGTH_LONG).show();
        }
    };
    protected String mUserEmail;
    protected String mPassword;
    protected byte[] mAvatar;
    protected String mSocialType;
    protected String mSocialUid;
    public MXWUser(Context context) {
        mContext = context;
    }

    public void setUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setSocialAccount(String type, String uid) {
        mSocialType = type;
        mSocialUid = uid;
    }

    public void setAvatar(byte[] avatar) {
        mAvatar = avatar;
    }

    /**
     * Uploads an image file as a multipart POST. Text parts carry the method, user id, key, the
     * auth token read from MXWCloudWrapper at call time, and a type field; the file goes in the
     * avatar part. buildMultipartEntity runs after every part is added and before the request is
     * queued.
     */
    public void uploadAvatarInBackground(long userGuid, File file, Response.Listener<String> response) {
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        String authToken = cloud.getAuthToken();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(CloudAPI.URL,
                response,
                mErrorResponse);
        multipartRequest.addStringBody("method", "user.upload_avatar");
        multipartRequest.addStringBody("user_guid", String.valueOf(userGuid));
        multipartRequest.addStringBody("api_key", CloudAPI.API_KEY);
        multipartRequest.addStringBody("auth_token", authToken);
        multipartRequest.addStringBody("type", "kml");
        multipartRequest.addFileBody("avatar", file);
        multipartRequest.buildMultipartEntity();
        cloud.addToVolleyRequestQueue(multipartRequest, "user_upload_avatar");
    }

    /**
     * Sends a POST whose parameters are all in the given URL; the StringRequest adds no body of
     * its own and is queued under the given tag.
     */
    protected void doRequest(String url, String tag, Response.Listener<String> success, Response.ErrorListener error) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, success, error);
        MXWCloudWrapper cloud = MXWCloudWrapper.getInstance(mContext);
        cloud.addToVolleyRequestQueue(postRequest, tag);
    }

    public abstract void registerInBackground(Response.Listener<String> success, Response.ErrorListener error);
    public abstract void loginInBackground(Response.Listener<String> success, Response.ErrorListener error);
    public abstract void connectSocialInBackground(Response.Listener<String> success, Response.ErrorListener error);
    public abstract void requestNewPasswordInBackground(Response.Listener<String> success);
}
