/*
 * STAND-IN for the app's ad network, which is not part of this project (see README, "Stand-ins").
 * It loads no ad: the ad area (contentAdLayout) stays empty.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would show an ad in container; the stand-in leaves it empty, however often it is called.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would mark the shown ad stale so the next load shows a fresh one; the stand-in has none.
     */
    public static void reset() {
    }
}
