package com.pelverel.mp3suaraayamhutan;

import android.content.Context;

/**
 * The app's label, the share text's fallback.
 */
public final class AppLabels {
    private AppLabels() {
    }

    /**
     * The string resource of the application's label; 0 when the label is not a resource. Never -1.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label string of labelId, or the application's label when labelId is 0.
     */
    public static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
