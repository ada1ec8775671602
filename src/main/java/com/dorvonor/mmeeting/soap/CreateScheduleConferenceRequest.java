/*
 * Builds and sends the create-conference SOAP call, then turns the reply into a Response for the
 * listener. request sets ACTION, SOAP_ACTION and TAG first, and getAction and the reply parser
 * read them, so request must run before a reply is handled. The body holds the login session
 * followed by the conference fields. SoapSender sends it asynchronously and calls back into
 * response.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.ScheduleConferneceInfoSoapObjectComposite;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Creates a conference, immediate or scheduled, using the login session. Replies are parsed by
 * ScheduleConferenceResponseParse, which fills the created conference for this action.
 */
public class CreateScheduleConferenceRequest extends RequestResponse {

	@Override
	public void response(SoapObject responseSoapObject) {
		ResponseParse parse = new ScheduleConferenceResponseParse(ACTION);

		// If parsing throws, response stays null and the listener is still called with null, so
		// listeners must accept a null response.
		Response response = null;
		try {
			response = parse.parse(responseSoapObject);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public void request(PxmSerializable serializable) {

		ACTION = "CreateScheduleConference";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();

		SoapObject requestSoapObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				ACTION);

		PropertyInfo pi = new PropertyInfo();
		pi.setName( "session" );
		pi.setValue( LoginControl.getLoginSession() );
		pi.setType( PropertyInfo.STRING_CLASS );
		requestSoapObject.addProperty( pi );

		// Conference fields are added after the session element.
		SoapObjectComponent factory = new ScheduleConferneceInfoSoapObjectComposite( serializable );
		factory.CreateSoapObject(requestSoapObject);

		SoapSender soapSender = new SoapSender( CreateScheduleConferenceRequest.this, requestSoapObject );
		soapSender.sendAsyn();
	}

	@Override
	public PxmSerializable getSerializable() {
		if (serializable == null) {
			// Gives callers an empty ConferenceInfo to fill before passing it to request.
			serializable = new ConferenceInfo();
		}
		return serializable;
	}

	@Override
	public String getAction() {
		return ACTION;
	}
}
