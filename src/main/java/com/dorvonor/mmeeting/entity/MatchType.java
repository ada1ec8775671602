/*
 * Lists the comparison operators a filter condition can use, sent as the constant's name;
 * fromValue accepts only an exact name such as "like" and throws IllegalArgumentException
 * otherwise.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum MatchType implements PxmSerializable{
	equal,		//相等
	unequal,	//不相等
	more,		//大于
	less,		//小于
	like,		//like语法
	;

    public String value() {
        return name();
    }

    public static MatchType fromValue(String v) {
        return valueOf(v);
    }

	@Override
	public Object getProperty(int index) {
		return value();
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		
	}
}
