/*
 * ArrayList of media events that can point each held event back to itself through updateBelongs,
 * like AdstirCardEventList.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;

// This class denotes the tracking events of the video.
public class AdstirMediaEventList extends ArrayList<AdstirMediaEvent> {

	private static final long serialVersionUID = 1L;

	// set this list as the one each of its events belongs to
	public void updateBelongs() {
		for (AdstirMediaEvent event : this) {
			event.setBelongs(this);
		}
	}
}
