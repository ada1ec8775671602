/*
 * Copies the non-null properties of type 1, 2, 3, 4 or 6 from a FindUserPasswordV2 straight into
 * the parent SOAP object. Unlike the other components it creates no wrapper element, so these
 * fields appear directly in the request body.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.FindUserPasswordV2;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.SoapObject;

public class FindUserPasswordV2SoapObjectComposite extends SoapObjectComponent {

	public FindUserPasswordV2SoapObjectComposite(PxmSerializable serializable) {
		super(serializable);
	}

	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		FindUserPasswordV2 fupv2 = (FindUserPasswordV2) serializable;

		for (int i = 0; i < fupv2.getPropertyCount(); i++) {
			PxmPropertyInfo pxmPropertyInfo = fupv2.getProperty(i);

			switch (pxmPropertyInfo.getType()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if (pxmPropertyInfo.getValue() != null) {
					bodySoapObject.addProperty(pxmPropertyInfo.getName(),
							pxmPropertyInfo.getValue());
				}
				break;

			}
		}
		
		// The body passed in is returned with the fields appended.
		return bodySoapObject;
	}

	@Override
	protected void add(SoapObjectComponent c) {

	}

}
