/*
 * Builds a RemoveSubscriber SOAP call for one call ID and passes the parsed generic reply to the
 * registered listener. The caller sets the call ID and passes the conference to request. request
 * first asks the session manager for a conference session. Only inside that callback is the
 * session property added and the message sent asynchronously, so the reply arrives later through
 * response.
 */
package com.dorvonor.mmeeting.soap;

import android.app.Activity;

import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class RemoveSubscriberRequest extends RequestResponse{
	private String callID;
	private Activity activity;
	
	public RemoveSubscriberRequest(Activity act){
		activity = act;
	}
	
	public void setCallID(String id){
		callID = id;
	}

	@Override
	public PxmSerializable getSerializable() {
		return null;
	}

	@Override
	public String getAction() {
		return ACTION;
	}

	@Override
	public void request(PxmSerializable serializable) {
		// ACTION, SOAP_ACTION and TAG are set here rather than in the constructor, so getAction
		// returns the empty base value until request has run.
		ACTION = "RemoveSubscriber";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();
		
		final ConferenceInfo conference = (ConferenceInfo) serializable;
		
		final SoapObject requestso = new SoapObject(
				"http://mediax.huawei.com/webservice/types", ACTION);
		
		PropertyInfo piCallID = new PropertyInfo();
		piCallID.setName("callID");
		piCallID.setValue(callID);
		piCallID.setType(PropertyInfo.STRING_CLASS);
		requestso.addProperty(piCallID);
		
		// The session property is added after callID because it is only known in this callback, so
		// callID always comes first in the message.
		ConferenceSessionManager.getInstance().getConferenceSession(activity, conference, new ConferenceSessionManager.OnResult() {
			
			@Override
			public void onResult(String session) {
				PropertyInfo pi = new PropertyInfo();
				pi.setName("session");
				pi.setValue(session);
				pi.setType(PropertyInfo.STRING_CLASS);
				requestso.addProperty(pi);
				
				SoapSender soapSender = new SoapSender(RemoveSubscriberRequest.this,
						requestso);
				soapSender.sendAsyn();
			}
		});
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		// The parser is built from ACTION, which request sets, so a reply handled here must follow
		// a request on this instance.
		GenericResponseParser parse = new GenericResponseParser(ACTION);
		
		GenericResponse response = null;
		try {
			response = parse.parse(responseSoapObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(null != listener)
			listener.onResponse(response);
		
	}

}
