/*
 * Sends a Login SOAP call whose body is built entirely from an Account payload, with no session
 * element. The reply is parsed by LoginResponseParse and passed to the listener.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.AccountSoapObjectLeaf;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;

import org.ksoap2.serialization.SoapObject;

public class LoginRequest extends RequestResponse {

	@Override
	public void request(PxmSerializable serializable) {
		ACTION = "Login";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();
		
		SoapObject requestSoapObject = new SoapObject( "http://mediax.huawei.com/webservice/types", ACTION );
		
		// The payload is expected to be the Account from getSerializable, which is created lazily
		// on first call.
		SoapObjectComponent factory = new AccountSoapObjectLeaf( serializable );
		factory.CreateSoapObject( requestSoapObject );
		
		SoapSender soapSender = new SoapSender( LoginRequest.this, requestSoapObject );
		soapSender.sendAsyn();		
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		
		ResponseParse parse = new LoginResponseParse(ACTION);
		// Unlike the other requests here, this is not wrapped in try/catch. A parse exception
		// therefore propagates out of response and the listener is not called.
		Response response = parse.parse(responseSoapObject);
		if (null != listener) {
			listener.onResponse(response);
		}
	}

	@Override
	public PxmSerializable getSerializable() {
		if (serializable == null) {
			serializable = new Account();
		}
		return serializable;
	}

	@Override
	public String getAction() {
		return ACTION;
	}
}
