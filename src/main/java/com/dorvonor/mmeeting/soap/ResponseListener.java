/*
 * Receives a request's outcome, either a parsed reply or a locally built failure.
 */
package com.dorvonor.mmeeting.soap;

public interface ResponseListener {

	public void onResponse(Response response);
	
}
