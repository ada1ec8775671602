/*
 * Sends a SetListenState call for one subscriber, carrying the conference key, the subscriber's
 * call ID and the mute flag, and reports the reply through the listener. Two inputs come in
 * separately: the subscriber is passed to request, while the conference used for the session
 * lookup comes from setConference. The message is sent only after the session callback supplies a
 * session. A null session gives the listener a local code-100 response instead.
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

/**
 * 
* @ClassName: SetListenStateRequest 
* @Description: 取消听见
*
 */
public class SetListenStateRequest extends RequestResponse {
	private boolean mute;
	/**
	 * Must be set through setConference before request, since the session lookup uses it and the
	 * failure branch reads its conference key for the log message.
	 */
	private ConferenceInfo conference;
	private Activity activity;
	
	public SetListenStateRequest(Activity act){
		activity = act;
	}
	
	public void setMute(boolean mute) {
		this.mute = mute;
	}

	@Override
	public PxmSerializable getSerializable() {
		return null;
	}

	@Override
	public String getAction() {
		return ACTION;
	}
	
	public void setConference(ConferenceInfo conference){
		this.conference = conference;
	}

	@Override
	public void request(PxmSerializable serializable) {
		ACTION = "SetListenState";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();
		
		final SoapObject requestso = new SoapObject(
				"http://mediax.huawei.com/webservice/types", ACTION);

		// serializable must be a Subscriber; its own conference key, not the one in the conference
		// field, fills the key part of the message.
		Subscriber subscriber = (Subscriber) serializable;
		SoapObjectComponent factory = new ConferenceKeySoapObjectComposite(subscriber.getConferenceKey());
		// The composite is given requestso to write the key into before callID and operation are
		// added, which fixes their order in the message.
		factory.CreateSoapObject(requestso);

		PropertyInfo piCallID = new PropertyInfo();
		piCallID.setName("callID");
		piCallID.setValue(subscriber.getCallID());
		piCallID.setType(PropertyInfo.STRING_CLASS);
		requestso.addProperty(piCallID);

		PropertyInfo piMute = new PropertyInfo();
		piMute.setName("operation");
		// mute stays false until setMute is called.
		piMute.setValue(mute);
		piMute.setType(PropertyInfo.BOOLEAN_CLASS);
		requestso.addProperty(piMute);

		ConferenceSessionManager.getInstance().getConferenceSession(activity, conference, new ConferenceSessionManager.OnResult() {
			
			@Override
			public void onResult(String session) {
				// No session means no call is sent; the listener instead receives code 100 with a
				// localized failure message.
				if(session == null){
					Log.w("SetListenStateRequest","Failed to get a CM session for "+conference.getConferenceKey().getConferenceID());
					if(null != listener){
						Response resp = new Response();
						resp.setCode(100);
						resp.setDescription(activity.getString(R.string.failed_to_gain_conference_control));
						listener.onResponse(resp);
					}
				}else{
					PropertyInfo pi = new PropertyInfo();
					pi.setName("session");
					pi.setValue(session);
					pi.setType(PropertyInfo.STRING_CLASS);
					// session is added only here, as the last property, because the lookup returns
					// it asynchronously.
					requestso.addProperty(pi);
					
					SoapSender soapSender = new SoapSender(SetListenStateRequest.this,
							requestso);
					soapSender.sendAsyn();
				}
			}
		});
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		// The parser uses ACTION as set by request, so a reply handled here must follow a request
		// on this instance.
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
