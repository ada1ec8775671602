/*
 * Describes a query filter built up with setters and the add methods: sort order and field,
 * paging, a set of result field names and an ordered list of match conditions. The serializer
 * reads five indexed properties through getProperty, and pageIndex is not among them. setProperty
 * ignores its input, so reading a filter back sets nothing.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *	筛选Filter
 */
public final class Filter implements PxmSerializable {
	private boolean isAscend;	// true正序，false逆序
	private String sortField;
	private int pageIndex;
	private int pageSize;
	/**
	 * A HashSet, so a field name added twice is kept once and the set has no fixed order.
	 */
	private Set<String> resultFields = new HashSet<String>();
	/**
	 * Keeps insertion order and allows duplicate conditions.
	 */
	private List<Condition> conditions = new ArrayList<Condition>();
	
	public Filter() {
		// Page size defaults to Integer.MAX_VALUE; pageIndex starts at 0, isAscend at false and
		// sortField at null.
		this.pageSize = Integer.MAX_VALUE;
	}

	public boolean isAscend() {
		return isAscend;
	}

	public void setAscend(boolean isAscend) {
		this.isAscend = isAscend;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public void addResultFields(String resultField){
		resultFields.add(resultField);
	}
	
	public Set<String> getResultFields(){
		return resultFields;
	}
	
	public void addConditions(Condition condition){
		conditions.add(condition);
	}
	
	public List<Condition> getConditions(){
		return conditions;
	}
	
	@Override
	public PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pxmPropertyInfo = new PxmPropertyInfo();
		// Indices 0 to 4 map to conditions, isAscend, sortField, resultFields and pageSize; any
		// other index returns a PxmPropertyInfo with nothing set.
		switch (index)
		{
		case 0 : 
			pxmPropertyInfo.setName ("conditions");
			pxmPropertyInfo.setValue (conditions);
			pxmPropertyInfo.setType   (5);
			break;
		case 1 : 
			pxmPropertyInfo.setName ("isAscend");
			pxmPropertyInfo.setValue (isAscend);
		 	pxmPropertyInfo.setType  (6);
			break;
		case 2 : 
			pxmPropertyInfo.setName ("sortField");
			pxmPropertyInfo.setValue (sortField);
		 	pxmPropertyInfo.setType  (6);
			break;
		case 3 : 
			pxmPropertyInfo.setName ("resultFields");
			pxmPropertyInfo.setValue (resultFields);
			pxmPropertyInfo.setType   (5);
			break;
		case 4 : 
			pxmPropertyInfo.setName ("pageSize");
			pxmPropertyInfo.setValue (pageSize);
		 	pxmPropertyInfo.setType  (2);
			break;
		}
		return pxmPropertyInfo;
	}

	@Override
	public int getPropertyCount() {
		return 5;
	}

	@Override
	public void setProperty(int index, Object value) {
		
	}
}
