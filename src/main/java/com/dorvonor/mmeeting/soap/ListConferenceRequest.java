/*
 * Sends a ListConference SOAP call authenticated with the login session from LoginControl. The
 * body carries the session, an optional isIncludeInvitedConference flag and the filter passed to
 * request, in that order. getSerializable supplies a Filter to fill in when none has been set.
 * response logs the raw reply before parsing it with GenericResponseParser for the listener.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.Filter;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.FilterSoapObjectComposite;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;
import com.dorvonor.mmeeting.util.LogUtils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class ListConferenceRequest extends RequestResponse {
	
	/**
	 * When false, the flag element is left out entirely rather than sent as false.
	 */
	private boolean IsIncludeInvite = false;

	@Override
	public PxmSerializable getSerializable() {
		// Created on first call and reused afterwards, so repeated calls return the same Filter.
		if (serializable == null) {
			serializable = new Filter();
		}
		return serializable;
	}

	@Override
	public String getAction() {
		return ACTION;
	}

	public void setIsIncludeInvite(boolean isInclude) {
		IsIncludeInvite = isInclude;
	}

	@Override
	public void request(PxmSerializable serializable) {
		ACTION = "ListConference";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();
		SoapObject requestSoapObject = new SoapObject( "http://mediax.huawei.com/webservice/types", ACTION );
		
    	PropertyInfo pi = new PropertyInfo();
    	pi.setName( "session" );			
    	pi.setValue( LoginControl.getLoginSession() );		
    	pi.setType( PropertyInfo.STRING_CLASS );
		requestSoapObject.addProperty( pi );
		
		if ( IsIncludeInvite ) {
			PropertyInfo piIncludeInvite = new PropertyInfo();
	    	piIncludeInvite.setName( "isIncludeInvitedConference" );			
	    	piIncludeInvite.setValue( true );		
	    	piIncludeInvite.setType( PropertyInfo.BOOLEAN_CLASS );
			requestSoapObject.addProperty( piIncludeInvite );
		}
		
		// Uses the request argument, which shadows the serializable field, so pass the object from
		// getSerializable to send the filled-in filter.
		SoapObjectComponent factory = new FilterSoapObjectComposite(
				serializable);
		factory.CreateSoapObject(requestSoapObject);
		
		SoapSender soapSender = new SoapSender(this, requestSoapObject);
		soapSender.sendAsyn();
		
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		LogUtils.i("soap object", responseSoapObject.toString() );
		GenericResponseParser parse = new GenericResponseParser(ACTION);
		// Null is delivered to the listener when parsing throws.
		GenericResponse response = null;
		try {
			response = parse.parse(responseSoapObject);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (listener != null) {
			listener.onResponse(response);
		}
	}

}
