// Stand-in for the radio side of pairing (Robolectric's device shadow bonds without asking): the
// TuneBoss unit stand-in asks for its PIN and bonds when the PIN it is given is right.
package com.calmevex.tuneboss.speedboss.host;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;

@Implements(BluetoothDevice.class)
public class UnitRadioDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    private boolean isUnit() {
        return TuneBossUnit.inRange != null && TuneBossUnit.ADDRESS.equals(device.getAddress());
    }

    @Implementation
    @Override
    protected boolean createBond() {
        if (!isUnit()) {
            return super.createBond();
        }
        // Moving to BOND_BONDING sends no ACTION_BOND_STATE_CHANGED broadcast here, unlike
        // Android, which announces the bonding state.
        setBondState(BluetoothDevice.BOND_BONDING);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        return true;
    }

    @Implementation
    @Override
    protected boolean setPin(byte[] pin) {
        super.setPin(pin);
        if (isUnit()) {
            boolean accepted = new String(pin, StandardCharsets.US_ASCII).trim().equals(TuneBossUnit.PIN);
            setBondState(accepted ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            // This broadcast lacks EXTRA_PREVIOUS_BOND_STATE, which Android always includes with
            // ACTION_BOND_STATE_CHANGED.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, accepted ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
        }
        return true;
    }
}
