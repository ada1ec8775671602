/*
 * Two static network helpers: a connectivity check, and a blocking form POST that returns the
 * reply body as UTF-8 text. The POST picks a proxy, encodes the parameters, writes them, reads the
 * whole reply and then disconnects, on success or failure. It can block for up to the connect and
 * read timeouts.
 */
package net.solradex.analytics.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
	/**
	 * Milliseconds: 10 s to connect and 20 s of silence while reading.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/**
	 * 网络是否可用
	 */
	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 以 POST 表单提交参数，返回服务器的应答内容。请求经过系统设置的代理（cmwap 接入时即运营商的
	 * WAP 网关），未设置代理时直连，端口缺省为 80。
	 */
	public static String getContentByPostMethod(String url, boolean cmwap,
			Map<String, String> params) throws Exception {
		Proxy proxy = Proxy.NO_PROXY;
		String host = android.net.Proxy.getDefaultHost();
		// With no system proxy the connection is direct.
		if (host != null) {
			int port = android.net.Proxy.getDefaultPort();
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host,
					port <= 0 ? 80 : port));
		}
		StringBuilder body = new StringBuilder();
		// params must be non-null. Example: {a="x y", b=null} gives "a=x+y&b=", in the map's
		// iteration order.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			String value = param.getValue() == null ? "" : param.getValue();
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection(proxy);
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// For an error status such as 404 or 500, getInputStream throws, so the caller gets an
			// exception instead of the error body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				content.write(buf, 0, n);
			}
			in.close();
			return content.toString("UTF-8");
		} finally {
			// Runs on success and on any exception.
			conn.disconnect();
		}
	}
}
