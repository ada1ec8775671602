/*
 * Sends a RemoveScheduleConference SOAP call carrying the login session from LoginControl and the
 * conference key, in that order. Replies are parsed by ScheduleConferenceResponseParse and
 * forwarded to the listener, with null delivered if parsing throws.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.ConferenceKeySoapObjectComposite;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class RemoveScheduleConferenceRequest extends RequestResponse {

	@Override
	public void request(PxmSerializable serializable) {

		
		ACTION = "RemoveScheduleConference";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();

		SoapObject requestSoapObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				ACTION);
		
    	PropertyInfo pi = new PropertyInfo();
    	pi.setName( "session" );			
    	pi.setValue( LoginControl.getLoginSession() );		
    	pi.setType( PropertyInfo.STRING_CLASS );
		requestSoapObject.addProperty( pi );
		
		// Receives the whole payload, whereas RemoveConferenceRequest passes only
		// getConferenceKey() to the same composite.
		SoapObjectComponent factory = new ConferenceKeySoapObjectComposite(
				serializable);
		factory.CreateSoapObject(requestSoapObject);

		SoapSender soapSender = new SoapSender( RemoveScheduleConferenceRequest.this, requestSoapObject );
		soapSender.sendAsyn();		
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		
		ResponseParse parse = new ScheduleConferenceResponseParse(ACTION);

		Response response = null;
		try {
			response = parse.parse(responseSoapObject);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (null != listener) {
			listener.onResponse(response);
		}
	}

	@Override
	public PxmSerializable getSerializable() {
		if (serializable == null) {
			// Creates a ConferenceInfo on first call for callers to fill.
			serializable = new ConferenceInfo();
		}
		return serializable;
	}

	@Override
	public String getAction() {
		return ACTION;
	}

}
