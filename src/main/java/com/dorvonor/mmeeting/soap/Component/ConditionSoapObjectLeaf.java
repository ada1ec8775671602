/*
 * Writes one Condition as a conditions element under the parent. The element holds one key child
 * per entry in the condition's key set, followed by every non-null property of type 1, 2, 3, 4 or
 * 6. FilterSoapObjectComposite creates one of these leaves for each condition in a filter.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.Condition;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.util.Iterator;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

public class ConditionSoapObjectLeaf extends SoapObjectComponent {

	private String node = "conditions";
	public ConditionSoapObjectLeaf(PxmSerializable serializable)
	{
		super(serializable);
	}
	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		Condition cond = (Condition) serializable;	
		SoapObject condSoapObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				node);
		
		// getKey() is iterated without a null check, so every condition must carry a key set. An
		// empty set emits no key elements, and the order of the keys follows the set's iterator.
		Set<String> keys = cond.getKey();
		for(Iterator<String> it = keys.iterator(); it.hasNext();)
		{
			condSoapObject.addProperty("key", it.next());
		}
		
		
		for(int i = 0; i < cond.getPropertyCount(); i++)
		{
			PxmPropertyInfo pxmPropertyInfo = cond.getProperty(i);
			
			switch(pxmPropertyInfo.getType())
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if(pxmPropertyInfo.getValue() != null)
				{
					condSoapObject.addProperty(pxmPropertyInfo.getName(), pxmPropertyInfo.getValue());
				}
				break;
			
			}
		}
		bodySoapObject.addProperty(node, condSoapObject);
		
		return bodySoapObject;
	}

	/**
	 * A leaf has no children, so anything passed here is discarded.
	 */
	@Override
	protected void add(SoapObjectComponent c) {
		
	}
}
