package com.calmevex.tuneboss.speedboss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.calmevex.tuneboss.speedboss.host.AppHost;
import com.calmevex.tuneboss.speedboss.host.TuneBossUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The app's own way to its screens, as a user with everything granted goes. */
final class Screens {
    private Screens() {
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Launcher, the splash delay, then the main screen. */
    static MainActivity main() throws Exception {
        Activity splash = AppHost.launch();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return (MainActivity) AppHost.next(splash);
    }

    /** The main screen auto-connected to the unit saved from an earlier pairing, its info read. */
    static MainActivity connectedMain(TuneBossUnit unit) throws Exception {
        grantAll();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("savedMacAddress", TuneBossUnit.ADDRESS).commit();
        MainActivity main = main();
        AppHost.waitFor("the unit's info", () -> unit.serialNumber.equals(main.mBtApp.serialNumber));
        return main;
    }

    /** Presses the positive button of the dialog that showed last. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppHost.idle();
    }
}
