/*
 * Stand-in for the AppLovin SDK's AppLovinSdkSettings; the project sets none.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings
{
}
