/*
 * Builds the account requests as query strings on CloudAPI.URL, filled from the email, password
 * and social fields of MXWUser, and sends them as POSTs through doRequest. Every user value passes
 * through encodeParam first. The URL is logged before sending; for register and login the password
 * is replaced by ***.
 */
package com.belrenor.cloud;

import android.content.Context;

import com.android.volley.Response;
import com.belrenor.util.UtilDBG;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PanoBikeUser extends MXWUser {

    public PanoBikeUser(Context context) {
        super(context);
    }

    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: UTF-8", uee);
        }
    }

    @Override
    public void registerInBackground(Response.Listener<String> success, Response.ErrorListener error) {
        // setUserEmail and setPassword must be called first: a null email or password throws
        // NullPointerException here. If either is empty, the call does nothing and neither
        // listener is called.
        if (!mUserEmail.equals("") && !mPassword.equals("")) {
            String url = String.format(CloudAPI.URL + REGISTER_EMAIL_URL_FORMATE, "user.register", CloudAPI.API_KEY, encodeParam(mUserEmail), encodeParam(mPassword));
            // the logged copy of the URL has the password masked
            UtilDBG.d("[KAI] registerInBackground - url : " + String.format(CloudAPI.URL + REGISTER_EMAIL_URL_FORMATE, "user.register", CloudAPI.API_KEY, encodeParam(mUserEmail), "***"));
            doRequest(url, "user_register", success, error);
        }
    }

    @Override
    public void loginInBackground(Response.Listener<String> success, Response.ErrorListener error) {
        // Same guard as registerInBackground; the login template sends the email under the
        // username key.
        if (!mUserEmail.equals("") && !mPassword.equals("")) {
            String url = String.format(CloudAPI.URL + LOGIN_EMAIL_URL_FORMATE, "user.login", CloudAPI.API_KEY, encodeParam(mUserEmail), encodeParam(mPassword));
            // the logged copy of the URL has the password masked
            UtilDBG.d("[KAI] loginInBackground - url : " + String.format(CloudAPI.URL + LOGIN_EMAIL_URL_FORMATE, "user.login", CloudAPI.API_KEY, encodeParam(mUserEmail), "***"));
            doRequest(url, "user_login", success, error);
        }
    }

    @Override
    public void connectSocialInBackground(Response.Listener<String> success, Response.ErrorListener error) {
        // There is no guard here, so unset social fields go out as the text null. The uid goes in
        // the username key and the type in social_type.
        String url = String.format(CloudAPI.URL + SOCIAL_URL_FORMATE, "user.connect_with_social", CloudAPI.API_KEY, encodeParam(mSocialUid), encodeParam(mSocialType));
        UtilDBG.d("[KAI] connectSocialInBackground - url : " + url);
        doRequest(url, "user_connect_with_social", success, error);
    }

    @Override
    public void requestNewPasswordInBackground(Response.Listener<String> success) {
        // Uses mErrorResponse, so failures show a Toast instead of reaching the caller.
        String url = String.format(CloudAPI.URL + REQUEST_PASSWORD_FORMATE, "user.new_password_request", CloudAPI.API_KEY, encodeParam(mUserEmail));
        UtilDBG.d("[KAI] requestNewPasswordInBackground - url : " + url);
        doRequest(url, "user_new_password", success, mErrorResponse);
    }

}
