/*
 * Loads mediation adapter classes by name through reflection. getAdapter builds a fresh instance
 * with the public no-argument constructor and keeps it only if setType accepts the given type.
 * runStaticMethod and isAllowedAdapter call public static methods on the named class. Every
 * reflection failure is logged and turned into null, no action or false, so callers never see an
 * exception.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterFactory {
	private static HashMap<String, AdapterBase> instances = new HashMap<String, AdapterBase>();

	public static AdapterBase getAdapter(String classname, String type) {
		try {
			// An unknown class name throws here rather than returning null, so it ends in the
			// catch and yields null.
			Class<AdapterBase> clas = (Class<AdapterBase>) Class.forName(classname);
			if (clas == null)
				return null;
			Constructor<AdapterBase> cons = clas.getConstructor();
			AdapterBase instance = cons.newInstance();
			
			if (instance.setType(type)) {
				return instance;
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	public static void runStaticMethod(String className, String methodName, Activity activity, ArrayList<AdstirInterstitialConfig> list, String type, String mediaUserId) {
		try {
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getMethod(methodName, Activity.class, ArrayList.class, String.class, String.class);
			// The static user id is set before the call, so it stays set even if the invocation
			// then fails.
			AdapterBase.mediaUserId = mediaUserId;
			method.invoke(null, activity, list, type, mediaUserId);
		} catch (NoSuchMethodException e) {
			Log.e(e);
		} catch (Exception e) {
			Log.e(e);
		}
	}
		
	public static boolean isAllowedAdapter(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getMethod("isAllowedAdapter");
			// A missing method, or a null result that fails unboxing, is logged and reported as
			// false.
			return (Boolean)method.invoke(null);
		} catch (NoSuchMethodException e) {
			Log.d(e);
		} catch (Exception e) {
			Log.d(e);
		}
		return false;
	}
}
