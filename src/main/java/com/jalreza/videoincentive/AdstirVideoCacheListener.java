package com.jalreza.videoincentive;

// This is a listener that receives the result of AdstirVideoCache.cache.
public interface AdstirVideoCacheListener {

	/*
	 * This event occurs when the video is stored under path.
	 */
	void cacheCompleted(String path);

	/*
	 * This event occurs when the video could not be stored.
	 */
	void cacheFailed(AdstirVideoIncentivizedError error);
}
