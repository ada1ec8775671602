/*
 * Sends a ModifyPassword call in the ims/mediax namespace, unlike the webservice namespace of the
 * other requests here. The body comes from ModifyPasswordSoapObjectComposite over an
 * AccountUpdate, followed by the new password twice. The sender has setProvision(true) applied
 * before sending. Replies go through ModifyPasswordResponseParse, which yields code 500 when no
 * ResultCode can be read.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.entity.AccountUpdate;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.ModifyPasswordSoapObjectComposite;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ModifyPasswordRequest extends RequestResponse {

	@Override
	public void request(PxmSerializable serializable) {
		ACTION = "ModifyPassword";
		SOAP_ACTION = "http://www.huawei.com/ims/mediax" + ACTION;
		TAG = getClass().toString();
	
		// The root element is named ModifyPasswordRequest rather than after ACTION.
		SoapObject requestSoapObject = new SoapObject( "http://www.huawei.com/ims/mediax", "ModifyPasswordRequest" );

		ModifyPasswordSoapObjectComposite factory = new ModifyPasswordSoapObjectComposite( serializable );
		
		factory.CreateSoapObject( requestSoapObject );
		
		// The payload must be an AccountUpdate, or this cast throws ClassCastException after the
		// composite has already run.
		AccountUpdate accountUpdate = (AccountUpdate)serializable;
		PropertyInfo newPasswordPi = new PropertyInfo();
		newPasswordPi.setNamespace( "http://www.huawei.com/ims/mediax" );
		newPasswordPi.setName( "newPassWord" );
		newPasswordPi.setValue( accountUpdate.getNewPassword() );
		requestSoapObject.addProperty( newPasswordPi );
		
		PropertyInfo newPassWordAffirmPi = new PropertyInfo();
		newPassWordAffirmPi.setNamespace( "http://www.huawei.com/ims/mediax" );
		newPassWordAffirmPi.setName( "newPassWordAffirm" );
		// The confirmation field is also filled from getNewPassword, so both elements always carry
		// the same value.
		newPassWordAffirmPi.setValue( accountUpdate.getNewPassword() );
		newPassWordAffirmPi.setType( PropertyInfo.STRING_CLASS );
		requestSoapObject.addProperty( newPassWordAffirmPi );
		
		SoapSender soapSender = new SoapSender( ModifyPasswordRequest.this, requestSoapObject );
		soapSender.setProvision( true );
		soapSender.sendAsyn();

	}

	@Override
	public void response(SoapObject responseSoapObject) {
		ResponseParse parse = new ModifyPasswordResponseParse(ACTION);
		Response response = parse.parse(responseSoapObject);

		if (null != listener) {
			listener.onResponse(response);
		}
	}

	@Override
	public PxmSerializable getSerializable() {
		// Created on first call so callers receive an AccountUpdate to fill.
		if (serializable == null) {
			serializable = new AccountUpdate();
		}
		return serializable;
	}

	@Override
	public String getAction() {
		return ACTION;
	}

}
