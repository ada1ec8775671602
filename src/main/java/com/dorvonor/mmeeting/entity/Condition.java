/*
 * Describes a search filter made of a match type, a search string and a set of keys, and exposes
 * them to Pxm serialization as three indexed properties.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.util.HashSet;
import java.util.Set;

public class Condition implements PxmSerializable{
	
    /**
     * 精确匹配或模糊匹配
     * 
     */ 
    private MatchType matching;

	/**
	 * 检索字符串	 
	 * 
	 */
	private String value;
	
	/**
	 * 检索键值
	 * 
	 */
	private Set<String>key=new HashSet<String>();
	
	public void setValue(String value){
		this.value=value;
	}
	
	public String getValue(){
		return this.value;
	}
 
	
	/**
	 * Keys are held in a HashSet, so adding the same key twice keeps one entry, and the order they
	 * are sent in is not the order they were added.
	 */
	public void addKey(String key){
	     this.key.add(key);
	}
	
	
	public Set<String> getKey(){
		return this.key;
	}
	
	public MatchType getMatching(){
		return this.matching;
	}
	
	public void setMatching(MatchType matchType){
		this.matching=matchType;
	}


	/**
	 * The key set is passed as one collection value. matching has no default, so it must be set
	 * before index 2 is read, or toString fails on null.
	 */
	@Override
	public  PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pi = new PxmPropertyInfo();
		
		switch(index){
		case 0:
			pi.setName("key");
			pi.setValue(key);
			pi.setType(5);
			break;
			
		case 1:
			pi.setName("value");
			pi.setValue(value);
			pi.setType(1);
			break;
			
		case 2:
			pi.setName("matching");
			pi.setValue(matching.toString());
			pi.setType(1);
			break;
	
		}

		return pi;
		
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public void setProperty(int index, Object value) {
		
	}
		
}
