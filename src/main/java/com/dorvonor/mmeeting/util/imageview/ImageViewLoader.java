/*
 * Binds images fetched by BitmapLoader to views, using each view's tag as the url that view should
 * currently show. startImageLoader writes the url into the tag, then either joins the
 * MyBitmapEventListener already loading that url in mLoadingUrlMap or creates one and submits a
 * request sized from the view. The listener's callbacks let the ViewImageListener derive a bitmap
 * per view and then queue an UpdateTask. doUpdate runs on the main looper's thread, inline or
 * through MyHandler, and applies each bitmap only to views whose tag still matches its url,
 * recycling bitmaps that no view took. Queue flushes are throttled so that one arriving too soon
 * is deferred by a delayed message.
 */
package com.dorvonor.mmeeting.util.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvonor.mmeeting.util.ReflectHelper;
import com.dorvonor.mmeeting.util.SaraLog;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.util.imageview.BitmapLoader.BitmapEventListener;
import com.dorvonor.mmeeting.util.imageview.BitmapLoader.Size;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("HandlerLeak")
public class ImageViewLoader {
	private static final String TAG = "ViewImageLoader";

	public interface ViewImageListener {
		Bitmap onViewImagePrepare(View iv, Bitmap bitmap);

		void onViewImageChanged(View iv, boolean success);
	}

	private static final int MSG_LOAD_BITMAP_SUCCESS = 1;
	private static final int MSG_LOAD_BITMAP_FAIL = 2;
	private static final int MSG_DO_UPDATE = 3;
	private static final int MSG_LOAD_BITMAP_NO_URL = 4;
	/**
	 * Minimum gap in milliseconds between two flushes; a bitmap that arrives sooner waits in
	 * mUpdateQueue for a delayed MSG_DO_UPDATE.
	 */
	private static final int MAX_UPDATE_TIME_INTERNAL = 100;
	/**
	 * A retry needs mFailCount below this after the increment, so at 1 the first failure already
	 * makes mFailCount 1 and is reported through MSG_LOAD_BITMAP_FAIL.
	 */
	private static final int MAX_FAIL_COUNT = 1;

	private BitmapLoader mBitmapLoader;
	private Handler mHandler;
	private ViewImageListener mViewImageListener;
	/**
	 * One listener per url in flight; an entry is added when a request starts and removed on
	 * success, on a reported failure, or when its last waiting view leaves before the request is
	 * submitted.
	 */
	private Map<String, MyBitmapEventListener> mLoadingUrlMap = new ConcurrentHashMap<String, MyBitmapEventListener>();
	private long mLastUpdateTime;
	/**
	 * Urls whose bitmaps are ready but not yet applied to views; doUpdate drains it.
	 */
	private List<UpdateTask> mUpdateQueue = Collections
			.synchronizedList(new ArrayList<UpdateTask>());
	private Thread mUiThread;

	public ImageViewLoader(Context context) {
		mBitmapLoader = BitmapLoader.getInstance(context);
		// Seeding the time here means a bitmap arriving within 100 ms of construction is deferred
		// rather than applied inline.
		updateLastUpdateTime();
		Looper mainLooper = context.getMainLooper();
		mHandler = new MyHandler(mainLooper);
		mUiThread = mainLooper.getThread();
	}

	public ImageViewLoader(Context context, ViewImageListener listener) {
		this(context);
		mViewImageListener = listener;
	}

	/**
	 * view的tag用来保存加载的url，标记view当前要显示的图片
	 * 同一url正在加载时，只加入view和标志位，等待加载完成后一起刷新
	 * 可以包含imageview和非imageview，非imageview通过反射设置图片
	 */
	public void startImageLoader(View view, String url, boolean needcache) {
		startImageLoader(view, url, needcache, false);
	}

	public void startBackgroundImageLoader(View view, String url,
			boolean needcache) {
		startImageLoader(view, url, needcache, true);
	}

	/**
	 * The background flag selects which BitSet bit the view waits on, so one view can wait for an
	 * image and a background at once.
	 */
	private void startImageLoader(View view, String url, boolean needcache,
			boolean background) {
		Object tagobj = view.getTag();
		if (tagobj != null && (tagobj instanceof String)) {
			// 取消此view对原url的加载，若已无view等待且请求未提交则整个取消
			MyBitmapEventListener listener = mLoadingUrlMap.get(tagobj);
			if (listener != null) {
				listener.cancelLoading(view, background);
				// The whole request is dropped only while it still waits in BitmapLoader; once
				// submitted it runs on, and onBitmapLoadSuccess hands the bitmap back for
				// recycling if no view is left.
				if (listener.isEmptyView() && !listener.isRequestSubmit()) {
					removeLoadingUrlMap((String) tagobj);
					listener.cancel();
				}
			}
		}
		// 保存url，将作为是否要加载url的依据; a view given no valid url keeps none.
		synchronized (view) {
			view.setTag(Utils.isUrlString(url) ? url : null);
		}

		// The handler reports the failure if the tag is still null when it runs, that is, if the
		// view was not given another url meanwhile.
		if (!Utils.isUrlString(url)) {
			SaraLog.w(TAG, "startImageLoader fail url=null or empty");
			if (mViewImageListener != null) {
				Message msg = mHandler.obtainMessage(MSG_LOAD_BITMAP_NO_URL,
						view);
				msg.sendToTarget();
			}
			return;
		}

		synchronized (this) {
			MyBitmapEventListener listener = mLoadingUrlMap.get(url);
			if (listener != null) {
				// 查找此url是否正在加载,如果在加载，加入view和标志位即返回，等待加载时刷新view
				listener.addLoadingView(view, background);
				return;
			}
		}
		// 以前未加载过
		MyBitmapEventListener listener = new MyBitmapEventListener(needcache);
		listener.addLoadingView(view, background);

		addLoadingUrlMap(url, listener);
		// Example: layout params of 200x100 request 200x100, while MATCH_PARENT or WRAP_CONTENT
		// (negative values) fall back to the current width and height, which stay 0 until the view
		// has been laid out.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		Size desiredSize = null;
		if (lp != null) {
			if (lp.width > 0 && lp.height > 0) {
				desiredSize = new Size(lp.width, lp.height);
			}
		}
		if (desiredSize == null) {
			desiredSize = new Size(view.getWidth(), view.getHeight());
		}
		Object loadToken = mBitmapLoader.startLoaderFromCacheOrServer(url, listener, desiredSize, needcache);
		// The token lets isRequestSubmit ask whether the request still waits and lets cancel stop
		// it.
		listener.setLoadToken(loadToken);
	}

	private boolean isUIThread() {
		return mUiThread.getId() == Thread.currentThread().getId();
	}

	/**
	 * Gathers every view waiting on one url, with two bits per view: bit 0 for a background and
	 * bit 1 for the image. It also holds the per-view bitmaps between the load callback and
	 * doUpdate.
	 */
	private class MyBitmapEventListener implements BitmapEventListener {
		/**
		 * Guards mLoadingViews, mLoadingViewBitmaps and mBeCancel, which the loader's callbacks
		 * and the main thread both touch.
		 */
		private Object mSyncObj = new Object();
		private Map<View, BitSet> mLoadingViews = new HashMap<View, BitSet>();
		private Map<View, Bitmap> mLoadingViewBitmaps = null;
		private boolean mBeCancel = false;
		private Object mLoadToken = null;
		private String mCurrentUrl;
		private boolean mNeedCache;
		private int mFailCount;

		public MyBitmapEventListener(boolean needcache) {
			mNeedCache = needcache;
			mFailCount = 0;
		}

		private int getBitIndex(boolean isbackground) {
			return isbackground ? 0 : 1;
		}

		/**
		 * Returns a copy so callers can iterate it without holding the lock.
		 */
		private Map<View, BitSet> getLoadingViews() {
			synchronized (mSyncObj) {
				return mLoadingViews != null ? new HashMap<View, BitSet>(
						mLoadingViews) : new HashMap<View, BitSet>();
			}
		}

		private Map<View, Bitmap> getLoadingViewBitmaps() {
			synchronized (mSyncObj) {
				return mLoadingViewBitmaps != null ? new HashMap<View, Bitmap>(
						mLoadingViewBitmaps) : new HashMap<View, Bitmap>();
			}
		}

		/**
		 * Adding the same view for the same kind twice changes nothing, since the bit is already
		 * set.
		 */
		private void addLoadingView(View view, boolean isbackground) {
			synchronized (mSyncObj) {
				BitSet bg = mLoadingViews.get(view);
				if (bg == null) {
					bg = new BitSet();
					bg.set(getBitIndex(isbackground));
					mLoadingViews.put(view, bg);
				} else if (!bg.get(getBitIndex(isbackground))) {
					bg.set(getBitIndex(isbackground));
				}
				SaraLog.i(TAG, "addLoadingView view=" + view + ",loadingcount="
						+ mLoadingViews.size() + ",bitcout=" + bg.cardinality());
			}
		}

		/**
		 * Clears only the given kind; the view leaves the map once both bits are clear, and
		 * isEmptyView then turns true when it was the last view.
		 */
		private void cancelLoading(View view, boolean isbackground) {
			synchronized (mSyncObj) {
				BitSet bg = mLoadingViews.get(view);
				if (bg != null) {
					if (bg.get(getBitIndex(isbackground))) {
						bg.clear(getBitIndex(isbackground));
						if (bg.isEmpty()) {
							mLoadingViews.remove(view);
						}
					}
				}
			}
		}

		// 判断加载的view是否为空
		private boolean isEmptyView() {
			synchronized (mSyncObj) {
				return mLoadingViews.isEmpty();
			}
		}

		// 请求是否已提交到图片下载队列（不再等待）
		private boolean isRequestSubmit() {
			// A null token means startLoaderFromCacheOrServer has not yet returned, which counts
			// as not submitted.
			return mLoadToken != null
					&& !mBitmapLoader.isTaskWaiting(mLoadToken);
		}

		// 标志为已经取消
		public void cancel() {
			mBitmapLoader.cancelLoader(mLoadToken);
			synchronized (mSyncObj) {
				mBeCancel = true;
			}
		}

		public void setLoadToken(Object obj) {
			mLoadToken = obj;
		}

		private boolean isCanceled() {
			synchronized (mSyncObj) {
				return mBeCancel;
			}
		}

		@Override
		public void onBitmapLoadBegin(String url) {
			SaraLog.i(TAG, "onBitmapLoadBegin url=" + url);
		}

		@Override
		public void onBitmapLoadFail(String url, String reason) {
			SaraLog.w(TAG, "onBitmapLoadFail(" + mLoadingViews.size()
					+ ") url=" + url + " reason=" + reason + " becanceled="
					+ isCanceled());
			// Kept so MyHandler can match view tags against the url that failed.
			mCurrentUrl = url;
			boolean isfaild = true;
			mFailCount++;
			if (mFailCount < MAX_FAIL_COUNT && !isCanceled()
					&& mLoadingViews.size() > 0 && Utils.isUrlString(url)) {
				SaraLog.w(TAG, "onBitmapLoadFail (reload again) count="
						+ mFailCount);
				Set<Entry<View, BitSet>> entrySet = mLoadingViews.entrySet();
				Size desiredSize = null;
				if (entrySet != null) {
					for (Iterator<Entry<View, BitSet>> iterator = entrySet
							.iterator(); iterator.hasNext();) {
						Entry<View, BitSet> e = iterator.next();
						View view = e.getKey();
						// The retry is sized from the measured size of the first view only.
						desiredSize = new Size(view.getMeasuredWidth(),
								view.getMeasuredHeight());
						break;
					}
				}
				Object loadToken = mBitmapLoader.startLoaderFromCacheOrServer(url, this,
						desiredSize, mNeedCache);
				setLoadToken(loadToken);
				isfaild = false;
			}
			if (isfaild) {
				removeLoadingUrlMap(url);
				// Failure callbacks and tag clearing run on the main thread through MyHandler.
				Message msg = mHandler.obtainMessage(MSG_LOAD_BITMAP_FAIL, this);
				msg.sendToTarget();
			}
		}

		@Override
		public void onBitmapLoadSuccess(String url, Bitmap bitmap) {
			SaraLog.w(TAG, "onBitmapLoadSuccess(" + mLoadingViews.size()
					+ ") url=" + url);

			// Removed first, so a later startImageLoader for this url starts a fresh request
			// instead of joining one that is finishing.
			removeLoadingUrlMap(url);
			Set<Entry<View, BitSet>> entrySet;
			synchronized (mSyncObj) {
				if (mBeCancel || mLoadingViews.size() == 0) {
					if (bitmap != null) {
						mBitmapLoader.addNeedRecycledBitmap(bitmap);
					}
					return;
				}
				Map<View, BitSet> loadingViews = new HashMap<View, BitSet>(
						mLoadingViews);
				entrySet = loadingViews.entrySet();
			}
			Map<View, Bitmap> loadingViewBitmaps = new HashMap<View, Bitmap>();
			if (entrySet != null) {
				for (Entry<View, BitSet> e : entrySet) {
					// The listener may return a derived bitmap for each view; null keeps the
					// shared bitmap for that view.
					if (mViewImageListener != null) {
						Bitmap newbitmap = mViewImageListener
								.onViewImagePrepare(e.getKey(), bitmap);
						if (newbitmap != null) {
							loadingViewBitmaps.put(e.getKey(), newbitmap);
						} else {
							loadingViewBitmaps.put(e.getKey(), bitmap);
						}
					} else {
						loadingViewBitmaps.put(e.getKey(), bitmap);
					}
				}
			}
			// 当加载的图片没有被任何view使用时，退回加载图片进行回收
			if (bitmap != null && !loadingViewBitmaps.containsValue(bitmap)) {
				mBitmapLoader.addNeedRecycledBitmap(bitmap);
			}
			synchronized (mSyncObj) {
				// Published under the lock for doUpdate, which reads it through
				// getLoadingViewBitmaps.
				mLoadingViewBitmaps = loadingViewBitmaps;
			}
			addQueue(url, this);
		}
	}

	/**
	 * Compares after URL-decoding both strings, so a tag of "a%20b" matches the url "a b"; a
	 * string that fails to decode is compared as it stands.
	 */
	public static boolean isMyViewBitmap(View originView, String url) {
		synchronized (originView) {
			Object tag = originView.getTag();
			if(tag == null || url ==null || !(tag instanceof String)) {
				return false;
			}
			String tagUrl = (String)originView.getTag();
			try {
				tagUrl = URLDecoder.decode(tagUrl);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			tagUrl = tagUrl.trim();
			try {
				url = URLDecoder.decode(url);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return url.equals(tagUrl);
		}
	}
	private long getLastUpdateTime() {
		synchronized (this) {
			return mLastUpdateTime;
		}
	}

	private void updateLastUpdateTime() {
		synchronized (this) {
			mLastUpdateTime = System.currentTimeMillis();
		}
	}

	private boolean canUpdate() {
		// Example: last update at 1000 ms and now 1080 ms gives 80, below 100, so addQueue defers
		// the flush.
		return System.currentTimeMillis() - getLastUpdateTime() >= MAX_UPDATE_TIME_INTERNAL;
	}

	private void addQueue(String url, MyBitmapEventListener listener) {
		mUpdateQueue.add(new UpdateTask(url, listener));
		// Only one flush stays pending at a time; whichever flush runs drains every queued task.
		mHandler.removeMessages(MSG_DO_UPDATE);
		if (canUpdate()) {
			updateLastUpdateTime();
			// Applies inline on the UI thread; from any other thread it posts to the main looper,
			// because views are updated only there.
			if (isUIThread()) {
				doUpdate();
			} else {
				Message msg = mHandler.obtainMessage(MSG_DO_UPDATE);
				msg.sendToTarget();
			}
		} else {
			Message msg = mHandler.obtainMessage(MSG_DO_UPDATE);
			mHandler.sendMessageDelayed(msg, MAX_UPDATE_TIME_INTERNAL);
		}
	}

	/**
	 * Pairs the url a bitmap was loaded for with the listener that holds its per-view bitmaps.
	 */
	private final class UpdateTask {
		private String mUrl;
		private MyBitmapEventListener mBitmapEventListener;

		private UpdateTask(String url, MyBitmapEventListener listener) {
			mUrl = url;
			mBitmapEventListener = listener;
		}
	}

	private void addLoadingUrlMap(String url, MyBitmapEventListener listener) {
		synchronized (this) {
			mLoadingUrlMap.put(url, listener);
		}
	}

	private void removeLoadingUrlMap(String url) {
		synchronized (this) {
			mLoadingUrlMap.remove(url);
		}
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DO_UPDATE:
				doUpdate();
				break;
			case MSG_LOAD_BITMAP_SUCCESS:
				break;
			case MSG_LOAD_BITMAP_FAIL:
				// Only views whose tag still equals the failed url are told of the failure and get
				// their tag cleared, so a later showNetImage with that url loads it again.
				MyBitmapEventListener listener = (MyBitmapEventListener) msg.obj;
				Map<View, BitSet> views = listener.getLoadingViews();
				if (views != null) {
					Set<Entry<View, BitSet>> viewset = views.entrySet();
					if (viewset != null && views.size() > 0) {
						for (Map.Entry<View, BitSet> e : viewset) {
							View view = e.getKey();
							if (isMyViewBitmap(view, listener.mCurrentUrl)) {
								if (mViewImageListener != null) {
									mViewImageListener.onViewImageChanged(view, false);
								}
								synchronized (view) {
									view.setTag(null);
								}
							}
						}
					}
				}
				// Drops the message's reference to the listener.
				msg.obj = null;
				break;
			case MSG_LOAD_BITMAP_NO_URL:
				View view = (View) msg.obj;
				// A null tag means the view has not been given a valid url since the message was
				// sent.
				Object tag = view.getTag();
				if (tag == null && mViewImageListener != null) {
					mViewImageListener.onViewImageChanged(view, false);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Each task applies its per-view bitmaps to views still waiting on that url, then recycles the
	 * bitmaps that no view took.
	 */
	private void doUpdate() {
		int updatecount = 0;
		int trashcount = 0;
		// Snapshot, then clear the shared queue, so views are updated without holding its lock.
		CopyOnWriteArrayList<UpdateTask> items = new CopyOnWriteArrayList<UpdateTask>(
				mUpdateQueue);
		mUpdateQueue.clear();
		List<Bitmap> discardBitmaps = new ArrayList<Bitmap>();
		List<Bitmap> usedBitmaps = new ArrayList<Bitmap>();
		for (UpdateTask task : items) {
			MyBitmapEventListener listener = task.mBitmapEventListener;
			String url = task.mUrl;
			Map<View, Bitmap> viewBitmaps = listener.getLoadingViewBitmaps();
			discardBitmaps.clear();
			usedBitmaps.clear();
			if (viewBitmaps != null) {
				Set<Entry<View, Bitmap>> viewSet = viewBitmaps.entrySet();
				if (viewSet != null) {
					for (Entry<View, Bitmap> e : viewSet) {
						View view = e.getKey();
						Bitmap bitmap = e.getValue();
						boolean discardIt = true;
						Map<View, BitSet> viewBits = listener.getLoadingViews();
						BitSet bitset = viewBits.get(view);
						// A view whose tag changed to another url, or that left the listener, gets
						// nothing, and its bitmap is marked for discard.
						if (isMyViewBitmap(view, url) && bitset != null) {
							if (view instanceof ImageView) {
								// A view waiting on both bits receives both the background and the
								// image, and onViewImageChanged fires once for each.
								if (bitset.get(listener.getBitIndex(true))) {
									view.setBackgroundDrawable(new BitmapDrawable(bitmap));
									if (mViewImageListener != null) {
										mViewImageListener.onViewImageChanged(view, true);
									}
									discardIt = false;
								}
								if (bitset.get(listener.getBitIndex(false))) {
									((ImageView) view).setImageBitmap(bitmap);
									if (mViewImageListener != null) {
										mViewImageListener.onViewImageChanged(view, true);
									}
									discardIt = false;
								}
							} else {
								// Views other than ImageView are set by reflection, and only if
								// they expose the matching method.
								if (bitset.get(listener.getBitIndex(false)) && ReflectHelper.methodSupported(view, "setImageBitmap", new Class[] { Bitmap.class })) {
									ReflectHelper.callMethod(view, "setImageBitmap", new Class[] { Bitmap.class }, new Object[] { bitmap });
									if (mViewImageListener != null) {
										mViewImageListener.onViewImageChanged(view, true);
									}
									discardIt = false;
								}
								if (bitset.get(listener.getBitIndex(true)) && ReflectHelper.methodSupported(view, "setBackgroundDrawable", new Class[] { Drawable.class })) {
									ReflectHelper.callMethod(view, "setBackgroundDrawable", new Class[] { Drawable.class }, new Object[] { new BitmapDrawable(bitmap) });
									if (mViewImageListener != null) {
										mViewImageListener.onViewImageChanged(view, true);
									}
									discardIt = false;
								}
							}
						}
						if (discardIt) {
							discardBitmaps.add(bitmap);
							trashcount++;
						} else {
							usedBitmaps.add(bitmap);
							updatecount++;
						}
					}
				}
				// Example: one shared bitmap discarded for view B but used by view A in the same
				// task stays alive, because usedBitmaps holds it; the lists are reset for each
				// task.
				for (Bitmap bmp : discardBitmaps) {
					if (!usedBitmaps.contains(bmp)) {
						if (!bmp.isRecycled()) {
							bmp.recycle();
							SaraLog.i(TAG,
									"doUpdate discard bitmap, url=" + url);
						}
					}
				}
			}
			SaraLog.i(TAG, "doUpdate updatecount=" + updatecount
					+ ",trashcount=" + trashcount + ",loadingcount="
					+ mLoadingUrlMap.size());
		}
		// With nothing left queued, a pending flush has no work to do.
		if (mUpdateQueue.size() == 0) {
			mHandler.removeMessages(MSG_DO_UPDATE);
		}
	}

}
