/*
 * Base for response handlers: a worker clears the error with setError before a request and sets it
 * on failure, then calls doParse with the response and stream, either of which may be null; cancel
 * and cancelAll call cancel.
 */
package com.dorvonor.mmeeting.util.loader;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public abstract class UrlLoaderParser {

    private int mErrorCode = 0;
    
    private String mErrorString = "";
    
    public void setError(int errCode, String errString) {
        mErrorCode = errCode;
        mErrorString = errString;
    }
    
    public String getErrorString() {
        return mErrorString;
    }
    
    public int getErrorCode() {
        return mErrorCode;
    }
    
    public void onPrepare() {}
    
    public void cancel() {}
    
    public abstract void doParse(String url, HttpResponse httpresp, 
            InputStream inputstream, String postdata);
}
