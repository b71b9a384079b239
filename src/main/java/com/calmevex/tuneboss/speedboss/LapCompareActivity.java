/*
 * Compares two recorded datalogs whose samples live in the shared BtApp application object; fields
 * ending in 2 belong to the second log. Each log gets its own line chart, with a left (blue) and a
 * right (red) channel picked by two shared spinners. Its GPS track is drawn on one map, green for
 * the first log and yellow for the second. onCreate copies the coordinates into arrays, styles
 * both charts, creates the seekbars and then the spinners, and draws last, because drawing reads
 * both. The map arrives later through onMapReady. Moving a seekbar places a value marker on that
 * log's track and highlights its chart.
 */
package com.calmevex.tuneboss.speedboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.ButtCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * onMapReady is called back by the getMapAsync(this) request made in onCreate.
 */
public class LapCompareActivity extends BaseCompatActivity implements OnMapReadyCallback {

    private static String TAG = "LapCompareActivity";

    private LineChart mChart1;
    private LineChart mChart2;
    /**
     * Axis handles are kept so drawChart can rescale both charts whenever a spinner changes; names
     * ending in 1 belong to mChart1 and those ending in 2 to mChart2.
     */
    YAxis leftAxis1;
    YAxis rightAxis1;

    YAxis leftAxis2;
    YAxis rightAxis2;

    /**
     * The marker currently shown for each log. The seekbar listeners remove the old one before
     * processSeekBarChange adds a new one, so that path leaves at most one marker per log on the
     * map.
     */
    private Marker addMarker1;
    private Marker addMarker2;
    /**
     * Stays null until onMapReady runs, and processSeekBarChange checks it before adding markers.
     */
    private GoogleMap mMap;
    private Spinner spinnerL, spinnerR;
    private SeekBar seekbar, seekbar2;

    /**
     * Seekbar range for the first log. updateSeekBar narrows it to the chart's visible x window
     * after a gesture, and drawChart hands the minimum back to setData.
     */
    private int seekBarMinVal = 0;
    private int seekBarMaxVal = 10;
    /**
     * Outline path for the marker bitmap, reused and reset on every redraw.
     */
    private Path mPath1 = new Path();

    private int seekBarMinVal2 = 0;
    private int seekBarMaxVal2 = 10;
    private Path mPath2 = new Path();

    /**
     * Marker captions, indexed by the same spinner position that drawChart and setData switch on,
     * so index 5 is the caption for case 5.
     */
    private String[] arrayValS = {"NONE", "RPM", "VBAT", "ETEMP", "TPS", "MSPEED", "AFR", "IAT", "GEAR", "LEAN", "GSPEED"};

    /**
     * The track polylines drawn by addMarkersToMap, one per log.
     */
    Polyline line;
    Polyline line2;

    TextView chartLabel1;
    TextView chartLabel2;

    /**
     * Indexed by sample number, so seekbar progress i reads the position of chart entry i. A
     * latitude or longitude of exactly 0 is treated as having no position.
     */
    Float[] _latitudeData;
    Float[] _longitudeData;
    Float[] _latitudeData2;
    Float[] _longitudeData2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lap_compare);

        // Cast to BtApp, which holds both logs' sample lists and the per-channel max and min
        // values used for the axes.
        mBtApp = (BtApp) getApplicationContext();
        Log.d(TAG, mBtApp.latValMax + " " + mBtApp.latValMin + " " + mBtApp.longValMax + " " + mBtApp.longValMin);

        // Snapshot the coordinate lists as arrays; processSeekBarChange and addMarkersToMap index
        // these arrays, not the lists.
        _longitudeData = mBtApp.longValDvc.toArray(new Float[mBtApp.longValDvc.size()]);
        _latitudeData = mBtApp.latValDvc.toArray(new Float[mBtApp.latValDvc.size()]);


        Log.d(TAG, mBtApp.latValMax2 + " " + mBtApp.latValMin2 + " " + mBtApp.longValMax2 + " " + mBtApp.longValMin2);

        _longitudeData2 = mBtApp.longValDvc2.toArray(new Float[mBtApp.longValDvc2.size()]);
        _latitudeData2 = mBtApp.latValDvc2.toArray(new Float[mBtApp.latValDvc2.size()]);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map loads asynchronously, so mMap is still null when onCreate finishes.
        mapFragment.getMapAsync(this);
        chartLabel1 = findViewById(R.id.chartLabel1);
        chartLabel2 = findViewById(R.id.chartLabel2);
        // Each chart is captioned with the datalog file name it shows.
        chartLabel1.setText(mBtApp.selectedDatalogFileName1);
        chartLabel2.setText(mBtApp.selectedDatalogFileName2);

        mChart1 = findViewById(R.id.lineChartCompare1);
        mChart2 = findViewById(R.id.lineChartCompare2);

        // Fetch the axes first, because setupChart styles them and drawChart later rescales them
        // through these fields.
        leftAxis1 = mChart1.getAxisLeft();
        rightAxis1 = mChart1.getAxisRight();

        leftAxis2 = mChart2.getAxisLeft();
        rightAxis2 = mChart2.getAxisRight();


        this.setupChart(mChart1, 0, this.leftAxis1, this.rightAxis1);
        this.setupChart(mChart2, 1, this.leftAxis2, this.rightAxis2);

        // Seekbars must exist before the first draw, since setData sets their ranges. setSpinner
        // preselects positions 1 and 2, so the first draw shows RPM on the left and VBAT on the
        // right per the switch cases.
        setSeekBar();
        setSpinner();
        this.drawChart(spinnerL.getSelectedItemPosition(), spinnerR.getSelectedItemPosition());

    }

    /**
     * Sets the y limits of all four axes for the chosen channels, then rebuilds both charts. The
     * limits come from one max and min per channel in BtApp, so both logs share a scale. valueL
     * and valueR hold max and min here, not left and right.
     */
    private void drawChart(int selectedL, int selectedR) {
        float valueL;
        float valueR;
        String labelStringL = "None";
        String labelStringR = "None";
        //---------- Get L axis values -----
        switch (selectedL) {
            // Position 0, and any position outside 1..10, gets a fixed 0..100 range.
            default:
                valueL = 100;
                valueR = 0;
                labelStringL = "None";
                break;
            case 1:
                // intValue() drops any fraction of the stored max and min before padding; the
                // VBAT, AFR, LEAN and GPS SPEED cases keep it.
                valueL = mBtApp.rpmValMax.intValue();
                valueR = mBtApp.rpmValMin.intValue();
                labelStringL = "RPM";
                break;
            case 2:
                valueL = mBtApp.vbatValMax;
                valueR = mBtApp.vbatValMin;
                labelStringL = "VBAT";
                break;
            case 3:
                valueL = mBtApp.etempValMax.intValue();
                valueR = mBtApp.etempValMin.intValue();
                labelStringL = "ETEMP";
                break;
            case 4:
                valueL = mBtApp.tpsValMax.intValue();
                valueR = mBtApp.tpsValMin.intValue();
                labelStringL = "TPS";
                break;
            case 5:
                valueL = mBtApp.mspeedValMax.intValue();
                valueR = mBtApp.mspeedValMin.intValue();
                labelStringL = "SPEED";
                break;
            case 6:
                valueL = mBtApp.afrValMax;
                valueR = mBtApp.afrValMin;
                labelStringL = "AFR";
                break;
            case 7:
                valueL = mBtApp.iatValMax.intValue();
                valueR = mBtApp.iatValMin.intValue();
                labelStringL = "IAT";
                break;
            case 8:
                valueL = mBtApp.gearValMax.intValue();
                valueR = mBtApp.gearValMin.intValue();
                labelStringL = "GEAR";
                break;
            case 9:
                valueL = mBtApp.leanValMax;
                valueR = mBtApp.leanValMin;
                labelStringL = "LEAN";
                break;
            case 10:
                valueL = mBtApp.speedValMax;
                valueR = mBtApp.speedValMin;
                labelStringL = "GPS SPEED";
                break;
        }

        // Pad by 10% of each bound's magnitude: RPM max 8000 and min 800 give an axis from 720 to
        // 8800, a min of -20 becomes -22, and a bound of 0 gets no padding.
        leftAxis1.setAxisMaximum((float) (valueL + 0.1 * Math.abs(valueL)));
        leftAxis1.setAxisMinimum((float) (valueR - 0.1 * Math.abs(valueR)));

        // The second chart receives exactly the same left limits, so both logs' curves line up on
        // one scale.
        leftAxis2.setAxisMaximum((float) (valueL + 0.1 * Math.abs(valueL)));
        leftAxis2.setAxisMinimum((float) (valueR - 0.1 * Math.abs(valueR)));

        //---------- Get R axis values -----
        switch (selectedR) {
            default:
                valueL = 100;
                valueR = 0;
                labelStringR = "None";
                break;
            case 1:
                valueL = mBtApp.rpmValMax.intValue();
                valueR = mBtApp.rpmValMin.intValue();
                labelStringR = "RPM";
                break;
            case 2:
                valueL = mBtApp.vbatValMax;
                valueR = mBtApp.vbatValMin;
                labelStringR = "VBAT";
                break;
            case 3:
                valueL = mBtApp.etempValMax.intValue();
                valueR = mBtApp.etempValMin.intValue();
                labelStringR = "ETEMP";
                break;
            case 4:
                valueL = mBtApp.tpsValMax.intValue();
                valueR = mBtApp.tpsValMin.intValue();
                labelStringR = "TPS";
                break;
            case 5:
                valueL = mBtApp.mspeedValMax.intValue();
                valueR = mBtApp.mspeedValMin.intValue();
                labelStringR = "SPEED";
                break;
            case 6:
                valueL = mBtApp.afrValMax;
                valueR = mBtApp.afrValMin;
                labelStringR = "AFR";
                break;
            case 7:
                valueL = mBtApp.iatValMax.intValue();
                valueR = mBtApp.iatValMin.intValue();
                labelStringR = "IAT";
                break;
            case 8:
                valueL = mBtApp.gearValMax.intValue();
                valueR = mBtApp.gearValMin.intValue();
                labelStringR = "GEAR";
                break;
            case 9:
                valueL = mBtApp.leanValMax;
                valueR = mBtApp.leanValMin;
                labelStringR = "LEAN";
                break;
            case 10:
                valueL = mBtApp.speedValMax;
                valueR = mBtApp.speedValMin;
                labelStringR = "GPS SPEED";
                break;
        }

        // Same 10% padding for the right axes of both charts.
        rightAxis1.setAxisMaximum((float) (valueL + 0.1 * Math.abs(valueL)));
        rightAxis1.setAxisMinimum((float) (valueR - 0.1 * Math.abs(valueR)));

        rightAxis2.setAxisMaximum((float) (valueL + 0.1 * Math.abs(valueL)));
        rightAxis2.setAxisMinimum((float) (valueR - 0.1 * Math.abs(valueR)));

        // Each chart is filled from its own log (chartNum 0 or 1) and resets its own seekbar,
        // keeping the minimum left by the last zoom.
        this.setData(selectedL, selectedR, labelStringL, labelStringR, mChart1, 0, seekbar, seekBarMinVal, seekBarMaxVal);
        this.setData(selectedL, selectedR, labelStringL, labelStringR, mChart2, 1, seekbar2, seekBarMinVal2, seekBarMaxVal2);

    }


    /**
     * Builds one chart's two data sets from the first (chartNum 0) or second log, using each
     * sample's list index as its x value, and resets the seekbar so it spans the data.
     */
    private void setData(int selectedL, int selectedR, String labelStringL, String labelStringR, LineChart mChart, int chartNum, SeekBar sb, int sbCMin, int sbCMax) {

        mChart.clear();

        // The sample count comes from that log's RPM list and is reused for every channel, so each
        // channel list is read at indexes 0..count-1.
        int count = 0;
        if (chartNum == 0)
            count = mBtApp.rpmValDvc.size();
        else
            count = mBtApp.rpmValDvc2.size();

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        // Position 0 still yields count zero-valued entries, so data sets exist at both indexes
        // for getLabelValue and highlightValue.
        if (selectedL == 0) {
            for (int i = 0; i < count; i++) {
                yVals1.add(new Entry(i, 0));
            }
        } else if (selectedL == 1) {
            for (int i = 0; i < count; i++) {
                // Integer channels are truncated with intValue(); positions 2, 6, 9 and 10 use
                // floatValue() and keep fractions.
                float val = chartNum == 0 ? mBtApp.rpmValDvc.get(i).intValue() : mBtApp.rpmValDvc2.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 2) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.vbatValDvc.get(i).floatValue() : mBtApp.vbatValDvc2.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 3) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ? mBtApp.etempValDvc.get(i).intValue() : mBtApp.etempValDvc2.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 4) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.tpsValDvc.get(i).intValue() : mBtApp.tpsValDvc2.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 5) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.mspeedValDvc.get(i).intValue() : mBtApp.mspeedValDvc2.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 6) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.afrValDvc.get(i).floatValue() : mBtApp.afrValDvc2.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 7) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.iatValDvc.get(i).intValue() : mBtApp.iatValDvc2.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 8) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.gearValDvc.get(i).intValue() : mBtApp.gearValDvc2.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 9) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.leanValDvc.get(i).floatValue() : mBtApp.leanValDvc2.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (selectedL == 10) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.speedValDvc.get(i).floatValue() : mBtApp.speedValDvc2.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        }
        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(yVals1, labelStringL);
        // The left channel is plotted in blue against the left axis, matching the blue left-axis
        // text set in setupChart.
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setCircleColor(ColorTemplate.getHoloBlue());
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setLineWidth(2f);
        set1.setCircleRadius(1f);
        set1.setFillAlpha(65);
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircleHole(false);

        ArrayList<Entry> yVals2 = new ArrayList<Entry>();
        // The right channel is built the same way from selectedR.
        if (selectedR == 0) {
            for (int i = 0; i < count; i++) {
                yVals2.add(new Entry(i, 0));
            }
        } else if (selectedR == 1) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ? mBtApp.rpmValDvc.get(i).intValue() : mBtApp.rpmValDvc2.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 2) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.vbatValDvc.get(i).floatValue() : mBtApp.vbatValDvc2.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 3) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ? mBtApp.etempValDvc.get(i).intValue() : mBtApp.etempValDvc2.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 4) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.tpsValDvc.get(i).intValue() : mBtApp.tpsValDvc2.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 5) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.mspeedValDvc.get(i).intValue() : mBtApp.mspeedValDvc2.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 6) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.afrValDvc.get(i).floatValue() : mBtApp.afrValDvc2.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 7) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.iatValDvc.get(i).intValue() : mBtApp.iatValDvc2.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 8) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.gearValDvc.get(i).intValue() : mBtApp.gearValDvc2.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 9) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.leanValDvc.get(i).floatValue() : mBtApp.leanValDvc2.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (selectedR == 10) {
            for (int i = 0; i < count; i++) {
                float val = chartNum == 0 ?
                        mBtApp.speedValDvc.get(i).floatValue() : mBtApp.speedValDvc2.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        }

        ArrayList<ILineDataSet> sets = new ArrayList<ILineDataSet>();
        // create a dataset and give it a type
        LineDataSet set2 = new LineDataSet(yVals2, labelStringR);
        // The right channel is plotted in red against the right axis.
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setColor(Color.RED);
        set2.setCircleColor(Color.RED);
        set2.setFillColor(Color.RED);
        set2.setLineWidth(2f);
        set2.setCircleRadius(1f);
        set2.setFillAlpha(65);
        set2.setDrawCircleHole(false);
        set2.setHighLightColor(Color.rgb(244, 117, 117));

        // Order matters: the right set becomes index 0 and the left set index 1. getLabelValue and
        // the highlightValue(i, 1, false) calls depend on this.
        sets.add(set2);

        sets.add(set1);

        LineData data = new LineData(sets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        mChart.setData(data);


        // The highest x is count - 1, so a log of 500 samples gives a seekbar maximum of 499.
        int max = (int) data.getXMax();


        // The minimum saved by updateSeekBar is restored, while the maximum always goes back to
        // the end of the log.
        sb.setMin(sbCMin);
        sb.setMax(max);

    }

    /**
     * Applies the shared look to one chart and attaches a gesture listener. chartNum is captured
     * so that a finished gesture updates the matching seekbar.
     */
    private void setupChart(LineChart mChart, int chartNum,
                            final YAxis leftAxis, final YAxis chartRightAxis) {
        Description description = new Description();
        description.setTextColor(ColorTemplate.VORDIPLOM_COLORS[2]);
        description.setText("DashBoss");
        mChart.setDescription(description);

        mChart.setNoDataText("You need to provide data for the chart.");

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        mChart.setDrawGridBackground(false);

        // if disabled, double-tap zoom is not possible
        mChart.setDoubleTapToZoomEnabled(false);

        // set an alternative background color
        mChart.setBackgroundColor(Color.BLACK);
        // A 1 ms animation, so the data appears effectively at once.
        mChart.animateX(1);

        Typeface tf = ResourcesCompat.getFont(this, R.font.square_721_condensed_bt);
        ResourcesCompat.getFont(this, R.font.square_721_condensed_bt);

        // No legend is drawn; the blue and red axis text identify the left and right channels
        // instead.
        mChart.getLegend().setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);

        // X labels are hidden because x values are only sample indexes.
        xAxis.setDrawLabels(false);

        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());

        // Initial maximum only; drawChart overwrites it with the channel's padded range right
        // after setup.
        leftAxis.setAxisMaximum(200f);
        leftAxis.setDrawGridLines(true);

        // The right axis is read from the chart itself rather than from the parameter.
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTypeface(tf);

        rightAxis.setTextColor(Color.RED);

        rightAxis.setDrawGridLines(false);


        mChart.setOnChartGestureListener(new OnChartGestureListener() {

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

                // After a drag or pinch ends, narrow this chart's seekbar to the sample range now
                // visible.
                updateSeekBar(chartNum);

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
                                     float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });

        // Selection callbacks do nothing; highlights are set by processSeekBarChange with the
        // listener call suppressed.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }

    /**
     * Sets a seekbar's range to the whole sample indexes visible on its chart. For example, a
     * visible window from x 120.6 to 340.9 gives 120..340, so scrubbing then covers only the
     * zoomed part. The values are stored so drawChart can pass the minimum on.
     */
    private void updateSeekBar(int chartForSB) {
        if (chartForSB == 0) {
            seekBarMinVal = (int) mChart1.getLowestVisibleX();
            seekBarMaxVal = (int) mChart1.getHighestVisibleX();
            seekbar.setMin(seekBarMinVal);
            seekbar.setMax(seekBarMaxVal);

        } else {

            seekBarMinVal2 = (int) mChart2.getLowestVisibleX();
            seekBarMaxVal2 = (int) mChart2.getHighestVisibleX();
            seekbar2.setMin(seekBarMinVal2);
            seekbar2.setMax(seekBarMaxVal2);
        }


    }

    /**
     * Both spinners use the same resource array, and its positions serve as channel codes in
     * drawChart, setData, getLabel and getLabelValue.
     */
    private void setSpinner() {
        spinnerL = findViewById(R.id.spinnerL);
        // Application of the Array to the Spinner
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.planets_array, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerL.setAdapter(spinnerArrayAdapter);
        // Default left channel is position 1, selected before the listener is attached.
        spinnerL.setSelection(1);
        spinnerL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                Log.d(TAG, "Selected Item L " + position + " " + arg0.getItemAtPosition(position) + " " + arg0.getItemAtPosition(position).toString());
                // Redraw with the new left channel and the right spinner's current choice.
                // spinnerR is assigned further down but is read only when this callback runs.
                drawChart(position, spinnerR.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinnerR = findViewById(R.id.spinnerR);
        // Application of the Array to the Spinner
        ArrayAdapter<CharSequence> spinnerArrayAdapterR = ArrayAdapter.createFromResource(this, R.array.planets_array, android.R.layout.simple_spinner_item);
        spinnerArrayAdapterR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerR.setAdapter(spinnerArrayAdapterR);
        // Default right channel is position 2.
        spinnerR.setSelection(2);
        spinnerR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                Log.d(TAG, "Selected Item  R " + position + " " + arg0.getItemAtPosition(position) + " " + arg0.getItemAtPosition(position).toString());
                drawChart(spinnerL.getSelectedItemPosition(), position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


    }


    /**
     * Each seekbar drives one log: seekbar goes with addMarker1, mPath1 and mChart1, and seekbar2
     * with the second set. Both handlers remove the old marker before drawing a new one.
     */
    private void setSeekBar() {
        seekbar = findViewById(R.id.seekBar1);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (addMarker1 != null)
                    addMarker1.remove();
                // On release, pass false so the range check is bypassed and the marker is always
                // drawn for the final position.
                processSeekBarChange(false, seekbar, 0, addMarker1, mPath1, mChart1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if (addMarker1 != null)
                    addMarker1.remove();
                // On every progress change, whether from the user or not, pass true so that very
                // wide ranges skip the per-step redraw.
                processSeekBarChange(true, seekbar, 0, addMarker1, mPath1, mChart1);


            }
        });

        seekbar2 = findViewById(R.id.seekBar2);
        seekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (addMarker2 != null) addMarker2.remove();
                // Same release handling for the second log.
                processSeekBarChange(false, seekbar2, 1, addMarker2, mPath2, mChart2);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if (addMarker2 != null) addMarker2.remove();
                // Same per-change handling for the second log.
                processSeekBarChange(true, seekbar2, 1, addMarker2, mPath2, mChart2);

            }
        });

    }

    /**
     * Renders the marker for the current progress i. It reads both captions and values, draws them
     * into a 120x120 bitmap, then, if the map is ready and sample i has a position, adds the
     * marker there and highlights x = i on the chart's left data set.
     */
    private void processSeekBarChange(Boolean isProcessing, SeekBar seekBar, int chartNum, Marker addMarker, Path mPath, LineChart mChart) {
        // While dragging, a range wider than 9999 samples skips the redraw. For example, a range
        // of 0..15000 draws nothing until release, when isProcessing is false.
        if (isProcessing == true && seekBar.getMax() - seekBar.getMin() > 9999) {
            Log.d(TAG, "On Progress Range too big");
        } else {
            // Progress doubles as the sample index into both data sets and into the coordinate
            // arrays.
            int i = seekBar.getProgress();
            String value1Prop = getLabel(0);
            String value1 = getLabelValue(0, i, mChart);
            String value2Prop = getLabel(1);
            String value2 = getLabelValue(1, i, mChart);
            //  Draw the values into the marker bitmap

            int bmpWidth = 120;
            int bmpHeight = 120;
            Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            Canvas markerCanvas = new Canvas(bmp);

            Paint paint1 = new Paint();
            paint1.setTextSize(25);
            paint1.setColor(Color.BLACK);
            paint1.setTextAlign(Paint.Align.CENTER);

            Paint paint2 = new Paint();
            paint2.setStyle(Paint.Style.FILL);

            paint2.setTextSize(20);
            // The fill colour matches that log's track: green for the first log and yellow for the
            // second.
            if (chartNum == 0) paint2.setColor(Color.GREEN);
            else paint2.setColor(Color.YELLOW);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);

            paint.setTextSize(20);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(3);

            Float w = (float) markerCanvas.getWidth();
            Float h = (float) markerCanvas.getHeight();
            // Outline: a box over the top 80% of the bitmap that narrows to a point at the bottom
            // centre (60, 120), which the anchor below puts on the coordinate.
            mPath.reset();
            mPath.moveTo(0, 0);
            mPath.lineTo(w, 0);
            mPath.lineTo(w, h * 0.8f);
            mPath.lineTo(w * 0.5f, h);
            mPath.lineTo(0, h * 0.8f);
            mPath.lineTo(0, 0);

            try {
                // Fill first, then stroke the same path in black so the border sits on top of the
                // fill.
                markerCanvas.drawPath(mPath, paint2);
                markerCanvas.drawPath(mPath, paint);
            } catch (Exception e) {
                Log.d(TAG, "bitmap fail: " + e.toString());
            }
            // Four centred lines at y 25, 50, 75 and 100: left caption, left value, right caption,
            // right value.
            markerCanvas.drawText(value1Prop, markerCanvas.getWidth() / 2, 25, paint1);
            markerCanvas.drawText(value1, markerCanvas.getWidth() / 2, 50, paint1);
            markerCanvas.drawText(value2Prop, markerCanvas.getWidth() / 2, 75, paint1);
            markerCanvas.drawText(value2, markerCanvas.getWidth() / 2, 100, paint1);

            if (chartNum == 0) {
                // No marker or highlight is placed while mMap is null or when either coordinate at
                // sample i is exactly 0.
                Boolean canPlaceMarker = mMap != null
                        & _latitudeData[i] != 0
                        & _longitudeData[i] != 0;
                if (canPlaceMarker == true) {

                    addMarker1 = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(_latitudeData[i], _longitudeData[i]))
                            .icon(BitmapDescriptorFactory.fromBitmap(bmp))

                            .anchor(0.5f, 1)); // Anchors the marker at its bottom centre
                    // Highlight x = i on data set 1, the left channel; false keeps the selection
                    // listener from being called.
                    mChart.highlightValue(i, 1, false);

                }
            } else {
                Boolean canPlaceMarker = mMap != null
                        & _latitudeData2[i] != 0
                        & _longitudeData2[i] != 0;
                // Same placement for the second log, using its own coordinate arrays and chart.
                if (canPlaceMarker == true) {

                    addMarker2 = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(_latitudeData2[i], _longitudeData2[i]))
                            .icon(BitmapDescriptorFactory.fromBitmap(bmp))

                            .anchor(0.5f, 1)); // Anchors the marker at its bottom centre
                    mChart.highlightValue(i, 1, false);

                }


            }
        }

    }


    @Override
    public void onMapReady(GoogleMap map) {
        // Storing mMap is what allows seekbar moves to place markers from now on.
        mMap = map;
        Log.d(TAG, "In OnMapReady");
        mMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        // Draw both tracks now that the map exists.
        addMarkersToMap();


    }

    /**
     * Draws each log's track as a polyline and moves the camera so every point with a position in
     * both tracks fits in view.
     */
    private void addMarkersToMap() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Counts the points added to the bounds, because LatLngBounds.Builder.build throws if
        // nothing was included.
        int buildcounter = 0;

        PolylineOptions polylineOptions = new PolylineOptions()
                .startCap(new ButtCap())
                .endCap(new ButtCap())
                .width(3)
                .color(Color.GREEN);

        BitmapDescriptorFactory.fromResource(R.drawable.ic_diamond_marker);
        // The first and last samples are skipped, along with points that have a 0 coordinate; with
        // 5 samples only indexes 1..3 are visited.
        for (int ctr = 1; ctr < _latitudeData.length - 1; ctr++) {

            Boolean hasFix = _latitudeData[ctr] != 0
                    & _longitudeData[ctr] != 0;
            if (hasFix == true) {
                LatLng newLatLng = new LatLng(_latitudeData[ctr], _longitudeData[ctr]);
                builder.include(newLatLng);
                polylineOptions.add(newLatLng);
                buildcounter++;

            }
        }
        // The polyline is added even when it has no points.
        line = mMap.addPolyline(polylineOptions);

        PolylineOptions polylineOptions2 = new PolylineOptions()
                .startCap(new ButtCap())
                .endCap(new ButtCap())
                .width(3)
                .color(Color.YELLOW);

        // The second track feeds the same bounds builder, so the camera frames both logs together.
        for (int ctr = 1; ctr < _latitudeData2.length - 1; ctr++) {

            Boolean hasFix = _latitudeData2[ctr] != 0
                    & _longitudeData2[ctr] != 0;
            if (hasFix == true) {
                LatLng newLatLng = new LatLng(_latitudeData2[ctr], _longitudeData2[ctr]);
                builder.include(newLatLng);
                polylineOptions2.add(newLatLng);
                buildcounter++;

            }
        }
        line2 = mMap.addPolyline(polylineOptions2);


        // The camera moves only when at least one point was collected.
        if (buildcounter > 0) {
            LatLngBounds bounds = builder.build();

            // A padding of 0 lets the tracks reach the map's edges.
            int padding = 0; // offset from edges of the map in pixels

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            mMap.moveCamera(cu);
        }


        Log.d(TAG, "In addMarkersToMap. buildcounter = " + buildcounter);


    }

    /**
     * Reads the chart value shown on the marker. Side 0 (left channel) reads data set 1 and side 1
     * reads data set 0, matching the order set in setData. It reads entry i, the sample the
     * marker is placed at, so progress 5 shows entry 5.
     */
    private String getLabelValue(int side, int i, LineChart mChart) {
        String label = "";
        if (side == 0) {
            // Position 6 keeps its decimals; every other channel is cast to int, so a VBAT of 12.6
            // shows as 12.
            if (spinnerL.getSelectedItemPosition() == 6) {
                label = String.valueOf(
                        mChart.getLineData().getDataSetByIndex(1).getEntryForIndex(i).getY());
            } else {
                label = String.valueOf(
                        (int) mChart.getLineData().getDataSetByIndex(1).getEntryForIndex(i).getY());
            }
        } else {
            if (spinnerR.getSelectedItemPosition() == 6) {
                label = String.valueOf(
                        mChart.getLineData().getDataSetByIndex(0).getEntryForIndex(i).getY());
            } else {
                label = String.valueOf(
                        (int) mChart.getLineData().getDataSetByIndex(0).getEntryForIndex(i).getY());
            }
        }
        return label;
    }

    /**
     * Returns the marker caption for the spinner's position. These names differ from the chart
     * labels in drawChart, for example MSPEED versus SPEED.
     */
    private String getLabel(int side) {
        String label = "";
        if (side == 0) {
            label = arrayValS[spinnerL.getSelectedItemPosition()];
        } else {
            label = arrayValS[spinnerR.getSelectedItemPosition()];
        }
        return label;
    }

}
