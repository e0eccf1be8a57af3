/*
 * ArrayList of card events that can point each held event back to itself through updateBelongs.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;

// This class denotes the tracking events of the companion card.
public class AdstirCardEventList extends ArrayList<AdstirCardEvent> {

	private static final long serialVersionUID = 1L;

	// set this list as the one each of its events belongs to
	public void updateBelongs() {
		for (AdstirCardEvent event : this) {
			event.setBelongs(this);
		}
	}
}
