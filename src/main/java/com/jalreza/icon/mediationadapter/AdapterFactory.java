/*
 * Creates icon mediation adapters by reflection. The med JSON's class value is prefixed with the
 * adapter package, the class is loaded and checked to extend AdapterBase and to have a public
 * JSONObject constructor, and it is then built with the same JSON. Any failure is logged and
 * yields null, which IconView treats as having no adapter.
 */
package com.jalreza.icon.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class AdapterFactory {
	public static AdapterBase getAdapter(JSONObject med) {
		try {
			String class_name = med.getString("class");
			return getAdapter("com.jalreza.icon.mediationadapter." + class_name, med);
		} catch (Exception e) {
			Log.e(e);
		}
		return null;
	}

	public static AdapterBase getAdapter(String class_name, JSONObject med) {
		try {
			Class<AdapterBase> clas = getClass(class_name);
			if (clas != null) {
				Constructor<AdapterBase> cons = clas
						.getConstructor(JSONObject.class);
				AdapterBase instance = cons.newInstance(med);
				return instance;
			}
		} catch (Exception e) {
			Log.e(e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Class<AdapterBase> getClass(String class_name) {
		try {
			Class<?> c = Class.forName(class_name);
			// Adapterにキャスト可能か
			if (!AdapterBase.class.isAssignableFrom(c)) {
				return null;
			}
			// コンストラクタ呼び出し可能か
			Constructor<?> cons = c.getConstructor(JSONObject.class);
			if (cons != null) {
				return (Class<AdapterBase>) c;
			}
		} catch (Exception e) {
			Log.i(e);
		}
		return null;
	}
}
