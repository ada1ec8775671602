/*
 * Loads bitmaps for URLs, trying an in-memory map first, then a file recorded by CachedUrlManager,
 * then the network through UrlLoader. At most six loads run at once and the rest wait in a queue.
 * Results come back through MyBitmapParser.onBitmapLoad, which tells the caller's
 * BitmapEventListener, frees the slot, starts waiting work, and may write the downloaded bytes to
 * the disk cache or recycle the bitmap. The object returned for each request is the task itself,
 * and it serves as the id for cancelLoader and isTaskWaiting. The single shared instance comes
 * from getInstance.
 */
package com.dorvonor.mmeeting.util.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;

import com.dorvonor.mmeeting.Constants;
import com.dorvonor.mmeeting.util.PackageUtil;
import com.dorvonor.mmeeting.util.SaraLog;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.util.loader.CachedUrlManager;
import com.dorvonor.mmeeting.util.loader.UrlLoader;
import com.dorvonor.mmeeting.util.loader.UrlLoaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;

public class BitmapLoader {
	/**
	 * A mutable width and height pair; its fields are package-private so decodeBitmap can
	 * overwrite a caller's origSize in place.
	 */
	public static class Size {
		int width;
		int height;
		public Size(int w, int h) {
			width = w;
			height = h;
		}
	};

	/**
	 * onBitmapLoadBegin comes before success or fail for each load; on a memory hit, begin and
	 * success are both called straight away on the caller's thread.
	 */
	public interface BitmapEventListener {
		public void onBitmapLoadSuccess(String url, Bitmap bitmap);
		public void onBitmapLoadFail(String url, String reason);
		public void onBitmapLoadBegin(String url);
	};

	/**
	 * 24 * 60 * 60 * 20 = 1,728,000; this is the cache_limit_time the shorter overloads pass down
	 * to doCacheIt.
	 */
	public static final int DEFAULT_CACHE_TIME = 24 * 60 * 60 * 20;
	private static final String TAG = "BitmapLoader";
	public static final int MAX_CACHE_BITMAP_SIZE = 10;
	/**
	 * Cap on mLoadingTask; a request that finds six tasks already there goes to mWaitingTask
	 * instead.
	 */
	private static final int MAX_LOAD_TASK_NUM = 6;
	private Context mAppContext;
	private static BitmapLoader mInstance = null;
	private static Object gGlobalLock = new Object();
	private String mBitmapCachePath;
	/**
	 * The main looper's thread, which doParse checks so it only changes the priority of other
	 * threads.
	 */
	private Thread mUiThread;
	/**
	 * Both task lists are synchronized wrappers, so locking the list object itself makes a
	 * check-then-change atomic, as startLoaderUnlock and startNextLoadTaskUnlock do.
	 */
	private List<LoadTaskItem> mLoadingTask = Collections.synchronizedList(new ArrayList<LoadTaskItem>());
	private List<LoadTaskItem> mWaitingTask = Collections.synchronizedList(new ArrayList<LoadTaskItem>());
	/**
	 * Bitmaps registered through addNeedRecycledBitmap; onBitmapLoad recycles one of these once
	 * its listener has been told.
	 */
	private List<Bitmap> mNeedRecycledBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
	private Map<String, Bitmap> mCachedBitmaps = new ConcurrentHashMap<String, Bitmap>();

	/**
	 * One request; mParser is set before the task starts so the cancel methods can reach it, and
	 * mDesiredSize is kept so a queued task restarts with the same target size.
	 */
	class LoadTaskItem {
		public String mUrl;
		public BitmapEventListener mEventListener;
		public boolean mCacheIt;
		public long mCacheLimitTime;
		public UrlLoaderParser mParser;
		public Size mDesiredSize;

		LoadTaskItem(String url, BitmapEventListener listener, boolean cache_it, long cache_limit_time) {
			try {
				mUrl = URLDecoder.decode(url);// 尝试对URL进行解码
			} catch (Exception e) {
				// 不能解码怎么办呢呢呢干脆不解码还而已
				mUrl = url;
			}
			mUrl = url.trim();
			mEventListener = listener;
			mCacheIt = cache_it;
			mCacheLimitTime = cache_limit_time;
			mParser = null;
		}
	};
	
	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold a
	 * shorter-lived context. Cache files go under mmeeting/cache on external storage when it
	 * exists and is mounted; otherwise they go to the internal store path.
	 */
	private BitmapLoader(Context context) {
		mUiThread = context.getMainLooper().getThread();
		mAppContext = context.getApplicationContext();
		File sdcard = Environment.getExternalStorageDirectory();
		if(sdcard.exists()&&PackageUtil.isExternalStorageMounted()) {
			mBitmapCachePath = (sdcard + "/mmeeting/cache");
		} else {
			mBitmapCachePath = Constants.INTERNAL_STORE_PATH;
		}

		SaraLog.i(TAG,"Bitmap cache path =" +mBitmapCachePath);
	}
	
	/**
	 * Only the first caller's context is used; later calls return the same instance and ignore
	 * their argument.
	 */
	public static BitmapLoader getInstance(Context context) {
		synchronized(gGlobalLock) {
			if(mInstance == null) {
				mInstance = new BitmapLoader(context);
			}
		}
		return mInstance;
	}

	/**
	 * With cache_it false, a downloaded bitmap is handed to the listener but never written to the
	 * disk cache.
	 */
	public Object startLoaderFromCacheOrServer(String url, BitmapEventListener listener,Size desiredSize) {
		return startLoaderFromCacheOrServer(url, listener,desiredSize,false, DEFAULT_CACHE_TIME);
	}

	public Object startLoaderFromCacheOrServer(String url, BitmapEventListener listener,Size desiredSize, boolean cache_it) {
		return startLoaderFromCacheOrServer(url, listener,desiredSize, cache_it, DEFAULT_CACHE_TIME);
	}

	public Object startLoaderFromCacheOrServer(String url, BitmapEventListener listener, Size desiredSize, boolean cache_it,
			long cache_limit_time) {
		return startLoaderUnlock(url, listener, desiredSize, cache_it, cache_limit_time, null);
	}
	
	/**
	 * A waiting task is started as itself, so the id its caller holds stays valid.
	 */
	private Object startLoaderUnlock(String url, BitmapEventListener listener,Size desiredSize, boolean cache_it,
			long cache_limit_time, LoadTaskItem waiting) {
		// Stays null on a memory hit, so callers get no task id for a request that finished at
		// once.
		LoadTaskItem loadTaskItem = null;
		try {
			url = URLDecoder.decode(url);// 尝试对URL进行解码
		} catch (Exception e) {
			// 不能解码怎么办呢呢呢干脆不解码还而已
		}
		url = url.trim();
		
		// 1.在内存中找
		Bitmap cachedBitmap = findCachedBitmap(url);
		if (cachedBitmap != null) {
			listener.onBitmapLoadBegin(url);
			listener.onBitmapLoadSuccess(url, cachedBitmap);
			SaraLog.i(TAG,"startLoader url=" + url+ " from memory cache");
			// A memory hit takes no slot, but if slots are free it still drains the waiting queue;
			// during a drain this makes startNextLoadTaskUnlock re-enter itself.
			if (mLoadingTask.size() < MAX_LOAD_TASK_NUM) {
				completeLoadTask();
			}
		} else {
			// Reusing the waiting item keeps the id the caller already holds valid, so it still
			// works with cancelLoader and isTaskWaiting.
			loadTaskItem = waiting != null ? waiting : new LoadTaskItem(url, listener, cache_it, cache_limit_time);
			loadTaskItem.mDesiredSize = desiredSize;
			UrlLoaderParser parser = new MyBitmapParser(loadTaskItem, false);
			if(desiredSize!=null) {
				((BitmapParser)parser).setDesiredSize(desiredSize.width, desiredSize.height);
			}
			loadTaskItem.mParser = parser;
			boolean start;
			// The slot is taken here, before the worker runs, so requests that follow at once and
			// the waiting list's drain both see it.
			synchronized (mLoadingTask) {
				// add on a list always returns true, so start is true exactly when a slot was free
				// and has now been taken.
				start = mLoadingTask.size() < MAX_LOAD_TASK_NUM && mLoadingTask.add(loadTaskItem);
			}
			if (start) {
				final String urlFinal = url;
				final LoadTaskItem item = loadTaskItem;
				// The disk-cache lookup, the file read and the network request start all run on
				// this new thread, never on the caller's.
				new Thread() {
					@Override
					public void run() {
						boolean res = false;
						CachedUrlManager cm = CachedUrlManager.getDefault(mAppContext);
						CachedUrlManager.CachedUrlItem cui = cm.findUrlNotCheckExist(urlFinal);
						if(cui!=null) {
							res = loadFromCachedFile(urlFinal, cui.mFileName, listener);
						}
						
						// If there is no cache record, or loadFromCachedFile returns false, the
						// request goes to the network; its slot is freed later in onBitmapLoad.
						if(!res) {
							UrlLoader loader = UrlLoader.getDefault(mAppContext);
							listener.onBitmapLoadBegin(urlFinal);
							SaraLog.i(TAG,"startLoader url=" + urlFinal
									+ " loginstate=not logged cache_it=" + cache_it+" LoadingTaskNum="+mLoadingTask.size());
							loader.loadUrl(urlFinal, null, null, parser);
						} else {
							// A hit from the cached file frees its slot at once.
							removeCompletedTask(item);
							completeLoadTask();
						}
					}
				}.start();

			} else {
				SaraLog.i(TAG,"startLoader url=" + url + " ,waiting to start ...");
				mWaitingTask.add(loadTaskItem);
			}
		}
		return loadTaskItem;
	}

	/**
	 * Returns true once the file was opened and handed to a parser, even if decoding then fails.
	 * Returns false if the file is gone or cannot be opened; in the second case the URL's cache
	 * record is deleted.
	 */
	private boolean loadFromCachedFile(String url,String cachedfile,BitmapEventListener listener) {
		boolean loadcachedfile = false;
		File file = new File(cachedfile);
		if (file.exists()) {
			// A separate task marked as from a cached file, so its onBitmapLoad does not remove
			// anything from mLoadingTask; the worker thread removes the real item itself.
			LoadTaskItem loadTaskItem = new LoadTaskItem(url, listener, false, 0);
			InputStream is = null;
			try {
				is = new FileInputStream(cachedfile);
				loadTaskItem.mCacheIt = false;
				UrlLoaderParser parser = new MyBitmapParser(loadTaskItem, true);
				SaraLog.i(TAG,"startLoader url=" + url + " fromfile=" + cachedfile);
				listener.onBitmapLoadBegin(url);
				// The parse runs on this thread, so the listener is called before this method
				// returns.
				parser.doParse(url, null, is, null);
				loadcachedfile = true;
			} catch (FileNotFoundException e) {
				loadcachedfile = false;
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (!loadcachedfile) {
					CachedUrlManager cm = CachedUrlManager.getDefault(mAppContext);
					cm.delCache(url);// 从缓存中删除该URL记录
				}
			}
		} else {
			SaraLog.i(TAG,"startLoader (from cache fail) url=" + url + " fromfile=" + cachedfile);
		}
		return loadcachedfile;
	}

	/**
	 * Adapts BitmapParser callbacks to one LoadTaskItem; mFromCachedFile decides whether
	 * onBitmapLoad frees a loading slot.
	 */
	private class MyBitmapParser extends BitmapParser {
		private LoadTaskItem mLoadTaskItem;
		private boolean mFromCachedFile;

		public MyBitmapParser(LoadTaskItem loadTaskItem, boolean fromcachedfile) {
			super(mAppContext);
			this.mLoadTaskItem = loadTaskItem;
			mFromCachedFile = fromcachedfile;
		}

		@Override
		public void doParse(String url, HttpResponse httpresp, InputStream is,
				String postData) {
			if(Thread.currentThread()!=mUiThread) {//只有在非UI线程明确设置优先级,而调用此设置操作却不是在调加载的同一线程
				android.os.Process.setThreadPriority(11);
			}
			SaraLog.d(TAG,"HeapAllocatedSize="+Debug.getNativeHeapAllocatedSize());   
			super.doParse(url, httpresp, is, postData);
		}

		@Override
		public void onBitmapLoad(Bitmap bitmap, String reason, boolean fromcache) {
			BitmapEventListener listener = mLoadTaskItem.mEventListener;
			boolean needcacheit = false;
			SaraLog.i(TAG,"onBitmapLoad fromcache=" + fromcache + " beCancel=" + mBeCancel
					+ " url=" + (mLoadTaskItem != null ? mLoadTaskItem.mUrl : ""));
			// A failed decode of a cached file drops that URL's cache record, so the next request
			// goes back to the network.
			if(bitmap==null && mLoadTaskItem!=null && fromcache) {
				CachedUrlManager.getDefault(mAppContext).delCache(mLoadTaskItem.mUrl);
			}
			// A cancelled parser reports nothing to the listener, but the cleanup below still
			// runs.
			if (!mBeCancel && listener != null) {
				if (bitmap != null) {
					listener.onBitmapLoadSuccess(mLoadTaskItem.mUrl, bitmap);
					SaraLog.i(TAG,"onBitmapLoadSuccess cacheit=" + mLoadTaskItem.mCacheIt
							+ " url=" + mLoadTaskItem.mUrl);
					// Only fresh network bitmaps on tasks that asked for caching are written to
					// disk; the raw bytes in mBitmapData are saved, not a re-encoded bitmap.
					if (!fromcache && mLoadTaskItem.mCacheIt) {
						needcacheit = true;
					}
				} else {
					SaraLog.i(TAG,"onBitmapLoadFail reason=" + reason + " url="
							+ mLoadTaskItem.mUrl);
					listener.onBitmapLoadFail(mLoadTaskItem.mUrl, reason);
				}
			}
			
			// Tasks read from a cached file free their slot where they are read, so only network
			// tasks free a slot here and pull in waiting work.
			if (!mFromCachedFile) {
				// 从缓存文件加载的任务不在mLoadingTask中
				removeCompletedTask(mLoadTaskItem);
				completeLoadTask();
			}

			boolean needRecycled = bitmapNeedRecycled(bitmap);
			if (bitmap != null && !bitmap.isRecycled()) {
				if (needcacheit && mBitmapData != null) {
					doCacheIt(mLoadTaskItem.mUrl, mBitmapData,
							mLoadTaskItem.mCacheLimitTime);
				}
			} 
			// The bitmap is recycled only after the listener has had it, and only if the memory
			// map does not hold it.
			if (needRecycled) {
				removeNeedRecycledBitmap(bitmap);
				if (!mCachedBitmaps.containsValue(bitmap)) {
					SaraLog.i(TAG,"recycle bitmap url=" + mLoadTaskItem.mUrl);
					bitmap.recycle();
				} else {
					SaraLog.i(TAG,"cann't recycle bitmap url=" + mLoadTaskItem.mUrl);
				}
			}
		}
	}

	/**
	 * Keeps starting queued tasks in order while slots are free. Each head item is taken under the
	 * list lock, because another thread may empty the queue between the loop check and the
	 * removal.
	 */
	private void startNextLoadTaskUnlock() {
		while (mLoadingTask.size() < MAX_LOAD_TASK_NUM
				&& mWaitingTask.size() > 0) {
			LoadTaskItem item = null;
			synchronized (mWaitingTask) {
				if (mWaitingTask.size() > 0) {
					item = mWaitingTask.remove(0);
				}
			}
			if (item != null) {
				// If slots filled up again in the meantime, startLoaderUnlock puts the item back
				// at the end of the queue.
				startLoaderUnlock(item.mUrl, item.mEventListener,item.mDesiredSize, item.mCacheIt,
						item.mCacheLimitTime, item);
			}
		}
	}

	private void removeCompletedTask(LoadTaskItem item) {
		mLoadingTask.remove(item);
	}

	private void completeLoadTask() {
		SaraLog.i(TAG,"completeLoadTask mLoadingTaskNum=" + mLoadingTask.size()
				+ " WaitingNum=" + mWaitingTask.size());
		startNextLoadTaskUnlock();
	}

	/**
	 * Cancels every running task, both in UrlLoader by URL and through its parser, then empties
	 * both lists. Waiting tasks are dropped without any listener call.
	 */
	public void cancelLoader() {
		UrlLoader loader = UrlLoader.getDefault(mAppContext);
		if (mLoadingTask.size() > 0) {
			// Iterating a snapshot lets worker threads remove finished tasks from mLoadingTask
			// while this loop runs.
			CopyOnWriteArrayList<LoadTaskItem> items = new CopyOnWriteArrayList<LoadTaskItem>(
					mLoadingTask);
			for (LoadTaskItem item : items) {
				loader.cancel(item.mUrl, null);
				UrlLoaderParser parser = item.mParser;
				if (parser != null) {
					parser.cancel();
				}
			}
		}
		mLoadingTask.clear();
		mWaitingTask.clear();
	}

	/**
	 * Tasks are matched on the decoded, trimmed URL, the same form startLoaderUnlock stores, but
	 * UrlLoader is cancelled with the URL exactly as given.
	 */
	public void cancelLoader(String url) {
		if (url == null)
			return;
		String origUrl = url;
		try {
			url = URLDecoder.decode(url);// 尝试对URL进行解码
		} catch (Exception e) {
			// 不能解码怎么办呢呢呢干脆不解码还而已
		}
		url = url.trim();
		UrlLoader loader = UrlLoader.getDefault(mAppContext);
		int size = mLoadingTask.size();
		if (size > 0) {
			CopyOnWriteArrayList<LoadTaskItem> items = new CopyOnWriteArrayList<LoadTaskItem>(
					mLoadingTask);
			for (LoadTaskItem item : items) {
				if (url.equals(item.mUrl)) {
					loader.cancel(origUrl, null);
					if (item.mParser != null) {
						item.mParser.cancel();
					}
					mLoadingTask.remove(item);
				}
			}
		}
		if (mWaitingTask.size() > 0) {
			CopyOnWriteArrayList<LoadTaskItem> items = new CopyOnWriteArrayList<LoadTaskItem>(
					mWaitingTask);
			for (LoadTaskItem item : items) {
				if (url.equals(item.mUrl)) {
					mWaitingTask.remove(item);
				}
			}
		}
	}

	/**
	 * A waiting task is simply removed. A running task only has its parser cancelled and stays in
	 * mLoadingTask until onBitmapLoad runs for it and removes it there.
	 */
	public void cancelLoader(Object taskid) {
		if (taskid != null && taskid instanceof LoadTaskItem) {
			boolean succed = mWaitingTask.remove(taskid);
			LoadTaskItem t = (LoadTaskItem) taskid;
			if (succed) {
				SaraLog.w(TAG,"cancelLoader1 url=" + t.mUrl + " success");
			}
			if (mLoadingTask.contains(taskid)) {
				UrlLoaderParser parser = t.mParser;
				if (parser != null) {
					parser.cancel();
				}
				SaraLog.w(TAG,"cancelLoader2 url=" + t.mUrl + " success");
			}
		}
	}

	public boolean isTaskWaiting(Object taskid) {
		return mWaitingTask.contains(taskid);
	}
	
	private Bitmap findCachedBitmap(String url) {
		return mCachedBitmaps.get(url);
	}

	/**
	 * Takes the text after the last '/', turns dots into dashes, then strips illegal characters;
	 * for example ".../img/b.png" gives "b-png". A URL with no '/' gives null.
	 */
	private String getFileName(String url) {
		if(url==null) {
			return null;
		}
		int index = url.lastIndexOf('/');
		if (index != -1) {
			String filename = url.substring(index + 1);
			if (filename != null) {
				filename = filename.replace('.', '-');
			}
			return PackageUtil.clearIllegalChar(filename);
		}
		return null;
	}

	/**
	 * Writes the bitmap as PNG, where the quality argument is ignored, then records the file path
	 * and limit time for the URL. On any exception the half-written file is deleted.
	 */
	public void doCacheIt(String url, Bitmap bitmap, long cache_limit_time) {
		File file = null;
		FileOutputStream fos = null;
		try {
			synchronized (gGlobalLock) {
				String filename = getFileName(url);
				// File.createTempFile needs a prefix of at least three characters, so an empty
				// name becomes "pic-" plus the current time, and "ab" is padded to "ab---".
				if (TextUtils.isEmpty(filename)) {
					filename = "pic-" + System.currentTimeMillis();
				} else if (filename.length() < 3) {
					filename += "---";
				}

				File folder = new File(mBitmapCachePath);
				if (!folder.exists())
					folder.mkdirs();

				// createTempFile adds a unique number before ".pic", so two URLs whose names clash
				// still get separate files. The global lock keeps directory creation and file
				// naming serial across threads.
				file = File.createTempFile(filename, ".pic", folder);
			}
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			CachedUrlManager cm = CachedUrlManager
					.getDefault(mAppContext);
			if (cm != null) {
				cm.updateCache(url, file.getAbsolutePath(),
						cache_limit_time);
			}
		} catch (Exception e) {
			SaraLog.i(TAG,"doCacheIt fail,url=" + url + ",reason="+ e.getMessage());
			if (file != null)
				file.delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same naming and cleanup as the Bitmap overload, but writes the bytes unchanged. It logs
	 * whether a CachedUrlManager was there to record the file.
	 */
	public void doCacheIt(String url, byte[] bitmapdata,
			long cache_limit_time) {
		File file = null;
		FileOutputStream fos = null;
		try {
			synchronized (gGlobalLock) {
				String filename = getFileName(url);
				if (TextUtils.isEmpty(filename)) {
					filename = "pic-" + System.currentTimeMillis();
				} else if (filename.length() < 3) {
					filename += "---";
				}
				File folder = new File(mBitmapCachePath);// 缓存目录
				if (!folder.exists())
					folder.mkdirs();// 创建目录

				file = File.createTempFile(filename, ".pic",
						folder);
			}
			String filepath = file.getPath();

			fos = new FileOutputStream(file);
			fos.write(bitmapdata);
			CachedUrlManager cm = CachedUrlManager
					.getDefault(mAppContext);
			if (cm != null) {
				cm.updateCache(url, file.getAbsolutePath(),
						cache_limit_time);
				SaraLog.i(TAG,"doCacheIt to file=" + filepath + " url=" + url
						+ " time=" + cache_limit_time);
			} else {
				SaraLog.i(TAG,"doCacheIt to file=" + filepath + " url=" + url
								+ " but fail");
			}

		} catch (Exception e) {
			SaraLog.i(TAG,"doCacheIt fail,url=" + url + ",reason="+ e.getMessage());
			if (file != null)
				file.delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Ignores null, duplicates and bitmaps held by the memory map, so a bitmap still in use from
	 * the map is never queued for recycling.
	 */
	public void addNeedRecycledBitmap(Bitmap bitmap) {
		if (!mNeedRecycledBitmaps.contains(bitmap) && bitmap != null && !mCachedBitmaps.containsValue(bitmap)) {
			mNeedRecycledBitmaps.add(bitmap);
		}
	}

	public void removeNeedRecycledBitmap(Bitmap bitmap) {
		mNeedRecycledBitmaps.remove(bitmap);
	}

	private boolean bitmapNeedRecycled(Bitmap bitmap) {
		return mNeedRecycledBitmaps.contains(bitmap);
	}

	/**
	 * Reads the whole stream into memory and decodes it at full size; returns null for a null
	 * stream or unreadable bytes.
	 */
	public static Bitmap decodeBitmap(InputStream is, boolean decrytp) {
		if(is==null) {
			return null;
		}
		byte[] bmpdata = Utils.getInputStreamBytes(is);
		if(bmpdata==null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bmpdata, 0, bmpdata.length);
	}

	/**
	 * With a positive desired size it downsamples; otherwise it decodes at full size. A non-null
	 * origSize is filled with the source dimensions. Any exception gives null.
	 */
	public static Bitmap decodeBitmap(byte[] bmpdata,Size desiredSize,Size origSize, boolean decrytp) {
		if(bmpdata==null) {
			return null;
		}
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the header to get outWidth and outHeight, without allocating
		// pixels.
		opts.inJustDecodeBounds = true;
		try {
			String reason = "";
			int length = bmpdata.length;
			int offset = 0;
			if(desiredSize!=null&&desiredSize.width>0&&desiredSize.height>0) {
				BitmapFactory.decodeByteArray(bmpdata, offset, length, opts);
				opts.inJustDecodeBounds = false;
				// A Size created here is local, so only a caller-supplied origSize carries the
				// dimensions back out.
				if(origSize==null) {
					origSize = new Size(opts.outWidth, opts.outHeight);
				} else {
					origSize.height = opts.outHeight;
					origSize.width = opts.outWidth;
				}
				reason = "Bitmap origSize(" + opts.outWidth + "," + opts.outHeight+ "),destSize(" + desiredSize.width + "," + desiredSize.height + ")";
				opts.inInputShareable = true;
				opts.inSampleSize = 1;
				// It only samples when the image is larger on both axes. For example, 1600x1200
				// with a target of 400x300 gives (4 + 4) / 2 = 4, so the decoded bitmap is about
				// 400x300.
				if(desiredSize.width<origSize.width&&desiredSize.height<origSize.height) {
					opts.inSampleSize = computeAverageSampleSize(opts, desiredSize.width, desiredSize.height);
				}
				reason += ",inSampleSize="+opts.inSampleSize;
				bitmap = BitmapFactory.decodeByteArray(bmpdata, offset, length, opts);
				if (bitmap!=null) {
					reason += ",bmpSize(" + bitmap.getWidth() + ","+ bitmap.getHeight() + ")";
				} else {
					reason = ",decoded fail";
				}
			} else {
				bitmap = BitmapFactory.decodeByteArray(bmpdata, offset, length); 
				if(origSize==null) {
					origSize = new Size(0,0);
				}
				if (bitmap!=null) {
					origSize.width = bitmap.getWidth();
					origSize.height = bitmap.getHeight();
					reason = "bmpSize(" + origSize.width + ","+ origSize.height + ")";
				} else {
					reason = "bitmap=null";
				}
			}
			SaraLog.i(TAG, reason);
		} catch(Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Averages the integer width and height ratios; for example, 1000x500 to 300x300 gives (3 + 1)
	 * / 2 = 2. It returns 0 when the target is not positive or not smaller, which BitmapFactory
	 * treats as 1.
	 */
	static int computeAverageSampleSize(BitmapFactory.Options options,
			int targetWidth, int targetHeight) {
		int w=0,h=0;
		int ret = 0;
		if(targetWidth>0&&targetHeight>0&&(targetWidth<options.outWidth||targetHeight<options.outHeight)) {
			w = options.outWidth / targetWidth;
			h = options.outHeight / targetHeight;
			ret = (w+h)/2;
		}
		return ret;
	}
	
	/**
	 * Derives a minimum side and a pixel budget from one target size. An initial value up to 8 is
	 * rounded up to a power of two, and a larger one is rounded up to a multiple of 8.
	 */
	static int computeSampleSize(BitmapFactory.Options options,
			int width, int height) {
		int minSideLength = Math.min(width, height);
		int maxNumOfPixels = width * height;
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			// For example, an initial size of 10 becomes (10 + 7) / 8 * 8 = 16, while 3 becomes 4
			// through the doubling loop.
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor that fits the pixel budget, and upperBound the largest
	 * that keeps both sides at or above minSideLength; -1 disables either limit. For example,
	 * 4000x3000 with a 500 side and 250000 pixels gives lower ceil(sqrt(48)) = 7 and upper min(8,
	 * 6) = 6, so 7 is returned.
	 */
	static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// With both limits disabled, lowerBound is 1 and upperBound is 128, so the check above
		// passes and the result is 1.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
}
