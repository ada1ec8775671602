/*
 * Parses the reply body into a GMCCAppEntry.EntryGroup and delivers it in an HttpResponseEntity
 * with code 0. When parsing yields null, it sends a failure response with code -1 instead. It
 * relies on super.doParse having set netResult and strResponse.
 */
package com.dorvonor.mmeeting.loader;

import android.util.Log;

import com.dorvonor.mmeeting.entity.GMCCAppEntry;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class GMCCListAppsResponseParser extends ResponseParser {

    public GMCCListAppsResponseParser(HttpResponseListener listener) {
        super(listener);
    }
    
    @Override
    public void doParse(String url, HttpResponse httpresp, InputStream is,
    		String postData) {
    	super.doParse(url, httpresp, is, postData);
        // When netResult is false or the body is null, this method adds nothing beyond the base
        // class call.
        if (netResult && null != strResponse) {
        	Log.d(getClass().getSimpleName(), strResponse);
        	GMCCAppEntry.EntryGroup entries = GMCCAppEntry.fromJSONString(strResponse);
        	// A failure goes to listener.onResponse directly, while a success goes through the
        	// base class's response().
        	if(null == entries){
        		listener.onResponse(createFailureResponse(-1));
        	}else{
        		HttpResponseEntity response = new HttpResponseEntity();
                response.setCode(0);
                response.setResponseObject(entries);
        		response(response);
        	}
        }
    }
}
