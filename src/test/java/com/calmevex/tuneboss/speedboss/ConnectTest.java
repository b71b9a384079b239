/*
 * Robolectric tests that drive the main screen against a simulated unit from the host package. The
 * unit is powered on before each test and off after it. The first test goes the whole way: the
 * permission request, the device list, the tap that pairs with a PIN, the result handed back to
 * the main screen, and the unit info the app then reads and stores. The second sends pairing and
 * bond broadcasts by hand. The list must answer only the device the user tapped, and it gives up
 * after two refused attempts. The third starts already connected and watches the status text after
 * the unit goes away.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevex.tuneboss.speedboss.host.AppHost;
import com.calmevex.tuneboss.speedboss.host.TuneBossUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Find and pair the unit, connect, read its info. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Its first argument comes back as the serial the tests expect in the title, the status text
     * and activeTmoFile.
     */
    private final TuneBossUnit unit = new TuneBossUnit("TB21A0042", true, 2, true);

    @Before
    public void powerOn() throws Exception {
        unit.powerOn();
    }

    @After
    public void powerOff() {
        unit.powerOff();
    }

    @Test
    public void pairingFromDeviceListConnectsAndReadsUnitInfo() throws Exception {
        // Granting the other permissions first leaves the two Bluetooth permissions as the only
        // request the connect button makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Screens.main();
        main.findViewById(R.id.connectBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(asked.requestedPermissions));
        // Answering that request is what lets the main screen start the device list for a result.
        AppHost.grantRequested(main);

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity list = AppHost.start(request.intent);
        ListView found = list.findViewById(R.id.new_devices);
        // Idling lets discovery deliver the unit, which appears as the single entry
        // "name\naddress".
        AppHost.idle();
        assertEquals(1, found.getCount());
        assertEquals(TuneBossUnit.NAME + "\n" + TuneBossUnit.ADDRESS, found.getAdapter().getItem(0));

        // Tapping the entry pairs with it: the list finishes with RESULT_OK, and the PIN "1342"
        // has been set on the unit's device.
        shadowOf(found).performItemClick(0);
        AppHost.idle();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("1342", new String(shadowOf(unit.device()).getPin()));

        // Hands the list's result to the main screen as the framework would, which starts the
        // connection; waitFor polls until the app holds the unit's serial.
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        AppHost.waitFor("the unit's info", () -> unit.serialNumber.equals(main.mBtApp.serialNumber));

        BtApp app = main.mBtApp;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // After connecting, the app has saved the unit's address and its firmware version and
        // subversion in the default preferences.
        assertEquals(TuneBossUnit.ADDRESS, prefs.getString("savedMacAddress", null));
        assertEquals(152, prefs.getInt("SP_FW_Version", 0));
        assertEquals(2, prefs.getInt("SP_FW2_SubVersion", 0));
        assertEquals(BtApp.GEN3, app.MEMTYPE);
        assertEquals(BtApp.APP_MEMRD_2D_USER, BtApp.READTYPE2D_USER);
        assertTrue(app.isTwoCylinder);
        assertEquals("TuneBoss TB21A0042", main.getTitle().toString());
        assertEquals("Connected to TB21A0042", ((TextView) main.findViewById(R.id.connectionTv)).getText().toString());
        assertEquals("TB21A0042", app.activeTmoFile);
    }

    /**
     * Sends one Bluetooth broadcast carrying the device and a single int extra, then idles so the
     * receivers have run before the caller asserts.
     */
    private static void radio(String action, BluetoothDevice device, String extra, int value) {
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(extra, value);
        // Pairing requests are ordered broadcasts on the platform, so this one is sent ordered;
        // the others are sent plainly.
        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        AppHost.idle();
    }

    @Test
    public void theListPairsOnlyTheTappedDeviceAndGivesUpAfterBothPinForms() throws Exception {
        Screens.grantAll();
        MainActivity main = Screens.main();
        main.findViewById(R.id.connectBtn).performClick();
        Activity list = AppHost.next(main);
        AppHost.idle();
        // A device at its own address, not the unit, stands in for an unrelated phone nearby.
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(phone).setName("Phone");

        // a nearby device asks to pair, and the unit is unpaired elsewhere: neither is the user's choice
        radio(BluetoothDevice.ACTION_PAIRING_REQUEST, phone, BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        // A request from a device the user never tapped gets no PIN, and a bond change on the unit
        // neither sets one nor closes the list.
        assertNull(shadowOf(phone).getPin());
        radio(BluetoothDevice.ACTION_BOND_STATE_CHANGED, unit.device(), BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        assertNull(shadowOf(unit.device()).getPin());
        assertFalse(list.isFinishing());

        // the user taps a device that refuses both PIN forms
        radio(BluetoothDevice.ACTION_FOUND, phone, BluetoothDevice.EXTRA_RSSI, 0);
        ListView found = list.findViewById(R.id.new_devices);
        // The unit already holds position 0 from discovery, so the phone found just above is
        // position 1.
        shadowOf(found).performItemClick(1);
        AppHost.idle();
        // Two rounds: each pairing request is answered, then BOND_NONE reports the refusal; during
        // both rounds the list stays open and the progress bar stays shown.
        for (int attempt = 0; attempt < 2; attempt++) {
            radio(BluetoothDevice.ACTION_PAIRING_REQUEST, phone, BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
            assertFalse(list.isFinishing());
            assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());
            radio(BluetoothDevice.ACTION_BOND_STATE_CHANGED, phone, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        }
        // After the second refusal the list hides its progress and stays open without returning a
        // result.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.progressBar).getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    public void savedUnitConnectsByItselfAndALostLinkIsShown() throws Exception {
        // The helper leaves the main screen already connected to the saved unit, with no tap on
        // the connect button.
        MainActivity main = Screens.connectedMain(unit);
        TextView connection = main.findViewById(R.id.connectionTv);
        assertEquals("Connected to TB21A0042", connection.getText().toString());

        // Powering the unit off drops the link, and waitFor polls until the status reads "Not
        // connected".
        unit.powerOff();
        AppHost.waitFor("the lost link", () -> connection.getText().toString().equals("Not connected"));
    }
}
