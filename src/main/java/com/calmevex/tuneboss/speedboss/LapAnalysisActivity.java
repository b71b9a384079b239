/*
 * Compares two recorded laps: one logged parameter is plotted for an "anchor" lap and a "ref" lap
 * on two line charts, and both laps are traced on a Google map. Sample lists, coordinates and lap
 * crossing indices are read from the application object. onCreate builds the lap names, wires
 * three spinners and a seek bar, and draws the first charts; the map draws itself once it has
 * loaded. Any spinner change goes through drawChart into setData, which rebuilds
 * lapCrossingPointsArray and chartRange, fills both charts to the same length, resets the seek bar
 * and redraws the markers. Moving the seek bar picks one sample per lap, highlights it in each
 * chart and pins a callout marker at that sample's coordinates.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LapAnalysisActivity extends BaseCompatActivity implements OnMapReadyCallback {
    /**
     * Records which chart holds the longer lap (0 anchor, 1 ref) and that lap's sample count.
     * setData writes it on every redraw. The count becomes the seek bar maximum and the length the
     * shorter lap is padded to. processSeekBarChange reads the chart choice to decide which lap
     * may run past its own end.
     */
    class ChartRange {
        private int _chartToRefer;
        private int _chartXrange;
        public ChartRange(int chartToRefer, int chartXrange) {
            this._chartToRefer = chartToRefer;
            this._chartXrange = chartXrange;
        }

        public int get_chartToRefer() {
            return _chartToRefer;
        }

        public void set_chartToRefer(int _chartToRefer) {
            this._chartToRefer = _chartToRefer;
        }

        public int get_chartXrange() {
            return _chartXrange;
        }

        public void set_chartXrange(int _chartXrange) {
            this._chartXrange = _chartXrange;
        }
    }

    private static String TAG = "LapAnalysisActivity";
    private LineChart mChartAnchor, mChartRef;
    private LinearLayout mainLinearLayout;
    private Spinner spinnerParam;
    private Spinner spinnerAnchor, spinnerRef;
    private TextView lapTime1, lapTime2;
    private SeekBar seekbar;
    /**
     * Sample index where each lap starts, plus a final end index. Lap k covers
     * [lapCrossingPointsArray[k], lapCrossingPointsArray[k+1]). It is rebuilt in setData and read
     * by the seek bar and map code, so setData must run before either uses it.
     */
    private int[] lapCrossingPointsArray;
    /**
     * Display names "Lap 1", "Lap 2", …, shared by both lap spinners. A spinner position is also
     * the lap index into lapCrossingPointsArray.
     */
    private String[] lapIndexArray;
    private ChartRange chartRange = new ChartRange(0, 0);
    private List<Float> activeDataCollectionInFloat = new ArrayList<Float>();
    /**
     * The minimum stays 0; the maximum is overwritten with chartRange's sample count in setData.
     */
    private int seekBarMinVal = 0, seekBarMaxVal = 10;
    private Canvas canvas1, canvas2;
    private Paint colorBlack, colorWhite;
    /**
     * Current callout markers, one per lap. They are removed before being replaced so that only
     * one marker per lap is on the map.
     */
    private Marker addMarker1, addMarker2;
    private GoogleMap mMap;
    /**
     * Coordinate arrays indexed by the same sample index as the parameter lists; a zero in either
     * one is skipped as a missing position.
     */
    Float[] _longitudeData, _latitudeData;
    /**
     * Current map traces for the anchor and ref laps, kept so the next redraw can remove them.
     */
    Polyline line, line2;
    private Path mPath1 = new Path(),  mPath2 = new Path();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lap_analysis);

        mBtApp = (BtApp)getApplicationContext();

        mainLinearLayout = findViewById(R.id.mainLinearLayout);

        // Copies the coordinate lists into arrays at creation time, so samples added to the lists
        // later are not seen by this screen.
        _longitudeData = mBtApp.longValDvc.toArray(new Float[mBtApp.longValDvc.size()]);
        _latitudeData = mBtApp.latValDvc.toArray(new Float[mBtApp.latValDvc.size()]);

        // n crossing points split the log into n+1 laps, so two crossings give "Lap 1" to "Lap 3".
        lapIndexArray = new String[mBtApp.lapCrossingPointIndex.size()+1];
        for (int i =0; i<lapIndexArray.length; i++)
        {
            lapIndexArray[i] = "Lap "+(i+1);
        }

        lapTime1 = findViewById(R.id.lapTime1);
        lapTime2 = findViewById(R.id.lapTime2);

        seekbar = findViewById(R.id.seekBar);
        // onProgressChanged also fires for programmatic changes that alter the value, so setData's
        // reset moves the markers too. Stop-tracking repeats the update for the final position.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                processSeekBarChange(seekBar);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                processSeekBarChange(seekBar);
            }
        });

        mChartAnchor = findViewById(R.id.lineChartAnchor);
        mChartRef = findViewById(R.id.lineChartRef);
        // Palette 0 gives the anchor chart a blue axis and palette 1 the ref chart a red one,
        // matching the line colours set in setData.
        setupChart(mChartAnchor, 0);
        setupChart(mChartRef, 1);

        // Get the SupportMapFragment and register for the callback
        // when the map is ready for use.
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later; until then mMap stays null and the map steps below are
        // skipped.
        mapFragment.getMapAsync(this);

        spinnerParam = findViewById(R.id.spinnerParam);
        // Create an ArrayAdapter using the string array and a default spinner layout.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.planets_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears.
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner.
        spinnerParam.setAdapter(adapter);
        // Position 1 is RPM in drawChart's switch, so the screen opens on RPM.
        spinnerParam.setSelection(1);

        spinnerParam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                Log.d(TAG, "Selected Item param "+i+" "+parent.getItemAtPosition(i));
                // Reads the lap spinners' current positions, so a parameter change keeps both
                // chosen laps.
                drawChart(i, spinnerAnchor.getSelectedItemPosition(), spinnerRef.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerAnchor = findViewById(R.id.spinnerAnchor1);
        // Create an ArrayAdapter using the string array and a default spinner layout.
        ArrayAdapter<String> adapterA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lapIndexArray);
        // Specify the layout to use when the list of choices appears.
        adapterA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner.
        spinnerAnchor.setAdapter(adapterA);
        spinnerAnchor.setSelection(0);

        spinnerAnchor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Old markers are dropped because drawChart ends in setData, which calls
                // processSeekBarChange and places new markers for the new lap. If the map is not
                // ready, addMarkersToMap draws the lap traces once it loads.
                if (addMarker1 != null)
                    addMarker1.remove();
                if (addMarker2 != null)
                    addMarker2.remove();
                Log.d(TAG, "Selected Item  Anchor "+i+" "+parent.getItemAtPosition(i)+" Ref "+spinnerRef.getSelectedItemPosition()+" "+spinnerRef.getItemAtPosition(spinnerRef.getSelectedItemPosition()));
                drawChart(spinnerParam.getSelectedItemPosition(), i, spinnerRef.getSelectedItemPosition());
                if (mMap != null)
                    drawPolylineForSelectedLaps();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerRef = findViewById(R.id.spinnerAnchor2);
        // Create an ArrayAdapter using the string array and a default spinner layout.
        ArrayAdapter<String> adapterB = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lapIndexArray);
        // Specify the layout to use when the list of choices appears.
        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner.
        spinnerRef.setAdapter(adapterB);
        // The ref lap defaults to the second lap, so the two charts start on different laps.
        spinnerRef.setSelection(1);

        spinnerRef.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Same sequence as the anchor listener, with the ref lap taken from this event.
                if (addMarker1 != null)
                    addMarker1.remove();
                if (addMarker2 != null)
                    addMarker2.remove();
                Log.d(TAG, "Selected Item  Ref "+i+" "+parent.getItemAtPosition(i)+" Anchor "+spinnerAnchor.getSelectedItemPosition()+" "+spinnerAnchor.getItemAtPosition(spinnerAnchor.getSelectedItemPosition()));
                drawChart(spinnerParam.getSelectedItemPosition(), spinnerAnchor.getSelectedItemPosition(), i);
                if (mMap != null)
                    drawPolylineForSelectedLaps();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // First draw. It also builds lapCrossingPointsArray, which the map-loaded callback needs
        // for drawPolylineForSelectedLaps.
        drawChart(spinnerParam.getSelectedItemPosition(), spinnerAnchor.getSelectedItemPosition(), spinnerParam.getSelectedItemPosition());
     }
    
    /**
     * Maps the seek bar position to one sample in each lap, then redraws both callout markers and
     * chart highlights. Position p stands for the p-th sample of a lap, i.e. index start+p-1. The
     * lap whose chart is the shorter one stops at its own last sample.
     */
    private void processSeekBarChange(SeekBar seekBar)
    {
        // While the seek bar's range spans more than 9999 steps, the position is ignored and no
        // marker is drawn. setData sets the range to 0..chartXrange.
        if ( (seekBar.getMax() - seekbar.getMin()) > 9999)
        {
            return;
        }
        
        int progress = seekBar.getProgress();

        //======== MARKER 1 FOR LINE 1 CORRESPONDING TO ANCHOR CHART ========
        Bitmap bitmap = setupMarkerPaths(getLabel(0), getLabelValue(0, progress),0);
        //=====================================================

        if (addMarker1 != null) {
            addMarker1.remove();
        }
        int offsetWithinDataSet = lapCrossingPointsArray[spinnerAnchor.getSelectedItemPosition()];
        // When the anchor lap is the longer one, or the position is still inside the anchor lap,
        // the index is start+progress. Otherwise it is clamped to the next lap's start. Example:
        // crossings [1,500,950,…], anchor lap index 1 shorter than ref, progress 460: 500+460=960
        // is not below 950, so counter becomes 950. After the decrement below it is 949, the
        // anchor lap's last sample.
        int counter = (chartRange.get_chartToRefer()==0||lapCrossingPointsArray[spinnerAnchor.getSelectedItemPosition()]+progress < lapCrossingPointsArray[spinnerAnchor.getSelectedItemPosition()+1])? offsetWithinDataSet+progress : lapCrossingPointsArray[spinnerAnchor.getSelectedItemPosition()+1];
        // Shifts from a 1-based position to a 0-based sample, so progress 1 is the lap's first
        // sample.
        --counter;
        // A zero latitude or longitude counts as no position, so no marker is placed and the chart
        // highlight is also skipped.
        if( (mMap !=null) & (_latitudeData[counter]!= 0) & (_longitudeData[counter] !=0))
        {
            // Anchor (0.5, 1) pins the bitmap's bottom centre, which is the tip of the blue
            // callout's downward arrow, to the sample's position.
            addMarker1 = mMap.addMarker(new MarkerOptions().position(new LatLng(_latitudeData[counter], _longitudeData[counter])).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 1));
            // Chart entries count x from 0, so position p is entry p-1, the same entry
            // getLabelValue read for the callout text.
            mChartAnchor.highlightValue(progress - 1, 0, false);

        }

        //============ MARKER 2 FOR LINE 2 CORRESPONDING TO REF CHART ========
        bitmap = setupMarkerPaths(getLabel(1), getLabelValue(1, progress),1);
        //=====================================================

        if (addMarker2 != null) {
            addMarker2.remove();
        }

        offsetWithinDataSet = lapCrossingPointsArray[spinnerRef.getSelectedItemPosition()];
        // Mirror of the anchor case. The ref lap runs unclamped when it is the longer chart;
        // otherwise it stops at its own last sample.
        counter = (chartRange.get_chartToRefer()==1|| (lapCrossingPointsArray[spinnerRef.getSelectedItemPosition()]+progress < lapCrossingPointsArray[spinnerRef.getSelectedItemPosition()+1]) )? offsetWithinDataSet+progress : lapCrossingPointsArray[spinnerRef.getSelectedItemPosition()+1];
        --counter;
        if((mMap !=null) & (_latitudeData[counter]!= 0) & (_longitudeData[counter] !=0))
        {
            // Anchor (0.5, 0) pins the top centre, where the red callout's upward arrow ends, so
            // the two callouts point at their positions from opposite sides.
            addMarker2 = mMap.addMarker(new MarkerOptions().position(new LatLng(_latitudeData[counter], _longitudeData[counter])).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0));
            mChartRef.highlightValue(progress - 1, 0, false);
        }
    }
    /**
     * Draws a 120x120 callout. anchorRefIndx 0 gives a blue box in the top half with a downward arrow,
     * and any other value gives a red box in the bottom half with an upward arrow. mPath1, mPath2
     * and canvas1 are shared fields, reset or replaced on each call.
     */
    private Bitmap setupMarkerPaths(String label, String labelValue, int anchorRefIndx)
    {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        canvas1 = new Canvas(bitmap);
        Paint whitePainter = new Paint();
        Paint redPainter = new Paint();
        Paint bluePainter = new Paint();

        whitePainter.setTextSize(25);
        whitePainter.setColor(Color.WHITE);
        whitePainter.setTextAlign(Paint.Align.CENTER);
        bluePainter.setTextSize(20);
        bluePainter.setColor(Color.BLUE);
        redPainter.setTextSize(20);
        redPainter.setColor(Color.RED);

        Float canvasWidth = (float)canvas1.getWidth();
        Float canvasHeight = (float) canvas1.getHeight();

        mPath1.reset();
        // Box over the top half, with a triangle between x 40% and 60% of the width that narrows
        // to the bottom centre (60,120).
        mPath1.moveTo(0,0);
        mPath1.lineTo(canvasWidth, 0);
        mPath1.lineTo(canvasWidth, canvasHeight*0.5f);
        mPath1.lineTo(canvasWidth*0.6f, canvasHeight*0.5f);
        mPath1.lineTo(canvasWidth*0.5f, canvasHeight);
        mPath1.lineTo(canvasWidth*0.4f, canvasHeight*0.5f);
        mPath1.lineTo(0, canvasHeight*0.5f);
        mPath1.lineTo(0, 0);

        mPath2.reset();
        // Vertical mirror of mPath1: a box over the bottom half, with the arrow ending at the top
        // centre (60,0).
        mPath2.moveTo(0,canvasHeight);
        mPath2.lineTo(canvasWidth, canvasHeight);
        mPath2.lineTo(canvasWidth, canvasHeight*0.5f);
        mPath2.lineTo(canvasWidth*0.6f, canvasHeight*0.5f);
        mPath2.lineTo(canvasWidth*0.5f, 0);
        mPath2.lineTo(canvasWidth*0.4f, canvasHeight*0.5f);
        mPath2.lineTo(0, canvasHeight*0.5f);
        mPath2.lineTo(0, canvasHeight);

        if (anchorRefIndx == 0) {
            try{
                canvas1.drawPath(mPath1, bluePainter);
            }catch(Exception e){Log.d(TAG, "bitmap fail: "+e.toString());}

            // Baselines at 25 and 50 keep both white lines inside the blue top-half box.
            canvas1.drawText(label, canvas1.getWidth()/2, 25, whitePainter);
            canvas1.drawText(labelValue, canvas1.getWidth()/2, 50, whitePainter);
        }
        else
        {
            try{
                canvas1.drawPath(mPath2, redPainter);
            }catch(Exception e){Log.d(TAG, "bitmap fail: "+e.toString());}

            // Baselines at 85 and 110 place the text inside the red bottom-half box.
            canvas1.drawText(label, canvas1.getWidth()/2, 85, whitePainter);
            canvas1.drawText(labelValue , canvas1.getWidth()/2, 110, whitePainter);
        }
        return bitmap;
    }

    /**
     * Called when the map is ready to be used.
     * Waits until the map has loaded before drawing the track onto it.
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A non-null mMap is what lets the spinner listeners and processSeekBarChange draw on the
        // map.
        mMap = googleMap;

        // Wait until map is loaded
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                addMarkersToMap();
            }
        });


    }

    /**
     * Draws the whole recorded track, fits the camera to it, adds the start/finish line and then
     * the two selected lap traces. It runs once, after the map has loaded.
     */
    private void addMarkersToMap()
    {
        //================================== Add Polyline to entire track ============================================
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Alpha 0x7f makes the full track half-transparent blue, so the opaque lap traces drawn
        // later stand out above it.
        PolylineOptions boundaryTracePolylineOptions = new PolylineOptions().startCap(new ButtCap()).endCap(new ButtCap()).width(3).color(0x7f0000ff);
        BitmapDescriptorFactory.fromResource(R.drawable.ic_diamond_marker);

        int buildCounter = 0;
        // Skips the first and last samples, and any sample whose latitude or longitude is zero.
        for (int i = 1; i < _latitudeData.length-1; i++) {
            if( (_latitudeData[i] != 0) & (_longitudeData[i] !=0))
            {
                LatLng pt = new LatLng(_latitudeData[i], _longitudeData[i]);
                builder.include(pt);
                boundaryTracePolylineOptions.add(pt);
                buildCounter++;
            }
        }
        mMap.addPolyline(boundaryTracePolylineOptions);

        // If at least one lat/long to display, then move camera
        if (buildCounter > 0)
        {
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0 /* padding */);
            mMap.moveCamera(cu);
        }

        //===================== Add  Start/Finish line =======================
        PolylineOptions crossingPointPolylineOptions = new PolylineOptions().startCap(new ButtCap()).endCap(new ButtCap()).width(10).color(0xffff0000);
        // crossPointsLine holds two endpoints as latitude, longitude, latitude, longitude; they
        // are joined by a thick opaque red segment.
        crossingPointPolylineOptions.add(new LatLng(mBtApp.crossPointsLine[0], mBtApp.crossPointsLine[1]));
        crossingPointPolylineOptions.add(new LatLng(mBtApp.crossPointsLine[2], mBtApp.crossPointsLine[3]));

        mMap.addPolyline(crossingPointPolylineOptions);

        Log.d(TAG, "In addMarkersToMap. buildcounter = "+buildCounter);

        // Google maps display separate traces for 2 laps selected in the dropdown.
        drawPolylineForSelectedLaps();
    }
    /**
     * Applies the shared look to one chart: black background, white legend, hidden x labels and a
     * left axis coloured by paletteColor. Touch, drag and scaling are turned off, so entries are
     * highlighted only through the seek bar.
     */
    private void setupChart(LineChart chart, int paletteColor)
    {
        // // Chart Defaults
        Description description = new Description();
        description.setTextColor(ColorTemplate.VORDIPLOM_COLORS[2]);
        description.setText("DashBoss");
        chart.setDescription(description);
        chart.setNoDataText("You need to provide data for the chart.");

        // // Configurable Chart Properties
        // enable / disable interaction (disables zoom and scrolling as well)
        chart.setTouchEnabled(false);

        // enable / disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.setDrawGridBackground(false);

        // enable/disable double tap zoom
        chart.setDoubleTapToZoomEnabled(false);

        // set an alternative background color
        chart.setBackgroundColor(Color.BLACK);

        // // Configuration
        chart.animateX(1);

        Typeface tfLight = ResourcesCompat.getFont(this,
                R.font.square_721_condensed_bt);


        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTypeface(tfLight);
        legend.setTextSize(11f);
        legend.setTextColor(Color.WHITE);

        // // Axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(tfLight);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // X values are only sample counters within a lap, so their labels are hidden.
        xAxis.setDrawLabels(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(tfLight);
        leftAxis.setTextColor(paletteColor == 0 ?ColorTemplate.getHoloBlue(): Color.RED);
        // Placeholder maximum; drawChart sets both limits from the chosen parameter's range.
        leftAxis.setAxisMaximum(200f);
        leftAxis.setDrawGridLines(true);

        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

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
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, Highlight h) {

            }

            @Override
            public void onNothingSelected() {
            }
        });
    }
    /**
     * Sets both charts' y range from the chosen parameter's recorded minimum and maximum, then
     * fills them through setData. Both charts get the same scale, so the two laps can be compared
     * by eye. Case 0 and unlisted indices keep 0..100 with the label "None".
     */
    private void drawChart(int paramSelected, int anchorLapSeq, int refLapSeq)
    {
        float maxVal = 100, minVal=0;
        String paramLabel = "None";
        switch (paramSelected)
        {
            case 0:
                break;
            case 1:
                    maxVal = mBtApp.rpmValMax; minVal = mBtApp.rpmValMin;
                    paramLabel = "RPM";
                break;
            case 2:
                maxVal = mBtApp.vbatValMax; minVal = mBtApp.vbatValMin;
                paramLabel = "VBAT";
                break;
            case 3:
                maxVal = mBtApp.etempValMax; minVal = mBtApp.etempValMin;
                paramLabel = "ETEMP";
                break;
            case 4:
                maxVal = mBtApp.tpsValMax; minVal = mBtApp.tpsValMin;
                paramLabel = "TPS";
                break;
            case 5:
                maxVal = mBtApp.mspeedValMax; minVal = mBtApp.mspeedValMin;
                paramLabel = "SPEED";
                break;
            case 6:
                maxVal = mBtApp.afrValMax; minVal = mBtApp.afrValMin;
                paramLabel = "AFR";
                break;
            case 7:
                maxVal = mBtApp.iatValMax; minVal = mBtApp.iatValMin;
                paramLabel = "IAT";
                break;
            case 8:
                maxVal = mBtApp.gearValMax; minVal = mBtApp.gearValMin;
                paramLabel = "GEAR";
                break;
            case 9:
                maxVal = mBtApp.leanValMax; minVal = mBtApp.leanValMin;
                paramLabel = "LEAN";
                break;
            case 10:
                maxVal = mBtApp.speedValMax; minVal = mBtApp.speedValMin;
                paramLabel = "GPS SPEED";
                break;
            default:
                break;
        }
        // Each limit is widened by 10% of its absolute value. RPM min 1000 and max 12000 give an
        // axis of 900 to 13200. A minimum of -5 becomes -5.5, and a limit of 0 stays 0.
        mChartAnchor.getAxisLeft().setAxisMaximum((float)(maxVal + 0.1*Math.abs(maxVal)));
        mChartAnchor.getAxisLeft().setAxisMinimum((float)(minVal - 0.1*Math.abs(minVal)));

        mChartRef.getAxisLeft().setAxisMaximum((float)(maxVal + 0.1*Math.abs(maxVal)));
        mChartRef.getAxisLeft().setAxisMinimum((float)(minVal - 0.1*Math.abs(minVal)));

        setData(paramSelected, anchorLapSeq, refLapSeq, paramLabel, "");
    }
    /**
     * Rebuilds the lap index table and both chart data sets, makes both charts the same length by
     * padding the shorter lap, resets the seek bar, redraws the markers and writes both lap times.
     * The color argument is not read here.
     */
    private void setData(int paramSelected, int anchorLapSeq, int refLapSeq, String paramLabel, String color) {
        int anchorLapStart, anchorLapCount, refLapStart, refLapCount;

        mChartAnchor.clear();
        mChartRef.clear();

        // Example: crossings [400, 820] and 1200 RPM samples give [1, 400, 820, 1200]. Lap index 1
        // then covers samples 400..819, which is 420 samples. The first lap starts at sample 1,
        // not 0.
        lapCrossingPointsArray = new int[mBtApp.lapCrossingPointIndex.size()+2];
        lapCrossingPointsArray[0] = 1;
        lapCrossingPointsArray[lapCrossingPointsArray.length-1] = mBtApp.rpmValDvc.size();
        for (int i=1; i<lapCrossingPointsArray.length-1; i++)
        {
            lapCrossingPointsArray[i] = mBtApp.lapCrossingPointIndex.get(i-1);
        }
        for (int k=0; k<lapCrossingPointsArray.length; k++)
            Log.d(TAG,"lapCrossingPointsArray["+k+"] is "+lapCrossingPointsArray[k]);

        anchorLapStart = anchorLapSeq;
        anchorLapCount = lapCrossingPointsArray[anchorLapSeq+1] - lapCrossingPointsArray[anchorLapSeq]; // In index count
        refLapStart = refLapSeq;
        refLapCount = lapCrossingPointsArray[refLapSeq+1] - lapCrossingPointsArray[refLapSeq]; // In index count

        // On a tie the ref chart becomes the reference.
        if(anchorLapCount > refLapCount)
        {
            chartRange.set_chartToRefer(0);
            chartRange.set_chartXrange(lapCrossingPointsArray[anchorLapSeq+1] - lapCrossingPointsArray[anchorLapSeq]);
        }
        else
        {
            chartRange.set_chartToRefer(1);
            chartRange.set_chartXrange(lapCrossingPointsArray[refLapSeq+1] - lapCrossingPointsArray[refLapSeq]);
        }
        
        Log.d(TAG, "chart to refer: "+chartRange.get_chartToRefer()+", count "+chartRange.get_chartXrange());
        Log.d(TAG, "Datalog granularity : "+mBtApp.datalogGranularityDvc);

        activeDataCollectionInFloat.clear();
        // The list always has the RPM list's length, so sample indices from lapCrossingPointsArray
        // apply to every parameter.
        activeDataCollectionInFloat = getFloatActiveDataCollection(paramSelected);

        ArrayList<Entry> anchorDataControl = new ArrayList<Entry>();
        ArrayList<Entry> refDataControl = new ArrayList<Entry>();
        float val;

        int p;
        // The longer lap is copied as is; the shorter one is copied and then padded.
        if(chartRange.get_chartToRefer() == 0) {
            //============       Draw Anchor Lap values
            int counter = 0;
            for (p = lapCrossingPointsArray[anchorLapStart]; p < lapCrossingPointsArray[anchorLapSeq + 1]; p++) {
                // Now connect the chart

                val = activeDataCollectionInFloat.get(p);

                anchorDataControl.add(new Entry(counter, val));

                counter++;
            }

            //======== Draw Ref Lap values till the point when Ref id completed in time
            counter = 0;
            for (p = lapCrossingPointsArray[refLapStart]; p < lapCrossingPointsArray[refLapSeq + 1]; p++) {
                // Now connect the chart

                val = activeDataCollectionInFloat.get(p);

                refDataControl.add(new Entry(counter, val));

                counter++;
            }
            //================= Pad Values on Ref lap ============
            while (p < lapCrossingPointsArray[refLapStart] + chartRange.get_chartXrange())
            {
                val = activeDataCollectionInFloat.get(lapCrossingPointsArray[refLapSeq + 1] - 1);

                refDataControl.add(new Entry(counter, val));
                p++;
                counter++;
            }
            Log.d(TAG,"Chart to refer - Anchor.");
            Log.d(TAG,"Anchor index = "+lapCrossingPointsArray[anchorLapStart]+" to "+lapCrossingPointsArray[anchorLapSeq+1]);
            Log.d(TAG,"Ref index = "+lapCrossingPointsArray[refLapStart]+" to "+lapCrossingPointsArray[refLapSeq+1]+" to "+(lapCrossingPointsArray[refLapStart] + chartRange.get_chartXrange())+". r = "+counter);

        }
        else
        {
            //======== Draw Anchor Lap values =========
            int counter = 0;
            for (p = lapCrossingPointsArray[anchorLapStart]; p < lapCrossingPointsArray[anchorLapSeq + 1]; p++) {
                // Now connect the chart

                val = activeDataCollectionInFloat.get(p);

                anchorDataControl.add(new Entry(counter, val));

                counter++;
            }

            //================= Pad Values on Anchor lap ============
            while (p < lapCrossingPointsArray[anchorLapStart] + chartRange.get_chartXrange())
            {
                val = activeDataCollectionInFloat.get(lapCrossingPointsArray[anchorLapSeq + 1] - 1);

                anchorDataControl.add(new Entry(counter, val));
                p++;
                counter++;
            }

            //======== Draw Ref Lap values
            counter = 0;
            for (p = lapCrossingPointsArray[refLapStart]; p < lapCrossingPointsArray[refLapSeq + 1] ; p++) {
                // Now connect the chart

                val = activeDataCollectionInFloat.get(p);

                refDataControl.add(new Entry(counter, val));

                counter++;
            }

            Log.d(TAG,"Chart to refer - Ref.");
            Log.d(TAG,"Ref index = "+lapCrossingPointsArray[refLapStart]+" to "+lapCrossingPointsArray[refLapSeq+1]);
            Log.d(TAG,"Anchor index = "+lapCrossingPointsArray[anchorLapStart]+" to "+lapCrossingPointsArray[anchorLapSeq+1]+" to "+(lapCrossingPointsArray[anchorLapStart] + chartRange.get_chartXrange())+". r = "+counter);
       }
        LineDataSet set_1;

        // The legend reads like "RPM Lap 2 ANCHOR ".
        set_1 = new LineDataSet(anchorDataControl, paramLabel+" "+lapIndexArray[spinnerAnchor.getSelectedItemPosition()]+" ANCHOR ");


        set_1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set_1.setColor(ColorTemplate.getHoloBlue());
        set_1.setCircleColor(ColorTemplate.getHoloBlue());
        set_1.setLineWidth(2f);
        set_1.setCircleRadius(1f);
        set_1.setFillAlpha(65);
        set_1.setFillColor(ColorTemplate.getHoloBlue());
        set_1.setHighLightColor(Color.rgb(244, 117, 117));
        set_1.setDrawCircleHole(false);

        // create a data object with the data sets
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set_1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        mChartAnchor.setData(data);

        //======================= Ref Chart   ========================
        set_1 = new LineDataSet(refDataControl, paramLabel+" "+lapIndexArray[spinnerRef.getSelectedItemPosition()]+" REF ");


        set_1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set_1.setColor(Color.RED);
        set_1.setCircleColor(Color.RED);
        set_1.setLineWidth(2f);
        set_1.setCircleRadius(1f);
        set_1.setFillAlpha(65);
        set_1.setFillColor(Color.RED);
        set_1.setHighLightColor(Color.rgb(244, 117, 117));
        set_1.setDrawCircleHole(false);

        // create a data object with the datasets
         dataSets = new ArrayList<ILineDataSet>();
         dataSets.add(set_1); // add the datasets

        // create a data object with the datasets
        data = new LineData(dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        mChartRef.setData(data);


        // Seek bar range 0..chartXrange covers one position per entry of the padded charts;
        // position 0 is treated like 1 by getLabelValue.
        seekBarMaxVal = chartRange.get_chartXrange();
        seekbar.setMin(seekBarMinVal);
        seekbar.setMax(seekBarMaxVal);
        seekbar.setProgress(1, true);
        // Already at 1, setProgress fires no change, so the markers the spinners removed are
        // drawn here.
        processSeekBarChange(seekbar);

        // Lap time is sample count times datalogGranularityDvc, taken as milliseconds. 420 samples
        // at 100 ms give 42000 ms, shown as "00:42.000". Minutes are not wrapped at 60.
        long nLap1Millis = (lapCrossingPointsArray[anchorLapSeq + 1]- lapCrossingPointsArray[anchorLapSeq])*mBtApp.datalogGranularityDvc;
        String hms1 = String.format("%02d:%02d.%03d", TimeUnit.MILLISECONDS.toMinutes(nLap1Millis),
                TimeUnit.MILLISECONDS.toSeconds(nLap1Millis) % TimeUnit.MINUTES.toSeconds(1),
                TimeUnit.MILLISECONDS.toMillis(nLap1Millis) % TimeUnit.SECONDS.toMillis(1));
        lapTime1.setText(spinnerAnchor.getItemAtPosition(spinnerAnchor.getSelectedItemPosition()).toString()+" : "+hms1);

        long nLap2Millis = (lapCrossingPointsArray[refLapSeq + 1]- lapCrossingPointsArray[refLapSeq])*mBtApp.datalogGranularityDvc;
        String hms2 = String.format("%02d:%02d.%03d", TimeUnit.MILLISECONDS.toMinutes(nLap2Millis),
                TimeUnit.MILLISECONDS.toSeconds(nLap2Millis) % TimeUnit.MINUTES.toSeconds(1),
                TimeUnit.MILLISECONDS.toMillis(nLap2Millis) % TimeUnit.SECONDS.toMillis(1));
        lapTime2.setText(spinnerRef.getItemAtPosition(spinnerRef.getSelectedItemPosition()).toString()+" : "+hms2);

        Log.d(TAG, "SetData triggered. chartRange.get_chartToRefer()-> "+chartRange.get_chartToRefer()+" chartRange.get_chartXrange()->"+chartRange.get_chartXrange());
    }
    /**
     * Replaces the two lap traces on the map: the anchor lap in opaque blue and the ref lap in
     * opaque red. Each uses its lap's sample range from lapCrossingPointsArray and skips zero
     * coordinates. It needs mMap and lapCrossingPointsArray to be set.
     */
    private void drawPolylineForSelectedLaps()
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        PolylineOptions boundaryTracePolylineOptions = new PolylineOptions().startCap(new ButtCap()).endCap(new ButtCap()).width(3).color(0xff0000ff);
        BitmapDescriptorFactory.fromResource(R.drawable.ic_diamond_marker);

        //============ LINE 1 CORRESPONDING TO ANCHOR CHART ========
        //======================= Draw Traces on Google map for Anchor  ========================
        for (int i = lapCrossingPointsArray[spinnerAnchor.getSelectedItemPosition()]; i < lapCrossingPointsArray[spinnerAnchor.getSelectedItemPosition()+1]; i++) {
            if( (_latitudeData[i] != 0) & (_longitudeData[i] !=0))
            {
                LatLng pt = new LatLng(_latitudeData[i], _longitudeData[i]);
                builder.include(pt);
                boundaryTracePolylineOptions.add(pt);
            }
        }

        // The previous trace is removed before the new one is added, so only the current lap's
        // trace stays on the map.
        if (line != null) {
            line.remove();
        }
        line = mMap.addPolyline(boundaryTracePolylineOptions);

        //============ LINE 2 CORRESPONDING TO REF CHART ========
        //======== draw ref lap in google map
        builder = new LatLngBounds.Builder();
        boundaryTracePolylineOptions = new PolylineOptions().startCap(new ButtCap()).endCap(new ButtCap()).width(3).color(0xffff0000);
        BitmapDescriptorFactory.fromResource(R.drawable.ic_diamond_marker);

        for (int j = lapCrossingPointsArray[spinnerRef.getSelectedItemPosition()]  ; j < lapCrossingPointsArray[spinnerRef.getSelectedItemPosition()+1]; j++) {
            if( (_latitudeData[j] != 0) & (_longitudeData[j] !=0))
            {
                LatLng pt = new LatLng(_latitudeData[j], _longitudeData[j]);
                builder.include(pt);
                boundaryTracePolylineOptions.add(pt);
            }
        }

        // Same for the ref trace.
        if (line2 != null)
        {
            line2.remove();
        }

        line2 = mMap.addPolyline(boundaryTracePolylineOptions);
    }
    /**
     * Copies the parameter list chosen by paramSelected into floats. The order of choices matches
     * drawChart's switch. Index 0 gives all zeros; an index outside 0..10 gives an empty list.
     */
    private List<Float> getFloatActiveDataCollection(int paramSelected)
    {
        List<Float> data = new ArrayList<Float>();
        // Every parameter is read for the RPM list's length, so all the parameter lists are
        // indexed by the same sample positions.
        int count =  mBtApp.rpmValDvc.size();
        int i;

        if(paramSelected == 0) {
            for (i = 0; i < count; i++) {
                data.add(0f);
            }
        }
        else if(paramSelected == 1) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.rpmValDvc.get(i)));
            }
        }
        else if(paramSelected == 2) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.vbatValDvc.get(i)));
            }
        }
        else if(paramSelected == 3) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.etempValDvc.get(i)));
            }
        }
        else if(paramSelected == 4) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.tpsValDvc.get(i)));
            }
        }
        else if(paramSelected == 5) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.mspeedValDvc.get(i)));
            }
        }
        else if(paramSelected == 6) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.afrValDvc.get(i)));
            }
        }
        else if(paramSelected == 7) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.iatValDvc.get(i)));
            }
        }
        else if(paramSelected == 8) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.gearValDvc.get(i)));
            }
        }
        else if(paramSelected == 9) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.leanValDvc.get(i)));
            }
        }
        else if(paramSelected == 10) {
            for (i = 0; i < count; i++) {
                data.add((float) (LapAnalysisActivity.this.mBtApp.speedValDvc.get(i)));
            }
        }
        return data;
    }
    /**
     * Returns the y value of chart entry rank-1 as text, taken from the anchor chart or the ref
     * chart. Both charts are padded to chartXrange entries, so any seek bar position up to the
     * maximum has an entry.
     */
    private String getLabelValue(int anchorRefIndx, int rank)
    {
        // rank is the seek bar position; position 0 is treated as 1
        // and rank 1 maps to the first chart entry.
        // Selector 0 is anchor, any other value is ref
        int adjustedRank = rank;
        String value;

        if (rank == 0)
        {
            adjustedRank = 1;
        }
        if (anchorRefIndx == 0)
        {
            spinnerAnchor.getSelectedItemPosition();
            LineData aData = mChartAnchor.getLineData();
            ILineDataSet ddSet = aData.getDataSetByIndex(0);
            Entry ent = ddSet.getEntryForIndex(adjustedRank - 1);
            // The cast truncates toward zero: 13.8 shows as "13" and -0.7 as "0".
            int label = (int)ent.getY();
            value = String.valueOf(label);
        }
        else
        {
            spinnerRef.getSelectedItemPosition();
            LineData bData = mChartRef.getLineData();
            ILineDataSet ddSetb = bData.getDataSetByIndex(0);
            Entry entb = ddSetb.getEntryForIndex(adjustedRank - 1);
            int label = (int)entb.getY();
            value = String.valueOf(label);
        }
        return value;
    }
    /**
     * Returns the lap name shown in the chosen spinner, e.g. "Lap 2". Both branches overwrite the
     * initial "None".
     */
    private String getLabel(int anchorRefIndx)
    {
        String label = "None";
        if (anchorRefIndx == 0)
        {
            label = spinnerAnchor.getItemAtPosition(spinnerAnchor.getSelectedItemPosition()).toString();
        }
        else
        {
            label = spinnerRef.getItemAtPosition(spinnerRef.getSelectedItemPosition()).toString();
        }
        return label;
    }
}
