/*
 * Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener: a zone's ad became available or
 * not.
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener
{
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
