/*
 * Holds static state shared across screens: refresh flags that start false, the logged-in profile
 * that ConferenceControl checks before falling back to the last user id, and the conference and
 * group being edited.
 */
package com.dorvonor.mmeeting.application;

import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ContactGroup;
import com.dorvonor.mmeeting.entity.Profile;

public class PhoneGolbal {
	
	// 会议列表需要刷新
	public static boolean needRefreshConferenceList = false;
	// 分组列表需要刷新
	public static boolean needRefreshGroupList = false;
	// 当前登录用户信息
	public static Profile loginProfile;
	// 编辑中的会议信息
	public static ConferenceInfo editConference;
	// 编辑的群组
	public static ContactGroup editContactGroup;
}
