/*
 * Builds an attendees element for one Attendee and nests the attendee's address entries inside it.
 * CreateSoapObject first queues AddressEntrySoapObjectLeaf children, then copies the attendee's
 * own non-null properties of type 1, 2, 3, 4 or 6. It then lets each child write into the new
 * element, so the address entries come after the attendee's scalar fields in the output.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.AddressType;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;
import com.dorvonor.mmeeting.util.Utils;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class AttendeeSoapObjectComposite extends SoapObjectComponent {

	private String node = "attendees";
	private ArrayList<SoapObjectComponent> children
	= new ArrayList<SoapObjectComponent>();
	public AttendeeSoapObjectComposite(PxmSerializable serializable)
	{
		super(serializable);
	}
	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		Attendee attendee = (Attendee) serializable;	
		AddressEntry addressEntry = attendee.getAddressEntry();
		// When there is no address entry, the attendee element carries only its own properties.
		if(addressEntry != null)
		{
			add(new AddressEntrySoapObjectLeaf(addressEntry));
			// A mobile number is sent twice. For example, an entry whose address passes this check
			// yields two addressEntry children: the original, and a clone whose type is set to
			// sms.
			if(Utils.isMobilePhoneNumber(addressEntry.getAddress()))
			{
				AddressEntry smsAddressEntry = addressEntry.clone();
				smsAddressEntry.setType(AddressType.sms);
				add(new AddressEntrySoapObjectLeaf(smsAddressEntry));
			}
		}
		SoapObject attendeeObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				node);
		for(int i = 0; i < attendee.getPropertyCount(); i++)
		{
			PxmPropertyInfo pxmPropertyInfo = attendee.getProperty(i);
			
			switch(pxmPropertyInfo.getType())
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if(pxmPropertyInfo.getValue() != null)
				{
					attendeeObject.addProperty(pxmPropertyInfo.getName(), pxmPropertyInfo.getValue());
				}
				break;
			
			}
		}
		// Children are written after the scalar loop, which fixes their position after the
		// attendee's own fields.
		for(SoapObjectComponent component: children)
		{
			component.CreateSoapObject(attendeeObject);
		}
		bodySoapObject.addProperty(node, attendeeObject);
		return bodySoapObject;
	}

	@Override
	protected void add(SoapObjectComponent c) {
		children.add(c);
		
	}
}
