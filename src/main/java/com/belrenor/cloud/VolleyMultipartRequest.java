/*
 * Replaces the parent's form with a multipart body. String and file parts go into a
 * MultipartEntityBuilder, and buildMultipartEntity turns them into one entity. Both the content
 * type, with its boundary, and the body bytes are then read from that entity. Parts added after
 * the build are not in the entity that is sent.
 */
package com.belrenor.cloud;

import com.android.volley.Response;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A POST with a multipart/form-data body of string fields and files. buildMultipartEntity is
 * called once all the parts are added.
 */
public class VolleyMultipartRequest extends MXWRequest {

	private final MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();
	private HttpEntity mEntity;

	public VolleyMultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	@Override
	public void addStringBody(String name, String value) {
		// String.valueOf turns a null value into the text "null". Each text part is sent as UTF-8
		// plain text.
		mBuilder.addTextBody(name, String.valueOf(value), ContentType.create("text/plain", "UTF-8"));
	}

	public void addFileBody(String name, File file) {
		mBuilder.addBinaryBody(name, file);
	}

	public void buildMultipartEntity() {
		mEntity = mBuilder.build();
	}

	@Override
	public String getBodyContentType() {
		return mEntity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			mEntity.writeTo(bos);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bos.toByteArray();
	}
}
