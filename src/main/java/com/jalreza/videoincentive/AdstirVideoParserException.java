/*
 * Checked exception with the fixed message "Invalid video response." and no cause.
 */
package com.jalreza.videoincentive;

// This exception is thrown when a video response can not be played.
public class AdstirVideoParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdstirVideoParserException() {
		super("Invalid video response.");
	}
}
