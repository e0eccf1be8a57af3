/*
 * Fetches the advertising ID on a background thread and hands it, AES-encrypted and URL-safe
 * Base64 encoded, to a listener. getGooglePlayId starts a thread running GooglePlayIdRunnable,
 * which first checks that the advertising client class can be loaded and then reads the ID through
 * the adapter. The ID goes to a wrapping listener that calls encodeAES before the caller's
 * callback. The callback runs on that worker thread and gets null when the class is missing, the
 * lookup throws, ad tracking is limited or encryption fails.
 */
package com.jalreza.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class GooglePlayId
{
	public static interface GooglePlayIdListenner {
		void returnGooglePlayId(String gid);
	}

	public static void getGooglePlayId(final Context context,
									   final GooglePlayIdListenner callback)
	{
		new Thread(new GooglePlayIdRunnable(context, new GooglePlayIdListenner() {
			@Override
			public void returnGooglePlayId(String gid) {
				callback.returnGooglePlayId(encodeAES(gid));
			}
		})).start();
	}

	private GooglePlayId()
	{
	}

	private static class GooglePlayIdRunnable implements Runnable
	{
		public GooglePlayIdRunnable(final Context context,
									final GooglePlayIdListenner callback)
		{
			this.context = context;
			this.callback = callback;
		}

		public void run()
		{
			String gid = null;

			try {
				// Loading the class by name first means a missing Play services library ends in a
				// logged warning and a null ID, instead of an error when the adapter touches
				// AdvertisingIdClient.
				if(classCheck(GOOGLEID_CLASS)) {
					final GooglePlayIdAdapter adapter =
						GooglePlayIdAdapterImpl.class.getConstructor().newInstance();

					gid = adapter.getId(context);
				}
			} catch (Exception e) {
				Log.e(e);
			}

			// The callback is invoked exactly once, with null on any failure. Its own exceptions
			// are logged so they do not escape the worker thread.
			try {
				callback.returnGooglePlayId(gid);
			} catch (Exception e) {
				Log.e(e);
			}
		}

		private static boolean classCheck(final String name)
		{
			try {
	            if (Class.forName(name) != null) {
	                return true;
	            } else {
	            	Log.w(name + " not found");
	                return false;
	            }
	        } catch (ClassNotFoundException e) {
	        	Log.w(name + " not found");
	            return false;
	        }
		}

		private static final String GOOGLEID_CLASS =
			"com.google.android.gms.ads.identifier.AdvertisingIdClient";

		private final Context context;
		private final GooglePlayIdListenner callback;
	}

	private static abstract class GooglePlayIdAdapter
	{
		public abstract String getId(Context context);
	}

	private static class GooglePlayIdAdapterImpl extends GooglePlayIdAdapter
	{
		public GooglePlayIdAdapterImpl()
		{
			super();
		}

		@Override
		public String getId(final Context context)
		{
			try {
				Log.d("AdvertisingIdClient.getAdvertisingIdInfo");

				final AdvertisingIdClient.Info info =
					AdvertisingIdClient.getAdvertisingIdInfo(context);

				// If the user has limited ad tracking, no ID is passed on; null flows through to
				// encodeAES, which returns null.
				if (info.isLimitAdTrackingEnabled()) {
					return null;
				}

				return info.getId();
			} catch (Exception e) {
				Log.e(e);
			}

			return null;
		}
	}

	public static String encodeAES(final String gid)
	{
		try	{
			if (gid == null) {
				return null;
			}

			Log.d(gid);

			// The key is the SHA-256 digest of the key string, so it is always 32 bytes (AES-256).
			// The IV bytes must total 16, the AES block size, or init throws and the method
			// returns null.
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			final byte[] digest = md.digest(AES_KEY.getBytes("UTF-8"));
			final Key key = new SecretKeySpec(digest, "AES");
			final AlgorithmParameterSpec iv =
				new IvParameterSpec(AES_IV.getBytes("UTF-8"));
			final byte[] src = gid.getBytes("UTF-8");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, key, iv);

			final byte[] code = cipher.doFinal(src);
			// The URL-safe alphabet uses '-' and '_' in place of '+' and '/'.
			final String b64str = Base64.encodeBytes(code, Base64.URL_SAFE);

			Log.d(b64str);

			return b64str;
		} catch (Exception e) {
			Log.e(e);
		}

		return null;
	}

	private static final String AES_KEY = "Nar6FWee";
	private static final String AES_IV  = "5GUNjveGqIy7x5JW";
}
