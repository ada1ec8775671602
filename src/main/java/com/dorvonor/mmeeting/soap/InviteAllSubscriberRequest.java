/*
 * Builds and sends an InviteAllSubscriber SOAP call that invites a batch of subscribers to one
 * conference. Callers queue subscribers with addSubscriber and set the conference with
 * setConference before calling request, and the argument to request is ignored. request first
 * writes one Subscribers element per queued subscriber. It then asks ConferenceSessionManager for
 * a session tied to that conference and sends only once the session arrives in the callback. The
 * reply comes back through response, which parses it with GenericResponseParser and hands the
 * result to the listener.
 */
package com.dorvonor.mmeeting.soap;

import android.app.Activity;
import android.util.Log;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.soap.Component.SubscriberSoapObjectComposite;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class InviteAllSubscriberRequest extends RequestResponse {

	/**
	 * Kept in insertion order, and duplicates each become their own element. The list is never
	 * cleared, so a second request() resends the earlier subscribers as well.
	 */
	private ArrayList<Subscriber> subscribers = new ArrayList<Subscriber>();
	private ConferenceInfo connference;

	/**
	 * Needed both for the session lookup and for reading the localized failure text.
	 */
	private Activity activity;
	
	public InviteAllSubscriberRequest(Activity activity) {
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

	public void addSubscriber(Subscriber subscriber) {
		subscribers.add(subscriber);
	};

	public void setConference(ConferenceInfo connference) {
		this.connference = connference;
	}

	@Override
	public void request(PxmSerializable serializable) {

		// With no subscribers or no conference the call is dropped silently: nothing is sent and
		// the listener is not called.
		if (subscribers.size() >= 1 && null != connference) {
			ACTION = "InviteAllSubscriber";
			SOAP_ACTION = "http://mediax.huawei.com/webservice/" + ACTION;
			TAG = getClass().toString();
			final SoapObject requestso = new SoapObject( "http://mediax.huawei.com/webservice/types", ACTION );			
						
			int max = subscribers.size();
			for ( int i = 0; i < max; i++ ) {
				final Subscriber  subscriber = subscribers.get( i );
				SubscriberSoapObjectComposite factory = new SubscriberSoapObjectComposite( subscriber );
				factory.setNode( "Subscribers" );
				factory.CreateSoapObject( requestso );
			}
			
			// The session is fetched asynchronously, so requestso is final and is completed inside
			// the callback.
			ConferenceSessionManager.getInstance().getConferenceSession(activity, connference,
					new ConferenceSessionManager.OnResult() {
						
						@Override
						public void onResult(String session) {
							// A null session means no conference session could be obtained. The
							// listener then gets a local Response with code 100 instead of a
							// server reply.
							if (null == session) {
								Log.w(InviteAllSubscriberRequest.class.getSimpleName(), "Failed to get a CM session for " + connference.getConferenceKey().getConferenceID());
								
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
								// The session element is appended after all subscriber elements,
								// so it comes last in the request body.
								requestso.addProperty( pi );
								
								SoapSender soapSender = new SoapSender( InviteAllSubscriberRequest.this, requestso );
								soapSender.sendAsyn();
							}
						}
					});
		}		
	}

	@Override
	public void response(SoapObject responseSoapObject) {

		GenericResponseParser parse = new GenericResponseParser(ACTION);
		// Stays null if parsing throws, and the listener then receives null.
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
