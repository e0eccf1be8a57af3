/*
 * Values passed to AdstirVideoCacheListener.cacheFailed that tell internal failures from network
 * failures.
 */
package com.jalreza.videoincentive;

// This enum denotes why a video could not be fetched or started.
public enum AdstirVideoIncentivizedError {
	INTERNAL_ERROR, NETWORK_ERROR
}
