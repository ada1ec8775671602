/*
 * Sends one prepared SOAP request on a background thread and reports the outcome to a
 * RequestResponse callback. A caller constructs it with the callback and the request body, may
 * call setProvision and setTimeout, and then calls sendAsyn. send builds a SOAP 1.1 envelope with
 * a Version header and routes through the Android default proxy when one is set. It then hands the
 * callback either the server's body or a synthesized object carrying code 100 for a network
 * failure or 500 for any other failure.
 */
package com.dorvonor.mmeeting.soap;

import android.net.Proxy;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSender{
	/**
	 * Selects the provisioning endpoint instead of the default web service endpoint. It is read
	 * only when send runs.
	 */
	private boolean isProvision;
	/**
	 * Timeout in milliseconds passed to HttpTransportSE, which defaults to 30 seconds.
	 */
	private int timeout = 30000;
	private RequestResponse requestResponse;
	private SoapObject requestSoapObject;
	public SoapSender(RequestResponse requestResponse, SoapObject requestSoapObject)
	{
		
		this.requestResponse = requestResponse;
		this.requestSoapObject = requestSoapObject;
	}
	
	public void setProvision(boolean isProvision)
	{
		this.isProvision = isProvision;
	}
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	/**
	 * Returns at once, so the response callback runs on the new worker thread and never on the
	 * caller's thread.
	 */
	public void sendAsyn()
	{
		Thread thread = new Thread(){
			
			@Override
			public void run() {
				send();
			}
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}
	
	private void send()
	{	
		String proxyHost = Proxy.getDefaultHost();  
		String soapUrl = "http://203.0.113.10:8666/axis/services/MediaXWebServicePort";
		if(isProvision)
			soapUrl = "http://203.0.113.10:8666/axis/services/MediaXStandardProvisionPort";
		HttpTransportSE ht = null;
		// Proxy.getDefaultHost returns null when no proxy is configured, and in that case a direct
		// transport is used.
		if(proxyHost == null)
			ht = new HttpTransportSE(soapUrl, timeout);
		else
		{
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, Proxy.getDefaultPort()));
			ht = new HttpTransportSE(
                proxy,
                soapUrl, 
                timeout);  
		}
		ht.debug = true;
		SoapSerializationEnvelope envelope = 
			new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		//headout
		envelope.bodyOut = ht;
		Element version = new Element().createElement(null, "Version");  
		version.addChild(Node.TEXT, "V300R008C00");  
		envelope.headerOut = new Element[1]; 
		envelope.headerOut[0] = version;
		envelope.setOutputSoapObject(requestSoapObject);  
		envelope.encodingStyle = "UTF-8";

		boolean isSuccess = false;
		try {
			ht.call(requestResponse.SOAP_ACTION, envelope);
		} catch (IOException e) {
			e.printStackTrace();
			requestResponse.response(createNetFailureSoapObject());
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			ht = null;
		}
		// Only a SoapObject body counts as success. A missing body, or a body of any other type,
		// leads to the code 500 object.
		if(envelope.bodyIn != null)
		{
			if(envelope.bodyIn instanceof SoapObject)
			{
				requestResponse.response((SoapObject)envelope.bodyIn);
				isSuccess = true;
			}
		}
		if(!isSuccess)
		{
			requestResponse.response(createServerFailureSoapObject());
			return;
		}
		
	}

	
	/**
	 * A synthesized reply with code 100, which lets the callback tell a network failure apart from
	 * a server reply.
	 */
	private SoapObject createNetFailureSoapObject()
	{
		SoapObject soapObject = new SoapObject(
				"http://mediax.huawei.com/webservice/types", "");
		soapObject.addProperty("code", "100");
		soapObject.addProperty("description", "");
		
		return soapObject;
	}
	/**
	 * A synthesized reply with code 500, used whenever the call returned but produced no
	 * SoapObject body.
	 */
	private SoapObject createServerFailureSoapObject()
	{
		SoapObject soapObject = new SoapObject(
				"http://mediax.huawei.com/webservice/types", "");
		soapObject.addProperty("code", "500");
		soapObject.addProperty("description", "");
		return soapObject;
	}

	
}
