/*
 * Parses the reply body into a GMCCIcloudEntry.EntryGroup and delivers it in an HttpResponseEntity
 * with code 0. When parsing yields null, it sends a failure response with code -1 instead. It
 * relies on super.doParse having set netResult and strResponse.
 */
package com.dorvonor.mmeeting.loader;

import android.util.Log;

import com.dorvonor.mmeeting.entity.GMCCIcloudEntry;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class GMCCIcloudResponseParser extends ResponseParser {

    public GMCCIcloudResponseParser(HttpResponseListener listener) {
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
        	GMCCIcloudEntry.EntryGroup entries = GMCCIcloudEntry.fromJSONString(strResponse);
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
