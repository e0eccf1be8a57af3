/*
 * Quartiles, midpoint and PROGRESS fire by position; START, COMPLETED, PAUSE and RESUME fire by
 * lifecycle.
 */
package com.jalreza.videoincentive;

// This enum denotes the tracking events of the video.
public enum MediaTrackEvent {
	START, FIRST_QUARTILE, MID_POINT, THIRD_QUARTILE, COMPLETED, MUTED, UNMUTED, PAUSE, RESUME, PROGRESS
}
