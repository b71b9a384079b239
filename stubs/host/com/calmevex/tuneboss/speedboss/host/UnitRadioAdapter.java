// Stand-in for the radio side of Bluetooth discovery (Robolectric's adapter shadow only sets a
// flag): discovery finds the TuneBoss unit stand-in when it is in range, then finishes.
package com.calmevex.tuneboss.speedboss.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class UnitRadioAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        TuneBossUnit unit = TuneBossUnit.inRange;
        if (unit != null) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, unit.device())
                    .putExtra(BluetoothDevice.EXTRA_NAME, TuneBossUnit.NAME));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
