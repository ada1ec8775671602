package net.solradex.analytics.android;

// Don't modify this file!
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
