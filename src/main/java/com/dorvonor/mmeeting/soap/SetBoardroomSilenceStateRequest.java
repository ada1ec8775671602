/*
 * Sends a SetBoardroomSilenceState call that sets silence for a whole conference from the shut
 * flag, and reports the outcome to the listener. request reads the conference ID from the passed
 * ConferenceInfo and adds it with the flag, then asks for a conference session. The message is
 * sent only once a session arrives. With no session, the listener gets a local code-100 response
 * and nothing is sent. An unreadable reply becomes a code-500 response.
 */
package com.dorvonor.mmeeting.soap;

import android.app.Activity;
import android.util.Log;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;
import com.dorvonor.mmeeting.util.ErrorCodeUtils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SetBoardroomSilenceStateRequest extends RequestResponse {
	/**
	 * Stays false when the one-argument constructor is used and setShut is never called.
	 */
	private boolean shut;

	private Activity activity;
	
	public SetBoardroomSilenceStateRequest(Activity act){
		activity = act;
	}
	
	public SetBoardroomSilenceStateRequest(Activity act, boolean shut) {
		activity = act;
		this.shut = shut;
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
	public void request(final PxmSerializable serializable) {
		
		ACTION = "SetBoardroomSilenceState";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();

		// serializable must be a ConferenceInfo, or this cast throws ClassCastException; a null
		// conference or conference key throws NullPointerException when the ID is read below.
		final ConferenceInfo conference = (ConferenceInfo) serializable;

		final SoapObject requestso = new SoapObject(
				"http://mediax.huawei.com/webservice/types", ACTION);

		PropertyInfo piConferenceID = new PropertyInfo();
		piConferenceID.setName("ConferenceID");
		// conferenceinfo中可以获取
		piConferenceID.setValue(conference.getConferenceKey()
				.getConferenceID());
		piConferenceID.setType(PropertyInfo.STRING_CLASS);
		requestso.addProperty(piConferenceID);

		PropertyInfo piShut = new PropertyInfo();
		piShut.setName("operation");
		// operation carries the shut flag as a boolean property, in the order it was added after
		// ConferenceID.
		piShut.setValue(shut);
		piShut.setType(PropertyInfo.BOOLEAN_CLASS);
		requestso.addProperty(piShut);

		ConferenceSessionManager.getInstance().getConferenceSession(activity, conference, new ConferenceSessionManager.OnResult() {
			
			@Override
			public void onResult(String session) {
				// A null session means no control session was obtained. The listener gets code 100
				// with a localized message, and no SOAP call is made.
				if(session == null){
					Log.w("SetBoardroomSilenceRequest","Failed to get a CM session for "+conference.getConferenceKey().getConferenceID());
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
					// session is appended last, after ConferenceID and operation, because it is
					// only known inside this callback.
					requestso.addProperty(pi);
					
					SoapSender soapSender = new SoapSender(
							SetBoardroomSilenceStateRequest.this, requestso);
					soapSender.sendAsyn();
				}
			}
		});
	}

	@Override
	public void response(SoapObject responseSoapObject) {
		// The parser depends on ACTION, which request sets, so this must follow a request on the
		// same instance.
		GenericResponseParser parse = new GenericResponseParser(ACTION);
		
		GenericResponse response = null;
		try {
			response = parse.parse(responseSoapObject);
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable reply is a server failure, as SoapSender reports one.
			response = new GenericResponse();
			response.setCode(500);
			response.setDescription(ErrorCodeUtils.getErrorDescription(ACTION, "500"));
		}
		
		if(null != listener)
			listener.onResponse(response);

	}

}
