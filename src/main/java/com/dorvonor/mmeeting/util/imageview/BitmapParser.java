/*
 * Turns a loader's HTTP response or a local stream into a Bitmap and reports the outcome through
 * onBitmapLoad, which subclasses implement. doParse takes one of two routes. With an HttpResponse,
 * it requires status 200, unwraps gzip when Content-Encoding mentions it, reads all the bytes and
 * decodes them. Without a response, it reads and decodes the stream directly. Decoding is bounded
 * by the size given to setDesiredSize, or by the screen size captured at construction. mBitmapData
 * holds the raw bytes only while a decode is in progress.
 */
package com.dorvonor.mmeeting.util.imageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.dorvonor.mmeeting.util.SaraLog;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.util.loader.UrlLoaderParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/*******************************************************************
 *  解析下载的图片数据
 * 
 *******************************************************************/


public abstract class BitmapParser extends UrlLoaderParser {
	//onBitmapLoad函数返回时，一定要将mBitmapData置为null，否则将占用大量内存
	protected byte[] mBitmapData;
	/**
	 * The target size from setDesiredSize; zero or negative in either value means decoding at
	 * screen size.
	 */
	protected int mDesiredWidth;
	protected int mDesiredHeight;
	/**
	 * Set by cancel and cleared by onPrepare; it is not read in this class, so subclasses must
	 * check it.
	 */
	protected boolean mBeCancel = false;
	
	/**
	 * The screen size in pixels, taken at construction and used as the decode bound when no
	 * desired size is set.
	 */
	private int mMaxWidth;
	private int mMaxHeight;
	
	private final String TAG = "BitmapBaseParser";
	
	BitmapParser(Context context) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		mMaxWidth = dm.widthPixels;
		mMaxHeight = dm.heightPixels;
	}
	
	//若width或height参数小于等于0,表示解码完整图片，否则表示缩略图
	public void setDesiredSize(int width, int height) {
		mDesiredWidth = width;
		mDesiredHeight = height;
	}
	
	protected byte[] getBitmapData() {
		return mBitmapData;
	}
	
	//准备加载时重设取消标志
	public void onPrepare() {
		super.onPrepare();
		
		mBeCancel = false;
	}
	
	public void cancel() {
		super.cancel();
		mBeCancel = true;
	}
	
	public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
		String reason = null;

		if(httpresp != null) {
			StatusLine status = httpresp.getStatusLine();
			// A missing stream, a missing status line or any non-200 status counts as failure; the
			// stream is checked first, so its reason wins.
			if (is == null || status == null || status.getStatusCode() != HttpStatus.SC_OK) {//请求不成功
				if (is == null) {
					// Prefers the error text kept by the base loader and falls back to a fixed
					// message.
					reason = getErrorString();
					if (reason == null || reason.length() == 0) {
						reason = "InputStream is null1";
					}
				}
				else {
					if (status == null) {
						reason = "Http StatusLine is null";
					}
					else {
						reason = "Http Status=" + status.getReasonPhrase();
					}
				}
					
				onBitmapLoad(null, reason, false);
				SaraLog.w(TAG, "doParse fail,ur=" + url + ",reason=" + reason);
			}
			else {//请求成功
				Header header = httpresp.getFirstHeader("Content-Encoding");
				String encodetype;
				if(header != null) {
					encodetype = header.getValue();
				} else {
					encodetype = "";
				}
				header = httpresp.getFirstHeader("Content-Type");
				// Marks that this method created the GZIP wrapper, so the finally block closes a
				// stream only in that case.
				boolean newis = false;
				
				try{
					// Matches any encoding value that contains "gzip", for example "x-gzip".
					if (encodetype.lastIndexOf("gzip") > -1) {//压缩包，需要解压
						try {
							is = new GZIPInputStream(is);
							newis = true;
							
						} catch (IOException e){
							e.printStackTrace();
							reason = e.getMessage();
						}
					}
					if (reason == null) {//无错误
						try {
							mBitmapData = Utils.getInputStreamBytes(is);
							
							BitmapLoader.Size desiredSize = new BitmapLoader.Size(mDesiredWidth, mDesiredHeight);
							// Example: setDesiredSize(0, 200) has one value at or below zero, so
							// the decode is bounded by the full screen, such as 1080x1920.
							if (mDesiredWidth <= 0 || mDesiredHeight <= 0) {
								desiredSize.width = mMaxWidth;
								desiredSize.height = mMaxHeight;
							}
							Bitmap bitmap = BitmapLoader.decodeBitmap(mBitmapData, desiredSize, null, false);
							if(bitmap == null) {
								reason = "decode1 fail";
								// Logs the response headers so a decode failure can be traced to
								// the content served.
								SaraLog.h(TAG, "RespHeader1", httpresp.getAllHeaders());
							}
							
							onBitmapLoad(bitmap, reason, false);
							
						} catch (Exception e) {
							reason = e.getMessage();
							onBitmapLoad(null, reason, false);
						} catch (Error e){
							reason = e.getMessage();
							onBitmapLoad(null, reason, false);
						}
					} else {
						onBitmapLoad(null, reason, false);
					}
				} finally {
					if (newis){
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Drops the byte array even if onBitmapLoad threw, as the field comment
					// requires.
					mBitmapData = null;
				}
			}
		} else if (is == null) {
			reason = getErrorString();
			if (reason == null || reason.length() == 0) {
				reason = "InputStream2 is null";
			}
			
			onBitmapLoad(null, reason, false);
		} else {
			// Unlike the HTTP route, exceptions from reading or decoding here are not caught and
			// reach the caller.
			mBitmapData = Utils.getInputStreamBytes(is);
			
			BitmapLoader.Size desiredSize = new BitmapLoader.Size(mDesiredWidth, mDesiredHeight);
			if (mDesiredWidth <= 0 || mDesiredHeight <= 0) {
				desiredSize.width = mMaxWidth;
				desiredSize.height = mMaxHeight;
			}
			Bitmap bitmap = BitmapLoader.decodeBitmap(mBitmapData, desiredSize, null, true);
			if(bitmap == null) {
				reason = "decode2 fail";
			}
			// Here the bytes are cleared before the callback rather than after it.
			mBitmapData = null;
			
			onBitmapLoad(bitmap, reason, true);
		}
	}
	
	/**
	 * A null bitmap means failure, with reason explaining why; bLocal is true only for the route
	 * without an HttpResponse.
	 */
	public abstract void onBitmapLoad(Bitmap bitmap, String reason, boolean bLocal);
}
