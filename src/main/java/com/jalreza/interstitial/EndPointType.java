/*
 * Kinds of endpoint that each environment table maps to a URL.
 */
package com.jalreza.interstitial;

public enum EndPointType { AD, INIT, INCENTIVE, TRANSITION, IMPRESSION }
