/*
 * Sends a RemoveConference SOAP call identified by a conference's key. It is authenticated with a
 * session obtained per conference from ConferenceSessionManager rather than the login session.
 * request writes the key first, then waits for the session callback to append the session and
 * send. The activity given to the constructor is used only for that session lookup. Replies are
 * parsed by GenericResponseParser and forwarded to the listener.
 */
package com.dorvonor.mmeeting.soap;

import android.app.Activity;

import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.ConferenceKeySoapObjectComposite;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class RemoveConferenceRequest extends RequestResponse {

	private Activity activity;
	
	public RemoveConferenceRequest(Activity activity) {
		this.activity = activity; 
	}
	
	@Override
	public PxmSerializable getSerializable() {
		if (serializable == null) {
			serializable = new ConferenceInfo();
		}
		return serializable;
	}

	@Override
	public String getAction() {
		return ACTION;
	}

	@Override
	public void request(PxmSerializable serializable) {

		ACTION = "RemoveConference";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();
		
		// The argument must be a ConferenceInfo, and only its key, not the whole object, is
		// serialized.
		final ConferenceInfo conference = (ConferenceInfo) serializable;

		final SoapObject requestSoapObject = new SoapObject( "http://mediax.huawei.com/webservice/types", ACTION );

		SoapObjectComponent factory = new ConferenceKeySoapObjectComposite(conference.getConferenceKey() );
		factory.CreateSoapObject(requestSoapObject);

		ConferenceSessionManager.getInstance().getConferenceSession(activity, conference,
				new ConferenceSessionManager.OnResult() {
					
					@Override
					public void onResult(String session) {
		    	    	// The session is appended as received, after the key elements, and the
		    	    	// call is sent from inside the callback.
		    	    	PropertyInfo pi = new PropertyInfo();
		    	    	pi.setName( "session" );			
		    	    	pi.setValue( session );		
		    	    	pi.setType( PropertyInfo.STRING_CLASS );
		    			requestSoapObject.addProperty( pi );
		    			
		    			SoapSender soapSender = new SoapSender( RemoveConferenceRequest.this, requestSoapObject );
		    			soapSender.sendAsyn();
					}
				});
	}

	@Override
	public void response(SoapObject responseSoapObject) {

		GenericResponseParser parse = new GenericResponseParser(ACTION);
		// Null is passed on to the listener when parsing throws.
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
