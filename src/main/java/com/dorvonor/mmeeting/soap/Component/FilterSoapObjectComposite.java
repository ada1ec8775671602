/*
 * Builds a conferenceFilter element from a Filter in a fixed order. First comes one resultFields
 * child per requested field, then one conditions element per Condition through
 * ConditionSoapObjectLeaf, then the filter's own non-null properties of type 1, 2, 3, 4 or 6.
 * Children are written before the scalar properties here, which is the reverse of the attendee and
 * conference composites.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.Condition;
import com.dorvonor.mmeeting.entity.Filter;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

public class FilterSoapObjectComposite extends SoapObjectComponent {

	private String node = "conferenceFilter";
	private ArrayList<SoapObjectComponent> children = new ArrayList<SoapObjectComponent>();
	public FilterSoapObjectComposite(PxmSerializable serializable)
	{
		super(serializable);
	}
	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		Filter filter = (Filter) serializable;	
		SoapObject filterSoapObject = new SoapObject("http://mediax.huawei.com/webservice/types",
				node);
		Set<String> resultFields = filter.getResultFields();
		// A null field set is treated as empty rather than failing; the condition list below is
		// handled the same way.
		if(resultFields != null)
		{
			Iterator<String> iter = resultFields.iterator();
			while(iter.hasNext())
			{
				// Each set entry becomes its own repeated resultFields element, so a set of two
				// field names yields two sibling elements.
				filterSoapObject.addPropertyIfValue("resultFields", iter.next());
			}
		}
		List<Condition> conditions = filter.getConditions();
		
		if(conditions != null)
		{
			for(Condition cond: conditions)
			{
				add(new ConditionSoapObjectLeaf(cond));
			}
		}
		// The conditions are emitted here, before the scalar loop, so they come before the
		// filter's own properties in the output.
		for(SoapObjectComponent component: children)
		{
			component.CreateSoapObject(filterSoapObject);
		}
		for(int i = 0; i < filter.getPropertyCount(); i++)
		{
			PxmPropertyInfo pxmPropertyInfo = filter.getProperty(i);
			
			switch(pxmPropertyInfo.getType())
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if(pxmPropertyInfo.getValue() != null)
				{
					filterSoapObject.addProperty(pxmPropertyInfo.getName(), pxmPropertyInfo.getValue());
				}
				break;			
			}
		}
		bodySoapObject.addProperty(node, filterSoapObject);

		return bodySoapObject;
	}
	@Override
	protected void add(SoapObjectComponent c) {
		children.add(c);
		
	}
}
