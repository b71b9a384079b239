/*
 * Robolectric tests of the launch path from the splash screen to the main screen. They cover
 * accepting or declining the terms dialog, granting or denying the network permissions the splash
 * asks for, and the timed hand-off when permissions are already granted. AppHost.nextIntent
 * returning null is how each test tells that the splash has not started another activity yet.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.calmevex.tuneboss.speedboss.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

/** Launcher, terms dialog, permission request, main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void acceptingTermsAndPermissionsOpensMainScreen() throws Exception {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashScreenActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        AppHost.acceptTerms();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Only network state and internet are requested, in that order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET),
                Arrays.asList(request.requestedPermissions));

        AppHost.grantRequested(splash);
        assertEquals(MainActivity.class.getName(), AppHost.nextIntent(splash).getComponent().getClassName());
        // The splash finishes itself once it hands over to the main screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void decliningTermsStaysOnSplashScreen() throws Exception {
        Activity splash = AppHost.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_decline).performClick();
        AppHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(AppHost.nextIntent(splash));
    }

    @Test
    public void deniedPermissionExplainsThenStillOpensMainScreen() throws Exception {
        Activity splash = AppHost.launch();
        AppHost.acceptTerms();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Calling onRequestPermissionsResult directly stands for a user who grants network state
        // but refuses internet.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The denial does not navigate at once: an explanation dialog comes first, and its
        // positive button continues to the main screen.
        assertNull(AppHost.nextIntent(splash));

        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextIntent(splash).getComponent().getClassName());
    }

    @Test
    public void withEverythingGrantedMainScreenOpensAfterThreeSeconds() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = AppHost.launch();
        // At 2.9 s nothing has started; the further 100 ms reaching 3 s is what launches the main
        // screen.
        ShadowLooper.idleMainLooper(2900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(AppHost.nextIntent(splash));
        ShadowLooper.idleMainLooper(Duration.ofMillis(100).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), AppHost.nextIntent(splash).getComponent().getClassName());
    }

    @Test
    public void withWhatAndroid12AsksForGrantedNoTermsShowAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
        Activity splash = AppHost.launch();
        // With just the two network permissions granted the terms dialog is skipped, and the main
        // screen still follows after 3 s.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), AppHost.nextIntent(splash).getComponent().getClassName());
    }
}
