/*
 * Lists the conference media types; each serializes as one property holding its name, and
 * fromValue maps text such as "HDVideo" back through valueOf, throwing on any other spelling.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum MediaType implements PxmSerializable{
	//定义会议类型
	Voice,		//电话会议
	Video,		//标清视频会议
	HDVideo,	//高清视频会议
	Telepresence,//远程呈现
	Data,		//数据会议
	;

    public String value() {
        return name();
    }

    public static MediaType fromValue(String v) {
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
