// Stand-in for MPAndroidChart's LineDataSet: a small working replacement with only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private float xMin, xMax, yMin, yMax;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color = Color.rgb(140, 200, 240);
    private int circleColor = color;
    private float circleRadius = 4f;
    private int highLightColor = Color.rgb(255, 190, 60);
    private float lineWidth = 1f;
    // Stored only: this stand-in draws no fill and no circle holes.
    private int fillColor = color;
    private int fillAlpha = 85;
    private boolean drawCircleHole = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (Entry e : this.entries) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setLineWidth(float width) {
        // Stored as given, whereas MPAndroidChart's setLineWidth clamps the width to 0 to 10 and
        // converts it from dp to pixels.
        lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        // Stored as given, whereas MPAndroidChart's setCircleRadius converts the radius from dp to
        // pixels and ignores values below 1.
        circleRadius = radius;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    @Override public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override public int getEntryCount() {
        return entries.size();
    }

    @Override public String getLabel() {
        return label;
    }

    @Override public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    @Override public int getColor() {
        return color;
    }

    @Override public float getLineWidth() {
        return lineWidth;
    }

    @Override public int getCircleColor() {
        return circleColor;
    }

    @Override public float getCircleRadius() {
        return circleRadius;
    }

    @Override public int getHighLightColor() {
        return highLightColor;
    }

    @Override public float getXMin() {
        return xMin;
    }

    @Override public float getXMax() {
        return xMax;
    }

    @Override public float getYMin() {
        return yMin;
    }

    @Override public float getYMax() {
        return yMax;
    }
}
