/*
 * Holds a login account's name, password and login type, and exposes them to the conference-server
 * serializer as three indexed string properties. getProperty, setProperty and getPropertyCount
 * share one index order, so adding a field means changing all three together.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.io.Serializable;

/**
 * 登录帐号
 */
public class Account implements PxmSerializable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name = null;		// 帐号
	private String password = null;	// 密码
	private LoginType type = null;	// 登录类型

	/**
	 * Index 0 is name, 1 password, 2 type (sent by name, null while unset).
	 */
	@Override
	public PxmPropertyInfo getProperty(int index) {
		// Any index other than 0 to 2 returns this blank info with type 0, which the serializers
		// skip.
		PxmPropertyInfo pxmPropertyInfo = new PxmPropertyInfo();
		switch (index)
		{
		case 0 :
			pxmPropertyInfo.setName ("name");
			pxmPropertyInfo.setValue (name);
			pxmPropertyInfo.setType  (1);
			break;
		case 1 :
			pxmPropertyInfo.setName ("password");
			pxmPropertyInfo.setValue (password);
			pxmPropertyInfo.setType  (1);
			break;
		case 2 :
			pxmPropertyInfo.setName ("type");
			pxmPropertyInfo.setValue (type == null ? null : type.value());
			pxmPropertyInfo.setType  (1);
			break;
		}
		return pxmPropertyInfo;
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index)
		{
		case 0 :
			// value must be non-null because toString is called on it; a null value throws
			// NullPointerException.
			name = value.toString();
			break;
		case 1 :
			password = value.toString();
			break;
		case 2 :
			// The text is turned back into the enum through LoginType.fromValue, matching the
			// value() form getProperty sends.
			type = LoginType.fromValue(value.toString());
			break;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public LoginType getType() {
		return type;
	}

	public void setType(LoginType type) {
		this.type = type;
	}
}
