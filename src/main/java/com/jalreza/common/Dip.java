/*
 * Static helpers that scale between dip and pixels, using the display density from the context's
 * resources.
 */
package com.jalreza.common;

import android.content.Context;

/**
 * dip and pixel conversions by the display's density, rounded to the nearest whole number as the
 * adapters' own conversions round: 50 dip at density 1.5 gives 75 px, 75 px gives 50 dip.
 */
public class Dip {
    private Dip() {
    }

    public static int dipToPx(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest whole number; the
        // cast alone would truncate.
        return (int)((float)dip * density + 0.5f);
    }

    public static int pxToDip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)((float)px / density + 0.5f);
    }
}
