package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.util.ErrorCodeUtils;

import org.ksoap2.serialization.SoapObject;

public class ModifyPasswordResponseParse extends ResponseParse {

	public ModifyPasswordResponseParse(String action) {
		super(action);
	}

	@Override
	public Response parse(SoapObject body) {

		Response respose = new Response();
		int code = 500;
		
		// The result code is nested in a "Result" element; keeps 500 if it can't be read
		try {
			code = Integer.valueOf(((SoapObject)body.getProperty("Result")).getProperty("ResultCode").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		respose.setCode(code);
		// The description comes from the local table, so the fallback 500 also gets a description.
		respose.setDescription(ErrorCodeUtils.getErrorDescription(ACTION, String.valueOf(code)));

		return respose;
	}
}
