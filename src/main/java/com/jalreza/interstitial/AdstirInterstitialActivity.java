/*
 * Shows an interstitial as a full-screen, title-less activity whose whole view tree is built in
 * onCreate from anonymous view subclasses with instance initializers. A dimmed root frame centers
 * a vertical panel. The panel holds a close button, a gap and a scroll view. Inside the scroll
 * view are an AdstirMraidView slot sized from intent extras, a spacer, a fixed-size IconView slot
 * and a trailing spacer. Each ad slot places a spinner beneath its ad view. Media strings, spot
 * numbers and web view sizes arrive only through the launching intent's extras, and the close
 * button simply finishes the activity.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.icon.IconView;
import com.jalreza.webview.AdstirMraidView;

/**
 * Keeps no instance fields; all per-launch state lives in onCreate locals that the nested
 * anonymous views capture.
 */
public class AdstirInterstitialActivity extends Activity {

    /**
     * Black at alpha 160 out of 255, used as the root frame's full-screen background behind the
     * centered panel.
     */
    private static final int ACTIVITY_BACK = Color.argb(160, 0, 0, 0);

    /**
     * Opaque light gray that the icon slot's inner frame takes on once the icon reports any
     * outcome, covering the spinner drawn beneath it.
     */
    private static final int WINDOW_BACK = Color.argb(255, 243, 243, 243);

    /**
     * Height in dp of the gap between the close button and the scroll view; at density 2.0 this
     * becomes 16 px.
     */
    private static final int XSPACE = 8;

    /**
     * Height in dp of each spacer above and below the icon slot.
     */
    private static final int ICONSPACE = 16;

    /**
     * Icon slot width in dp, and also the minimum scroll view width when the intent's web view
     * width is smaller.
     */
    private static final int ICONWIDTH = 320;

    /**
     * Icon slot height in dp; with ICONWIDTH the slot is 640 by 160 px at density 2.0.
     */
    private static final int ICONHEIGHT = 80;

    /**
     * Encoded image bytes for the panel background; onCreate decodes them and builds a
     * NinePatchDrawable from the chunk carried by the decoded bitmap.
     */
    private static final byte[] imgBack2Byte = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 20, 0, 0, 0, 20, 8, 6, 0, 0, 0, -115, -119, 29, 13, 0, 0, 0, 84, 110, 112, 84, 99, 0, 2, 2, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 11, 0, 0, 0, 9, 0, 0, 0, 11, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, -1, -13, -13, -13, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, -59, 28, -114, 103, 0, 0, 0, -35, 73, 68, 65, 84, 56, -53, -83, -107, -79, 85, -61, 64, 16, 68, -25, 95, 64, 116, -41, 0, 17, -44, -96, 58, 84, 3, 106, 0, -41, -96, 26, 80, 3, -72, 6, -43, -95, 26, 112, -92, 6, -92, 4, -110, 33, -79, -34, -109, -79, -64, -128, 118, -14, -5, 111, 110, 118, -33, 44, -6, 70, -13, 60, 63, -39, -82, -127, -54, -10, -67, 36, 1, -93, -19, 1, -24, 115, -50, -57, -83, 119, 108, -127, 36, -75, -74, 31, -12, -125, -128, -109, -92, -10, 43, -8, 2, 56, 77, -45, -117, -92, 103, -3, 77, 93, 41, -27, 112, 5, -4, 39, -20, 10, -54, 42, -81, 87, -19, 16, -48, -28, -100, -113, 11, -16, -19, 86, 102, -65, 0, -98, 114, -50, -113, 68, -72, 91, -69, 76, -74, 107, 5, -55, 118, -99, -128, 42, 10, 8, 84, 76, -45, -12, 46, -23, 46, -120, -7, -111, 20, -84, 4, -116, -127, 95, 30, -109, -19, 33, 112, 40, 67, 2, -6, 64, -121, 125, -8, 98, 47, 67, 105, 3, 12, -74, -110, -108, 36, -23, 92, 65, -35, 14, 88, -73, -44, 88, 120, 125, 93, -20, 97, 41, -27, 0, 52, -25, -14, -68, -103, 25, -48, -84, 97, -101, -115, -67, -9, 4, 124, 2, 4, 115, 117, 99, 35, -26, -122, -97, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    /**
     * Encoded image bytes for the close button, decoded on every onCreate into the 40 dp
     * ImageView.
     */
    private static final byte[] imgXByte = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 100, 0, 0, 0, 100, 4, 3, 0, 0, 0, -126, -52, -120, 103, 0, 0, 0, 3, 115, 66, 73, 84, 8, 8, 8, -37, -31, 79, -32, 0, 0, 0, 9, 112, 72, 89, 115, 0, 0, 2, 79, 0, 0, 2, 79, 1, -9, -111, 56, -112, 0, 0, 0, 25, 116, 69, 88, 116, 83, 111, 102, 116, 119, 97, 114, 101, 0, 119, 119, 119, 46, 105, 110, 107, 115, 99, 97, 112, 101, 46, 111, 114, 103, -101, -18, 60, 26, 0, 0, 0, 24, 80, 76, 84, 69, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 92, 98, 65, -67, 0, 0, 0, 7, 116, 82, 78, 83, 0, 15, 48, 55, -56, -16, -13, -57, 91, -91, -16, 0, 0, 1, 3, 73, 68, 65, 84, 88, -61, -19, -42, 49, 22, -126, 48, 12, 6, 96, -108, 11, 56, 112, 0, 23, 119, -106, 30, -128, -55, -35, 14, 28, -63, 11, 40, -71, -66, 34, 74, 73, 120, -76, -55, -1, -98, -125, -66, 100, -52, 75, -3, -92, -108, 52, 85, -27, -31, -31, -31, -15, 95, -79, 59, -54, -52, -2, 80, 88, -46, 68, -103, 9, 93, 1, 57, -33, 91, -98, -87, -5, 91, -98, 105, -120, 4, 19, -120, -70, 60, 66, -60, -103, -70, 39, -54, 50, 79, 68, 48, 97, -52, 116, 121, -124, 51, 35, -110, 101, 94, 8, 99, -62, -108, -39, 102, 78, 83, 65, 98, 38, -124, -24, -78, -71, -28, 83, 17, 5, 34, 55, 126, -11, -80, -87, 100, -11, 19, 101, 70, -127, -120, 34, 13, 34, -86, 84, 8, 43, -45, 33, -84, 78, -119, 44, 10, -75, -56, -126, 81, 35, 51, 51, 92, -75, 72, 98, -12, -56, -52, -24, 17, -50, -24, 16, -58, 68, 101, 99, 74, -116, 22, 89, 48, 81, -35, -1, -22, -9, 6, 15, -19, 55, -105, -40, -1, 24, -16, -8, -10, 77, 6, 94, -91, -3, -64, 0, -57, -46, 126, -8, -127, 79, -52, -2, 33, 3, -19, -62, -34, -108, -128, -42, 103, 111, -80, 64, 27, -73, 95, 22, -64, -107, 4, 92, 124, -64, -11, 10, 92, -30, -64, -88, -128, 12, 36, -64, -40, -125, 12, 87, -64, 8, -121, 12, -118, 30, 30, 30, 30, -65, 22, 15, -115, 39, 24, 42, 99, 85, -75, -3, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    /**
     * Declared final so subclasses cannot replace the layout; the whole tree is built in one pass,
     * and nothing is read back from savedInstanceState here.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bitmap backBitmap = BitmapFactory.decodeByteArray( //
                imgBack2Byte, 0, imgBack2Byte.length);
        // The nine-patch chunk from the decoded bitmap lets the panel background stretch to fit
        // whatever size its children need; an empty Rect is passed as padding, so all four padding
        // values are zero.
        final NinePatchDrawable bg = new NinePatchDrawable(getResources(), backBitmap,
                backBitmap.getNinePatchChunk(), new Rect(), null);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, and Android throws if a feature
        // is requested after content is set, so the title is removed before the layout is
        // installed below.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // Every size below is converted from dp to pixels with these metrics as dp times density,
        // then truncated by the int casts.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Inside the anonymous view classes, this refers to the view, so the activity is kept
        // under its own name for constructing views and for calling finish().
        final Activity activity = this;

        // A missing string extra comes back null and a missing int extra as 0, and nothing here
        // checks them, so a launch without widthWv and heightWv yields a zero-sized web view slot.
        final String mediaWv = getIntent().getStringExtra("mediaWv");
        final int spotWv = getIntent().getIntExtra("spotWv", 0);
        final int widthWv = getIntent().getIntExtra("widthWv", 0);
        final int heightWv = getIntent().getIntExtra("heightWv", 0);
        final String mediaIcon = getIntent().getStringExtra("mediaIcon");
        final int spotIcon = getIntent().getIntExtra("spotIcon", 0);

        // The root frame fills the window and carries the dim background; the panel it holds wraps
        // its content and is centered.
        setContentView(new FrameLayout(this) {
            {
                setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setBackgroundColor(ACTIVITY_BACK);
                addView(new LinearLayout(activity) {
                    {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( //
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER;
                        setLayoutParams(lp);
                        setOrientation(LinearLayout.VERTICAL);
                        setBackgroundDrawable(bg);
                        // Close button, added first so it sits above the scroll view in the
                        // vertical panel.
                        addView(new ImageView(activity) {
                            {
                                // A 40 dp square, for example 120 by 120 px at density 3.0.
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( //
                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics), //
                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics));
                                lp.gravity = Gravity.LEFT | Gravity.TOP;
                                setLayoutParams(lp);
                                setImageBitmap(BitmapFactory.decodeByteArray(imgXByte, 0, imgXByte.length));
                                setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // Closes the interstitial without setting any result.
                                        activity.finish();
                                    }

                                });
                            }
                        });
                        addView(new View(activity) {
                            {
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( //
                                        LayoutParams.MATCH_PARENT, //
                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XSPACE, metrics));
                                setLayoutParams(lp);
                            }
                        });
                        // Width is the larger of ICONWIDTH and widthWv, in dp, so both slots fit
                        // across: widthWv 300 gives 320 dp, while widthWv 468 gives 468 dp.
                        addView(new ScrollView(activity) {
                            {
                                setLayoutParams(new FrameLayout.LayoutParams( //
                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICONWIDTH > widthWv ? ICONWIDTH
                                                : widthWv, metrics), //
                                        LayoutParams.MATCH_PARENT));
                                // A ScrollView accepts only one direct child, so every slot and
                                // spacer goes into this vertical LinearLayout, which scrolls when
                                // its content is taller than the space available.
                                addView(new LinearLayout(activity) {
                                    {
                                        setLayoutParams(new FrameLayout.LayoutParams( //
                                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                        setOrientation(LinearLayout.VERTICAL);
                                        // Web view slot sized exactly widthWv by heightWv dp; at
                                        // density 2.0, a 300 by 250 slot becomes 600 by 500 px.
                                        addView(new FrameLayout(activity) {
                                            {
                                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( //
                                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthWv, metrics), //
                                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightWv, metrics));
                                                lp.gravity = Gravity.CENTER;
                                                setLayoutParams(lp);
                                                // Added before the ad view; FrameLayout draws later
                                                // children on top, so the spinner lies beneath it.
                                                addView(new ProgressBar(activity, null, android.R.attr.progressBarStyle) {
                                                    {
                                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( //
                                                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                                        lp.gravity = Gravity.CENTER;
                                                        setLayoutParams(lp);
                                                    }
                                                });
                                                // Built from the intent's media string, spot and
                                                // size, together with the library's NO_INTERVAL
                                                // constant.
                                                AdstirMraidView wv = new AdstirMraidView(activity, mediaWv, spotWv, new AdstirMraidView.AdSize(widthWv, heightWv), AdstirMraidView.NO_INTERVAL);
                                                wv.setLayoutParams(new LinearLayout.LayoutParams( //
                                                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                                addView(wv);
                                            }
                                        });
                                        // Gap of ICONSPACE dp between the web view slot and the
                                        // icon slot.
                                        addView(new View(activity) {
                                            {
                                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( //
                                                        LayoutParams.MATCH_PARENT, //
                                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICONSPACE, metrics));
                                                setLayoutParams(lp);
                                            }
                                        });
                                        addView(new FrameLayout(activity) {
                                            {
                                                setLayoutParams(new LinearLayout.LayoutParams( //
                                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICONWIDTH, metrics), //
                                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICONHEIGHT, metrics)));

                                                // Spinner shown beneath the icon's frame until that
                                                // frame gets an opaque background.
                                                addView(new ProgressBar(activity, null, android.R.attr.progressBarStyle) {
                                                    {
                                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( //
                                                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                                        lp.gravity = Gravity.CENTER;
                                                        setLayoutParams(lp);
                                                    }
                                                });
                                                // The inner frame starts with no background, so the
                                                // spinner behind it stays visible while the icon
                                                // loads.
                                                addView(new FrameLayout(activity) {
                                                    {
                                                        setLayoutParams(new FrameLayout.LayoutParams( //
                                                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                                        // Captured because inside the AdListener below, this
                                                        // refers to the listener rather than to this frame.
                                                        final FrameLayout own = this;
                                                        // Created with the icon media string and spot from
                                                        // the intent; its interval, centering, size and
                                                        // listener are all set before it is attached.
                                                        IconView icon = new IconView(activity, mediaIcon, spotIcon, 4);
                                                        icon.setInterval(0L);
                                                        icon.setCenter(true);
                                                        icon.setLayoutParams(new FrameLayout.LayoutParams( //
                                                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                                        // Received, failed and error all paint the frame
                                                        // WINDOW_BACK, so the spinner is covered whichever
                                                        // way the request ends; adView and code are not
                                                        // used.
                                                        icon.setListener(new AdListener() {

                                                            @Override
                                                            public void onReceived(BaseAdView adView) {
                                                                own.setBackgroundColor(WINDOW_BACK);
                                                            }

                                                            @Override
                                                            public void onFailed(BaseAdView adView) {
                                                                own.setBackgroundColor(WINDOW_BACK);
                                                            }

                                                            @Override
                                                            public void onError(BaseAdView adView, AdErrorCode code) {
                                                                own.setBackgroundColor(WINDOW_BACK);
                                                            }

                                                        });
                                                        // Here this is the inner frame, the same object as
                                                        // own, so the icon fills the frame that changes
                                                        // color in the callbacks.
                                                        this.addView(icon);
                                                    }
                                                });
                                            }
                                        });
                                        // ICONSPACE dp spacer below the icon row.
                                        addView(new View(activity) {
                                            {
                                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( //
                                                        LayoutParams.MATCH_PARENT, //
                                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICONSPACE, metrics));
                                                setLayoutParams(lp);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

}
