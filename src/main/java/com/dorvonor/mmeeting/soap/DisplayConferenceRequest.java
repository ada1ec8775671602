/*
 * Builds the display-conference SOAP call for one conference but sends it only from the
 * ConferenceSessionManager callback, where the session element is appended after the conference
 * key. The reply goes through GenericResponseParser, so the listener reads the result with
 * getNode. The Activity is used both to obtain the session and to load the failure text, so it has
 * to stay usable until the callback runs.
 */
package com.dorvonor.mmeeting.soap;

import android.app.Activity;
import android.util.Log;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.ConferenceKeySoapObjectComposite;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Queries a running conference's state and members using a per-conference session, which is
 * fetched before sending. The reply's conferenceInfo node holds them.
 */
public class DisplayConferenceRequest extends RequestResponse {

	private Activity activity;

	public DisplayConferenceRequest(Activity activity) {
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

	/**
	 * serializable must be a ConferenceInfo; only its key is written into the body.
	 */
	@Override
	public void request(PxmSerializable serializable) {

		ACTION = "DisplayConference";
		SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
		TAG = getClass().toString();

		// An argument that is not a ConferenceInfo throws ClassCastException here, before anything
		// is sent.
		final ConferenceInfo conference = (ConferenceInfo) serializable;

		// Final because the callback, which may run later, fills and sends this same object.
		final SoapObject requestSoapObject = new SoapObject( "http://mediax.huawei.com/webservice/types", ACTION );

		SoapObjectComponent factory = new ConferenceKeySoapObjectComposite(conference.getConferenceKey() );
		factory.CreateSoapObject(requestSoapObject);

		// Sending happens only inside this callback. If the manager never calls back, neither a
		// request nor a response reaches the listener.
		ConferenceSessionManager.getInstance().getConferenceSession(activity, conference,
				new ConferenceSessionManager.OnResult() {

					@Override
					public void onResult(String session) {
						// Without a session nothing is sent; the listener gets a local code 100
						// response with the failure text.
						if (session == null) {
							Log.w("DisplayConferenceRequest", "Failed to get a CM session for " + conference.getConferenceKey().getConferenceID());
							if (null != listener) {
								GenericResponse resp = new GenericResponse();
								resp.setCode(100);
								resp.setDescription(activity.getString(R.string.failed_to_gain_conference_control));
								listener.onResponse(resp);
							}
						} else {
							PropertyInfo pi = new PropertyInfo();
							pi.setName( "session" );
							pi.setValue( session );
							pi.setType( PropertyInfo.STRING_CLASS );
							requestSoapObject.addProperty( pi );

							SoapSender soapSender = new SoapSender( DisplayConferenceRequest.this, requestSoapObject );
							soapSender.sendAsyn();
						}
					}
				});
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

		if (listener != null) {
			listener.onResponse(response);
		}
	}

}
