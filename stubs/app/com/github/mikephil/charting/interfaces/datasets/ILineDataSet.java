// Stand-in for MPAndroidChart's ILineDataSet: a small working replacement with only the members this app
// and the stand-in LineChart call.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/** Entries are expected in ascending x order, as the app adds them. */
public interface ILineDataSet {
    Entry getEntryForIndex(int index);

    int getEntryCount();

    String getLabel();

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    float getLineWidth();

    int getCircleColor();

    float getCircleRadius();

    int getHighLightColor();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
