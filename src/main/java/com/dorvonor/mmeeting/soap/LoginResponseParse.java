/*
 * Turns a Login reply into a LoginResponse carrying the numeric code and a description looked up
 * by action and code. Only for code 200 does it also attach a Profile built from the profile
 * element.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.entity.LoginType;
import com.dorvonor.mmeeting.entity.Profile;
import com.dorvonor.mmeeting.util.ErrorCodeUtils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class LoginResponseParse extends ResponseParse {

	public LoginResponseParse(String action) {
		super(action);
	}

	@Override
	public Response parse(SoapObject body) {
		
		LoginResponse loginRespose = new LoginResponse();
				
		// A non-numeric code makes Integer.valueOf throw NumberFormatException out of parse.
		int code = Integer.valueOf(body.getProperty("code").toString());
		body.getProperty("description").toString();
		loginRespose.setCode(code);
		// The description comes from ErrorCodeUtils keyed by action and code, e.g. ("Login",
		// "200"), not from the reply's own description text.
		loginRespose.setDescription(ErrorCodeUtils.getErrorDescription(ACTION, String.valueOf(code)));
		if (code == 200) {
			
			SoapObject profileBody = (SoapObject) body.getProperty("profile");
			Profile profile = new Profile();

			// A single PropertyInfo is reused, and getPropertyInfo overwrites it on each
			// iteration.
			PropertyInfo tempProperty = new PropertyInfo();
			
			for (int i = 0; i < profileBody.getPropertyCount(); i++) {
				profileBody.getPropertyInfo(i, tempProperty);
				if (tempProperty.getName().equals("account")) {
					
					// account is a nested element whose name, password and type children are
					// copied into a new Account.
					SoapObject accountBody = (SoapObject) tempProperty.getValue();
					Account account = new Account();
					account.setName(accountBody.getProperty("name").toString());
					account.setPassword(accountBody.getProperty("password").toString());
					account.setType(LoginType.fromValue(accountBody.getProperty("type").toString()));
					
					profile.setAccount(account);
				} 
				else if (tempProperty.getName().equals("purviewIDs")) {
					profile.setPurviewIDs(tempProperty.getValue().toString());
				} 				
				else {
					// Any other child is handed to the inherited setValue under its element name.
					setValue(profile, tempProperty.getName(),
							tempProperty.getValue());
				}
			}
			loginRespose.setProfile(profile);
		}
		return loginRespose;
	}
}
