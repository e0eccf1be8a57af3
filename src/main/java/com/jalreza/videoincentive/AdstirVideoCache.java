/*
 * Downloads a video on a new thread into the app cache directory, naming the file by the SHA-1 of
 * its URL, and posts the path or an error back through a Handler. The listener is one static field
 * that each cache call overwrites, so a still-running earlier download reports to whichever
 * listener was set last. deleteFile, isCached and deleteAll find files by the same naming scheme.
 */
package com.jalreza.videoincentive;

import android.content.Context;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.common.Sha1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

// This class cache the videos.
public class AdstirVideoCache {

	private final static String cacheDirName = "adstir_video_insentive_cache";

	private static AdstirVideoCacheListener adstirVideoCacheListener;
	/**
	 * Created when the class loads. Results are posted through it, so listener calls run on the
	 * thread whose looper it is bound to, not on the download thread.
	 */
	private static Handler handler = new Handler();

	public static AdstirVideoCacheListener getAdstirVideoCacheListener() {
		return adstirVideoCacheListener;
	}

	public static void setAdstirVideoCacheListener(AdstirVideoCacheListener adstirVideoCacheListener) {
		AdstirVideoCache.adstirVideoCacheListener = adstirVideoCacheListener;
	}

	// if the cache is already done before, just return the cached path.
	public static void cache(final Context context, final String mediaUrl,
			AdstirVideoCacheListener adstirVideoCacheListener) {
		AdstirVideoCache.setAdstirVideoCacheListener(adstirVideoCacheListener);

		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream is = null;
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				URL url = null;
				File file = null;
				File complete = null;

				try {
					// For example, a URL hashes to name H. The download writes H.tmp, and only a
					// complete copy is renamed to H, which is why the existence check below treats
					// H as finished.
					String filename = AdstirVideoCache.getFilename(mediaUrl);
					String tmpFilename = filename + ".tmp";
					File cacheDir = AdstirVideoCache.getCachePath(context);

					try {
						file = new File(cacheDir, tmpFilename);
						Log.d("file:" + cacheDir.toString());

						// A leftover .tmp file from an earlier attempt is discarded before
						// starting over.
						if (file.exists()) {
							file.delete();
						}

						File cachedfile = new File(cacheDir, filename);
						Log.d("file:" + cachedfile.toString());
						// A cache hit skips the network and still reports success through the
						// handler.
						if (cachedfile.exists()) {
							sendSuccess(cachedfile.toString());
							return;
						}

						url = new URL(mediaUrl);
					} catch (Exception e) {
						Log.e(e);
						sendFailure(AdstirVideoIncentivizedError.INTERNAL_ERROR);
						return;
					}

					try {
						is = url.openStream();
						bis = new BufferedInputStream(is);
					} catch (IOException e) {
						Log.e(e);
						sendFailure(AdstirVideoIncentivizedError.NETWORK_ERROR);
						return;
					}

					fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);

					// Copies in 256-byte chunks until read returns -1 at the end of the stream.
					int len;
					byte[] buf = new byte[256];
					while ((len = bis.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					bos.flush();

					complete = new File(cacheDir, filename);
					file.renameTo(complete);
				} catch (Exception e) {
					Log.e(e);
					try {
						if (file != null && file.exists()) {
							file.delete();
						}
					} catch (Exception e1) {
						Log.e(e1);
					}
					sendFailure(AdstirVideoIncentivizedError.INTERNAL_ERROR);
					return;
				} finally {
					// The streams are closed in turn, and the first close that throws is logged
					// and skips the rest.
					try {
						if (is != null) {
							is.close();
							is = null;
						}
						if (bis != null) {
							bis.close();
							bis = null;
						}
						if (fos != null) {
							fos.close();
							fos = null;
						}
						if (bos != null) {
							bos.close();
							bos = null;
						}
					} catch (Exception e) {
						Log.e(e);
					}
				}
				// Reached only after a full copy, once the streams are closed.
				sendSuccess(complete.getAbsolutePath());
			}
		}).start();
	}

	private static void sendFailure(final AdstirVideoIncentivizedError error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adstirVideoCacheListener != null) {
					adstirVideoCacheListener.cacheFailed(error);
				}
			}
		});
	}

	private static void sendSuccess(final String path) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adstirVideoCacheListener != null) {
					adstirVideoCacheListener.cacheCompleted(path);
				}
			}
		});
	}

	protected static String getFilename(String mediaUrl) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		return Sha1.generate(mediaUrl);
	}

	protected static File getCachePath(Context context) {
		File cacheDir = null;
		cacheDir = context.getCacheDir();
		// Falls back to the external cache when getCacheDir returns null.
		if (cacheDir == null) {
			cacheDir = context.getExternalCacheDir();
		}
		Log.d("cachePath:" + cacheDir.toString());

		String cachePath = cacheDir.getAbsolutePath() + "/" + cacheDirName;
		Log.d("cachePath:" + cachePath);

		File path = new File(cachePath);
		// The mkdir result is not checked, and an existing directory is fine.
		path.mkdir();
		return path;
	}

	public static boolean deleteAll(Context context) {
		int success = 0;
		File[] files = AdstirVideoCache.getCachePath(context).listFiles();
		int len = files.length;
		for (int i = 0; i < len; i++) {
			if (files[i].delete()) {
				success++;
			}
		}
		// An empty directory gives 0 of 0 deleted, so the method returns true.
		return (success == len) ? true : false;
	}

	/**
	 * Any exception, such as one from hashing, returns false instead of propagating.
	 */
	protected static boolean deleteFile(Context context, String mediaUrl) {
		try {
			File cacheDir = AdstirVideoCache.getCachePath(context);
			File file = new File(cacheDir, AdstirVideoCache.getFilename(mediaUrl));
			return file.delete();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same name as cache, so true means a renamed, completed download exists. Errors give
	 * false.
	 */
	public static boolean isCached(Context context, String mediaUrl) {
		try {
			File cacheDir = AdstirVideoCache.getCachePath(context);
			File file = new File(cacheDir, AdstirVideoCache.getFilename(mediaUrl));
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}

}
