/*
 * Serializes a Subscriber into an element named by node, which defaults to subscriber. The element
 * contains a conferenceKey element followed by the subscriber's own non-null properties of type 1,
 * 2, 3, 4 or 6. The conference key is written directly through a fresh
 * ConferenceKeySoapObjectComposite rather than through add, which does nothing in this class.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.ConferenceKey;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.SoapObject;

public class SubscriberSoapObjectComposite extends SoapObjectComponent {

	private String node = "subscriber";
	
	public SubscriberSoapObjectComposite(PxmSerializable serializable)
	{
		super(serializable);
	}

	/**
	 * Lets a caller reuse this serializer under another element name. It must be called before
	 * CreateSoapObject to take effect.
	 */
	public void setNode(String node)
	{
		this.node = node;
	}
	
	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		Subscriber subscriber = (Subscriber) serializable;	
		SoapObject subscriberSO = new SoapObject("http://mediax.huawei.com/webservice/types",
				node);
		
		ConferenceKey conferenceKey = subscriber.getConferenceKey();
				
		// The key element is written first, so it comes before every scalar property in the
		// subscriber element.
		ConferenceKeySoapObjectComposite conferenceKeySO = new ConferenceKeySoapObjectComposite(conferenceKey);
		conferenceKeySO.CreateSoapObject(subscriberSO);
		
		int max = subscriber.getPropertyCount();
		for(int i = 0; i < max; i++)
		{
			PxmPropertyInfo pxmPropertyInfo = subscriber.getProperty(i);
			// Null entries returned by getProperty are skipped instead of being dereferenced.
			if(pxmPropertyInfo == null)
				continue;
			switch(pxmPropertyInfo.getType())
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if(pxmPropertyInfo.getValue() != null)
				{
					subscriberSO.addProperty(pxmPropertyInfo.getName(), pxmPropertyInfo.getValue());
				}
				break;
			
			}
		}
		bodySoapObject.addProperty(node, subscriberSO);
		
		return bodySoapObject;
	}

	@Override
	protected void add(SoapObjectComponent c) {
		
	}
}
