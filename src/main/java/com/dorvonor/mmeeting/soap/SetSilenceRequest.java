/*
 * Sends a SetSilence call that sets silence for one subscriber from the shut flag, and reports the
 * reply to the listener. The subscriber passed to request supplies the conference key and call ID.
 * The conference from setConference is used only to obtain the control session and for the log
 * message. Sending waits on that session callback, and a null session yields a local code-100
 * response and no call.
 */
package com.dorvonor.mmeeting.soap;

import android.app.Activity;
import android.util.Log;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.ConferenceKeySoapObjectComposite;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SetSilenceRequest extends RequestResponse {

	/**
	 * Must be set before request; the lookup uses it and the null-session branch reads its
	 * conference key to build the log message.
	 */
	private ConferenceInfo conference;
	private boolean shut;
	private Activity activity;
	
	public SetSilenceRequest(Activity act){
		activity = act;
	}
	
	public void setConference(ConferenceInfo conference) {
		this.conference = conference;
	}
	
	public void setShut(boolean shut) {
		this.shut = shut;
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
		ACTION = "SetSilence";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();
		
		final SoapObject requestso = new SoapObject(
				"http://mediax.huawei.com/webservice/types", ACTION);
		
		// serializable must be a Subscriber, or the cast throws ClassCastException; its key and
		// call ID, not the conference field, go into the message.
		Subscriber subscriber = (Subscriber) serializable;
		SoapObjectComponent factory = new ConferenceKeySoapObjectComposite(subscriber.getConferenceKey());
		// The conference key is written into requestso first, so it precedes callID, operation and
		// session.
		factory.CreateSoapObject(requestso);

		PropertyInfo piCallID = new PropertyInfo();
		piCallID.setName("callID");
		piCallID.setValue(subscriber.getCallID());
		piCallID.setType(PropertyInfo.STRING_CLASS);
		requestso.addProperty(piCallID);

		PropertyInfo piShut = new PropertyInfo();
		piShut.setName("operation");
		// operation carries shut, which is false unless setShut was called before request.
		piShut.setValue(shut);
		piShut.setType(PropertyInfo.BOOLEAN_CLASS);
		requestso.addProperty(piShut);
		
		ConferenceSessionManager.getInstance().getConferenceSession(activity, conference, new ConferenceSessionManager.OnResult() {
			
			@Override
			public void onResult(String session) {
				// Without a session nothing is sent; the listener, if set, gets code 100 with a
				// localized message.
				if(session == null){
					Log.w("SetSilenceRequest","Failed to get a CM session for "+conference.getConferenceKey().getConferenceID());
					if(null != listener){
						Response resp = new Response();
						resp.setCode(100);
						resp.setDescription(activity.getString(R.string.failed_to_gain_conference_control));
						listener.onResponse(resp);
					}
				}else{
					PropertyInfo piSession = new PropertyInfo();
					piSession.setName("session");
					piSession.setValue(session);
					piSession.setType(PropertyInfo.STRING_CLASS);
					// The session arrives asynchronously, so it is appended as the final property
					// just before sending.
					requestso.addProperty(piSession);
					
					SoapSender soapSender = new SoapSender(SetSilenceRequest.this, requestso);
					soapSender.sendAsyn();
				}
			}
		});
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		// ACTION is set only in request, so this parser is keyed correctly only after a request on
		// this instance.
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
