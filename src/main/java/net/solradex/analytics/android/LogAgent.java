/*
 * Records analytics events (login, logout, custom event, subscribe, unsubscribe) as JSON files in
 * the app's private files directory and uploads them to a server. The constructor starts a thread
 * that reads the app_key meta-data and fetches the upload tactic, and mWait holds every
 * SendDataTask until that thread ends. Each task collects device and network details into a
 * LogData, writes one terminfo_<millis>.log file, and then, depending on mLogTactics, starts a
 * thread that posts every .log file present. A file is deleted only after the server answers with
 * the exact success text, so unsent records are tried again on the next pass.
 */
package net.solradex.analytics.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogAgent {
	// 是否开启调试日志
	public static final boolean LOG_DEBUG = false;
	// 是否向服务器发送调试日志
	public static final boolean API_DEBUG = false;

	// 终端参数文件后缀名
	private static final String EXTENSION = ".log";
	private static final String PREFS_NAME = "Analytics";

	/**
	 * These log type codes are what the server receives. They differ from the task type given to
	 * SendDataTask: for example, task 0 becomes TYPE_LOGIN_FIRST or TYPE_LOGIN, and task 2 becomes
	 * TYPE_EVENT.
	 */
	private static final int TYPE_LOGIN = 0;
	private static final int TYPE_LOGIN_FIRST = 1;
	private static final int TYPE_LOGOUT = 2;
	private static final int TYPE_EVENT = 3;
	private static final int TYPE_SUBSCRIBE = 4;
	private static final int TYPE_UNSUBSCRIBE = 5;

	// 终端参数API
	private static String DAILY_LOG_API = "http://203.0.113.10:8080/analyticsApi/dailyLog.do?method=save";
	private static String LOG_TACTICS_API = "http://203.0.113.10:8080/analyticsApi/version.do?method=getLogTactics";

	public static final String SDK_VERSION = "1.0.6";

	private static final String TAG = LogAgent.class.getSimpleName();

	private Context mContext;

	private ConnectivityManager mConnMgr;

	private SharedPreferences mSettings;

	private String mPhoneNumber;

	private String mAppKey;

	/**
	 * Upload tactic: 0 uploads after every record, 1 uploads only after a logout record, and any
	 * other value never triggers an upload from a task. It stays 0 until the startup thread sets
	 * it.
	 */
	private int mLogTactics;

	/**
	 * Volatile so the waiting loop in doInBackground sees the write made by the startup thread.
	 */
	private volatile boolean mWait;

	public LogAgent(Context ctx) {
		// 初始化上下文
		mContext = ctx;
		mConnMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mSettings = mContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		mPhoneNumber = "";
		mWait = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getLogTactics();// 获取日志上报策略
				} catch (Exception e) {
				} finally {
					// Cleared in finally so tasks are released even when fetching the tactic
					// throws; in that case mLogTactics keeps its current value.
					mWait = false;
				}
			}
		}).start();
	}

	public Context getContext() {
		return mContext;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	// 任务类型 0:登录 1:登出 2:自定义事件 3:订阅 4:退订
	public void login() {
		new SendDataTask(0).execute();
	}

	public void logout() {
		new SendDataTask(1).execute();
	}

	public void onEvent(String eventId) {
		new SendDataTask(2).execute(eventId);
	}

	public void subscribe() {
		new SendDataTask(3).execute();
	}

	public void unsubscribe() {
		new SendDataTask(4).execute();
	}

	/**
	 * 获取日志上报策略
	 */
	private void getLogTactics() {
		try {
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(mContext
					.getPackageName(), PackageManager.GET_META_DATA);
			// app_key is read from this package's manifest meta-data; if the package lookup fails,
			// mAppKey stays null.
			mAppKey = ai.metaData.getString("app_key");
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (HttpUtil.isNetWorkConnected(mContext)) {
			NetworkInfo info = mConnMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean cmwap = false;
			// cmwap is true only when the mobile network is connected and its extra info contains
			// cmwap; the flag is handed to HttpUtil with the request.
			if (info != null && info.isConnected() && info.getExtraInfo() != null
					&& info.getExtraInfo().contains("cmwap")) {
				cmwap = true;
			}
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app_key", mAppKey);
				String json = HttpUtil.getContentByPostMethod(LOG_TACTICS_API,
						cmwap, params);
				JSONObject root = new JSONObject(json);
				// On success, the server's tactic is cached in preferences. An unsuccessful
				// answer, or no network at all, falls back to the cached value (default 0). An
				// exception during the request leaves mLogTactics unchanged.
				if (root.getBoolean("success")) {
					mLogTactics = root.getInt("log_tactics");
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putInt("log_tactics", mLogTactics);
					// 提交上报策略参数
					editor.commit();
				} else {
					mLogTactics = mSettings.getInt("log_tactics", 0);
				}
			} catch (Exception e) {
			}
		} else {
			mLogTactics = mSettings.getInt("log_tactics", 0);
		}
	}

	private class SendDataTask extends AsyncTask<String, Void, Void> {

		private int mType = 0;

		public SendDataTask(int type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Loops until the startup thread clears mWait, so every record is built after mAppKey and
		 * mLogTactics have been read.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// 等待日志上报策略获取完毕（其中读取 app_key）
			while (mWait) {
			}

			// 收集终端参数
			LogData data = collectTermInfo(mContext);
			data.setEventId("");
			data.setPhoneNumber(mPhoneNumber);

			if (mType == 0) {
				// 登录事件
				boolean firstTime = mSettings.getBoolean("first_time", true);
				// first_time is flipped to false on the first login task, so only that first
				// login, across runs, is typed TYPE_LOGIN_FIRST.
				if (firstTime) {
					// 第一次登录
					data.setLogType(TYPE_LOGIN_FIRST);
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putBoolean("first_time", false);
					editor.commit();
				} else {
					// 非首次登录
					data.setLogType(TYPE_LOGIN);
				}
			} else if (mType == 1) {
				// 退出登录事件
				data.setLogType(TYPE_LOGOUT);
			} else if (mType == 2) {
				// 自定义事件
				data.setLogType(TYPE_EVENT);
				// Exactly one parameter is taken as the event id; none or several leave event_id
				// empty.
				if (params.length == 1) // 有自定义事件的id
				{
					data.setEventId(params[0]);
				}
			} else if (mType == 3) {
				// 订阅事件
				data.setLogType(TYPE_SUBSCRIBE);
			} else if (mType == 4) {
				// 退订事件
				data.setLogType(TYPE_UNSUBSCRIBE);
			}

			saveTermInfoToFile(data); // 保存到本地文件

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// && binds tighter than ||, so this means tactic 0, or tactic 1 with a logout task.
			// Example: under tactic 1 a login only saves its file, and the next logout uploads
			// both. The upload gets its own thread because onPostExecute runs on the main thread.
			if (mLogTactics == 0
					|| mLogTactics == 1 && mType == 1) // 按上报策略上报
			{
				// 上报本地Log数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendAllTermInfoToServer(mContext);
					}
				}).start();
			}
		}
	}

	/**
	 * 收集终端参数
	 *
	 * @param ctx
	 * @return 返回终端参数
	 */
	private LogData collectTermInfo(Context ctx) {

		// Returns whatever was filled in: a missing package or a null inside the try stops the
		// filling, and the partly set object is still returned.
		LogData data = new LogData();

		// 应用版本参数
		String appVersion;
		String osVersion;
		try {
			PackageManager pm = ctx.getPackageManager();
			// 获取应用版本号
			PackageInfo packInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			appVersion = packInfo.versionName;
			// 获取电话服务
			TelephonyManager telManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 获取手机IMEI号
			String imei = telManager == null ? null : telManager.getDeviceId();
			// A missing telephony service or a null id becomes an empty string, so the prefix
			// checks and JSON writes below always have a value.
			if (imei == null)
				imei = "";

			// 获取手机IMSI号
			String imsi = telManager == null ? null : telManager.getSubscriberId();
			if (imsi == null)
				imsi = "";

			// 获取手机型号
			String model = Build.MODEL;
			// 发布版本
			osVersion = Build.VERSION.RELEASE;

			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			// Resolution is height*width in pixels, for example 1920*1080 on a portrait phone.
			String resolution = new StringBuilder().append(dm.heightPixels)
			.append("*").append(dm.widthPixels).toString();
			// Wi-Fi wins: WIFI when connected, otherwise GPRS for a connected mobile network,
			// otherwise empty.
			String network = "";
			NetworkInfo wifi = mConnMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnected()) {
				network = "WIFI";
			} else {
				NetworkInfo gprs = mConnMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (gprs != null && gprs.isConnected()) {
					network = "GPRS";
				}
			}

			String carrier = "";
			// The carrier code is chosen from the IMSI prefix; an empty or unmatched IMSI leaves
			// it empty.
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				carrier = "CM";
			} else if (imsi.startsWith("46001")) {
				carrier = "CU";
			} else if (imsi.startsWith("46003")) {
				carrier = "CT";
			}

			data.setAppKey(mAppKey);
			data.setSdkVersion(SDK_VERSION);
			data.setOSVersion(osVersion);
			data.setAppVersion(appVersion);
			data.setImei(imei);
			data.setImsi(imsi);
			data.setModel(model);
			data.setResolution(resolution);
			data.setNetwork(network);
			data.setCarrier(carrier);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			data.setDate(sdf.format(new Date()));
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return data;
	}

	/**
	 * 保存终端参数到文件
	 */
	private String saveTermInfoToFile(LogData data) {
		// Serializes every LogData field into one JSON object on a single line and returns the
		// file name, or null if any step throws.
		String fileName = null;
		try {
			JSONObject root = new JSONObject();
			root.put("sdk_version", data.getSdkVersion());
			root.put("app_version", data.getAppVersion());
			root.put("os_version", data.getOSVersion());
			root.put("app_key", data.getAppKey());
			root.put("imei", data.getImei());
			root.put("imsi", data.getImsi());
			root.put("model", data.getModel());
			root.put("log_type", data.getLogType());
			root.put("log_date", data.getDate());
			root.put("event_id", data.getEventId());
			root.put("resolution", data.getResolution());
			root.put("network", data.getNetwork());
			root.put("carrier", data.getCarrier());
			root.put("phone_number", data.getPhoneNumber());
			// The millisecond timestamp gives records written at different moments their own file,
			// and the .log suffix is what sendAllTermInfoToServer filters on.
			long timestamp = System.currentTimeMillis();
			fileName = "terminfo_" + timestamp + EXTENSION;
			FileOutputStream trace = mContext.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			trace.write(root.toString().getBytes());
			trace.flush();
			trace.close();
		} catch (Exception e) {
			fileName = null;
		}
		return fileName;
	}

	/**
	 * 上报本地log
	 *
	 * @param ctx
	 *            上下文
	 */
	private synchronized void sendAllTermInfoToServer(Context ctx) {
		// Synchronized so upload threads started by several tasks take turns; each pass lists only
		// the files left after the previous one finished.
		if (HttpUtil.isNetWorkConnected(ctx)) {

			File filesDir = ctx.getFilesDir();
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(EXTENSION);
				}
			};
			String[] files = filesDir.list(filter);

			// File.list returns null on an I/O error, so both null and an empty array skip
			// sending.
			if (files != null && files.length > 0) {
				for (String fileName : files) {
					File file = new File(ctx.getFilesDir(), fileName);
					postLogData(file);
				}
			}
		}
	}

	/**
	 * 上报log日志
	 */
	private void postLogData(File file) {
		// Reads the whole file into one string; each file holds a single JSON object, so lines are
		// joined without separators.
		try {
			InputStreamReader inReader = new InputStreamReader(
					new FileInputStream(file));
			BufferedReader reader = new BufferedReader(inReader);
			StringBuffer sb = new StringBuffer();
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				sb.append(line);
			}
			reader.close();
			JSONObject root = new JSONObject(sb.toString());
			LogData data = new LogData();
			try {
				data.setAppVersion(root.optString("app_version"));
				data.setOSVersion(root.optString("os_version"));
				data.setSdkVersion(root.optString("sdk_version"));
				data.setAppKey(root.optString("app_key"));
				data.setImei(root.optString("imei"));
				data.setModel(root.optString("model"));
				// optString gives empty text for absent keys, but getInt throws when log_type is
				// absent or not a number. In that case the handler prints the trace, and the
				// record is still sent with the fields set before it.
				data.setLogType(root.getInt("log_type"));
				data.setDate(root.optString("log_date"));
				data.setImsi(root.optString("imsi"));
				data.setEventId(root.optString("event_id"));
				data.setResolution(root.optString("resolution"));
				data.setNetwork(root.optString("network"));
				data.setCarrier(root.optString("carrier"));
				data.setPhoneNumber(root.optString("phone_number"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			String ret = sendTermInfoToServer(data); // 上报终端参数

			// 上报成功则删除文件
			if ("{success:'true'}".equals(ret)) {
				// The trimmed answer must equal this exact text. Any other answer, or an exception
				// above, keeps the file for the next upload pass.
				file.delete();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 上报终端参数到服务器
	 *
	 * @param data
	 *            终端参数数据对象
	 * @return 服务器返回信息
	 * @throws Exception
	 */
	private String sendTermInfoToServer(LogData data) throws Exception {
		// OS version and model are URL-encoded and fall back to Unknown when encoding throws, for
		// example on a null value; the remaining fields go in as stored.
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("term_sdk", URLEncoder.encode(data.getOSVersion()));
		} catch (Exception e) {
			params.put("term_sdk", "Unknown");
		}
		try {
			params.put("term_model", URLEncoder.encode(data.getModel()));
		} catch (Exception e) {
			params.put("term_model", "Unknown");
		}
		params.put("sdk_version", data.getSdkVersion());
		params.put("term_version", data.getAppVersion());
		params.put("app_key", data.getAppKey());
		params.put("imei", data.getImei());
		params.put("imsi", data.getImsi());
		params.put("log_type", String.valueOf(data.getLogType()));
		params.put("log_date", data.getDate());
		params.put("event_id", data.getEventId());
		params.put("resolution", data.getResolution());
		params.put("network", data.getNetwork());
		params.put("carrier", data.getCarrier());
		params.put("phone_number", data.getPhoneNumber());

		NetworkInfo info = mConnMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean cmwap = false;
		if (info != null && info.isConnected() && info.getExtraInfo() != null
				&& info.getExtraInfo().contains("cmwap")) {
			cmwap = true;
		}
		// Returns the trimmed response for postLogData to compare; request exceptions propagate to
		// postLogData's handler.
		return HttpUtil.getContentByPostMethod(DAILY_LOG_API, cmwap, params)
		.trim();
	}

}
