/*
 * Builds and sends an InviteSubscriber SOAP call for a single subscriber in a conference set
 * beforehand with setConference. request casts its argument to Subscriber and writes it into the
 * request body. It then obtains a conference session from ConferenceSessionManager and sends from
 * inside that callback with a custom timeout. A missing session is reported to the listener as a
 * local code-100 Response, and a server reply goes through response and GenericResponseParser.
 */
package com.dorvonor.mmeeting.soap;

import android.app.Activity;
import android.util.Log;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.SoapObjectComponent;
import com.dorvonor.mmeeting.soap.Component.SubscriberSoapObjectComposite;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class InviteSubscriberRequest extends RequestResponse {
	
	/**
	 * Passed to SoapSender.setTimeout for this call only, while the other requests here keep the
	 * sender's default.
	 */
	public static final int TIMEOUT = 40000;

	private ConferenceInfo conference;
	
	private Activity activity;

	public InviteSubscriberRequest(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public PxmSerializable getSerializable() {
		return null;
	}

	@Override
	public String getAction() {
		return ACTION;
	}
	
	public void setConference(ConferenceInfo conference) {
		this.conference = conference;
	}

	@Override
	public void request(PxmSerializable serializable) {
		
		// Without a conference nothing is sent and the listener is never called.
		if (null != conference) {
			ACTION = "InviteSubscriber";
			SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
			TAG = getClass().toString();
			
			// The argument must be a Subscriber, or the cast throws ClassCastException before
			// anything is built or sent.
			final Subscriber subscriber = (Subscriber) serializable;
			final SoapObject requestso = new SoapObject( "http://mediax.huawei.com/webservice/types", ACTION );

			// Unlike the batch invite, setNode is not called on this composite.
			SoapObjectComponent factory = new SubscriberSoapObjectComposite(
					subscriber);
			factory.CreateSoapObject(requestso);
			
			ConferenceSessionManager.getInstance().getConferenceSession(activity, conference,
					new ConferenceSessionManager.OnResult() {
						
						@Override
						public void onResult(String session) {
							if (null == session) {
								Log.w(InviteSubscriberRequest.class.getSimpleName(), "Failed to get a CM session for " + conference.getConferenceKey().getConferenceID());
								
								if (listener != null) {
									Response resp = new Response();
									resp.setCode(100);
									resp.setDescription(activity.getString(R.string.failed_to_gain_conference_control));
									
									listener.onResponse(resp);
								}
							} else {
								PropertyInfo pi = new PropertyInfo();
								pi.setName( "session" );			
								pi.setValue( session );		
				            	pi.setType( PropertyInfo.STRING_CLASS );
								requestso.addProperty( pi );
								
								SoapSender soapSender = new SoapSender(InviteSubscriberRequest.this, requestso);
								soapSender.setTimeout( TIMEOUT );
								
								soapSender.sendAsyn();
							}
						}
					});
		}
	}

	@Override
	public void response(SoapObject responseSoapObject) {

		GenericResponseParser parse = new GenericResponseParser(ACTION);
		// Null reaches the listener if parsing throws.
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
