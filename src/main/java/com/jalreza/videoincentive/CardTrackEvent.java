/*
 * CLICK fires on a video tap, CREATIVE_VIEW when the companion is added.
 */
package com.jalreza.videoincentive;

// This enum denotes the tracking events of the companion card.
public enum CardTrackEvent {
	CLICK, CREATIVE_VIEW
}
