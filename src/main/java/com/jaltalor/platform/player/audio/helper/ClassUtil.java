/*
 * Reflection helpers that check whether a class can be loaded by name and build instances through
 * public constructors, logging and returning false or null instead of throwing, so callers treat
 * null as not available.
 */
package com.jaltalor.platform.player.audio.helper;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Arrays;

public class ClassUtil {

	public static boolean isClassAvailable(String className) {
		try {
			final Class<?> theClass = Class.forName(className);
			return theClass != null;
		} catch (ClassNotFoundException e) {
			Log.v("JaltalorPlatformTAG", "exist() ClassNotFoundException "+className);
			return false;
		}
	}

	public static <T> T createInstance(Class<?> clazz) {
		Log.v("JaltalorPlatformTAG", "ClassUtil createFromClass() "+clazz);
		try {
			// getConstructor finds only public constructors; a missing one, an abstract class or a
			// throwing constructor all end in the catch and yield null.
			Constructor<?> constructor = clazz.getConstructor();
			constructor.setAccessible(true);
			// The cast is unchecked, so a wrong target type surfaces as a ClassCastException at
			// the caller's assignment, not here.
			return (T) constructor.newInstance();
		} catch (Exception e) {
			Log.d("JaltalorPlatformTAG", "ClassUtil createFromClass() "+clazz+e.getClass().getName());
			return null;
		}
	}

	public static <T> T createInstance(Class<?> clazz, Class[] paramTypes, Object[] params) {
		Log.v("JaltalorPlatformTAG", "ClassUtil createFromClass() "+clazz+"   params "+ Arrays.toString(params));
		try {
			Constructor<?> constructor = clazz.getConstructor(paramTypes);
			constructor.setAccessible(true);
			return (T) constructor.newInstance(params);
		} catch (Exception e) {
			Log.d("JaltalorPlatformTAG", "ClassUtil createFromClass() params "+clazz+e.getClass().getName());
			return null;
		}
	}
}
