/*
 * Robolectric tests of the datalog screens reached from main-screen buttons: the viewer with its
 * chart, seek bar and map, lap analysis, the crop and 2D copies, the two-file comparison and the
 * AFR table. Setup writes two generated datalogs into the folder the app lists. open() presses a
 * button, picks files in the dialogs that follow and starts the screen the main activity asked
 * for. field() reads private state by reflection, and touch(), tap() and tapMap() build touch
 * events by hand, including the pinch that zooms the chart. Expected values are computed from the
 * same Datalogs helpers that wrote the files.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calmevex.tuneboss.speedboss.host.AppHost;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

/** Datalogs chosen on the main screen and their screens. */
@RunWith(RobolectricTestRunner.class)
public class DatalogTest {
    private MainActivity main;
    private File folder;

    @Before
    public void mainScreenWithDatalogs() throws Exception {
        Screens.grantAll();
        main = Screens.main();
        // The app looks for datalogs in this folder.
        folder = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SpeedBossData/Datalog");
        Datalogs.write(folder, "track.tbd", 160, 0);
        // fast.tbd has 120 samples and a fourth argument of 100, which the comparison test's
        // expected top speed includes.
        Datalogs.write(folder, "fast.tbd", 120, 100);
    }

    /** Presses a main screen button, picks the files in its dialogs and follows to the screen. */
    private Activity open(int button, String... files) throws Exception {
        // Each picked file opens its own dialog, so the loop idles for the dialog before searching
        // its rows.
        main.findViewById(button).performClick();
        for (String file : files) {
            AppHost.idle();
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
            int position = 0;
            // Finds the row whose "filename" entry matches; a name not in the list runs past the
            // end and fails the test.
            while (!file.equals(((Map<?, ?>) list.getItemAtPosition(position)).get("filename"))) {
                position++;
            }
            shadowOf(list).performItemClick(position);
        }
        // Starts the activity the main screen requested, then idles so its setup finishes before
        // the caller asserts.
        Activity screen = AppHost.next(main);
        AppHost.idle();
        return screen;
    }

    private static Object field(Object object, String name) throws Exception {
        // Walks up the class chain, so both private fields and fields declared in a superclass are
        // found; it throws only when no class declares the name.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void touch(View view, int action, float... xy) {
        // Each x,y pair becomes one pointer whose id is its index; for example touch(v,
        // ACTION_DOWN, 5, 7) sends one pointer at (5, 7).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int p = 0; p < count; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = p;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The event is dispatched straight to the view, with down time and event time both set to
        // now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Idling after the up event lets the click or highlight handlers run.
        AppHost.idle();
    }

    /** Taps the map where a track point shows, the camera fitted to the track. */
    private void tapMap(View map, double lat, double lon) {
        BtApp app = main.mBtApp;
        // The bounds start at the opposite extremes, so the first sample read replaces them.
        double north = -90, south = 90, east = -180, west = 180;
        // Starts at index 1 and stops before the last index, leaving out the first and last
        // samples, the same set the whole-session trace draws.
        for (int i = 1; i < app.latValDvc.size() - 1; i++) {
            north = Math.max(north, app.latValDvc.get(i));
            south = Math.min(south, app.latValDvc.get(i));
            east = Math.max(east, app.longValDvc.get(i));
            west = Math.min(west, app.longValDvc.get(i));
        }
        // Longitude maps linearly so west is x = 0, and latitude is flipped so north is y = 0; for
        // example a point halfway between west and east lands at x = width / 2.
        tap(map, (float) ((lon - west) / (east - west) * map.getWidth()), (float) ((north - lat) / (north - south) * map.getHeight()));
    }

    @Test
    public void datalogScreenShowsTrackAndSeriesAndFollowsSeekBarTapAndZoom() throws Exception {
        Activity screen = open(R.id.datalogBtn, "track.tbd");
        assertTrue(screen instanceof MapsDanDatalogActivity);
        assertEquals("track.tbd", main.mBtApp.selectedDatalogFileName1);
        assertEquals(100, main.mBtApp.datalogGranularityDvc);
        assertNotNull(field(screen, "line"));

        LineChart chart = screen.findViewById(R.id.lineChart1);
        // Two series are shown, and the one at index 1 is rpm: its entry 7 equals Datalogs.rpm(7).
        assertEquals(2, chart.getLineData().getDataSetCount());
        assertEquals(160, chart.getLineData().getDataSetByIndex(1).getEntryCount());
        assertEquals((float) Datalogs.rpm(7), chart.getLineData().getDataSetByIndex(1).getEntryForIndex(7).getY(), 0f);
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        // 159 is the last index of 160 samples.
        assertEquals(159, seekBar.getMax());

        // Moving the seek bar places a marker and makes the chosen sample xVal.
        seekBar.setProgress(20);
        assertNotNull(field(screen, "addMarker"));
        assertEquals(20, field(screen, "xVal"));

        // A tap at the chart's centre selects a sample near the middle of the 160; the 50..110
        // window allows for the chart's margins.
        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        int tapped = seekBar.getProgress();
        assertTrue("tapped " + tapped, tapped > 50 && tapped < 110);
        assertEquals(tapped, field(screen, "xVal"));

        // A pinch: two pointers 20 px apart spread to 200 px, which zooms in, so the seek bar's
        // range must shrink to the visible samples.
        float cx = chart.getWidth() / 2f, cy = chart.getHeight() / 2f;
        touch(chart, MotionEvent.ACTION_DOWN, cx - 10, cy);
        // The pointer index shifted into the action marks pointer 1 as the one going down, and
        // later up.
        touch(chart, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 10, cy, cx + 10, cy);
        touch(chart, MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy);
        touch(chart, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy);
        touch(chart, MotionEvent.ACTION_UP, cx - 100, cy);
        AppHost.waitFor("the seek bar to follow the zoom", () -> seekBar.getMax() < 159 && seekBar.getMin() > 0);
        // The seek bar's new maximum is the highest visible x, truncated.
        assertEquals((int) chart.getHighestVisibleX(), seekBar.getMax());

        ((Spinner) screen.findViewById(R.id.spinner2)).setSelection(9);   // LEAN, -30..29
        ((Spinner) screen.findViewById(R.id.spinner3)).setSelection(9);
        AppHost.idle();
        // Both axes must hold the whole lean range of the log.
        assertFits(chart.getAxisLeft(), main.mBtApp.leanValMin, main.mBtApp.leanValMax);
        assertFits(chart.getAxisRight(), main.mBtApp.leanValMin, main.mBtApp.leanValMax);
    }

    private static void assertFits(YAxis axis, float min, float max) {
        // Each message names the bound that failed.
        assertTrue(axis.getAxisMinimum() + " above " + min, axis.getAxisMinimum() <= min);
        assertTrue(axis.getAxisMaximum() + " below " + max, axis.getAxisMaximum() >= max);
    }

    @Test
    public void lapLineOnTheMapOpensLapAnalysisWithLapTimes() throws Exception {
        Activity screen = open(R.id.datalogBtn, "track.tbd");
        View map = screen.findViewById(R.id.map);
        // The lap button makes the next two map taps the ends of a lap line.
        screen.findViewById(R.id.lapBtn).performClick();
        double across = Math.PI / 4;   // a line across the track, 45 degrees round it
        // sin and cos of π/4 are both about 0.707, so the first end lies about 0.35 radii north
        // and 0.35 radii east of the centre, inside the track, and the second about 0.85 radii
        // out, beyond it; the line crosses the track once per lap.
        tapMap(map, Datalogs.LAT + 0.5 * Datalogs.RADIUS * Math.sin(across), Datalogs.LON + 0.5 * Datalogs.RADIUS * Math.cos(across));
        tapMap(map, Datalogs.LAT + 1.2 * Datalogs.RADIUS * Math.sin(across), Datalogs.LON + 1.2 * Datalogs.RADIUS * Math.cos(across));

        // A one-element array lets the lambda keep the intent it found.
        Intent[] started = new Intent[1];
        AppHost.waitFor("lap analysis", () -> (started[0] = AppHost.nextIntent(screen)) != null);
        // Crossings 50 samples apart; lap 2 runs from 6 to 56, and 50 samples at granularity 100
        // give 5000, shown as 00:05.000.
        assertEquals(Arrays.asList(6, 56, 106, 156), main.mBtApp.lapCrossingPointIndex);
        Activity laps = AppHost.start(started[0]);
        assertTrue(laps instanceof LapAnalysisActivity);
        assertEquals("Lap 1 : 00:00.500", ((TextView) laps.findViewById(R.id.lapTime1)).getText().toString());
        assertEquals("Lap 2 : 00:05.000", ((TextView) laps.findViewById(R.id.lapTime2)).getText().toString());
        LineChart anchor = laps.findViewById(R.id.lineChartAnchor);
        // The anchor chart holds one lap, 50 samples.
        assertEquals(50, anchor.getLineData().getDataSetByIndex(0).getEntryCount());
        AppHost.idle();
        boolean wholeTrace = false;   // every sample but the first and the last, half transparent blue
        // Reads the map's private polyline collection by reflection; any one matching line passes.
        for (Object line : ((Map<?, ?>) field(field(laps, "mMap"), "polylines")).values()) {
            wholeTrace |= ((PolylineOptions) line).getColor() == 0x7f0000ff && ((PolylineOptions) line).getPoints().size() == 158;
        }
        assertTrue("whole session trace on the map", wholeTrace);
    }

    @Test
    public void cropAndTwoDimensionCopiesKeepTheHeaderAndTheChosenSamples() throws Exception {
        Activity screen = open(R.id.datalogBtn, "track.tbd");
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        // Cropping at sample 40 writes track_crop.tbd with samples 40 to 159, 120 in all.
        seekBar.setProgress(40);
        screen.findViewById(R.id.cropBtn).performClick();
        // A separate BtApp reads the copies, so the main screen's loaded datalog stays untouched
        // for comparison.
        BtApp copy = new BtApp();
        assertTrue(copy.loadDatalogFile(new File(folder, "track_crop.tbd").getPath(), false));
        assertEquals(100, copy.datalogGranularityDvc);
        assertEquals(120, copy.rpmValDvc.size());
        assertEquals(main.mBtApp.afrValDvc.subList(40, 160), copy.afrValDvc);

        // The two presses mark the start at sample 10 and the end at sample 30 of the 2D copy.
        seekBar.setProgress(10);
        screen.findViewById(R.id.twodBtn).performClick();
        seekBar.setProgress(30);
        screen.findViewById(R.id.twodBtn).performClick();
        assertTrue(copy.loadDatalogFile(new File(folder, "track_2d.tbd").getPath(), false));
        assertEquals(main.mBtApp.latValDvc.get(10), copy.latValDvc.get(0));
        // The copy starts at sample 10, and it holds fewer than 20 samples.
        assertTrue(copy.rpmValDvc.size() < 20);
    }

    @Test
    public void comparisonShowsBothDatalogsOnOneScale() throws Exception {
        // The comparison asks for two files in turn, and each name is picked in its own dialog.
        Activity screen = open(R.id.compareBtn, "track.tbd", "fast.tbd");
        assertTrue(screen instanceof LapCompareActivity);
        assertEquals("track.tbd", ((TextView) screen.findViewById(R.id.chartLabel1)).getText().toString());
        assertEquals("fast.tbd", ((TextView) screen.findViewById(R.id.chartLabel2)).getText().toString());
        assertEquals(160, ((LineChart) screen.findViewById(R.id.lineChartCompare1)).getLineData().getDataSetByIndex(0).getEntryCount());
        assertEquals(120, ((LineChart) screen.findViewById(R.id.lineChartCompare2)).getLineData().getDataSetByIndex(0).getEntryCount());
        // one scale for both: the slowest sample of the first file, the fastest of the second
        assertEquals(40.5f, main.mBtApp.speedValMin, 0f);
        assertEquals(40.5f + 100 + 59, main.mBtApp.speedValMax, 0f);
        // Each file keeps its own sample lists, rpmValDvc for the first and rpmValDvc2 for the
        // second.
        assertEquals(160, main.mBtApp.rpmValDvc.size());
        assertEquals(120, main.mBtApp.rpmValDvc2.size());

        ((Spinner) screen.findViewById(R.id.spinnerL)).setSelection(9);   // LEAN, -30..29
        ((Spinner) screen.findViewById(R.id.spinnerR)).setSelection(9);
        AppHost.idle();
        // Both charts must hold the whole lean range on both axes.
        for (int id : new int[]{R.id.lineChartCompare1, R.id.lineChartCompare2}) {
            LineChart chart = screen.findViewById(id);
            assertFits(chart.getAxisLeft(), main.mBtApp.leanValMin, main.mBtApp.leanValMax);
            assertFits(chart.getAxisRight(), main.mBtApp.leanValMin, main.mBtApp.leanValMax);
        }
    }

    @Test
    public void afrTableAveragesUnflaggedSamplesPerBin() throws Exception {
        Activity screen = open(R.id.afrTableBtn, "track.tbd");
        TableLayout table = screen.findViewById(R.id.afr_table);
        // 25 children: the header row and 24 rows, filled after the table is built.
        AppHost.waitFor("the AFR table", () -> table.getChildCount() == 25);
        // every sample lies in the 3000-3500 rpm row and the 20-30 % tps column
        TableRow row = (TableRow) table.getChildAt(1 + 6);
        // Index 1 + 6 steps over the header row; its first cell holds the row's rpm label, "3500".
        assertEquals("3500", ((TextView) row.getChildAt(0)).getText().toString());
        // Column 1 + 4 steps over the label cell; the neighbouring bin 1 + 3 has no samples and
        // shows "0.0".
        assertEquals(averageAfr(160), ((TextView) row.getChildAt(1 + 4)).getText().toString());
        assertEquals("0.0", ((TextView) row.getChildAt(1 + 3)).getText().toString());
    }

    @Test
    public void afrTableOfAShortDatalogIsBuiltAndStaysOneTableOnResume() throws Exception {
        // A shorter log of 100 samples runs through the same table build.
        Datalogs.write(folder, "short.tbd", 100, 0);
        Activity screen = open(R.id.afrTableBtn, "short.tbd");
        TableLayout table = screen.findViewById(R.id.afr_table);
        AppHost.waitFor("the AFR table", () -> table.getChildCount() == 25);
        String average = averageAfr(100);
        assertEquals(average, ((TextView) ((TableRow) table.getChildAt(1 + 6)).getChildAt(1 + 4)).getText().toString());

        View header = table.getChildAt(0);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        // The wait ends once a new header view appears or the count changes; the check below then
        // fails if resuming appended a second table instead of rebuilding the first.
        AppHost.waitFor("the table built again", () -> table.getChildAt(0) != header || table.getChildCount() != 25);
        assertEquals(25, table.getChildCount());
        assertEquals(average, ((TextView) ((TableRow) table.getChildAt(1 + 6)).getChildAt(1 + 4)).getText().toString());
    }

    /** The table's text for the average AFR of the first samples that no throttle flag drops. */
    private static String averageAfr(int samples) {
        // Skips the samples that Datalogs.throttleFlagged marks, the same ones the table leaves
        // out.
        float sum = 0;
        int count = 0;
        for (int i = 0; i < samples; i++) {
            if (!Datalogs.throttleFlagged(i)) {
                sum += Datalogs.afr(i);
                count++;
            }
        }
        // Rounds to one decimal, as the table does; for example a mean of 13.25 becomes "13.3".
        return String.format("%.01f", sum / count);
    }
}
