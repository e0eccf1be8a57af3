/*
 * Stand-in for the AppLovin SDK's AppLovinAd: an ad the SDK received.
 */
package com.applovin.sdk;

public class AppLovinAd
{
	AppLovinAd()
	{
	}
}
