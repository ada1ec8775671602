package com.dorvonor.mmeeting.util.loader;

/**
 * 缺省Head
 *
 */
public class DefaultHttpHead extends HttpHead {
}
