/*
 * Stand-in for the AdColony SDK's AdColonyException, thrown when the SDK is used wrongly.
 */
package com.jirbo.adcolony;

public class AdColonyException extends RuntimeException
{
	public AdColonyException(final String message)
	{
		super(message);
	}
}
