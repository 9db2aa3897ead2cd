/*
 * Volley request that POSTs a form body built by appending name=value pairs, and hands the decoded
 * response text to the listener. All addStringBody calls must come before the queue calls getBody,
 * since the body is read from the builder at that moment.
 */
package com.belrenor.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A POST whose body is the form of the string fields added. Values are sent as given, so callers
 * encode free text first (UtilCVT.encodeUTF8).
 */
public class MXWRequest extends Request<String> {

	private final Response.Listener<String> mListener;
	private final StringBuilder mForm = new StringBuilder();

	public MXWRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mListener = listener;
	}

	public void addStringBody(String name, String value) {
		// The '&' goes only between pairs, so the first pair has no separator in front: adding a=1
		// and then b=2 gives "a=1&b=2".
		if (mForm.length() > 0) {
			mForm.append('&');
		}
		mForm.append(name).append('=').append(value);
	}

	@Override
	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	}

	@Override
	public byte[] getBody() {
		try {
			return mForm.toString().getBytes(getParamsEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String body;
		try {
			// The response is decoded with the charset named in its headers.
			body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// If that charset is unsupported, the platform's default charset is used instead.
			body = new String(response.data);
		}
		return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
}
