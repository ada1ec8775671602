/*
 * Writes a ConferenceKey as a conferenceKey element under the parent, copying each non-null
 * property of type 1, 2, 3, 4 or 6. Both ScheduleConferneceInfoSoapObjectComposite and
 * SubscriberSoapObjectComposite nest this element inside their own.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.ConferenceKey;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class ConferenceKeySoapObjectComposite extends SoapObjectComponent {

	private String node = "conferenceKey";
	private ArrayList<SoapObjectComponent> children
	= new ArrayList<SoapObjectComponent>();
	public ConferenceKeySoapObjectComposite(PxmSerializable serializable)
	{
		super(serializable);
	}
	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		ConferenceKey conferenceKey = (ConferenceKey) serializable;	
		SoapObject conferenceKeyObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				node);
		for(int i = 0; i < conferenceKey.getPropertyCount(); i++)
		{
			PxmPropertyInfo pxmPropertyInfo = conferenceKey.getProperty(i);
			
			// A type code outside the listed cases matches no branch and adds nothing.
			switch(pxmPropertyInfo.getType())
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if(pxmPropertyInfo.getValue() != null)
				{
					conferenceKeyObject.addProperty(pxmPropertyInfo.getName(), pxmPropertyInfo.getValue());
				}
				break;
			
			}
		}
		// The element is attached only after all of its properties are copied, and the same parent
		// is returned.
		bodySoapObject.addProperty(node, conferenceKeyObject);
		return bodySoapObject;
	}

	@Override
	protected void add(SoapObjectComponent c) {

		children.add(c);
	}
}
