/*
 * Base for SOAP request and reply pairs. Subclasses build and send a request in request, receive
 * the raw reply in response, and report through the shared listener field.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.SoapObject;

public abstract class RequestResponse {

	protected String ACTION = "";
	protected String SOAP_ACTION = "";
	protected String TAG = RequestResponse.class.toString();
	protected PxmSerializable serializable = null;
	
	/**
	 * Stays null until setResponseListener is called; subclasses check it for null before
	 * notifying.
	 */
	protected ResponseListener listener;
	
	public void setSerializable(PxmSerializable serializable){
		this.serializable = serializable;
	}
	
	public void setResponseListener(ResponseListener listener){
		this.listener = listener;
	}
	
	public abstract String getAction();
	public abstract void request(final PxmSerializable serializable);
	public abstract void response(SoapObject responseSoapObject);
	public abstract PxmSerializable getSerializable();
	
}
