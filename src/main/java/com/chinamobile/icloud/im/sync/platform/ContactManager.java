/*
 * Runs one background contact synchronisation at a time against an HTTP server, and also offers
 * blocking helper calls that query, count, delete and update contacts on the server. A single
 * shared instance is created by init and fetched with getInstance. syncContacts starts a
 * SyncThread, which authenticates (checkUserData), uploads a cache file of local contacts
 * (commitUserData), applies the server's reply to the local contact store (updateUserData) and
 * acknowledges contact states (updateUserState). The isRunning, mCanceled and mVCardReadThread
 * fields are shared between the caller's thread and the sync thread, and all progress, errors and
 * results reach the caller through the SyncListener held by the running thread. The Updata.txt
 * cache file lasts across runs until setRetry(false) deletes it.
 */
package com.chinamobile.icloud.im.sync.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.chinamobile.icloud.im.sync.data.ContactAccessor;
import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.model.SyncAction;
import com.chinamobile.icloud.im.sync.provider.SyncStateContract;
import com.chinamobile.icloud.im.sync.util.ConnObservable;
import com.chinamobile.icloud.im.sync.util.HttpUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ContactManager {
    /**
     * Set once by init; getInstance returns null until init has run.
     */
    private static ContactManager sInstance;
    private Context mContext;
    /**
     * Non-null only while a run is alive, and cleared in the thread's finally block. The
     * listener-forwarding methods use it to find the current listener and drop the call when it is
     * null.
     */
    private SyncThread mVCardReadThread = null;// 同步线程
    /**
     * Set to true in SyncThread.init, on the caller's thread, before the thread starts, and reset
     * when run ends. syncContacts uses it to refuse a second run.
     */
    private boolean isRunning;// 线程是否运行
    /**
     * Set by cancel() and checked between the steps of a run to skip further network and
     * contact-store work. The thread resets it when it finishes.
     */
    private boolean mCanceled;// 是否已取消
    /**
     * Action codes come back through SyncListener.getAction and are passed to SyncContentProducer
     * to pick the request. CONTACT_SYNC2 is the only action that adds a map block to the cache
     * file, posts the state acknowledgement and may wipe the stored sync state.
     */
    public final static int FIRST = 1;// 首次同步
    public final static int CONTACT_SYNC1 = 2;
    public final static int CONTACT_SYNC2 = 3;
    public final static int CONTACT_UPLOAD = 4;
    public final static int CONTACT_DOWNLOAD = 5;
    public final static int CONTACT_QUERY = 11;// 获取通讯录列表
    public final static int ADD_CONTACT = 17;
    public final static int CONTACT_ADD = 13;// 添加联系人
    public final static int READ_CONTACT = 16;
    public final static int DEL_CONTACT = 19;
    public final static int REP_CONTACT = 18;
    public final static int CONTACT_DEL = 14;
    public final static int CONTACT_REP = 15;
    public final static int ACK_STATE = 20;

    private TelephonyManager tm;
    /**
     * When true, getVersion and getFrom return fixed strings, and SyncThread builds a new Auth
     * from the listener's token instead of using listener.getAuth().
     */
    private boolean isThirdParty = true;// 设置是第三方接入

    /**
     * Only stored and read through its accessors; nothing else in this class consults it.
     */
    private boolean hasLoseTask = false;

    public boolean hasloseTask() {
        return hasLoseTask;
    }

    public void setHasLoseTask(boolean hasLoseTask) {
        this.hasLoseTask = hasLoseTask;
    }

    /**
     * Passed to every HttpUtils call. cancel() notifies its observers so that a request in flight
     * can react to cancellation.
     */
    private ConnObservable observable = new ConnObservable();

    public ConnObservable getObservable() {
        return observable;
    }

    /**
     * Apart from isRuning, which syncContacts calls on the caller's thread, these callbacks run on
     * the sync thread. getAction is read again at several steps of a run, so it should return the
     * same value for the whole run.
     */
    public interface SyncListener {
        public void onPreExecuteAuthSession();

        public void onThrowException(int action, Exception e);

        public void onAuthSession(Auth auth, boolean isOffline);

        public void onExecuting(int action);

        public String getAuthToken();

        public int getAction();

        public Auth getAuth();

        public void isRuning();

        public void onProgress(int action, int progress, int total);

        public void onSync(int action, boolean isok);

        public void httpResponseText(String result, String detail);

        public String getFrom();

        public String getUser_2();
    }

    /**
     * cancel() notifies the observable of getInstance() and not of this object, so a separately
     * constructed manager does not link its own requests to cancellation.
     */
    public ContactManager(Context context) {
        mContext = context;
        tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Only the first call creates the instance. Later calls, even with a different context, have
     * no effect.
     */
    public static void init(Context context) {
        if (sInstance == null)
            sInstance = new ContactManager(context);
    }

    public static ContactManager getInstance() {
        return sInstance;
    }

    /**
     * If a run is active, the listener only receives isRuning. A thread is created only when no
     * thread reference is held, and its constructor sets isRunning before start().
     */
    public void syncContacts(SyncListener listener) {
        if (isRunning) {
            listener.isRuning();
        } else {
            if (mVCardReadThread == null) {
                mVCardReadThread = new SyncThread(mContext, listener);
                mVCardReadThread.start();
            }
        }
    }

    /**
     * Copies the fields of the auth reply, parsed by VCardParser.getLoginMap, into auth. result
     * must be present and numeric, or parseInt throws. error_code is read only when result is 0,
     * and a missing error_code or upgrade_status becomes 0. session is overwritten only when
     * isUser is true, and the sync thread passes false. The password state is set only when that
     * key is present.
     */
    public void initAuth(Auth auth, String json, boolean isUser) {
        HashMap<String, String> loginMap = VCardParser.getLoginMap(json);
        int result = Integer.parseInt(loginMap.get("result"));
        auth.setResult_code(result);
        if (result == 0) {
            Object errorCode = loginMap.get("error_code");
            auth.setError_code(Integer.parseInt(errorCode == null ? "0" : errorCode
                    .toString()));
        }
        Object state = loginMap.get("upgrade_status");
        auth.setUpgrade_status(Integer.parseInt(state == null ? "0" : state
                .toString()));
        auth.setError_message(loginMap.get("error_message"));
        auth.setUpgrade_title(loginMap.get("title"));
        auth.setUpgrade_content(loginMap.get("content"));
        auth.setUpgrade_url(loginMap.get("upgrade_url"));
        if (isUser)
            auth.setSession(loginMap.get("session"));

        auth.setSession_key(loginMap.get("session_key"));
        auth.setUser_id_139(loginMap.get("user_id"));
        auth.setCcid(loginMap.get("ccid"));
        auth.setmContact_session(loginMap.get("mcontact_session"));
        if (loginMap.get("password") != null)
            auth.setPasswordState(Integer.parseInt(loginMap.get("password")
                    .toString()));

        auth.setUsername(loginMap.get("mobile"));
        auth.setContactUserId(loginMap.get("contact_user_id"));
        loginMap.clear();
    }

    /**
     * In third-party mode the version is a fixed string. Otherwise it is the package's
     * versionName, and "0.0.0" is kept when the package lookup fails.
     */
    public String getVersion() {
        String version = "0.0.0";
        if (isThirdParty) {
            version = "1.1.1";
        } else {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(
                        mContext.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        return version;

    }

    /**
     * Overwrites the file with the text of each contact that is not in state DEL. Under
     * CONTACT_SYNC2, every contact, deleted ones included, also adds its getMApItem to a block
     * between BEGIN:MAP and END:MAP that follows the contacts. For example, three contacts with
     * one marked DEL give two contact records followed by a map of three items. It reads the
     * running thread's listener, so it is called only from the sync thread. Exceptions are printed
     * and swallowed, and whatever was written is flushed and closed.
     */
    private void writeToCacheFile(File file, List<RawContact> contacts) {
        PrintWriter wr = null;
        StringBuilder map = null;
        try {
            if (mVCardReadThread.getListener().getAction() == CONTACT_SYNC2) {
                map = new StringBuilder();
                map.append("BEGIN:MAP\n");
            }
            if (contacts != null) {
                wr = new PrintWriter(new FileWriter(file));
                for (int i = 0, size = contacts.size(); i < size; i++) {
                    RawContact contact = contacts.get(i);
                    if (contact.getState() != SyncAction.DEL) {
                        wr.write(contacts.get(i).toString());
                        Log.i("sync", "contact " + contact.getContactId());
                    }

                    if (map != null) {
                        map.append(contacts.get(i).getMApItem());

                    }
                }
            }
            if (map != null) {
                map.append("END:MAP\n");
                Log.i("map", map.toString());
                wr.write(map.toString());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wr != null) {
                wr.flush();
                wr.close();
            }
        }

    }

    /**
     * Posts CONTACT_QUERY with the token as session and the device id, then returns the JSON
     * section of the reply. It returns null when there is no reply or the reply lacks the
     * AUTH-then-JSON framing.
     */
    public String getContactList(String token) {
        Auth auth = new Auth();
        auth.setmContact_session(token);
        auth.setImei(tm.getDeviceId());

        String uri = "http://203.0.113.35/m139/client_index.php?apiVersion=2.0";
        String respStr = HttpUtils
                .HttpPost(
                        mContext,
                        uri,
                        observable,
                        new SyncContentProducer(
                                ContactManager.CONTACT_QUERY,
                                auth));
        if (respStr != null) {

            // Without the DOTALL flag, '.' does not match a newline, so both the AUTH and JSON
            // sections must each sit on one line for the pattern to match.
            Pattern pattern = Pattern
                    .compile("BEGIN:AUTH\n(.*?)\nEND:AUTH\nBEGIN:JSON\n(.*?)\nEND:JSON");
            Matcher matcher = pattern.matcher(respStr);
            if (matcher.find())
                return matcher.group(2);
            else
                return null;
        } else
            return respStr;
    }

    /**
     * Sends a GET with the source tag, version, action queryContactCount and the URL-encoded token
     * as the session value. For example, {"result":"1","contact_count":"42"} gives 42, an empty
     * count gives 0, and {"result":"0"} gives -1. An empty reply or any exception, including a
     * non-numeric value, also gives -1.
     */
    public int getContactListcount(String token) {

        Auth auth = new Auth();
        auth.setmContact_session(URLEncoder
                .encode(token));

        // 根据是否有session选择参数名和值
        String session_name = TextUtils.isEmpty(auth.getSession()) ? "mcontact_session"
                : "session";
        String session = TextUtils.isEmpty(auth.getSession()) ? auth
                .getmContact_session() : auth.getSession();
        String query = String
                .format("http://203.0.113.35/mcontact_api.php?from=%s&platform=mcontact&client_id=4&version=%s&action=%s&%s=%s",
                        getFrom(), getInstance().getVersion(),
                        "queryContactCount", session_name, session);
        try {
            String result = HttpUtils.HttpGet(mContext, query, observable);
            if (!TextUtils.isEmpty(result)) {
                JSONObject obj = VCardParser.getJsonObj(result);
                // optString returns an empty string rather than null for a missing key, so a
                // missing result reaches getString. That throws, and the catch turns it into -1.
                int resultcode = obj.optString("result") == null ? 0
                        : Integer.parseInt(obj.getString("result"));
                Object value;
                if (resultcode == 1) {
                    value = obj.optString("contact_count");
                    return Integer
                            .valueOf(TextUtils.isEmpty(value.toString()) ? "0"
                                    : value.toString());
                } else {
                    return -1;
                }
            } else
                return -1;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Returns -1 when there is no reply, 1 when the reply contains "auth:ok", a blank line and an
     * AUTH block, and 0 otherwise. The JSON body is not inspected.
     */
    private int addContactList(String token, String json) {
        Auth auth = new Auth();
        auth.setmContact_session(token);
        String uri = "http://203.0.113.35/m139/client_index.php?apiVersion=2.0";
        String respStr = HttpUtils.HttpPost(mContext, uri, observable,
                new SyncContentProducer(
                        ContactManager.CONTACT_ADD, auth,json));
        if (respStr != null) {
            Pattern pattern = Pattern
                    .compile("auth:ok\n\nBEGIN:AUTH\n(.*?)\nEND:AUTH\n");
            Matcher matcher = pattern.matcher(respStr);
            if (matcher.find())
                return 1;
            else
                return 0;
        } else
            return -1;
    }

    /**
     * Posts CONTACT_DEL with the ids. It returns -1 for no reply. It returns 1 only when the JSON
     * has a nonzero result, a failcount of 0 or absent, and a nonzero successCount; for example
     * {"result":1,"failcount":0,"successCount":3} gives 1. A failcount of 1, a missing result or
     * successCount, or unparsable JSON gives 0.
     */
    public int deleteContactList(String token, List<?> ids) {
        Auth auth = new Auth();
        auth.setmContact_session(token);
        auth.setImei(tm.getDeviceId());
        String uri = "http://203.0.113.35/m139/client_index.php?apiVersion=2.0";
        String respStr = HttpUtils.HttpPost(mContext, uri, observable,
                new SyncContentProducer(
                        ContactManager.CONTACT_DEL, auth,ids));
        if (respStr != null) {
            boolean success = false;
            Pattern pattern = Pattern
                    .compile("BEGIN:AUTH\n(.*?)\nEND:AUTH\nBEGIN:JSON\n(.*?)\nEND:JSON");
            Matcher matcher = pattern.matcher(respStr);
            if (matcher.find()) {

                try {
                    JSONObject answer = new JSONObject(matcher.group(2));
                    success = answer != null && (answer.getInt("result") != 0)
                            && (answer.optInt("failcount") == 0)
                            && (answer.getInt("successCount") != 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return success == true ? 1 : 0;
        } else
            return -1;
    }

    /**
     * Like deleteContactList, but uses CONTACT_REP and the JSON string. Here failcount is required
     * and the key is spelled successcount, so a missing key makes getInt throw and the method
     * returns 0.
     */
    private int updateContacts(String token, String json) {
        Auth auth = new Auth();
        auth.setmContact_session(token);
        String uri = "http://203.0.113.35/m139/client_index.php?apiVersion=2.0";
        String respStr = HttpUtils.HttpPost(mContext, uri, observable,
                new SyncContentProducer(
                        ContactManager.CONTACT_REP, auth,json));
        if (respStr != null) {
            boolean success = false;
            Pattern pattern = Pattern
                    .compile("BEGIN:AUTH\n(.*?)\nEND:AUTH\nBEGIN:JSON\n(.*?)\nEND:JSON");
            Matcher matcher = pattern.matcher(respStr);
            if (matcher.find()) {

                try {
                    JSONObject answer = new JSONObject(matcher.group(2));
                    success = answer != null && (answer.getInt("result") != 0)
                            && (answer.getInt("failcount") == 0)
                            && (answer.getInt("successcount") != 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return success == true ? 1 : 0;
        } else
            return -1;
    }

    /**
     * Holds the state of a single run and shares the outer class's flags, observable and cache
     * file.
     */
    private class SyncThread extends Thread {
        private final static String LOG_TAG = "SyncThread";
        private Auth auth;
        private SyncListener listener;
        private Context context;
        private ContentResolver resolver;
        private int syncAction;
        /**
         * The m and s flags let '.' span lines. Group 1 is the auth text, group 3 the uuid and
         * group 4 enableSync. The RSP block is optional, so groups 3 and 4 may be null.
         */
        private Pattern authPattern;

        public SyncThread(Context context, SyncListener listener) {
            init(context, listener);
        }

        /**
         * Runs from the constructor on the caller's thread, so isRunning is already true before
         * start() and a second syncContacts call is refused. The token is read from preferences
         * under the user id, where a previous successful run stored it.
         */
        private void init(Context context, SyncListener listener) {
            isRunning = true;
            mCanceled = false;
            this.context = context;
            this.listener = listener;
            resolver = this.context.getContentResolver();

            if (isThirdParty) {
                auth = new Auth();
                auth.setmContact_session(listener.getAuthToken());
            } else
                auth = listener.getAuth();

            auth.setApkVersion(getVersion());
            auth.setToken(mContext.getSharedPreferences("token_setting", Context.MODE_PRIVATE)
                    .getString(auth.getUserId(), null));
            auth.setImei(tm.getDeviceId());
            syncAction = listener.getAction();
            authPattern = Pattern
                    .compile("(?ms)BEGIN:AUTH\n(.*?)\nEND:AUTH\n(BEGIN:RSP\nuuid=(.*?)\nenableSync=(.*?)\n(token=(.*?)\n)?END:RSP)?");

        }

        /**
         * Uploading, applying and acknowledging happen only when authentication set result code 1.
         * The 10-second sleep keeps isRunning set and the thread reference held, so syncContacts
         * calls in that window get isRuning. An IOException is reported only if the run was not
         * cancelled, while any other exception is always reported. The finally block resets the
         * shared state so that the next syncContacts can start.
         */
        public void run() {

            try {
                checkUserData();

                if (auth.getResult_code() == 1) {
                    String result = commitUserData();
                    VCardProperty property = updateUserData(result);
                    updateUserState(property);
                }

                Thread.sleep(10000);

            } catch (IOException e) {
                e.printStackTrace();
                if (!mCanceled)
                    onThrowException(e);
            } catch (Exception e) {
                e.printStackTrace();
                onThrowException(e);
            } finally {
                mCanceled = false;
                isRunning = false;
                mVCardReadThread = null;
            }
        }

        /**
         * Tells the listener that authentication is starting, then posts the auth request. For
         * CONTACT_SYNC2 with local intent and auto-sync, it first loads local contact ids by
         * state. If there are none, result code 0 skips the whole run without contacting the
         * server. A matched reply fills auth, reports it as online, stores the uuid as the device
         * id and may clear the stored state. No reply (when not cancelled) sets result 0 and
         * reports offline. An unmatched reply is reported online and keeps the previous result
         * code.
         */
        private void checkUserData() throws Exception {

            listener.onPreExecuteAuthSession();

            if (syncAction == CONTACT_SYNC2 && auth.isLocalIntent()
                    && auth.isAutoSync()) {
                List<?> ids = ContactAccessor.getInstance()
                        .loadContactIdsByState(resolver, auth);
                if (ids.size() == 0)
                    auth.setResult_code(0);
                else {
                    String result = HttpUtils
                            .HttpPost(
                                    mContext,
                                    "http://203.0.113.35/m139/client_index.php?apiVersion=2.0",
                                    observable, new SyncContentProducer(
                                            listener.getAction(), auth, true));
                    if (!mCanceled && result != null) {
                        Matcher matcher = authPattern.matcher(result);
                        if (matcher.find()) {
                            initAuth(auth, matcher.group(1), false);
                            listener.onAuthSession(auth, false);

                            auth.setDeviceId(matcher.group(3));
                            // Cache use is turned off only when enableSync is exactly "0". A
                            // missing RSP block gives null, which counts as cache allowed.
                            boolean useCache = "0".equals(matcher.group(4)) ? false
                                    : true;
                            if (syncAction == CONTACT_SYNC2 && !useCache) {
                                // Wiping the sync-state table and deleting the cache file makes
                                // the next upload start again from the full contact store.
                                resolver.delete(
                                        SyncStateContract.SyncState.CONTENT_URI,
                                        null, null);
                                setRetry(false);
                            }
                            auth.setEnableSync(matcher.group(4));
                        } else
                            listener.onAuthSession(auth, false);
                    } else if (!mCanceled) {
                        auth.setResult_code(0);
                        listener.onAuthSession(auth, true);
                    }
                }
            } else {
                String result = HttpUtils
                        .HttpPost(
                                mContext,
                                "http://203.0.113.35/m139/client_index.php?apiVersion=2.0",
                                observable, new SyncContentProducer(
                                        listener.getAction(), auth, true));
                if (!mCanceled && result != null) {
                    Matcher matcher = authPattern.matcher(result);
                    if (matcher.find()) {
                        initAuth(auth, matcher.group(1), false);
                        listener.onAuthSession(auth, false);
                        auth.setDeviceId(matcher.group(3));
                        String enableSync = matcher.group(4);
                        if (syncAction == CONTACT_SYNC2
                                && "0".equals(enableSync)) {
                            resolver.delete(
                                    SyncStateContract.SyncState.CONTENT_URI,
                                    null, null);
                            setRetry(false);
                        }
                        auth.setEnableSync(enableSync);
                    } else
                        listener.onAuthSession(auth, false);
                } else if (!mCanceled) {
                    auth.setResult_code(0);
                    listener.onAuthSession(auth, true);
                }
            }
        }

        /**
         * The cache file is built from the contact store only when it does not exist. A file left
         * by a run that ended in an exception is therefore sent again unchanged. The method
         * returns the server's reply, or null when cancelled or not authenticated. Cancelling
         * before the upload deletes the file.
         */
        private String commitUserData() throws Exception {
            if (!mCanceled && auth.getResult_code() == 1) {
                String orderString = null;
                File file = new File(mContext.getCacheDir() + "/Updata.txt");
                if (!file.exists()) {
                    List<RawContact> contacts = ContactAccessor.getInstance()
                            .loadContacts(resolver, listener.getAction(), auth);
                    writeToCacheFile(file, contacts);
                }
                if (!mCanceled) {
                    listener.onExecuting(listener.getAction());

                    orderString = HttpUtils
                            .syncContacts(
                                    mContext,
                                    "http://203.0.113.35/m139/client_index.php?apiVersion=2.0",
                                    observable, new SyncContentProducer(
                                            listener.getAction(), auth, file));

                } else
                    setRetry(false);
                return orderString;

            } else
                return null;
        }

        /**
         * When parsing gives a property and the run is not cancelled, the current token is saved
         * under the user id for the next run's init. The property is then applied to the contacts,
         * and empty groups are removed afterwards. A null property is reported as a failed sync
         * unless the run was cancelled.
         */
        private VCardProperty updateUserData(String orderStr) throws Exception {
            VCardProperty property = VCardParser
                    .parse(mContext, orderStr, auth);
            if (!mCanceled && property != null) {

                SharedPreferences preferences = mContext.getSharedPreferences(
                        "token_setting", Context.MODE_PRIVATE);
                preferences.edit()
                        .putString(auth.getUserId(), auth.getToken()).commit();
                ContactAccessor.getInstance().updateContacts(mContext, property);
                ContactAccessor.getInstance().DeleteEmptyGroups(mContext,
                        resolver);

            } else if (!mCanceled)
                listener.onSync(listener.getAction(), false);
            return property;
        }

        /**
         * For CONTACT_SYNC2, writes the returned states into the store and posts ACK_STATE,
         * ignoring its response. Whatever the outcome, the cache file is deleted at the end, so
         * the next run rebuilds it.
         */
        private void updateUserState(VCardProperty property) throws Exception {
            if (!mCanceled && property != null) {
                if (listener.getAction() == CONTACT_SYNC2) {
                    ContactAccessor.getInstance().updateStates(resolver, property,
                            auth);
                    HttpUtils.HttpPost(mContext,
                            "http://203.0.113.35/m139/client_index.php?apiVersion=2.0",
                            observable, new SyncContentProducer(
                                    ContactManager.ACK_STATE, auth, property));
                    Log.e("ack_result", "done");
                }
                listener.onSync(listener.getAction(), true);
            }
            setRetry(false);
        }

        public SyncListener getListener() {
            return listener;
        }

    }

    /**
     * Only sets the flag, and the running thread stops at its next check. It also notifies HTTP
     * observers and deletes the cache file. It always returns true.
     */
    public boolean cancel() {
        mCanceled = true;
        ContactManager.getInstance().getObservable().notifyObservers();
        setRetry(false);
        return mCanceled;
    }

    public boolean isCancel() {
        return mCanceled;
    }

    /**
     * Forwards to the listener of the current run. When no thread is held, the exception is
     * dropped.
     */
    public void onThrowException(Exception e) {
        if (mVCardReadThread != null) {
            SyncListener listener = mVCardReadThread.getListener();
            listener.onThrowException(listener.getAction(), e);
        }
    }

    public void onProgress(int action, int progress, int total) {
        if (mVCardReadThread != null) {
            SyncListener listener = mVCardReadThread.getListener();
            listener.onProgress(action, progress, total);
        }
    }

    public void httpResponseText(String result, String text) {
        if (mVCardReadThread != null) {
            SyncListener listener = mVCardReadThread.getListener();
            listener.httpResponseText(result, text);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * In third-party mode the tag is fixed. Otherwise the running listener's value is used, with a
     * default when it is empty. With no running thread, the same tag as third-party mode is
     * returned.
     */
    public String getFrom() {
        if (isThirdParty)
            return "mcontact_sdk_sjzm";

        if (mVCardReadThread != null) {
            SyncListener listener = mVCardReadThread.getListener();
            String from = listener.getFrom();
            if (TextUtils.isEmpty(from))
                return "mcontact_www";
            else
                return from;

        } else
            return "mcontact_sdk_sjzm";

    }

    /**
     * Only retry == false deletes the file. With true the file stays, and the next commitUserData
     * uploads it again instead of reloading contacts.
     */
    public void setRetry(boolean retry) {
        File file = new File(mContext.getCacheDir() + "/Updata.txt");
        if (!retry && file.exists())
            file.delete();

    }

}
