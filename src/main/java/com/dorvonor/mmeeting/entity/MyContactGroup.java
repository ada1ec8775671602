/*
 * Plain holder for a contact group; the constructor starts memberContacts as an empty list, never
 * null.
 */
package com.dorvonor.mmeeting.entity;

import java.util.ArrayList;
import java.util.List;

public class MyContactGroup {
	public int id;
	public String name;
	public List<MyContactWrap> memberContacts;
	public MyContactGroup(){
		memberContacts = new ArrayList<MyContactWrap>();
	}
}
