// Stand-in for the Facebook SDK 3.x RequestAsyncTask.
package com.facebook;

public class RequestAsyncTask {

	private final Request mRequest;

	public RequestAsyncTask(Request request) { mRequest = request; }

	public RequestAsyncTask execute() {
		mRequest.executeAsync();
		return this;
	}
}
