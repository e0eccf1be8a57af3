/*
 * Holds three endpoint sets, indexed by PRODUCTION, STAGE and TEST, each mapping EndPointType to a
 * URL; change returns one of them.
 */
package com.jalreza.videoreward;

import com.jalreza.common.Log;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.interstitial.EndPointType;

import java.util.ArrayList;

public class EndPoint extends EndPointBase {
	public static final int PRODUCTION = 0;
	public static final int STAGE = 1;
	public static final int TEST = 2;
	
	/**
	 * Names the list type so that the double-brace initializer below can subclass it.
	 */
	public static class EndPoints extends ArrayList<EndPoint> {
	}
	
	/**
	 * An out-of-range index such as 5 or -1 makes get throw IndexOutOfBoundsException. That
	 * exception is logged and the production set is returned.
	 */
	public static EndPoint change(int endPointNo) {
		try {
			return endPoints.get(endPointNo);
		} catch (IndexOutOfBoundsException e) {
			Log.d(e);
		}
		return endPoints.get(PRODUCTION);
	}
	
	/**
	 * add(index, element) is called with 0, 1 and 2 in that order, so the constants must stay
	 * consecutive from zero. Adding a set at an index greater than the current size would throw
	 * while the class is being initialized.
	 */
	private static final EndPoints endPoints = new EndPoints() {{
		add(PRODUCTION, new EndPoint() {{
			put(EndPointType.AD, "http://api.vendor.example/video/reward/dist");
			put(EndPointType.INIT, "http://api.vendor.example/video/reward/bs");
			put(EndPointType.INCENTIVE, "http://track.vendor.example/video/reward/fin");
			put(EndPointType.TRANSITION, "http://track.vendor.example/video/reward/clk");
			put(EndPointType.IMPRESSION, "http://track.vendor.example/video/reward/play");
		}});
		add(STAGE, new EndPoint() {{
			put(EndPointType.AD, "http://stage02-api.vendor.example/video/reward/dist");
			put(EndPointType.INIT, "http://stage02-api.vendor.example/video/reward/bs");
			put(EndPointType.INCENTIVE, "http://test.vendor.example/imp.gif");
			put(EndPointType.TRANSITION, "http://test.vendor.example/imp.gif");
			put(EndPointType.IMPRESSION, "http://test.vendor.example/imp.gif");
		}});
		add(TEST, new EndPoint() {{
			put(EndPointType.AD, "http://test.vendor.example/test/video_reward/sample_we.php2");
			put(EndPointType.INIT, "http://test.vendor.example/test/video_reward/sample_init.php2");
			put(EndPointType.INCENTIVE, "http://stage-track.vendor.example/video/reward/fin");
			put(EndPointType.TRANSITION, "http://stage-track.vendor.example/video/reward/clk");
			put(EndPointType.IMPRESSION, "http://stage-track.vendor.example/video/reward/play");
		}});
	}};
}
