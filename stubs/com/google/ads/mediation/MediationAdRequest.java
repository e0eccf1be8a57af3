/*
 * Stand-in for the AdMob mediation API's MediationAdRequest: the request handed to a custom
 * event; the custom events here read nothing from it.
 */
package com.google.ads.mediation;

public class MediationAdRequest
{
}
