/*
 * Hashes a string to hex SHA-1; the reward callback uses the result as its validation value.
 */
package com.jalreza.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1
{
	private Sha1()
	{
	}

	/**
	 * The SHA-1 of the UTF-8 bytes as 40 lower-case hex digits.
	 */
	public static String generate(final String value) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		final MessageDigest md = MessageDigest.getInstance("SHA-1");
		final byte[] digest = md.digest(value.getBytes("UTF-8"));
		final StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
