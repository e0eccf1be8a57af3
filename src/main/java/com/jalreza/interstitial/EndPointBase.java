/*
 * Map type from each EndPointType to the URL used for it.
 */
package com.jalreza.interstitial;

import java.util.HashMap;

public class EndPointBase extends HashMap<EndPointType, String> {};
