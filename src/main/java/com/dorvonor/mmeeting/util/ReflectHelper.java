/*
 * Looks a method up on the target's runtime class and then either reports that it exists or
 * invokes it.
 */
package com.dorvonor.mmeeting.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls public methods by name, including inherited ones. Failures are logged and give false or
 * null; nothing is thrown.
 */
public final class ReflectHelper {

	private static final String TAG = "ReflectHelper";

	private ReflectHelper() {
	}

	/**
	 * Uses the same lookup as callMethod, so true here means callMethod will find the method.
	 */
	public static boolean methodSupported(Object target, String name, Class<?>[] paramTypes) {
		return findMethod(target, name, paramTypes) != null;
	}

	/**
	 * Returns the method's result, or null when the method is missing or fails.
	 */
	public static Object callMethod(Object target, String name, Class<?>[] paramTypes,
			Object[] args) {
		Method method = findMethod(target, name, paramTypes);
		if (method == null) {
			return null;
		}
		try {
			// A void method also gives null here, the same as a failure, so a null result alone
			// does not tell the two apart.
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			LogUtils.w(TAG, name + " failed: " + e.getCause());
		} catch (IllegalAccessException e) {
			LogUtils.w(TAG, name + " not accessible: " + e);
		} catch (IllegalArgumentException e) {
			LogUtils.w(TAG, name + " bad arguments: " + e);
		}
		return null;
	}

	private static Method findMethod(Object target, String name, Class<?>[] paramTypes) {
		if (target == null || name == null) {
			return null;
		}
		try {
			// getMethod needs the declared parameter types exactly, so a subclass or a boxed type
			// finds nothing. A null paramTypes means no parameters.
			return target.getClass().getMethod(name, paramTypes);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}
}
