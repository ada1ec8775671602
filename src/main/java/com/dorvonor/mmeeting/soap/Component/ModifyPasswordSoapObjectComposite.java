/*
 * Wraps an Account's non-null properties of type 1, 2, 3, 4 or 6 in an accounts element for a
 * password change. It differs from AccountSoapObjectLeaf in three ways: it uses its own namespace,
 * it qualifies every child property with that namespace, and it attaches the element with
 * addSoapObject, so the child takes the element's own name.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ModifyPasswordSoapObjectComposite extends SoapObjectComponent {

	private String node = "accounts";

	public ModifyPasswordSoapObjectComposite(PxmSerializable serializable) {
		super(serializable);
	}

	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		Account account = (Account) serializable;
		SoapObject accountSoapObject = new SoapObject(
				"http://www.huawei.com/ims/mediax", node);
		for (int i = 0; i < account.getPropertyCount(); i++) {
			PxmPropertyInfo pxmPropertyInfo = account.getProperty(i);

			switch (pxmPropertyInfo.getType()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if (pxmPropertyInfo.getValue() != null) {
					// A PropertyInfo is built instead of calling addProperty(name, value) so that
					// each child carries the namespace explicitly.
					PropertyInfo info = new PropertyInfo();
					info.setNamespace("http://www.huawei.com/ims/mediax");
					info.setName(pxmPropertyInfo.getName());
					info.setValue(pxmPropertyInfo.getValue());
					accountSoapObject.addProperty(info);
				}
				break;

			}
		}

		bodySoapObject.addSoapObject(accountSoapObject);

		return bodySoapObject;
	}

	@Override
	protected void add(SoapObjectComponent c) {

	}

}
