/*
 * Writes an AddressEntry as an addressEntry element under the parent it is given. Every non-null
 * property of type 1, 2, 3, 4 or 6 is copied as a named child, and other types are skipped.
 * AttendeeSoapObjectComposite adds one of these leaves for each address an attendee carries.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.SoapObject;

public class AddressEntrySoapObjectLeaf extends SoapObjectComponent {

	private String node = "addressEntry";
	public AddressEntrySoapObjectLeaf(PxmSerializable serializable)
	{
		super(serializable);
	}
	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		AddressEntry addressEntry = (AddressEntry) serializable;	
		SoapObject addressEntryObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				node);
		for(int i = 0; i < addressEntry.getPropertyCount(); i++)
		{
			PxmPropertyInfo pxmPropertyInfo = addressEntry.getProperty(i);
			
			switch(pxmPropertyInfo.getType())
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if(pxmPropertyInfo.getValue() != null)
				{
					addressEntryObject.addProperty(pxmPropertyInfo.getName(), pxmPropertyInfo.getValue());
				}
				break;
			
			}
		}
		// The parent is changed in place and also returned, so a caller may ignore the return
		// value.
		bodySoapObject.addProperty(node, addressEntryObject);
		
		return bodySoapObject;
	}

	/**
	 * A leaf has no children, so anything passed here is discarded.
	 */
	@Override
	protected void add(SoapObjectComponent c) {
		
	}
}
