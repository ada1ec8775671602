/*
 * Runs each HTTP request, or Android asset read, on its own looper thread and hands the result to
 * a parser supplied by the caller. loadUrl lists a new worker under the loader's lock, waits for
 * the worker's Handler, then posts a start message. The worker either opens the asset and parses
 * it at once, or queues a download whose GET or POST response (or an error set on the parser) is
 * queued as a parse message at the front of the queue. After parsing, the worker posts a quit
 * message, its looper ends, the listener hears of completion and the thread removes itself from
 * the list. All workers share one pooled Apache client, with its parameters and cookies, and
 * cancel and cancelAll abort and interrupt listed workers.
 */
package com.dorvonor.mmeeting.util.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorvonor.mmeeting.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressLint("HandlerLeak")
public class UrlLoader {

    /**
     * Message codes for the worker's handler: start chooses between an asset read and a download,
     * download runs the HTTP call, parse hands the result to the parser, and quit ends the looper.
     */
    public static final int MSG_START_LOADURL = 1;

    public static final int MSG_DOWNLOAD_FROM_NET = 2;

    public static final int MSG_DOPARSE = 3;

    public static final int MSG_QUIT = 4;

    private static final String TAG = "UrlLoader";
    
    /**
     * One client is shared by every worker, so proxy and socket-timeout parameters set by one
     * request stay on the client params for later ones.
     */
    private DefaultHttpClient mHttpClient;
    
    /**
     * Header maker used by the short loadUrl overload that takes none.
     */
    private HttpHead mDefaultHttpHead;

    /**
     * Workers that are running or waiting, guarded by synchronizing on this loader; each worker
     * removes itself when its looper ends.
     */
    private List<UrlLoadThread> mThreadList;
    
    private Context mContext;
    
    /**
     * Wall-clock times of the latest loadUrl call and of the latest parse start and end, written
     * by whichever thread gets there last.
     */
    public static long startloadTime = 0;
    
    public static long doParserStartTime = 0;
    
    public static long doParserEndTime = 0;
    
    /**
     * Connection timeout in milliseconds, read when a loader's client is built.
     */
    public static int DEF_CONNECTION_TIMEOUT = 10000;
    
    /**
     * Receive timeout in milliseconds taken by the next loadUrl call, which then resets it to -1,
     * so 20000 applies only to the first request unless setReceiveTimeout is called again.
     */
    public static int DEF_RECEIVE_TIMEOUT    = 20000;
    
    /**
     * Callbacks run on the worker thread: starting when the start message is handled, and
     * completed after the looper ends unless the thread was interrupted.
     */
    public static interface OnUrlLoadEvent {
        
        public void onLoadStarting(String url, String postdata);
        
        public void onLoadCompleted(String url, String postdata);
    }
    
    private static UrlLoader mSingleInstance = null;
    
    /**
     * Worker that owns one looper; its handler is usable only after block() returns, and its
     * request state is touched on this thread except where cancel reads it.
     */
    private final class UrlLoadThread extends Thread {
        
        /**
         * First item handled; cancel matches against it and run() reports completion for it.
         */
        private UrlLoadItem mOrigUrlItem;
        
        /**
         * Item being loaded; its parser and header maker are used by the download and parse steps.
         */
        private UrlLoadItem mCurUrlItem;
        
        /**
         * When non-null, doParse reports it as the completed URL in place of the current item's
         * URL.
         */
        private String mBackupOrigUrl;
        
        /**
         * Opened by run() once mHandler exists; loadUrl waits on it before posting.
         */
        private ConditionVariable mSyncCond;
        
        public Handler mHandler;
        
        /**
         * Request in flight, kept so doParse, cancel and the error paths can abort it.
         */
        private HttpRequestBase mHttpRequest;
        
        private OnUrlLoadEvent mListener;
        
        public UrlLoadThread(OnUrlLoadEvent listener) {
            mOrigUrlItem = null;
            mCurUrlItem = null;
            mBackupOrigUrl = null;
            mSyncCond = null;
            mHandler = null;
            mHttpRequest = null;
            mListener = listener;
            mSyncCond = new ConditionVariable();
        }
        
        /**
         * Waits up to one second for run() to open the condition, so the caller can then read
         * mHandler.
         */
        void block() {
            synchronized(mSyncCond) {
                try {
                    mSyncCond.block(1000);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
                
        @Override
        public void run() {
        	
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // The looper must be prepared before the Handler is created so that the Handler binds
            // to this thread's queue.
            Looper.prepare();
            
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what) {
                    case MSG_START_LOADURL:
                        // An interrupted thread (set by cancel or cancelAll) ends its looper
                        // instead of doing further work, so no download or parse runs after
                        // cancellation.
                        if(!Thread.currentThread().isInterrupted()) {
                        	startLoadUrl(msg);
                        }else {
                        	Looper.myLooper().quit();
                        }
                        break;
                    case MSG_DOWNLOAD_FROM_NET:
                        if(!Thread.currentThread().isInterrupted())
                            downloadFromNet();
                        else {
                        	Looper.myLooper().quit();
                        }
                        break;
                    case MSG_DOPARSE:
                        if(!Thread.currentThread().isInterrupted())
                            doParse(msg);
                        else {
                        	Looper.myLooper().quit();
                        }
                        break;
                    case MSG_QUIT:
                    	Looper.myLooper().quit();
                    	break;
                    default:
                        super.handleMessage(msg);
                        break;
                    }
                }
            };

            // Opening only after the handler is assigned lets block() return with a usable
            // mHandler.
            synchronized(mSyncCond) {
                mSyncCond.open();
            }
            
            // Processes messages until a quit message or an interrupt check calls quit().
            Looper.loop();
            
            // loadUrl sets mOrigUrlItem before start, so completion is reported for the original
            // request unless the thread was cancelled.
            if(mListener != null && mOrigUrlItem != null) {
                
                if(!Thread.currentThread().isInterrupted())
                    mListener.onLoadCompleted(mOrigUrlItem.mUrl, mOrigUrlItem.mPostData);
            }
            
            // Locks the loader just as cancel and loadUrl do; after a cancel the thread is already
            // gone from the list, and remove does nothing.
            synchronized(UrlLoader.this) {
                UrlLoader.this.mThreadList.remove(this);
            }            
        }
        
        /**
         * Handles the start message: notifies the listener, records the item and then chooses
         * between an asset read and the network.
         */
        private void startLoadUrl(Message msg) {
            UrlLoadItem urlLoadItem = (UrlLoadItem)msg.obj;
            
            if(mListener != null && !Thread.currentThread().isInterrupted())
                mListener.onLoadStarting(urlLoadItem.mUrl, urlLoadItem.mPostData);
            
            mCurUrlItem = urlLoadItem;
            
            // Only the first item becomes the original; a later start message changes only the
            // current item.
            if(mOrigUrlItem == null)
                mOrigUrlItem = urlLoadItem;
            
            // An item without a header maker inherits the original's, and otherwise gets an
            // anonymous HttpHead, so later makeHttpHead and getProxy calls have a target.
            if(mCurUrlItem.mMKHttpHead == null) {
                mCurUrlItem.mMKHttpHead = mOrigUrlItem.mMKHttpHead;
            }
            
            if(mCurUrlItem.mMKHttpHead == null) {
                mCurUrlItem.mMKHttpHead = new HttpHead() {};
            }

            if(Utils.isAssetUrl(urlLoadItem.mUrl)) {
                String path = urlLoadItem.mUrl.substring("file:///android_asset/".length());
                if(!TextUtils.isEmpty(path)) {
                    try{            
                    	InputStream is = mContext.getAssets().open(path);
                    	Message message = mHandler.obtainMessage(MSG_DOPARSE);
                    	message.obj = new ParserObject(null, is);
                    	// handleMessage is called directly, so the parse runs now on this thread
                    	// instead of being queued; a failed open still parses with a null stream,
                    	// so the parser sees the outcome.
                    	mHandler.handleMessage(message);
                    }catch(Exception ex) {
                        ex.printStackTrace();
                        Log.v(TAG, "Open asset " + urlLoadItem.mUrl + " fail!");
                        Message message = mHandler.obtainMessage(MSG_DOPARSE);
                    	message.obj = new ParserObject(null, null);
                    	mHandler.handleMessage(message);
                    }
                }
            } else {
                Message message = mHandler.obtainMessage(MSG_DOWNLOAD_FROM_NET);
                // Front of queue makes the download run before any other pending message.
                mHandler.sendMessageAtFrontOfQueue(message);
            }
        }
        
        /**
         * POST is chosen when the item has either post data or a prebuilt entity; otherwise GET is
         * used.
         */
        private void downloadFromNet() {
            
            try {
                if(mCurUrlItem.mPostData != null || mCurUrlItem.mEntity != null) {
                    doHttpPost();
                } else
                    doHttpGet();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * Hands the response to the parser, releases the response, then queues quit so the looper
         * ends after this load.
         */
        private void doParse(Message msg) {
            ParserObject parserObj = (ParserObject)msg.obj;
            
            UrlLoaderParser parser = mCurUrlItem.mParser;
            String url = mCurUrlItem.mUrl;
            String postdata = mCurUrlItem.mPostData;
            HttpResponse httpresp = parserObj.mHttpResponse;
            InputStream in = parserObj.mInputStream;
			// Times are recorded in the shared static fields around the parse.
			UrlLoader.doParserStartTime = System.currentTimeMillis();
            try {
                parser.doParse(url, httpresp, in, postdata);
            } finally {
            	
            	// Consuming the entity in finally releases the pooled connection even when the
            	// parser throws; if consuming fails, the request is aborted to drop the
            	// connection.
            	if(httpresp != null) {
	            	try {
	            		if(httpresp.getEntity() != null) {
	            			httpresp.getEntity().consumeContent();
	            		}
	            	}catch(IOException ex) {
	            		ex.printStackTrace();
	            		mHttpRequest.abort();
	            	}
            	}
            }
			
			UrlLoader.doParserEndTime = System.currentTimeMillis();
			
            if(in != null) {
                try {
                    in.close();
                } catch(Exception ex) {
                    
                }
            }

            // Clearing any pending quit first leaves exactly one quit queued.
            if(mHandler.hasMessages(MSG_QUIT)) {
       			mHandler.removeMessages(MSG_QUIT);
            }
			
			mHandler.obtainMessage(MSG_QUIT).sendToTarget();
            
            // Reported here only when a later item replaced the original, using mBackupOrigUrl
            // when set; the original itself is reported in run() after the looper ends.
            if(mListener != null && mOrigUrlItem != mCurUrlItem) {
            	if(!Thread.currentThread().isInterrupted()) {
	            	if(mBackupOrigUrl != null)
	            		mListener.onLoadCompleted(mBackupOrigUrl, mCurUrlItem.mPostData);
	            	else
	            		mListener.onLoadCompleted(mCurUrlItem.mUrl, mCurUrlItem.mPostData);
            	}
            }
        }
        
        /**
         * Runs mHttpRequest, retrying only when the client throws NullPointerException or returns
         * null; other exceptions propagate at once to the caller's catch blocks.
         */
        private HttpResponse executeHttpRequest() throws Exception {
        	
            HttpResponse response = null;
            
            int cnt = 0;
            // Up to 10 attempts; after each failed one, idle connections older than one second are
            // closed and the thread sleeps cnt * 250 ms, that is 250, 500, ... 2500 ms, or 13750
            // ms in all if every attempt fails.
            int maxRetryTime = 10;
            
            while(cnt < maxRetryTime) {
                ++ cnt;
                
                boolean success = true;
                
                try {
                	response = mHttpClient.execute(mHttpRequest);
                }catch(NullPointerException e) {
                    // The apache http client may throw a NullPointerException; retry the connection.
                    success = false;
                    Log.d(TAG, "Found apache http client bug, retry the connection. Retry time: " + cnt);
                }
                
                if(success && response == null) {
                    success = false;
                    Log.d(TAG, "Get response null error, try again.");
                }
                
                if(success)
                    break;
                
                ((ThreadSafeClientConnManager)mHttpClient.getConnectionManager()).closeIdleConnections(1, TimeUnit.SECONDS);
                
                sleep(cnt * 250);
            }
            
            // When every attempt has failed, the thrown message becomes the parser's error string
            // in the caller's generic catch.
            if(response == null)
                throw new Exception("网络或服务器无响应");
            
            return response;
        }
        
        /**
         * Builds and runs a GET for the current item, then queues the response and its content
         * stream for parsing; on failure it sets an error on the parser and queues a parse with no
         * response.
         */
        private void doHttpGet() {
            boolean excepted = false;
            try {
                // Get请求
                
                mHttpRequest = new HttpGet(mCurUrlItem.mUrl);

                // 设置请求头信息
                mCurUrlItem.mMKHttpHead.makeHttpHead(mHttpRequest, true);
                // Clears any earlier error so the parser starts from success.
                mCurUrlItem.mParser.setError(0, "");
                
                // 设置代理服务器
                HttpHost proxy = mCurUrlItem.mMKHttpHead.getProxy(mCurUrlItem.mUrl);
                // These are the shared client's params, so the proxy is set or removed on each
                // request to avoid inheriting another request's proxy.
                HttpParams params = mHttpClient.getParams();
                
                if(proxy != null)
                    params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                else
                    params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
                
                // -1 means no receive timeout was given for this item, and the client's current
                // socket timeout stays as it is.
                if(mCurUrlItem.mReceiveTimeout != -1)
                	HttpConnectionParams.setSoTimeout(params, mCurUrlItem.mReceiveTimeout);
                
                // 执行请求
                Log.d(TAG, "Http get url=" + mCurUrlItem.mUrl);
                HttpResponse response = executeHttpRequest();

                // 将结果传递给解析类
                Message msg = mHandler.obtainMessage(MSG_DOPARSE);
                // The content stream is passed separately so doParse can close it after the parser
                // finishes.
                msg.obj = new ParserObject(response, response.getEntity().getContent());
                mHandler.sendMessageAtFrontOfQueue(msg);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();

                // Aborting releases the connection before the error is reported.
                mHttpRequest.abort();

                mCurUrlItem.mParser.setError(-1, "网络或服务器无响应");
                excepted = true;
            } catch (ConnectException exception) {
                exception.printStackTrace();

                mHttpRequest.abort();

                mCurUrlItem.mParser.setError(-1, "连接服务器超时");
                excepted = true;                
            } catch(Exception ex) {
                ex.printStackTrace();
                
                if(mHttpRequest != null)
                	mHttpRequest.abort();
                
                // Falls back to getMessage when the localized message is empty; the resulting
                // error string may still be null.
                String errStr = ex.getLocalizedMessage();
                if(errStr == null || errStr.length() == 0)
                    errStr = ex.getMessage();

                mCurUrlItem.mParser.setError(-1, errStr);
                excepted = true;
            }
            
            // A failed request still goes through doParse, so the parser learns of the error and
            // doParse queues the quit message that ends the looper.
            if(excepted) {
                Message msg = mHandler.obtainMessage(MSG_DOPARSE);
                msg.obj = new ParserObject(null, null);
                mHandler.sendMessageAtFrontOfQueue(msg);
            }
        }
        
        /**
         * Same flow as doHttpGet but for a POST, whose body is built from the post data string or
         * taken from the item's entity.
         */
        private void doHttpPost() {
            boolean excepted = false;
            HttpEntity hpEntity = null;
            try {
                
                // Post请求
                mHttpRequest = new HttpPost(mCurUrlItem.mUrl);
                
                mCurUrlItem.mParser.setError(0, "");
                
                // Headers are made only for the post-data form; an item with a prebuilt entity is
                // sent without calling makeHttpHead.
                if(mCurUrlItem.mPostData != null) {
                    mCurUrlItem.mMKHttpHead.makeHttpHead(mHttpRequest, true);
                    List<NameValuePair> params = getPostData(mCurUrlItem.mPostData);        

                    try{               	
                        // The form entity encodes each pair as UTF-8; if building it fails, the
                        // parse runs with no response and with the error code still at 0.
                        hpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                    }catch(Exception ex) {
                        Message msg = mHandler.obtainMessage(MSG_DOPARSE);
                        msg.obj = new ParserObject(null, null);
                        mHandler.sendMessageAtFrontOfQueue(msg);
                        return;
                    }
                } else {
                    hpEntity = mCurUrlItem.mEntity;
                }
                
                ((HttpPost)mHttpRequest).setEntity(hpEntity);
                     
                HttpHost proxy = mCurUrlItem.mMKHttpHead.getProxy(mCurUrlItem.mUrl);
                HttpParams params = mHttpClient.getParams();
                
                if(mCurUrlItem.mReceiveTimeout != -1)
                	HttpConnectionParams.setSoTimeout(params, mCurUrlItem.mReceiveTimeout);
                
                // 执行请求
                Log.d(TAG, "Http post url=" + mCurUrlItem.mUrl);
                Log.d(TAG, "Http post data length=" + (mCurUrlItem.mPostData == null ? 0 : mCurUrlItem.mPostData.length()));
                
                // The proxy is set or removed on each request because the params belong to the
                // shared client.
                if(proxy != null)
                	params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                else
                	params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
                
                HttpResponse response = executeHttpRequest();

                // 将结果传递给解析类
                Message msg = mHandler.obtainMessage(MSG_DOPARSE);
                msg.obj = new ParserObject(response, response.getEntity().getContent());
                mHandler.sendMessageAtFrontOfQueue(msg);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();

                mHttpRequest.abort();

                mCurUrlItem.mParser.setError(-1, "网络或服务器无响应");
                excepted = true;
            } catch (ConnectException exception) {
                exception.printStackTrace();

                mHttpRequest.abort();

                mCurUrlItem.mParser.setError(-1, "连接服务器超时");
                excepted = true;                
            } catch(Exception ex) {
                ex.printStackTrace();
                if(mHttpRequest != null)
                	mHttpRequest.abort();
                
                String errStr = ex.getLocalizedMessage();
                if(errStr == null || errStr.length() == 0)
                    errStr = ex.getMessage();

                mCurUrlItem.mParser.setError(-1, errStr);
                excepted = true;
            }
            
            if(excepted) {
                Message msg = mHandler.obtainMessage(MSG_DOPARSE);
                msg.obj = new ParserObject(null, null);
                mHandler.sendMessageAtFrontOfQueue(msg);
            }
        }
        
        /**
         * Carries the response and its stream from a download to doParse inside a Message.
         */
        private class ParserObject {
            HttpResponse mHttpResponse;
            InputStream mInputStream;
            
            ParserObject(HttpResponse httprsp, InputStream is) {
                mHttpResponse = httprsp;
                mInputStream = is;
            }
        };
    }
    
    /**
     * Private, so instances come only from getDefault.
     */
    private UrlLoader(Context context) {
        mContext = context;
        mThreadList = new ArrayList<UrlLoadThread>();
        
        HttpParams params = new BasicHttpParams();
        
        // The pool allows 60 connections in all and 30 to any one host route.
        int maxConnections = 60;
        ConnManagerParams.setMaxTotalConnections(params, maxConnections);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(maxConnections / 2);

        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        HttpConnectionParams.setConnectionTimeout(params, DEF_CONNECTION_TIMEOUT);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme on port 80 is registered with the connection manager.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, params);

        mDefaultHttpHead = new DefaultHttpHead();
    }
    
    /**
     * Clears the shared cookie store, which affects every request made through this loader.
     */
    public void clearAllCookie() {
        if(mHttpClient != null && mHttpClient.getCookieStore() != null)
            mHttpClient.getCookieStore().clear();
    }
    
    public Context getContext() {
        return mContext.getApplicationContext();
    }
    
    /**
     * Describes one request: URL, either form post data or an entity, a receive timeout (-1 for
     * none), a header maker and a parser; equality uses only the URL and post data.
     */
    public static class UrlLoadItem {
        public String mUrl;
        public String mPostData;
        
        public HttpEntity mEntity;
        
        public int mReceiveTimeout;
        
        HttpHead mMKHttpHead;
        UrlLoaderParser mParser;
        
        /**
         * Entity form: post data stays null, so downloadFromNet uses POST when the entity is
         * non-null and GET otherwise.
         */
        public UrlLoadItem(String url, HttpEntity hpEntity, HttpHead mkHttpHead, UrlLoaderParser parser) {
            mUrl = url;
            mPostData = null;
            
            mEntity = hpEntity;
            
            mMKHttpHead = mkHttpHead;
            
            mReceiveTimeout = -1;
            
            mParser = parser;
        }
        
        public UrlLoadItem(String url, String postdata, HttpHead mkHttpHead, UrlLoaderParser parser) {
            mUrl = url;
            mPostData = postdata;
            
            mEntity = null;
            
            mMKHttpHead = mkHttpHead;
            
            mReceiveTimeout = -1;
            
            mParser = parser;
        }
        
        /**
         * Hash built with the multiplier 31 over post data and URL, matching the fields used by
         * equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mPostData == null) ? 0 : mPostData.hashCode());
            result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            UrlLoadItem other = (UrlLoadItem) obj;
            if (mPostData == null) {
                if (other.mPostData != null)
                    return false;
            } else if (!mPostData.equals(other.mPostData))
                return false;
            if (mUrl == null) {
                if (other.mUrl != null)
                    return false;
            } else if (!mUrl.equals(other.mUrl))
                return false;
            return true;
        }
    };
    
    /**
     * Applies to this loader's client at once and to the clients of later instances.
     */
    public void setConnectionTimeout(int timeout) {
    	DEF_CONNECTION_TIMEOUT = timeout;
    	HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), timeout);
    }
    
    /**
     * Applies only to the next loadUrl call, which copies the value and then resets it.
     */
    public void setReceiveTimeout(int timeout) {
    	DEF_RECEIVE_TIMEOUT = timeout;
    }
    
    /**
     * Uses the loader's default header maker and no listener.
     */
    public void loadUrl(String url, String postdata, UrlLoaderParser parser) {
        loadUrl(url, postdata, mDefaultHttpHead, parser, null);
    }
    
    public void loadUrl(String url, String postdata, HttpHead mkHttpHead, UrlLoaderParser parser) {
        loadUrl(url, postdata, mkHttpHead, parser, null);
    }
        
    /**
     * Creates and starts a worker for the request, waits for its handler, then posts the start
     * message; returns without waiting for the load to finish.
     */
    public void loadUrl(String url, String postdata, HttpHead mkHttpHead, 
            UrlLoaderParser parser, OnUrlLoadEvent listener) {
		UrlLoader.startloadTime = System.currentTimeMillis();
    	UrlLoadThread thread = new UrlLoadThread(listener);
        synchronized(this) {
            // The trimmed URL is stored, and cancel also trims before comparing.
            url = url.trim();
            // Set before the thread is listed, so cancel() can match it even before the thread
            // has handled its start message.
            thread.mOrigUrlItem = new UrlLoadItem(url, postdata, mkHttpHead, parser);
            mThreadList.add(thread);
                        
            try {
            	thread.start();
            } catch(Exception ex) {
            	ex.printStackTrace();
            }
        }
        
        // Must come before reading mHandler, which run() assigns on the worker thread.
        thread.block();
        
        Message msg = thread.mHandler.obtainMessage(MSG_START_LOADURL);
        msg.obj = thread.mOrigUrlItem;
        
        UrlLoadItem item = (UrlLoadItem)msg.obj;
        
        // Example: after setReceiveTimeout(5000) this request gets 5000 and the next one gets -1,
        // which keeps whatever socket timeout the shared client already has.
        item.mReceiveTimeout = DEF_RECEIVE_TIMEOUT;
        
        // The receive timeout set before this call applies to this request only
        DEF_RECEIVE_TIMEOUT = -1;
        
        msg.sendToTarget();
    }
    
    /**
     * Stops the first listed worker whose original URL equals the decoded, trimmed URL; post data
     * must also match when either side has it, and a mismatch ends the search.
     */
    public void cancel(String url, String postdata) {
        synchronized(this) {
            int N = mThreadList.size();
            url = URLDecoder.decode(url.trim());
            
            for(int k = 0;k < N;++ k) {
                UrlLoadThread thread = mThreadList.get(k);
                
                if(thread.mOrigUrlItem.mUrl.equals(url)) {                 
                    	if(postdata != null || thread.mOrigUrlItem.mPostData != null) {
                    
                        if(postdata == null || !postdata.equals(thread.mOrigUrlItem.mPostData))
                            break;
                    }
                    
                    // Abort makes a blocking execute fail, interrupt makes the handler quit the
                    // looper at its next message, and the parser's cancel hook is called.
                    if(thread.mHttpRequest != null)
                        thread.mHttpRequest.abort();

                    thread.interrupt();                    
                    // Removing by index inside the loop is fine here because the loop breaks right
                    // after.
                    mThreadList.remove(k);
                    if(thread.mCurUrlItem != null && thread.mCurUrlItem.mParser != null)
                    	thread.mCurUrlItem.mParser.cancel();                    

                    break;
                }
            }
        }
    }
    
    /**
     * Applies the same steps as cancel to every listed worker, then empties the list; workers that
     * later remove themselves find nothing to remove.
     */
    public void cancelAll() {
    	synchronized(this) {
    		if(mThreadList != null) {
	    		int N = mThreadList.size();
	    		
	    		for(int k = 0;k < N;++ k) {
	    			UrlLoadThread thread = mThreadList.get(k);
        
	    	        if(thread.mHttpRequest != null)
	        	        thread.mHttpRequest.abort();
	
	        	    thread.interrupt();
	    			if(thread.mCurUrlItem != null && thread.mCurUrlItem.mParser != null)
	    				thread.mCurUrlItem.mParser.cancel();
	    		}
        
	    		mThreadList.clear();    			
    		}
    	}
    }
    
    /**
     * Replaces the shared instance whenever a different Context object is passed, so the new
     * loader starts with a fresh client, cookie store and empty worker list.
     */
    public static UrlLoader getDefault(Context context) {
    	if(mSingleInstance == null || mSingleInstance.mContext != context) {
    		mSingleInstance = new UrlLoader(context);
    	}

    	return mSingleInstance;
    }

    /**
     * Splits form data on & and =; "a=1&b" gives a=1 and b with an empty value, and "a=1=2" gives
     * only a=1, since text after a second = is dropped; values are passed on undecoded.
     */
    private List<NameValuePair> getPostData(String data) {
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	String[] fields = data.split("&");
    	for(String field:fields) {
    		String[] nameAndValue = field.split("=");
    		if(nameAndValue != null && nameAndValue.length > 0) {
    			BasicNameValuePair pair = null;
    			if(nameAndValue.length == 1) {
    				pair = new BasicNameValuePair(nameAndValue[0], "");
    			}else if(nameAndValue.length > 1) {
    				pair = new BasicNameValuePair(nameAndValue[0], nameAndValue[1]);
    			}
    			
    			nameValuePairs.add(pair);
    		}
    	}
    	
    	return nameValuePairs;
    }
    
    /**
     * Number of workers still listed, meaning started and neither finished nor cancelled.
     */
    public int getCount() {
    	return mThreadList.size();
    }
}
