/*
 * Single callback interface with one no-argument method, onAppStatusUpdate.
 */
package com.dorvonor.mmeeting.util;

public interface AppStatusUpdateListener {
	public void onAppStatusUpdate();
}
