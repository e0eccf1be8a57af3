/*
 * Holds three fixed tables, one per environment, that each map every EndPointType to a URL, and
 * hands one out by environment index. The constants PRODUCTION, STAGE and TEST equal each table's
 * position in the list. change() looks a table up by that position and falls back to the
 * production table when the index is out of range. It returns the shared map itself, so a caller's
 * edits are seen by later lookups.
 */
package com.jalreza.interstitial;

import com.jalreza.common.Log;

import java.util.ArrayList;

public class EndPoint extends EndPointBase {
	public static final int PRODUCTION = 0;
	public static final int STAGE = 1;
	public static final int TEST = 2;
	
	public static class EndPoints extends ArrayList<EndPoint> {}
	
	private static final EndPoints endPoints = new EndPoints() {
		{
			// add(index, element) needs the index to be at most the current size, so the tables
			// must be added in the order 0, 1, 2 to line up with the constants.
			add(PRODUCTION, new EndPoint() {
				{
					put(EndPointType.AD, "http://ad.vendor.example/video/instl/dist");
					put(EndPointType.INIT, "http://ad.vendor.example/video/instl/init");
					put(EndPointType.INCENTIVE, "http://tr.vendor.example/video/reward/fin");
					put(EndPointType.TRANSITION, "http://tr.vendor.example/video/reward/clk");
					put(EndPointType.IMPRESSION, "http://tr.vendor.example/video/reward/play");
				}
			});
			add(STAGE, new EndPoint() {
				{
					put(EndPointType.AD, "http://stage02-ad.vendor.example/video/instl/dist");
					put(EndPointType.INIT, "http://stage02-ad.vendor.example/video/instl/init");
					put(EndPointType.INCENTIVE, "http://test.vendor.example/imp.gif");
					put(EndPointType.TRANSITION, "http://test.vendor.example/imp.gif");
					put(EndPointType.IMPRESSION, "http://test.vendor.example/imp.gif");
				}
			});
			add(TEST, new EndPoint() {
				{
					put(EndPointType.AD, "http://test.vendor.example/test/video_reward/dev_we.php2");
					put(EndPointType.INIT, "http://test.vendor.example/test/video_reward/dev_init.php2");
					put(EndPointType.INCENTIVE, "http://stage-tr.vendor.example/video/instl/fin");
					put(EndPointType.TRANSITION, "http://stage-tr.vendor.example/video/instl/clk");
					put(EndPointType.IMPRESSION, "http://stage-tr.vendor.example/video/instl/play");
				}
			});
		}
	};

	private static EndPoints endPoints_;
	
	public static EndPoint change(final int pattern) {
		if (endPoints_ == null) {
			endPoints_ = endPoints;
		}
		
		EndPoint endpoint;
		
		try {
			endpoint = endPoints_.get(pattern);
		} catch (IndexOutOfBoundsException e) {
			Log.d(e);
			endpoint = endPoints_.get(PRODUCTION);
		}
		
		return endpoint;
	}
}
