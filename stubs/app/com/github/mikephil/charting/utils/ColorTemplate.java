// Stand-in for MPAndroidChart's ColorTemplate: a small working replacement with only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {
    /** A few pastel colours (this app reads index 2). */
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(181, 227, 161), Color.rgb(246, 238, 155), Color.rgb(247, 197, 159),
            Color.rgb(159, 216, 240), Color.rgb(242, 167, 181)
    };

    private ColorTemplate() {
    }

    /** Android's holo light blue, #33B5E5. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
