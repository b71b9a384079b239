// Stand-in for MPAndroidChart's LineChart: a small working replacement with only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Draws each data set as a polyline over the visible x range. One finger pans that range, two fingers
 * pinch-zoom it, and a tap highlights the nearest entry of the first left-axis data set.
 */
public class LineChart extends View {
    private static final int NONE = 0, TAP = 1, DRAG = 2, PINCH = 3, DONE = 4;

    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true;
    // Stored only: no grid background, double-tap zoom or y zoom in this stand-in.
    private boolean drawGridBackground, doubleTapToZoomEnabled, pinchZoom;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener valueListener;

    private LineData data;
    private Highlight highlight;
    // Written on the main thread; volatile so getLowest/HighestVisibleX can be read from any thread.
    private volatile float lowX, highX;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;
    private final int touchSlop;

    private int mode = NONE;
    private float downX, downY, lastX, pinchStartDist, pinchStartLow, pinchStartHigh, pinchFocus;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        valueListener = listener;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** No animation here: the data is simply drawn. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Sets the data, shows its full x range and drops any highlight. */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        lowX = data == null ? 0f : data.getXMin();
        highX = data == null ? 0f : data.getXMax();
        invalidate();
    }

    public LineData getLineData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public float getLowestVisibleX() {
        return lowX;
    }

    public float getHighestVisibleX() {
        return highX;
    }

    /**
     * Highlights the entry of data set dataSetIndex nearest to x (nothing for an invalid index) and
     * redraws; the value listener is told only when callListener is true.
     */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        ILineDataSet set = data == null ? null : data.getDataSetByIndex(dataSetIndex);
        int index = set == null ? -1 : indexNear(set, x);
        Entry entry = index < 0 ? null : set.getEntryForIndex(index);
        highlight = entry == null ? null : new Highlight(entry.getX(), dataSetIndex);
        if (callListener && valueListener != null) {
            if (entry != null) valueListener.onValueSelected(entry, highlight);
            else valueListener.onNothingSelected();
        }
        invalidate();
    }

    // ---- drawing ----

    private RectF content() {
        float pad = 8 * density;
        return new RectF(getPaddingLeft() + pad, getPaddingTop() + pad,
                getWidth() - getPaddingRight() - pad, getHeight() - getPaddingBottom() - pad);
    }

    private static boolean hasEntries(LineData d) {
        if (d == null) return false;
        for (int i = 0; i < d.getDataSetCount(); i++) if (d.getDataSetByIndex(i).getEntryCount() > 0) return true;
        return false;
    }

    /** {min, max} of an axis: its set limits, else its data sets' y range; null if no set uses it. */
    private float[] yRange(YAxis axis, YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        boolean used = false;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (set.getAxisDependency() != dependency || set.getEntryCount() == 0) continue;
            used = true;
            min = Math.min(min, set.getYMin());
            max = Math.max(max, set.getYMax());
        }
        if (!used) return null;
        if (!Float.isNaN(axis.getAxisMinimum())) min = axis.getAxisMinimum();
        if (!Float.isNaN(axis.getAxisMaximum())) max = axis.getAxisMaximum();
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    private void useText(ComponentBase component, Paint.Align align) {
        textPaint.setTypeface(component.getTypeface());
        textPaint.setTextSize(component.getTextSize() * density);
        textPaint.setColor(component.getTextColor());
        textPaint.setTextAlign(align);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF c = content();
        if (!hasEntries(data)) {
            textPaint.setTypeface(null);
            textPaint.setTextSize(12 * density);
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        LineData d = data;
        float low = lowX, high = Math.max(highX, lowX + 1e-6f);
        float[] left = yRange(axisLeft, YAxis.AxisDependency.LEFT);
        float[] right = yRange(axisRight, YAxis.AxisDependency.RIGHT);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        linePaint.setColor(Color.GRAY);
        if (xAxis.isDrawGridLinesEnabled()) {
            // The grid here is a fixed split into four equal columns, and the one below into four
            // rows, whereas MPAndroidChart draws grid lines at its computed axis label positions.
            for (int i = 0; i <= 4; i++) canvas.drawLine(c.left + c.width() * i / 4, c.top, c.left + c.width() * i / 4, c.bottom, linePaint);
        }
        if ((left != null && axisLeft.isDrawGridLinesEnabled()) || (right != null && axisRight.isDrawGridLinesEnabled())) {
            for (int i = 0; i <= 4; i++) canvas.drawLine(c.left, c.top + c.height() * i / 4, c.right, c.top + c.height() * i / 4, linePaint);
        }
        if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(c.left, c.bottom, c.right, c.bottom, linePaint);

        canvas.save();
        canvas.clipRect(c);
        for (int i = 0; i < d.getDataSetCount(); i++) {
            ILineDataSet set = d.getDataSetByIndex(i);
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? right : left;
            if (set.getEntryCount() == 0 || range == null) continue;
            int from = Math.max(0, indexNear(set, low) - 1);
            int to = Math.min(set.getEntryCount() - 1, indexNear(set, high) + 1);
            path.reset();
            for (int k = from; k <= to; k++) {
                Entry e = set.getEntryForIndex(k);
                float px = c.left + (e.getX() - low) / (high - low) * c.width();
                float py = c.bottom - (e.getY() - range[0]) / (range[1] - range[0]) * c.height();
                if (k == from) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            linePaint.setColor(set.getColor());
            canvas.drawPath(path, linePaint);

            float radius = set.getCircleRadius() * density;
            if (radius > 0 && (to - from + 1) * 4 * radius < c.width()) {
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(set.getCircleColor());
                for (int k = from; k <= to; k++) {
                    Entry e = set.getEntryForIndex(k);
                    canvas.drawCircle(c.left + (e.getX() - low) / (high - low) * c.width(),
                            c.bottom - (e.getY() - range[0]) / (range[1] - range[0]) * c.height(), radius, linePaint);
                }
            }
        }
        Highlight h = highlight;
        ILineDataSet highlighted = h == null ? null : d.getDataSetByIndex(h.getDataSetIndex());
        if (highlighted != null && h.getX() >= low && h.getX() <= high) {
            float px = c.left + (h.getX() - low) / (high - low) * c.width();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(density);
            linePaint.setColor(highlighted.getHighLightColor());
            canvas.drawLine(px, c.top, px, c.bottom, linePaint);
        }
        canvas.restore();

        if (left != null && axisLeft.isEnabled()) drawAxisLabels(canvas, axisLeft, left, c.left, Paint.Align.LEFT, c);
        if (right != null && axisRight.isEnabled()) drawAxisLabels(canvas, axisRight, right, c.right, Paint.Align.RIGHT, c);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            useText(xAxis, Paint.Align.LEFT);
            // Only the first and last visible x values get a label here, and each y axis gets only
            // its top and bottom value; MPAndroidChart spreads a series of labels along each axis.
            canvas.drawText(format(low), c.left, c.bottom - 2 * density, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(format(high), c.right, c.bottom - 2 * density, textPaint);
        }
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            useText(description, Paint.Align.RIGHT);
            canvas.drawText(description.getText(), c.right, c.bottom - 2 * density, textPaint);
        }
        if (legend.isEnabled()) {
            useText(legend, Paint.Align.LEFT);
            float x = c.left, y = c.bottom - 2 * density, line = 12 * density;
            for (int i = 0; i < d.getDataSetCount(); i++) {
                ILineDataSet set = d.getDataSetByIndex(i);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(2 * density);
                linePaint.setColor(set.getColor());
                float mid = y - textPaint.getTextSize() / 3;
                canvas.drawLine(x, mid, x + line, mid, linePaint);
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x + line + 4 * density, y, textPaint);
                x += line + 16 * density + textPaint.measureText(label);
            }
        }
    }

    private void drawAxisLabels(Canvas canvas, YAxis axis, float[] range, float x, Paint.Align align, RectF c) {
        useText(axis, align);
        canvas.drawText(format(range[1]), x, c.top + textPaint.getTextSize(), textPaint);
        canvas.drawText(format(range[0]), x, c.bottom - textPaint.getTextSize() - 4 * density, textPaint);
    }

    private static String format(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    /** Index of the entry whose x is nearest to x (entries in ascending x), or -1 for an empty set. */
    private static int indexNear(ILineDataSet set, float x) {
        int lo = 0, hi = set.getEntryCount() - 1;
        if (hi < 0) return -1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (set.getEntryForIndex(mid).getX() < x) lo = mid + 1;
            else hi = mid;
        }
        if (lo > 0 && x - set.getEntryForIndex(lo - 1).getX() < set.getEntryForIndex(lo).getX() - x) lo--;
        return lo;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasEntries(data)) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = TAP;
                downX = lastX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (scaleEnabled && mode != NONE && mode != PINCH && event.getPointerCount() == 2
                        && spacing(event) > touchSlop) {
                    if (mode == DRAG) endGesture(event, ChartGesture.DRAG);
                    RectF c = content();
                    pinchStartDist = spacing(event);
                    pinchStartLow = lowX;
                    pinchStartHigh = highX;
                    pinchFocus = clamp(((event.getX(0) + event.getX(1)) / 2 - c.left) / c.width(), 0f, 1f);
                    mode = PINCH;
                    startGesture(event, ChartGesture.PINCH_ZOOM);
                } else if (mode == TAP) {
                    mode = DONE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == TAP && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    if (dragEnabled) {
                        mode = DRAG;
                        startGesture(event, ChartGesture.DRAG);
                    } else {
                        mode = DONE;
                    }
                }
                if (mode == DRAG) {
                    float dx = event.getX() - lastX;
                    lastX = event.getX();
                    float range = highX - lowX;
                    setVisible(lowX - dx / content().width() * range, range);
                    if (gestureListener != null) gestureListener.onChartTranslate(event, dx, 0f);
                } else if (mode == PINCH && event.getPointerCount() >= 2) {
                    float scale = spacing(event) / pinchStartDist;
                    float startRange = pinchStartHigh - pinchStartLow;
                    float range = startRange / scale;
                    float pivot = pinchStartLow + pinchFocus * startRange;
                    setVisible(pivot - pinchFocus * range, range);
                    if (gestureListener != null) gestureListener.onChartScale(event, scale, 1f);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == PINCH) endGesture(event, ChartGesture.PINCH_ZOOM);
                else if (mode == DRAG) endGesture(event, ChartGesture.DRAG);
                if (mode != NONE) mode = DONE;
                break;
            case MotionEvent.ACTION_UP:
                if (mode == TAP) {
                    performClick();
                    selectAt(event);
                } else if (mode == DRAG) {
                    endGesture(event, ChartGesture.DRAG);
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mode == DRAG) endGesture(event, ChartGesture.DRAG);
                else if (mode == PINCH) endGesture(event, ChartGesture.PINCH_ZOOM);
                mode = NONE;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** A tap highlights the nearest entry of the first left-axis data set (or set 0) and tells the listeners. */
    private void selectAt(MotionEvent event) {
        int index = 0;
        // MPAndroidChart picks the highlight nearest the touch point across all data sets; this
        // stub searches only the one set chosen by axis and ignores the touch's y.
        for (int i = data.getDataSetCount() - 1; i >= 0; i--) {
            if (data.getDataSetByIndex(i).getAxisDependency() == YAxis.AxisDependency.LEFT) index = i;
        }
        RectF c = content();
        float x = lowX + clamp((event.getX() - c.left) / c.width(), 0f, 1f) * (highX - lowX);
        highlightValue(x, index, true);
        if (gestureListener != null) gestureListener.onChartSingleTapped(event);
    }

    /** Shows [low, low + range], kept inside the data's x range, and redraws. */
    private void setVisible(float low, float range) {
        float min = data.getXMin(), max = data.getXMax(), full = max - min;
        if (full <= 0 || Float.isNaN(low) || Float.isNaN(range)) return;
        range = clamp(range, full / 1000f, full);
        low = clamp(low, min, max - range);
        lowX = low;
        highX = low + range;
        invalidate();
    }

    private void startGesture(MotionEvent event, ChartGesture gesture) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        if (gestureListener != null) gestureListener.onChartGestureStart(event, gesture);
    }

    private void endGesture(MotionEvent event, ChartGesture gesture) {
        if (gestureListener != null) gestureListener.onChartGestureEnd(event, gesture);
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
