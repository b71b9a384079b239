/*
 * Shows one recorded datalog on a Google Map and a two-series line chart, and lets the user scrub
 * through the samples, mark a lap crossing line, or write trimmed copies of the log file. All
 * sample data comes from lists on the application object: GPS latitude and longitude are copied
 * into arrays in onCreate, and the chart series are read from those lists by sample index. The
 * shared index xVal ties the views together, because the seekbar and chart taps both set it, move
 * the map tooltip marker and move the other control. Two spinners pick the left and right series
 * through drawChart, which sets the axis ranges and calls setData; a third spinner only adds a
 * line to the tooltip. After the lap button, two map taps define a crossing line, and a background
 * task finds where the GPS track crosses it before opening the lap analysis screen.
 */
package com.calmevex.tuneboss.speedboss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.ButtCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in onCreate hands the map to
 * onMapReady; until then mMap stays null, and map updates made from the listeners check it first.
 */
public class MapsDanDatalogActivity extends BaseCompatActivity implements OnMapReadyCallback {
    /**
     * Last output file of processCopyDatalogFile, named from the source path.
     */
    private File copyFile;
    private boolean noY2 = false;
    private GoogleMap mMap;
    private LineChart mChart;
    private Spinner spinnerL, spinnerR, spinnerC;
    private Button lapBtn, cropBtn, twodBtn;
    Legend legend;
    /**
     * Snapshots of the application's GPS lists, taken once in onCreate; index i is sample i, and a
     * 0 coordinate is treated as no fix by the tooltip, lap search and polyline code.
     */
    Float[] _latitudeData;
    Float[] _longitudeData;
    private SeekBar seekbar;
    private Switch zoomStyle;
    YAxis leftAxis;
    YAxis rightAxis;

    private Path mPath = new Path();
    private Marker[] userMarker;
    private Marker addMarker;
    /**
     * Short labels indexed by spinner position, so their order has to match the position codes
     * that drawChart, setData and getLabelValue switch on.
     */
    final private String[] arrayValS = {"NONE", "RPM", "VBAT", "ETEMP", "TPS", "MSPEED", "AFR", "IAT", "GEAR", "LEAN", "GSPEED"};
    /**
     * Seekbar range in chart x units; the chart gesture listener sets both to the visible window,
     * and setData resets the maximum to the last sample.
     */
    private int seekBarMinVal = 0;
    private int seekBarMaxVal = 10;
    private ProgressBar pb;
    /**
     * 0 while waiting for the first 2D click and 1 after it; _xvalStart holds the sample index
     * captured on that first click.
     */
    private int twodpoints = 0;
    private int _xvalStart = 0;


    /**
     * Ends of the user's crossing line on the map, removed when a new lap session starts and in
     * onResume.
     */
    private Marker crossLinePointMarker1, crossLinePointMarker2;
    private Marker userMarkerMax;
    /**
     * Bounds of every track point added by addMarkersToMap; onMapLoaded fits the camera to it.
     */
    private LatLngBounds.Builder builder;
    Polyline line;

    private LatLng tracker;

    private static String TAG = "MapsDanDatalogActivity";
    /**
     * Set by the lap button and cleared after the second map tap; while false, map taps are
     * ignored.
     */
    private Boolean selectingCrossLineSession = false;
    private int selectCrossLinePointCount = 0;
    /**
     * Slots 0 and 1 take the first tapped latitude and longitude, slots 2 and 3 the second.
     */
    private Double[] crossPointsLoc = new Double[8];
    /**
     * A single thread takes the end of each gesture, and the handler reads the visible chart range
     * on the main thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_dan_datalog);
        // Setup after the layout runs inside one try, so any failure while reading the application
        // data or wiring the views ends setup early and only shows the exception text as a toast.
        try {
            mBtApp = (BtApp) getApplicationContext();
            tracker = new LatLng(mBtApp.latValMax, mBtApp.longValMax);
            Log.d(TAG, mBtApp.latValMax + " " + mBtApp.latValMin + " " + mBtApp.longValMax + " " + mBtApp.longValMin);
            // Both arrays must be at least as long as the chart series, because the listeners
            // index them with the same sample index that the chart and seekbar produce.
            _longitudeData = mBtApp.longValDvc.toArray(new Float[mBtApp.longValDvc.size()]);
            _latitudeData = mBtApp.latValDvc.toArray(new Float[mBtApp.latValDvc.size()]);
            userMarker = new Marker[_latitudeData.length];
            seekbar = findViewById(R.id.seekBar);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While the seekbar spans more than 9999 samples, dragging returns here
                    // without redrawing, and only onStopTrackingTouch updates the tooltip.
                    // Example: min 0 and max 12000 returns early, while after zooming to 500..3000
                    // the marker follows the thumb.
                    int L = seekbar.getMin();
                    int U = seekbar.getMax();
                    if (L < U) {
                        if ((seekBar.getMax() - seekbar.getMin()) > 9999) {
                            return;
                        }
                    }
                    String userXLabel = getLabel(0);
                    String userXLabel2 = getLabel(1);
                    String userXLabel3 = getLabel(2);
                    // Progress is the sample index itself, because setData and the gesture
                    // listener set the seekbar range in chart x units.
                    xVal = seekBar.getProgress();
                    String userLabelVal = getLabelValue(0, xVal);
                    String userLabelVal2 = getLabelValue(1, xVal);
                    String userLabelVal3 = getLabelValue(2, xVal);
                    // Tooltip bitmap of 150 by 180 pixels: a filled black shape that is
                    // rectangular down to 80% of the height (y 144) and narrows to a point at the
                    // bottom centre (75, 180), with three label and value pairs drawn on top.
                    Bitmap bitmap = Bitmap.createBitmap(150, 180, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(25);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextAlign(Paint.Align.CENTER);

                    Paint paint = new Paint();
                    paint.setTextSize(20);
                    paint.setColor(Color.BLACK);

                    Float width = (float) canvas.getWidth();
                    Float height = (float) canvas.getHeight();

                    // mPath is a shared field reset on every use, so each of the three tooltip
                    // builders redraws the same shape from scratch.
                    mPath.reset();
                    mPath.moveTo(0, 0);
                    mPath.lineTo(width, 0);
                    mPath.lineTo(width, height * 0.8f);
                    mPath.lineTo(width * 0.5f, height);
                    mPath.lineTo(0, height * 0.8f);
                    mPath.lineTo(0, 0);
                    try {
                        canvas.drawPath(mPath, paint);
                    } catch (Exception e) {
                        Log.d(TAG, "bitmap fail: " + e.toString());
                    }

                    // Text is centred horizontally; the baselines step by 25 pixels from 20 to
                    // 145, matching the 25 px text size, so six lines fit above the point.
                    canvas.drawText(userXLabel, canvas.getWidth() / 2, 20, textPaint);
                    canvas.drawText(userLabelVal, canvas.getWidth() / 2, 45, textPaint);
                    canvas.drawText(userXLabel2, canvas.getWidth() / 2, 70, textPaint);
                    canvas.drawText(userLabelVal2, canvas.getWidth() / 2, 95, textPaint);
                    canvas.drawText(userXLabel3, canvas.getWidth() / 2, 120, textPaint);
                    canvas.drawText(userLabelVal3, canvas.getWidth() / 2, 145, textPaint);

                    // Only one tooltip marker exists at a time, so the previous one is removed
                    // before a new one is added.
                    if (addMarker != null) addMarker.remove();
                    // The marker is placed only when the map is ready and the sample has nonzero
                    // latitude and longitude; the single & evaluates every operand, so xVal must
                    // be a valid index into both arrays even while mMap is null.
                    if ((mMap != null) & (_latitudeData[xVal] != 0) & (_longitudeData[xVal] != 0)) {
                        // Anchor (0.5, 1) puts the bottom-centre tip of the bitmap on the sample
                        // position.
                        addMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(_latitudeData[xVal], _longitudeData[xVal]))
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .anchor(0.5f, 1));
                        // Highlights the sample in data set 1, which setData fills with the left
                        // series; passing false keeps the chart's value-selected listener from
                        // firing, so the chart does not push the progress back into this seekbar.
                        mChart.highlightValue(xVal, 1, false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    String userXLabel = getLabel(0);
                    String userXLabel2 = getLabel(1);
                    String userXLabel3 = getLabel(2);
                    xVal = seekBar.getProgress();
                    String userLabelVal = getLabelValue(0, xVal);
                    String userLabelVal2 = getLabelValue(1, xVal);
                    String userLabelVal3 = getLabelValue(2, xVal);
                    Bitmap bitmap = Bitmap.createBitmap(150, 180, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(25);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextAlign(Paint.Align.CENTER);

                    Paint paint = new Paint();
                    paint.setTextSize(20);
                    paint.setColor(Color.BLACK);

                    Float width = (float) canvas.getWidth();
                    Float height = (float) canvas.getHeight();

                    mPath.reset();
                    mPath.moveTo(0, 0);
                    mPath.lineTo(width, 0);
                    mPath.lineTo(width, height * 0.8f);
                    mPath.lineTo(width * 0.5f, height);
                    mPath.lineTo(0, height * 0.8f);
                    mPath.lineTo(0, 0);
                    try {
                        canvas.drawPath(mPath, paint);
                    } catch (Exception e) {
                        Log.d(TAG, "bitmap fail: " + e.toString());
                    }
                    canvas.drawText(userXLabel, canvas.getWidth() / 2, 20, textPaint);
                    canvas.drawText(userLabelVal, canvas.getWidth() / 2, 45, textPaint);
                    canvas.drawText(userXLabel2, canvas.getWidth() / 2, 70, textPaint);
                    canvas.drawText(userLabelVal2, canvas.getWidth() / 2, 95, textPaint);
                    canvas.drawText(userXLabel3, canvas.getWidth() / 2, 120, textPaint);
                    canvas.drawText(userLabelVal3, canvas.getWidth() / 2, 145, textPaint);

                    if (addMarker != null) addMarker.remove();
                    if ((mMap != null) & (_latitudeData[xVal] != 0) & (_longitudeData[xVal] != 0)) {
                        addMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(_latitudeData[xVal], _longitudeData[xVal]))
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .anchor(0.5f, 1));

                        mChart.highlightValue(xVal, 1, false);
                    }
                }
            });

            // The chart has to exist before the spinners are wired, because drawChart and setData
            // below use mChart, both axes and the seekbar.
            setupChart();

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The map arrives later through onMapReady, where the track polyline and the camera
            // fit are built.
            mapFragment.getMapAsync(this);


            //CHART STUFF
            spinnerL = findViewById(R.id.spinner2);
            // All three spinners use the same item list, so a spinner position is the series code
            // used by drawChart, setData, getLabel and getLabelValue, from 0 for none up to 10.
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.planets_array,
                    android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerL.setAdapter(adapter1);
            // Default picks: position 1 on the left, 2 on the right and 3 for the tooltip-only
            // third line, which arrayValS names RPM, VBAT and ETEMP.
            spinnerL.setSelection(1);
            spinnerL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Log.d(TAG, "Selected Item L " + position + " " + parentView.getItemAtPosition(position) + " " + parentView.getItemAtPosition(position).toString());
                    // Rebuilds both series with the new left choice and the current right one,
                    // because drawChart always replaces the whole chart.
                    drawChart(position, spinnerR.getSelectedItemPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });
            spinnerR = findViewById(R.id.spinner3);
            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.planets_array,
                    android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerR.setAdapter(adapter2);
            spinnerR.setSelection(2);
            spinnerR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Log.d(TAG, "Selected Item  R " + position + " " + parentView.getItemAtPosition(position) + " " + parentView.getItemAtPosition(position).toString());
                    drawChart(spinnerL.getSelectedItemPosition(), position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            spinnerC = findViewById(R.id.spinner4);
            ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.planets_array,
                    android.R.layout.simple_spinner_item);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerC.setAdapter(adapter3);
            spinnerC.setSelection(3);
            // The third choice is not charted; getLabel(2) and getLabelValue(2) read it the next
            // time a tooltip is drawn.
            spinnerC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Log.d(TAG, "Selected Item C " + position + " " + parentView.getItemAtPosition(position) + " " + parentView.getItemAtPosition(position).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            Log.d(TAG, "In Oncreate Item  L-> " + spinnerL.getSelectedItemPosition() + " R-> " + spinnerR.getSelectedItemPosition());
            // Draws the first chart from the default selections.
            drawChart(spinnerL.getSelectedItemPosition(), spinnerR.getSelectedItemPosition());

            lapBtn = findViewById(R.id.lapBtn);
            lapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMap != null) {
                        if (crossLinePointMarker1 != null) crossLinePointMarker1.remove();
                        if (crossLinePointMarker2 != null) crossLinePointMarker2.remove();
                    }
                    // Arms the map click listener set in onMapReady, so the next two map taps
                    // become the ends of the crossing line; old markers are removed first so the
                    // new session starts without them.
                    selectingCrossLineSession = true;
                    selectCrossLinePointCount = 0;
                    Toast.makeText(MapsDanDatalogActivity.this, "Select first crossing line point", Toast.LENGTH_LONG).show();
                }
            });

            cropBtn = findViewById(R.id.cropBtn);
            cropBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cropping needs the in-memory copy of the log; mode 0 keeps the header and
                    // everything after the current xVal.
                    if(mBtApp.currentDatalogReadCopy.size() > 0)
                        processCopyDatalogFile(0,0);
                    else Toast.makeText(MapsDanDatalogActivity.this, "No Datalog file detected",Toast.LENGTH_LONG).show();
                }
            });
            twodBtn = findViewById(R.id.twodBtn);
            twodBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Two-click flow: the first click stores xVal as the start and changes the
                    // label, the second writes the part of the log between that start and the xVal
                    // of that moment, so the order of the two picks matters.
                    if (twodpoints == 0) {
                        twodpoints = 1;
                        twodBtn.setText("2D(2)");
                        _xvalStart = xVal;
                    } else {
                        twodpoints = 0;
                        twodBtn.setText("2D(1)");
                        if(mBtApp.currentDatalogReadCopy.size() > 0)
                        processCopyDatalogFile(1,_xvalStart);
                        else Toast.makeText(MapsDanDatalogActivity.this, "No Datalog file detected",Toast.LENGTH_LONG).show();

                    }
                }
            });
            pb = findViewById(R.id.progressBar2);
            // Kept hidden until processLapData shows it.
            pb.setVisibility(View.GONE);

        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d(TAG, e.toString());
        }
    }
    /**
     * Current sample index shared by the seekbar, chart selection, tooltip and the crop and 2D
     * copies.
     */
    private int xVal = 0;

    /*processCopyDatalogFile(int crop2d, xvalStart)
    crop2d = 0 -> crop file
    crop2d = 1 -> 2d file
    must have Bytearray containing file
    Method for when user wants to crop or 2d the file.
    */
    private void processCopyDatalogFile(int crop2d, int xvalStart){
        // Index of the header line whose decoded text starts with Log; lines after it are counted
        // from here.
        int cropxL = 0;
        boolean logFileLineFound = false;
        // The output name comes from the source path with .tbd replaced, so run.tbd becomes
        // run_crop.tbd or run_2d.tbd.
        if(crop2d == 0){
        copyFile = new File(mBtApp.currentDatalogReadPath.replace(".tbd","_crop.tbd"));
        }
        else{
            copyFile = new File(mBtApp.currentDatalogReadPath.replace(".tbd","_2d.tbd"));
            Log.d(TAG, "xvxv processCopyDatalogFile xValStart : " + xvalStart + ", xVal : " + xVal);
        }
        // Deleting and recreating the file makes the append-mode stream below start from an empty
        // file, so repeated crops do not pile up in it.
        if (copyFile.exists()) {
            copyFile.delete();
        }
        try {
            copyFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The end offset is fixed at the current xVal in both modes; for 2D the start is the
        // xvalStart argument.
        int finalxval = xVal;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(copyFile, true);
            for (int x = 0; x < mBtApp.currentDatalogReadCopy.size(); x++) {
                // Until the Log line is seen, every line counts as header: it is written unchanged
                // and only then inverted to test its text, so the Log line itself is copied too.
                if (logFileLineFound == false) {
                    fos.write(mBtApp.currentDatalogReadCopy.get(x));
                    byte[] bytes = mBtApp.currentDatalogReadCopy.get(x);
                    // header lines are stored bit-inverted
                    byte[] b = new byte[bytes.length];
                    for (int f=0;f<bytes.length;f++) {
                        b[f] = (byte)~bytes[f];
                    }
                    try {
                        String s = new String(b, "UTF-8");
                        // The first line whose decoded text begins with Log ends the header, and
                        // later lines are filtered by their distance from it.
                        if (s.startsWith("Log")) {
                            logFileLineFound = true;
                            cropxL = x;
                            Log.d(TAG, "xvxv In !logFileLineFound x : " + x + ", cropBegin : " + cropxL + ", xValStart : " + xvalStart + ", cropEnd : " + finalxval);
                        }
                    } catch (UnsupportedEncodingException u) {
                        u.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "xvxv In logFileLineFound x : " + x + ", cropBegin : " + cropxL + ", xValStart : " + xvalStart + ", cropEnd : " + finalxval);
                    if(crop2d==0){
                    if(x>cropxL + finalxval){
                        Log.d(TAG,"xvxv In bufwrite crop x : " + x);
                        fos.write(mBtApp.currentDatalogReadCopy.get(x));
                    }    }
                    else{
                        if((x>cropxL + xvalStart)&(x<cropxL + finalxval)){
                            Log.d(TAG,"xvxv In bufwrite 2d x : " + x);
                            fos.write(mBtApp.currentDatalogReadCopy.get(x));
                        }
                    }

                }
            }
            Toast.makeText(MapsDanDatalogActivity.this, "Datalog Copy File Successfully Created", Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException fnfe) {
            System.out.println("File not found" + fnfe);
            Toast.makeText(MapsDanDatalogActivity.this, "Datalog Copy File Not Created", Toast.LENGTH_LONG).show();
        } catch (IOException ioe) {
            System.out.println("Exception while writing file " + ioe);
            Toast.makeText(MapsDanDatalogActivity.this, "Datalog Copy File Not Created", Toast.LENGTH_LONG).show();
        } finally {
            // close the streams using close method
            try {
                // fos stays null when the stream could not be opened, and then there is nothing to
                // close.
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException ioe) {
                System.out.println("Error while closing stream: " + ioe);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any crossing-line markers when the screen comes back, so markers from an earlier
        // lap session do not remain; the session flag and counter keep their values.
        if (mMap != null) {
            if (crossLinePointMarker1 != null) crossLinePointMarker1.remove();
            if (crossLinePointMarker2 != null) crossLinePointMarker2.remove();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the gesture thread; tasks already queued still run and post to the main handler.
        executor.shutdown();
    }

    private void setupChart() {
        mChart = findViewById(R.id.lineChart1);
        Typeface tf;
        Description mChartDescription = new Description();
        mChartDescription.setTextColor(ColorTemplate.VORDIPLOM_COLORS[2]);

        mChartDescription.setText("DashBoss");
        mChart.setDescription(mChartDescription);
        mChart.setNoDataText("You need to provide data for the chart.");

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);

        // With double-tap zoom off, a double tap leaves the zoom level as it is.
        mChart.setDoubleTapToZoomEnabled(false);

        zoomStyle = findViewById(R.id.switch1);
        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(zoomStyle.isChecked());
        // The switch changes between uniform pinch zoom and separate x and y scaling while the
        // chart is on screen.
        zoomStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    mChart.setPinchZoom(true);}
                else{mChart.setPinchZoom(false);}
            }

        });

        mChart.setBackgroundColor(Color.BLACK);

        mChart.animateX(1);

        tf = ResourcesCompat.getFont(this, R.font.square_721_condensed_bt);
        legend = mChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTypeface(tf);
        legend.setTextSize(11f);
        legend.setTextColor(Color.WHITE);
        // The legend is styled but stays disabled.
        legend.setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // X labels, axis line and grid lines are all hidden; the x value is only a sample index.
        xAxis.setDrawLabels(false);

        leftAxis = mChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // This maximum is only a starting value, because drawChart replaces both left axis limits
        // each time a series is chosen.
        leftAxis.setAxisMaximum(200f);
        leftAxis.setDrawGridLines(true);


        rightAxis = mChart.getAxisRight();
        rightAxis.setTypeface(tf);
        // Right axis text starts transparent; setData turns it red to match the right series.
        rightAxis.setTextColor(Color.TRANSPARENT);
        rightAxis.setDrawGridLines(false);


        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture
                    lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture
                    lastPerformedGesture) {
                // limit the seekbar to the visible chart range
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The chart is read and the seekbar range set on the main thread through
                        // the handler. SeekBar.setMin needs API 26 or later.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Visible x values are floats truncated to ints; a window of 120.7
                                // to 480.2 gives a seekbar range of 120 to 480, so the thumb then
                                // scrubs only the samples on screen.
                                seekBarMinVal = (int) mChart.getLowestVisibleX();
                                seekBarMaxVal = (int) mChart.getHighestVisibleX();
                                seekbar.setMin(seekBarMinVal);
                                seekbar.setMax(seekBarMaxVal);
                            }
                        });
                    }
                });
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


        // Tapping a chart value runs the same tooltip drawing as the seekbar, starting from the
        // highlight's x.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                String userXLabel = getLabel(0);
                String userXLabel2 = getLabel(1);
                String userXLabel3 = getLabel(2);
                // The highlighted x is truncated to the sample index, which must also be valid in
                // the GPS arrays read by the check below.
                xVal = (int) h.getX();
                String userLabelVal = getLabelValue(0, xVal);
                String userLabelVal2 = getLabelValue(1, xVal);
                String userLabelVal3 = getLabelValue(2, xVal);
                Bitmap bitmap = Bitmap.createBitmap(150, 180, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint textPaint = new Paint();
                textPaint.setTextSize(25);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.CENTER);

                Paint paint = new Paint();
                paint.setTextSize(20);
                paint.setColor(Color.BLACK);

                Float width = (float) canvas.getWidth();
                Float height = (float) canvas.getHeight();

                mPath.reset();
                mPath.moveTo(0, 0);
                mPath.lineTo(width, 0);
                mPath.lineTo(width, height * 0.8f);
                mPath.lineTo(width * 0.5f, height);
                mPath.lineTo(0, height * 0.8f);
                mPath.lineTo(0, 0);
                try {
                    canvas.drawPath(mPath, paint);
                } catch (Exception ex) {
                    Log.d(TAG, "bitmap fail: " + ex.toString());
                }

                canvas.drawText(userXLabel, canvas.getWidth() / 2, 20, textPaint);
                canvas.drawText(userLabelVal, canvas.getWidth() / 2, 45, textPaint);
                canvas.drawText(userXLabel2, canvas.getWidth() / 2, 70, textPaint);
                canvas.drawText(userLabelVal2, canvas.getWidth() / 2, 95, textPaint);
                canvas.drawText(userXLabel3, canvas.getWidth() / 2, 120, textPaint);
                canvas.drawText(userLabelVal3, canvas.getWidth() / 2, 145, textPaint);

                if (addMarker != null) addMarker.remove();
                if ((mMap != null) & (_latitudeData[xVal] != 0) & (_longitudeData[xVal] != 0)) {
                    addMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(_latitudeData[xVal], _longitudeData[xVal]))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(0.5f, 1));
                    // Moving the thumb also runs the seekbar's progress listener, which redraws
                    // this tooltip and highlights data set 1 without calling back here; the
                    // seekbar moves only when a marker was placed, so tapping a sample without a
                    // fix leaves the thumb in place.
                    seekbar.setProgress(xVal, true);
                }

            }

            @Override
            public void onNothingSelected() {
            }
        });

    }

    private String getLabelValue(int val, int sampleIndex) {
        String ret = "";
        // val picks the spinner (0=L, 1=R, otherwise C) and is then reused as that spinner's item
        // position. sampleIndex must be a valid index into the chosen list. Position 0 yields "none"
        // without touching any list.
        if (val == 0) val = spinnerL.getSelectedItemPosition();
        else if (val == 1) val = spinnerR.getSelectedItemPosition();
        else val = spinnerC.getSelectedItemPosition();
        switch (val) {
            case 0:
                ret = "none";
                break;
            case 1:
                // Each case reads one application list at sampleIndex and formats it with
                // String.valueOf; positions above 10 match no case and leave ret at its initial
                // empty value.
                ret = String.valueOf(mBtApp.rpmValDvc.get(sampleIndex));
                break;
            case 2:
                ret = String.valueOf(mBtApp.vbatValDvc.get(sampleIndex));
                break;
            case 3:
                ret = String.valueOf(mBtApp.etempValDvc.get(sampleIndex));
                break;
            case 4:
                ret = String.valueOf(mBtApp.tpsValDvc.get(sampleIndex));
                break;
            case 5:
                ret = String.valueOf(mBtApp.mspeedValDvc.get(sampleIndex));
                break;
            case 6:
                ret = String.valueOf(mBtApp.afrValDvc.get(sampleIndex));
                break;
            case 7:
                ret = String.valueOf(mBtApp.iatValDvc.get(sampleIndex));
                break;
            case 8:
                ret = String.valueOf(mBtApp.gearValDvc.get(sampleIndex));
                break;
            case 9:
                ret = String.valueOf(mBtApp.leanValDvc.get(sampleIndex));
                break;
            case 10:
                ret = String.valueOf(mBtApp.speedValDvc.get(sampleIndex));
                break;

        }
        return ret;
    }

    /**
     * Returns the short label for the chosen spinner's position; a position outside 0 to 10 would
     * index past arrayValS, so the spinner list must not be longer than it.
     */
    private String getLabel(int val) {
        if (val == 0) return arrayValS[spinnerL.getSelectedItemPosition()];
        else if (val == 1) return arrayValS[spinnerR.getSelectedItemPosition()];
        else return arrayValS[spinnerC.getSelectedItemPosition()];
    }

    /**
     * Maps each spinner position to that signal's stored minimum and maximum and a series name,
     * widens both axes by 10% of the magnitude, then rebuilds the data through setData. Position 0
     * and any unmatched position use 0 to 100 and the name None.
     */
    private void drawChart(int leftip, int rightip) {
        float leftMax = 0;
        float leftMin = 0;
        String leftSeriesLabel = "None";
        switch (leftip) {
            default:
                leftMax = 100;
                leftMin = 0;
                leftSeriesLabel = "None";
                break;
            case 1:
                // Integer-valued signals are read through intValue, so their limits are whole
                // numbers.
                leftMax = (mBtApp.rpmValMax.intValue());
                leftMin = (mBtApp.rpmValMin.intValue());
                leftSeriesLabel = "RPM";
                break;
            case 2:
                leftMax = mBtApp.vbatValMax;
                leftMin = mBtApp.vbatValMin;
                leftSeriesLabel = "VBAT";
                break;
            case 3:
                leftMax = (mBtApp.etempValMax.intValue());
                leftMin = (mBtApp.etempValMin.intValue());
                leftSeriesLabel = "ETEMP";
                break;
            case 4:
                leftMax = (mBtApp.tpsValMax.intValue());
                leftMin = (mBtApp.tpsValMin.intValue());
                leftSeriesLabel = "TPS";
                break;
            case 5:
                leftMax = (mBtApp.mspeedValMax.intValue());
                leftMin = (mBtApp.mspeedValMin.intValue());
                leftSeriesLabel = "METER SPEED";
                break;
            case 6:
                leftMax = mBtApp.afrValMax;
                leftMin = mBtApp.afrValMin;
                leftSeriesLabel = "AFR";
                break;
            case 7:
                leftMax = (mBtApp.iatValMax.intValue());
                leftMin = (mBtApp.iatValMin.intValue());
                leftSeriesLabel = "IAT";
                break;
            case 8:
                leftMax = (mBtApp.gearValMax.intValue());
                leftMin = (mBtApp.gearValMin.intValue());
                leftSeriesLabel = "GEAR";
                break;
            case 9:
                leftMax = mBtApp.leanValMax;
                leftMin = mBtApp.leanValMin;
                leftSeriesLabel = "LEAN";
                break;
            case 10:
                leftMax = mBtApp.speedValMax;
                leftMin = mBtApp.speedValMin;
                leftSeriesLabel = "GPS SPEED";
                break;

        }
        // Padding uses the absolute value so the range always widens: max 8000 and min 1000 give
        // 8800 and 900, min -20 gives -22, and max -10 gives -9.
        leftAxis.setAxisMaximum((float) (leftMax + (Math.abs(leftMax) * 0.1)));
        leftAxis.setAxisMinimum((float) (leftMin - (Math.abs(leftMin) * 0.1)));

        float rightMax = 0;
        float rightMin = 0;
        String rightSeriesLabel = "None";
        switch (rightip) {
            default:
                rightMax = 100;
                rightMin = 0;
                rightSeriesLabel = "None";
                break;
            case 1:
                rightMax = (mBtApp.rpmValMax.intValue());
                rightMin = (mBtApp.rpmValMin.intValue());
                rightSeriesLabel = "RPM";
                break;
            case 2:
                rightMax = mBtApp.vbatValMax;
                rightMin = mBtApp.vbatValMin;
                rightSeriesLabel = "VBAT";
                break;
            case 3:
                rightMax = (mBtApp.etempValMax.intValue());
                rightMin = (mBtApp.etempValMin.intValue());
                rightSeriesLabel = "ETEMP";
                break;
            case 4:
                rightMax = (mBtApp.tpsValMax.intValue());
                rightMin = (mBtApp.tpsValMin.intValue());
                rightSeriesLabel = "TPS";
                break;
            case 5:
                rightMax = (mBtApp.mspeedValMax.intValue());
                rightMin = (mBtApp.mspeedValMin.intValue());
                rightSeriesLabel = "SPEED";
                break;
            case 6:
                rightMax = mBtApp.afrValMax;
                rightMin = mBtApp.afrValMin;
                rightSeriesLabel = "AFR";
                break;
            case 7:
                rightMax = (mBtApp.iatValMax.intValue());
                rightMin = (mBtApp.iatValMin.intValue());
                rightSeriesLabel = "IAT";
                break;
            case 8:
                rightMax = (mBtApp.gearValMax.intValue());
                rightMin = (mBtApp.gearValMin.intValue());
                rightSeriesLabel = "GEAR";
                break;
            case 9:
                rightMax = mBtApp.leanValMax;
                rightMin = mBtApp.leanValMin;
                rightSeriesLabel = "LEAN";
                break;
            case 10:
                rightMax = mBtApp.speedValMax;
                rightMin = mBtApp.speedValMin;
                rightSeriesLabel = "GPS SPEED";
                break;

        }
        // Same 10% widening for the right axis, which setData binds the right series to.
        rightAxis.setAxisMaximum((float) (rightMax + (Math.abs(rightMax) * 0.1)));
        rightAxis.setAxisMinimum((float) (rightMin - (0.1 * Math.abs(rightMin))));
        // The labels become the data set names, and the positions choose which lists setData
        // reads.
        setData(leftip, rightip, leftSeriesLabel, rightSeriesLabel);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once the map exists, the crossing-line tap handler and the track polyline are added, and
        // the camera is fitted to the track after the map has finished loading.
        mMap = googleMap;
        mMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(final Polyline polyline) {
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps count only after the lap button arms a session; otherwise a map tap does
                // nothing here.
                if (!selectingCrossLineSession) return;
                if (selectCrossLinePointCount == 0) {

                    crossLinePointMarker1 = mMap.addMarker(new MarkerOptions().position(latLng));
                    Log.d(TAG, "onMapClick:  crossLinePointMarker1 latlng " + latLng.latitude + " " + latLng.longitude);
                    crossPointsLoc[0] = latLng.latitude;
                    crossPointsLoc[1] = latLng.longitude;
                    Toast.makeText(MapsDanDatalogActivity.this, "Select second point", Toast.LENGTH_SHORT).show();
                    selectCrossLinePointCount++;
                } else if (selectCrossLinePointCount == 1) {
                    crossLinePointMarker2 = mMap.addMarker(new MarkerOptions().position(latLng));
                    Log.d(TAG, "onMapClick:  crossLinePointMarker2 latlng " + latLng.latitude + " " + latLng.longitude);
                    crossPointsLoc[2] = latLng.latitude;
                    crossPointsLoc[3] = latLng.longitude;
                    Toast.makeText(MapsDanDatalogActivity.this, "Two markers selected", Toast.LENGTH_SHORT).show();
                    // The counter and flag are reset before the task starts, so a third tap is
                    // ignored until the lap button is pressed again.
                    selectCrossLinePointCount = 0;
                    selectingCrossLineSession = false;
                    // The task is given the shared array itself, so it reads the slots written by
                    // these taps.
                    new processLapData(crossPointsLoc).execute();
                }
            }
        });
        // Draws the track polyline and fills builder and builderCounter, which onMapLoaded relies
        // on.
        addMarkersToMap();
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // LatLngBounds.Builder.build throws when no point was included, so the camera
                // moves only when at least one valid position was added; padding 0 fits the track
                // to the map edges.
                if (builderCounter > 0) {
                    int padding = 0; // offset from edges of the map in pixels
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

                    mMap.moveCamera(cu);
                }
            }
        });
    }

    /**
     * Runs the crossing-line search off the main thread: the GPS track is split into segments
     * between consecutive valid points, and each segment is tested against the user's line.
     * Crossing sample indexes go into the application's lapCrossingPointIndex list, and the line
     * is stored on the application object before the lap screen opens.
     */
    class processLapData extends AsyncTask<Double[], Integer, String> {

        Double[] crossPoints;

        public processLapData(Double[] crossP) {
            crossPoints = crossP;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar stays visible until onPostExecute hides it.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Double[]... params) {
            Log.d(TAG, "In processLapData Line A.LatStart" + crossPoints[0] + "  A.LangStart" + crossPoints[1] + " A.LatEnd" + crossPoints[2] + " A.LangEnd" + crossPoints[3] + " ");
            // The index list is cleared first, so each run replaces the crossings found for an
            // earlier line.
            mBtApp.lapCrossingPointIndex.clear();
            int lapCounter = 0;
            float prevPosLat = 0;
            float prevPosLon = 0;
            boolean startPassFound = false;
            // check each segment between consecutive valid points against the crossing line
            for (int x = 1; x < _latitudeData.length; x++) {
                // Samples with both coordinates at 0 are skipped; a point with only one zero
                // coordinate still enters the search. The loop starts at index 1, so sample 0
                // never takes part.
                if ((_latitudeData[x] == 0) & (_longitudeData[x] == 0))
                    continue; //invalid location
                // The first valid point only seeds the previous position; segments start from the
                // second valid point.
                if (!startPassFound) {
                    prevPosLat = _latitudeData[x];
                    prevPosLon = _longitudeData[x];
                    Log.d(TAG, "First datapoint is = " + _latitudeData[x] + " " + _longitudeData[x]);
                    startPassFound = true;
                } else {
                    // A repeated position would give a zero-length segment, so it is not tested,
                    // although it still becomes the previous point below.
                    if (!((_latitudeData[x] == prevPosLat) & (_longitudeData[x] == prevPosLon))) {
                        // Latitude is used as x and longitude as y in a flat plane at float
                        // precision; both segments use the same mapping.
                        PointF A1 = new PointF(crossPoints[0].floatValue(), crossPoints[1].floatValue()); //LAT, LANG
                        PointF A2 = new PointF(crossPoints[2].floatValue(), crossPoints[3].floatValue());
                        PointF B1 = new PointF(prevPosLat, prevPosLon);
                        PointF B2 = new PointF(_latitudeData[x], _longitudeData[x]);
                        if (doLineSegmentsIntersect(A1, A2, B1, B2)) {
                            Log.d(TAG, "INTERSECT at x = " + x);
                            // The stored index is the later sample of the crossing segment.
                            mBtApp.lapCrossingPointIndex.add(x);
                            lapCounter++;
                        }
                    }
                    prevPosLat = _latitudeData[x];
                    prevPosLon = _longitudeData[x];
                }
            }
            Log.d(TAG, "Crossing points found is " + lapCounter+" "+mBtApp.lapCrossingPointIndex.size());
            // The lap screen opens only when at least one crossing was found, and the crossing
            // line is copied into the application object first.
            if (lapCounter > 0) {
                mBtApp.crossPointsLine = Arrays.copyOf(crossPoints, crossPoints.length);
                Intent intent = new Intent(MapsDanDatalogActivity.this,LapAnalysisActivity.class);
                startActivity(intent);
            }
            return null;
        }

        /**
         * Parametric test: with r = p2 - p1, s = p4 - p3 and d = r × s, t places the meeting point
         * along p1 to p2 and u along p3 to p4. Example: p1 (0,0), p2 (0,2), p3 (-1,1), p4 (1,1)
         * give r (0,2), s (2,0), CmP (-1,1), d = -4, t = -2 / -4 = 0.5 and u = 0.5, so the result
         * is true.
         */
        private boolean doLineSegmentsIntersect(PointF p1, PointF p2, PointF p3, PointF p4) {
            PointF r, s, CmP;
            float d, u, t;

            //calculate r = P2—P1
            r = subtractPointFs(p2, p1);

            //calculate s = P4—P3
            s = subtractPointFs(p4, p3);

            //calculate CmP = P3 — P1
            CmP = subtractPointFs(p3, p1);

            //Calculate denominator(d) of t and u, if parallel then return false as no intersection
            d = (crossProduct(r, s));
            // d = 0 means the segments are parallel or collinear; both count as no crossing, and
            // the divisions below are skipped.
            if (d == 0) {
                return false;
            }
            //Not parallel, calculate the t and u
            t = (crossProduct(CmP, s)) / d;
            u = (crossProduct(CmP, r)) / d;

            // u must lie in (0, 1], so a meeting point exactly at p3 is not counted but one
            // exactly at p4 is; a track point lying on the line then yields one crossing, for the
            // segment ending there, rather than two. t in [0, 1] includes both ends of the
            // crossing line.
            if ((u <= 0) | (u > 1)) {
                return false;
            }
            if ((t < 0) | (t > 1)) {
                return false;
            }
            return true;
        }

        /**
         * Z part of the 2D cross product; zero means the two vectors are parallel.
         */
        private float crossProduct(PointF a, PointF b) {
            return a.x * b.y - a.y * b.x;
        }

        /**
         * Component-wise a - b as a new point, leaving both inputs unchanged.
         */
        private PointF subtractPointFs(PointF a, PointF b) {
            PointF ret = new PointF();
            ret.x = a.x - b.x;
            ret.y = a.y - b.y;
            return ret;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "Progress value : " + values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground returns; it hides the bar and shows the
            // completion toast whether or not a crossing was found.
            pb.setVisibility(View.INVISIBLE);
            Toast.makeText(MapsDanDatalogActivity.this, "Lap data parsed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the track polyline and the camera bounds in one pass over the GPS arrays. Index 0 and
     * the last index are left out, and a point is skipped when either coordinate is 0;
     * builderCounter counts the points added, so onMapLoaded can tell whether the bounds are
     * empty.
     */
    private void addMarkersToMap() {
        builder = new LatLngBounds.Builder();
        LatLng pos;
        PolylineOptions lineOptions;
        lineOptions = new PolylineOptions().startCap(new ButtCap()).endCap(new ButtCap()).width(3).color(0x7f0000ff);
        BitmapDescriptorFactory.fromResource(R.drawable.ic_diamond_marker);
        builderCounter = 0;
        for (int x = 1; x < (_latitudeData.length - 1); x++) {
            if ((_latitudeData[x] == 0) | (_longitudeData[x] == 0))
                continue; //invalid location
            pos = new LatLng(_latitudeData[x], _longitudeData[x]);
            builder.include(pos);
            lineOptions.add(pos);
            builderCounter++;
        }
        // All kept points go into a single polyline, added once and held in line.
        line = mMap.addPolyline(lineOptions);
        Log.d(TAG, "In addMarkersToMap. buildcounter = " + builderCounter);
    }

    private int builderCounter = 0;

    /**
     * Draws a vector drawable into a bitmap of its intrinsic size and wraps it as a map marker
     * icon; setBounds comes first because a drawable paints only inside its bounds.
     */
    private BitmapDescriptor BitmapFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Rebuilds the chart from scratch. The sample count comes from the RPM list, so each selected
     * list must hold at least that many values, and sample i becomes x = i. The right series is
     * added first and the left second, which makes data set 1 the left series that the seekbar
     * highlights.
     */
    private void setData(int leftip, int rightip, String names1, String names2) {
        mChart.clear();
        int counter = mBtApp.rpmValDvc.size();
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < counter; i++) {
            xVals.add((i) + "");
        }

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        if (leftip == 0) {
            for (int i = 0; i < counter; i++) {
                // Position 0 still gets a flat series at 0.
                yVals1.add(new Entry(i, 0));
            }
        } else if (leftip == 1) {
            for (int i = 0; i < counter; i++) {
                // Integer signals go through intValue, so fractional parts are dropped; VBAT, AFR,
                // LEAN and GPS speed use floatValue instead.
                float val = mBtApp.rpmValDvc.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 2) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.vbatValDvc.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 3) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.etempValDvc.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 4) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.tpsValDvc.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 5) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.mspeedValDvc.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 6) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.afrValDvc.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 7) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.iatValDvc.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 8) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.gearValDvc.get(i).intValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 9) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.leanValDvc.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        } else if (leftip == 10) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.speedValDvc.get(i).floatValue();
                yVals1.add(new Entry(i, val));
            }
        }
        LineDataSet set1;
        set1 = new LineDataSet(yVals1, names1);
        // The left series is blue on the left axis and the right one is red on the right axis,
        // matching the axis label colours.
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
        if (rightip == 0) {
            for (int i = 0; i < counter; i++) {
                yVals2.add(new Entry(i, 0));
            }
        } else if (rightip == 1) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.rpmValDvc.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 2) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.vbatValDvc.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 3) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.etempValDvc.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 4) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.tpsValDvc.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 5) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.mspeedValDvc.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 6) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.afrValDvc.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 7) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.iatValDvc.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 8) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.gearValDvc.get(i).intValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 9) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.leanValDvc.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        } else if (rightip == 10) {
            for (int i = 0; i < counter; i++) {
                float val = mBtApp.speedValDvc.get(i).floatValue();
                yVals2.add(new Entry(i, val));
            }
        }
        ArrayList<ILineDataSet> dataSets;
        dataSets = new ArrayList<>();

        // Right axis labels show in red now that a right series exists.
        rightAxis.setTextColor(Color.RED);
        LineDataSet set2;
        set2 = new LineDataSet(yVals2, names2);
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setColor(Color.RED);
        set2.setCircleColor(Color.RED);
        set2.setFillColor(Color.RED);
        set2.setLineWidth(2f);
        set2.setCircleRadius(1f);
        set2.setFillAlpha(65);
        set2.setDrawCircleHole(false);
        set2.setHighLightColor(Color.rgb(244, 117, 117));
        // The order sets the data set indexes: 0 is the right series and 1 the left, which the
        // highlightValue calls rely on.
        dataSets.add(set2);
        dataSets.add(set1);

        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        mChart.setData(data);
        // The seekbar range follows the data: the maximum becomes the last x, counter - 1 (500
        // samples give 499), while the minimum keeps any value left by the last chart gesture.
        seekBarMaxVal = (int) data.getXMax();
        seekbar.setMin(seekBarMinVal);
        seekbar.setMax(seekBarMaxVal);
    }
}
