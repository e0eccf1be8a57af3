/*
 * Builds a vertical layout with a mediated banner and an icon ad for the same media id, then sets
 * up and loads an HTML interstitial for spot 1. The banner and the icon only start loading once
 * the window shows them. The interstitial is initialised with its spot list before it is
 * constructed. Its listener calls show() from onLoad, so the ad opens as soon as a load succeeds.
 * Every callback is printed, and the icon's latest result is also kept in iconResult so that
 * RunExample can poll it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.jalreza.AdstirView;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.icon.IconView;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialException;
import com.jalreza.interstitial.AdstirInterstitialListener;

/**
 * An app's screen: a banner and an icon ad in its layout, and an HTML interstitial that is shown
 * as soon as it has loaded. Each listener callback is printed.
 */
public class ExampleActivity extends Activity {
	static final String MEDIA = "MEDIA-example";

	AdstirView banner;
	AdstirInterstitial interstitial;
	/**
	 * Written by the icon listener and polled by RunExample; it stays null until the icon's first
	 * result arrives.
	 */
	volatile String iconResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// Spot 1 of MEDIA; the banner asks for its settings only after its window becomes visible.
		banner = new AdstirView(this, MEDIA, 1);
		layout.addView(banner);

		IconView icon = new IconView(this, MEDIA, 1, 4);
		icon.setListener(new AdListener() {
			public void onReceived(BaseAdView view) { print("onReceived"); }
			public void onFailed(BaseAdView view) { print("onFailed"); }
			public void onError(BaseAdView view, AdErrorCode code) { print("onError " + code); }
			private void print(String result) { iconResult = result; System.out.println("icon: " + result); }
		});
		layout.addView(icon);
		setContentView(layout);

		AdstirInterstitial.init(this, MEDIA, new int[] { 1 });
		// If the constructor throws, no listener is set and nothing is loaded; the banner and the
		// icon keep running.
		try {
			interstitial = new AdstirInterstitial(this, MEDIA, 1);
		} catch (AdstirInterstitialException e) {
			System.out.println("interstitial: " + e.getMessage());
			return;
		}
		interstitial.setAdstirInterstitialListener(new AdstirInterstitialListener() {
			// show() is called straight from onLoad, so the ad activity starts as soon as the ad
			// is ready; RunExample watches for that start.
			public void onLoad(int spotNo) { System.out.println("interstitial: onLoad " + spotNo); interstitial.show(); }
			public void onFailed(int spotNo) { System.out.println("interstitial: onFailed " + spotNo); }
			public void onClose(int spotNo) { System.out.println("interstitial: onClose " + spotNo); }
			public void onStart(int spotNo) { System.out.println("interstitial: onStart " + spotNo); }
			public void onStartFailed(int spotNo) { System.out.println("interstitial: onStartFailed " + spotNo); }
			public void onFinished(int spotNo) { System.out.println("interstitial: onFinished " + spotNo); }
		});
		interstitial.load();
	}
}
