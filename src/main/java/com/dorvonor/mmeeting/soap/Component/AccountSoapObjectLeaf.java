/*
 * Builds an account element from an Account and appends it to the parent SOAP object passed in.
 * Each property of type 1, 2, 3, 4 or 6 with a non-null value becomes a named child of that
 * element, and properties of any other type are skipped.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.SoapObject;

public class AccountSoapObjectLeaf extends SoapObjectComponent {

	/**
	 * Used both as the new element's name and as the property name under which the element is
	 * attached to the parent.
	 */
	private String node = "account";

	public AccountSoapObjectLeaf(PxmSerializable serializable)
	{
		super(serializable);
	}
	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		Account account = (Account) serializable;	
		SoapObject accountSoapObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				node);
		for(int i = 0; i < account.getPropertyCount(); i++)
		{
			PxmPropertyInfo pxmPropertyInfo = account.getProperty(i);
			
			switch(pxmPropertyInfo.getType())
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if(pxmPropertyInfo.getValue() != null)
				{
					accountSoapObject.addProperty(pxmPropertyInfo.getName(), pxmPropertyInfo.getValue());
				}
				break;
			
			}
		}
		bodySoapObject.addProperty(node, accountSoapObject);
		
		return bodySoapObject;
	}

	/**
	 * A leaf has no children, so anything passed here is discarded.
	 */
	@Override
	protected void add(SoapObjectComponent c) {
		
	}
	
}
