/*
 * Stand-in for the InMobi SDK's IMErrorCode: why a banner request failed.
 */
package com.inmobi.monetization;

public enum IMErrorCode
{
	/**
	 * Only this code here; the real enum has more, such as NO_FILL.
	 */
	INVALID_REQUEST
}
