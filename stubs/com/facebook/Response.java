// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the outcome of a request.
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
