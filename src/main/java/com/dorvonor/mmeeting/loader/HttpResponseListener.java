/*
 * Callback that receives a parsed HTTP reply, success or failure, as an HttpResponseEntity.
 */
package com.dorvonor.mmeeting.loader;

public interface HttpResponseListener {
	void onResponse(HttpResponseEntity response);
}
