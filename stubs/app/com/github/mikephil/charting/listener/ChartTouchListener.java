// Stand-in for MPAndroidChart's ChartTouchListener: only the ChartGesture enum this app's listeners receive.
package com.github.mikephil.charting.listener;

public final class ChartTouchListener {
    private ChartTouchListener() {
    }

    public enum ChartGesture { DRAG, PINCH_ZOOM }
}
