/*
 * Robolectric tests of the main screen's GPS speed handling, its screen capture and the
 * LinearGaugePanel view. The GPS test grants location, feeds two simulated fixes one second apart
 * and reads the results from BaseCompatActivity's static fields and from a private gauge field
 * through reflection. The capture test checks both the saved image file and the MediaStore insert,
 * and the gauge test measures and draws a gauge built from code with no layout attributes.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import com.calmevex.tuneboss.speedboss.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The GPS speed gauge and the screen capture on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Builds a GPS fix with speed in metres per second, as Location stores it, stamped with the
     * current wall-clock and elapsed-realtime times.
     */
    private static Location at(double lat, double lon, float metersPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(metersPerSecond);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void speedGaugeFollowsGpsOnceLocationIsAllowed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Screens.main();
        // The main screen asks for fine and coarse location itself, in that order, once it opens.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        AppHost.grantRequested(main);

        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(at(-33.86, 151.2, 10f));
        // Advancing the looper one second separates the two fixes in time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // one GPS fix a second
        shadowOf(locations).simulateLocation(at(-33.861, 151.2, 25f));
        AppHost.idle();
        // 25 m/s is 25 × 3.6 = 90 km/h, so speed is kept in km/h; the top speed follows the faster
        // of the two fixes (10 m/s was 36 km/h).
        assertEquals(90.0, BaseCompatActivity.bcaSpeed, 0.01);
        assertEquals(90.0, BaseCompatActivity.bcaTopSpeedVal, 0.01);
        assertEquals(-33.861, BaseCompatActivity.bcaLat, 1e-9);
        // The fixes are 0.001° of latitude apart, about 111 m, checked to within 1.
        assertEquals(111, BaseCompatActivity.bcaDist, 1);
        // The gauge's target position is private, so reflection reads it from the view.
        Field target = LinearGaugePanel.class.getDeclaredField("l_handSpeedNonAnimPosition");
        target.setAccessible(true);
        assertEquals(90f, target.getFloat(main.findViewById(R.id.speedGauge)), 0.01f);

        // asked again with fine location granted, it goes on to the background location dialog
        main.askForegroundLocationPermission(main);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept) != null);
    }

    @Test
    public void screenCaptureIsSavedAndAddedToTheGallery() throws Exception {
        Screens.grantAll();
        MainActivity main = Screens.main();
        main.findViewById(R.id.captureBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Yes"
        AppHost.idle();

        // The capture lands under SpeedBossData/Images in the app's Documents folder; exactly one
        // non-empty file is expected.
        File[] images = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SpeedBossData/Images").listFiles();
        assertEquals(1, images.length);
        assertTrue(images[0].getName().startsWith("diagnosticsCapture_") && images[0].length() > 0);
        ShadowContentResolver.InsertStatement insert = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        // The MediaStore insert must name the same file, which is how the capture is added to the
        // gallery.
        assertEquals(images[0].getName(), insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void gaugeWithoutLayoutAttributesMeasuresAndDraws() throws Exception {
        Screens.grantAll();
        LinearGaugePanel gauge = new LinearGaugePanel(Screens.main());
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        gauge.measure(unspecified, unspecified);   // as in a scroll container
        // Under UNSPECIFIED specs and without layout attributes the gauge falls back to 250 by
        // 250.
        assertEquals(250, gauge.getMeasuredWidth());
        assertEquals(250, gauge.getMeasuredHeight());
        gauge.layout(0, 0, 1000, 250);
        gauge.setLinearSpeedTarget(90f);
        // Drawing onto a bitmap canvas passes if it throws nothing; no pixels are checked.
        gauge.draw(new Canvas(Bitmap.createBitmap(1000, 250, Bitmap.Config.ARGB_8888)));
    }
}
