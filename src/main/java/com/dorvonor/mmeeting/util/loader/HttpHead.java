/*
 * Base for per-request HTTP setup: subclasses override makeHttpHead and getHeaders, whose defaults
 * add nothing and return null. getProxy builds an HttpHost from Android's system default proxy and
 * does not use its url argument.
 */
package com.dorvonor.mmeeting.util.loader;

import android.net.Proxy;

import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP头抽象类
 * 
 */
public abstract class HttpHead {

	/**
	 * 建立HTTP头，子类重写这个方法加入自定义的HTTP头信息
	 * 
	 * @param hr
	 * @param isgzip
	 */
	public void makeHttpHead(HttpRequestBase hr, boolean isgzip) {
	}

	/**
	 * 获取代理服务器，未设置代理时返回null，端口缺省为80
	 * 
	 * @param url
	 * @return
	 */
	public HttpHost getProxy(String url) {
		String apn = Proxy.getDefaultHost();
		HttpHost hh = null;
		// No default proxy host means a direct connection, so null is returned.
		if (apn == null) {
			hh = null;
		} else {
			int port = Proxy.getDefaultPort();
			// A non-positive port, as reported when none is configured, falls back to 80.
			if (port <= 0) {
				port = 80;
			}

			hh = new HttpHost(apn, port);

		}
		return hh;
	}

	/**
	 * 返回自定义HTTP头，缺省为null
	 * 
	 * @param isgzip
	 * @return
	 */
	public Map<String, String> getHeaders(boolean isgzip) {
		return null;
	}
}
