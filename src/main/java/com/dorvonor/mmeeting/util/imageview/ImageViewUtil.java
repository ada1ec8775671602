/*
 * Static entry point that shows network images in ImageViews through one shared ImageViewLoader
 * and reads and writes the local image cache. init must run before the other methods, since each
 * of them uses the saved context or loader.
 */
package com.dorvonor.mmeeting.util.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.util.loader.CachedUrlManager;
import com.dorvonor.mmeeting.util.loader.CachedUrlManager.CachedUrlItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageViewUtil {
	private static Context mContext;
	private static ImageViewLoader mBitmapLoader;

	public static void init(Context context) {
		mContext = context;
		mBitmapLoader = new ImageViewLoader(context);
	}

	public static void showNetImage(ImageView imageView, String url) {
		if (imageView == null) {
			return;
		}
		// When the tag already holds this url, the view is left as it is to avoid reloading;
		// otherwise it shows the placeholder while the cached-or-downloaded image loads.
		if (isValidUrl(url)) {
			if (!ImageViewLoader.isMyViewBitmap(imageView, url)) {
				imageView.setImageResource(R.drawable.default_img);
				imageView.setBackgroundResource(0);
				mBitmapLoader.startImageLoader(imageView, url, true);
			}
		} else {
			// An invalid url only sets the placeholder; the view's tag is left unchanged.
			imageView.setImageResource(R.drawable.default_img);
			imageView.setBackgroundResource(0);
		}
	}
	
	public static Bitmap getBitmapCache(String url){
		CachedUrlManager urlManager = CachedUrlManager.getDefault(mContext);
		// The entry is found without checking that its file exists; a missing file ends in
		// FileNotFoundException, which is caught, and null is returned.
		CachedUrlItem item = urlManager.findUrlNotCheckExist(url);
		if(item != null && !TextUtils.isEmpty(item.mFileName)){
			InputStream is = null;
			try {  
				is = new FileInputStream(item.mFileName);
				return BitmapLoader.decodeBitmap(is, true);
			} catch (FileNotFoundException e) {  
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 保存图片到本地缓存
	 */
	public static void saveBitmapCache(String url , Bitmap bitmap){
		// Stores the bitmap under the url with BitmapLoader's default cache time.
		BitmapLoader.getInstance(mContext).doCacheIt(url, bitmap, BitmapLoader.DEFAULT_CACHE_TIME);
	}

	/**
	 * Accepts only the file, http and https prefixes, and the match is case-sensitive.
	 */
	private static boolean isValidUrl(String url) {
		return (url != null && (url.startsWith("file://")
				|| url.startsWith("http://") || url.startsWith("https://")));
	}
}
