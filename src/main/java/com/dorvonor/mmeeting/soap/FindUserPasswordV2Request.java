/*
 * Sends the temporary-password SOAP call and hands the parsed reply to the listener. Unlike the
 * conference requests, it adds no session element. getSerializable offers an empty
 * FindUserPasswordV2 for callers to fill before passing it to request.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.entity.FindUserPasswordV2;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.FindUserPasswordV2SoapObjectComposite;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;

import org.ksoap2.serialization.SoapObject;

/**
 * Asks the server to send the account a temporary password. The account, its type and the
 * notify type are written straight into the body; the reply carries only code and description.
 */
public class FindUserPasswordV2Request extends RequestResponse {

	@Override
	public void request(PxmSerializable serializable) {
		// These fields are set on every call and read by getAction and by response, so they always
		// reflect the latest request.
		ACTION = "FindUserPasswordV2";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();

		SoapObject requestSoapObject = new SoapObject( "http://mediax.huawei.com/webservice/types", ACTION );

		// serializable must be a FindUserPasswordV2.
		SoapObjectComponent factory = new FindUserPasswordV2SoapObjectComposite( serializable );
		factory.CreateSoapObject( requestSoapObject );

		SoapSender soapSender = new SoapSender( FindUserPasswordV2Request.this, requestSoapObject );
		soapSender.sendAsyn();
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		GenericResponseParser parse = new GenericResponseParser(ACTION);
		// Stays null if parsing throws, and the listener is then called with null.
		GenericResponse response = null;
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
			serializable = new FindUserPasswordV2();
		}
		return serializable;
	}

	@Override
	public String getAction() {
		return ACTION;
	}
}
