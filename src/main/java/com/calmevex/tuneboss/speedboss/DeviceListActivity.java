/*
 * Lets the user pick a Bluetooth device and returns its address to the caller under
 * EXTRA_DEVICE_ADDRESS, pairing the device first when needed. Each resume starts a discovery scan.
 * One receiver fills the new-device list from found and name-changed broadcasts, using
 * listedAddresses to skip repeats. Tapping an unbonded entry records pairingAddress and calls
 * createBond; the receiver then answers that device's pairing requests with a PIN from
 * setBluetoothPairingPin and reacts to its bond-state changes. The receiver and the PIN choice
 * share trytime, so if the first PIN form is refused, pairing is retried once with the other form
 * and then abandoned.
 */
package com.calmevex.tuneboss.speedboss;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceListActivity extends AppCompatActivity {

    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Addresses already shown in the new-device list, so a device reported by both ACTION_FOUND
     * and ACTION_NAME_CHANGED appears once; doDiscovery clears it together with the adapter.
     */
    private List<String> listedAddresses = new ArrayList();
    private Context mContext = this;
    private BtApp mBtApp;
    private Button scanButton;
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private int trytime = 1;//selects which of the two PIN forms is sent on the next pairing attempt
    private String pairingAddress;//the device the user tapped to pair; only its pairing is answered
    View.OnClickListener scanButton_Listen =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDiscovery();
                    v.setVisibility(View.GONE);
                }
            };
    private ProgressBar progressBar;
    private ListView newDevicesListView;
    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Cancel discovery because it's costly and we're about to connect

			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
					!"S".equals(Build.VERSION.CODENAME)) ||
					ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN)
					== PackageManager.PERMISSION_GRANTED) {
				mBtAdapter.cancelDiscovery();

				// Get the device MAC address, which is the last 17 chars in the View
				String info = ((TextView) v).getText().toString();
				// Placeholder entries from none_found or none_paired carry no address; taking
				// their last 17 characters would give text that getRemoteDevice cannot parse, so
				// they are ignored.
				if (info.startsWith("No devices"))
					return;
				// Entries are built as name, newline, address, so the last 17 characters are the
				// colon-separated address, e.g. "Dev\n00:11:22:33:44:55" gives
				// "00:11:22:33:44:55".
				String address = info.substring(info.length() - 17);

				Toast.makeText(DeviceListActivity.this, "Connecting..", Toast.LENGTH_SHORT).show();
				BluetoothDevice device = mBtAdapter.getRemoteDevice(address);

				// A bonded device is returned at once; otherwise the result comes later from the
				// receiver, once the bond reaches BOND_BONDED.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					// Create the result Intent and include the MAC address
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
					Log.d(TAG, "DEVICE ALREADY BONDED. Address to connect - " + address +
							", name : " + device.getName());
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					Log.d(TAG, "DEVICE NOT BONDED, PAIRING...");
					pairingAddress = address;
					device.createBond();//Pairing continues with ACTION_PAIRING_REQUEST
					progressBar.setVisibility(View.VISIBLE);
				}
			}else{
  				Log.d(TAG, "Manifest.permission.BLUETOOTH_SCAN not greanted 4");
  			}
        }
    };
    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "In Broadcast Receiver " + action);

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only unlisted addresses get past here. A device without a name is skipped for
                // now and can still be added when a later ACTION_NAME_CHANGED supplies its name.
                if (!listedAddresses.contains(device.getAddress())) {
					// From Android S on, reading the device name needs BLUETOOTH_CONNECT, so
					// without it the found device is dropped before getName is called.
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
							"S".equals(Build.VERSION.CODENAME)) &&
							ActivityCompat.checkSelfPermission(DeviceListActivity.this.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
						Log.d(TAG, "Manifest.permission.BLUETOOTH_CONNECT not greanted 2");
						return;
					}
					if (device.getName() != null) {
                        // Skip devices whose name starts with "B_"
                        if (!device.getName().startsWith("B_")) {
                            mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                            listedAddresses.add(device.getAddress());
                            Log.d(TAG, "In Broadcast Receiver : Adding " + device.getName() + " " + device.getAddress());
                        } else {
                            Log.d(TAG, "In Broadcast Receiver : Not Adding " + device.getName());
                        }
                    }
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // The placeholder is added to the adapter but not to listedAddresses, and the
                // click listener skips it by its text.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "In Broadcast Receiver " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME) + " " + device.getName() + " " + device.getAddress());
                if (!listedAddresses.contains(device.getAddress())) {
                    if (device.getName() != null) {
                        if (!device.getName().startsWith("B_")) {
                            mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                            listedAddresses.add(device.getAddress());
                            Log.d(TAG, "In Broadcast Receiver : Adding " + device.getName() + " " + device.getAddress());
                        } else {
                            Log.d(TAG, "In Broadcast Receiver : Not Adding " + device.getName());
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra yields 99, which matches none of the three bond states below, so
                // such an intent changes nothing.
                Integer extraBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 99);
                Log.d(TAG, "EXTRA_BOND_STATE is " + extraBondState);
                //extraBondState == 12 BOND_BONDED, 11 is BOND_BONDING and 10 is BOND_NONE
                if (extraBondState == BluetoothDevice.BOND_BONDED && isDeviceBeingPaired(intent)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    DeviceListActivity.this.sendBondedDeviceResultOK(device);
                    progressBar.setVisibility(View.INVISIBLE);
                } else if (extraBondState == BluetoothDevice.BOND_BONDING) {
                    Log.d(TAG, "BOND_BONDING found. TryTime = " + trytime + " aborting broadcast..");
                } else if (extraBondState == BluetoothDevice.BOND_NONE && isDeviceBeingPaired(intent)) {
                    Log.d(TAG, "BOND_NONE found. TryTime = " + trytime);

                    // Trace: first failure with trytime 1 sets it to 2 and calls createBond again,
                    // so the next pairing request sends the other PIN form; a second failure
                    // resets trytime to 1 and gives up.
                    if (trytime == 1) {
                        trytime = 2;
                    } else {
                        trytime = 1;
                        pairingAddress = null;//both PIN forms were refused: stop pairing
                        progressBar.setVisibility(View.INVISIBLE);
                        return;
                    }
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    device.createBond();
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action) && isDeviceBeingPaired(intent)) {
                // A missing variant extra yields 0. Every variant, not only the two checked below,
                // is answered by setBluetoothPairingPin.
                int exraPairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
                Log.d(TAG, "ACTION_PAIRING_REQUEST is found. exraPairingVariant = " + exraPairingVariant);
                if (exraPairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION
                        || exraPairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    Log.d(TAG, "PAIRING_VARIANT_PASSKEY_CONFIRMATION || PAIRING_VARIANT_PIN = abourting broadcast");
                    // abortBroadcast is called only for the PIN and passkey-confirmation variants,
                    // before the PIN is set.
                    abortBroadcast();
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "ACTION_PAIRING_REQUEST is found. Trytime = " + trytime + ". Device Name : " + device.getName());
                setBluetoothPairingPin(device, trytime);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        mBtApp = (BtApp) getApplicationContext();
        // Initialize the button to perform device discovery
        scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(scanButton_Listen);
        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Find and set up the ListView for paired devices
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        // The paired list is hidden and gets no bonded devices; below it receives only the
        // none_paired placeholder when the bonded set is empty.
        pairedListView.setVisibility(View.GONE);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for five actions, one filter each; the single
		// unregisterReceiver in onDestroy removes all of them.
		registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

		filter= new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
		registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        // Register for broadcasts when discovery has finished
		filter= new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        //Register for broadcasts on BluetoothDevice.ACTION_BOND_STATE_CHANGED
		filter= new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        // Register for broadcasts when pairing is initiated.
		filter= new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
		registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        // Without BLUETOOTH_CONNECT on S and later, onCreate ends here, so the back callback below
        // is not registered and back keeps its default behaviour with the CANCELED result already
        // set.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
				"S".equals(Build.VERSION.CODENAME)) &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
			Log.d(TAG, "Manifest.permission.BLUETOOTH_CONNECT not greanted 1");
			return;
		}
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        // If there are no paired devices, show a placeholder entry
        if (pairedDevices.size() <= 0) {
			String noDevices = getResources().getText(R.string.none_paired).toString();
            mPairedDevicesArrayAdapter.add(noDevices);
        }

		OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
			@Override
			public void handleOnBackPressed() {
				// Return a canceled result
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED,intent);
				finish();
			}
		};
		// The callback is tied to this activity's lifecycle, and setting CANCELED again with an
		// empty intent gives the caller no address.
		getOnBackPressedDispatcher().addCallback(this,callback);
    }
	@Override
	protected void onResume() {
		super.onResume();
		// The click runs scanButton_Listen, so each resume starts a new discovery and hides the
		// scan button.
		scanButton.performClick();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBtAdapter != null) {
            // Discovery is cancelled only when scanning is allowed, so that cancelDiscovery is not
            // called without BLUETOOTH_SCAN on S and later.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || "S".equals(Build.VERSION.CODENAME)) &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Manifest.permission.BLUETOOTH_SCAN not greanted 1");
            } else {
                mBtAdapter.cancelDiscovery();
            }
        }
        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        // Clearing both the address list and the adapter lets devices found in an earlier scan be
        // listed again.
        listedAddresses.clear();
        mNewDevicesArrayAdapter.clear();
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // When BLUETOOTH_SCAN is missing, the title already reads scanning but no discovery starts
        // and no finished broadcast restores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || "S".equals(Build.VERSION.CODENAME)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Manifest.permission.BLUETOOTH_SCAN not greanted 2");
                return;
            } else {
                Log.d(TAG, "Manifest.permission.BLUETOOTH_SCAN is granted 3");
            }
        }
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

    /**
     * Expects a 12-character name: characters 2–3 are the make, 4–6 a numeric model, 7 a letter
     * and 8–11 a numeric serial. Example "xxYA016B0001" gives make YA, model 16 and letter B,
     * which is past A, so it returns true.
     */
    private boolean findNewBTmoduleVersion(String dname) {
        if (dname.length() != 12) {
            Log.d(TAG, "dname length !12");
            return false;
        }
        try {
            String make = dname.substring(2, 4);
            int model = Integer.valueOf(dname.substring(4, 7));
            char snAlpha = dname.charAt(7);
            int sn = Integer.valueOf(dname.substring(8, 12));

            Log.d(TAG, "bt ver check. make = " + make + ", model = " + model + ", snAlpha = " + snAlpha + ", sn = " + sn);

            Log.d(TAG, "dname length ==12");
            switch (make) {
                case "SY":
                    return false;
                case "HN":
                    return false;
                case "YA":
                    Log.d(TAG, "make YA model " + model);
                    switch (model) {
                        case 0:
                            return false;
                        case 16:
                            Log.d(TAG, "switch case 16");
                            // Since & binds tighter than ||, this reads as letter past 'A', or
                            // serial between 7201 and 7259: "xxYA016A7230" returns true,
                            // "xxYA016A7300" false.
                            if (snAlpha > 'A' || sn > 7200 & sn < 7260) return true;
                            else return false;
                    }
                    return false;
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d(TAG, "dname not in correct format");
            Toast.makeText(mContext, "Dname not in correct format", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public void setBluetoothPairingPin(BluetoothDevice device, int trytime) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
				!"S".equals(Build.VERSION.CODENAME)) ||
				ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
				== PackageManager.PERMISSION_GRANTED) {
			// The module kind decides which PIN form goes first: newer modules get the form with a
			// trailing carriage return and line feed on try 1, others get it on try 2.
			boolean newHC04b = device.getName() != null && findNewBTmoduleVersion(device.getName().trim());
			Log.d(TAG, "newHC04b is " + newHC04b);
			byte[] pinBytes;
			if (newHC04b) {
				if (trytime == 1) {
					pinBytes = BtApp.StrToByteArray("1342\r\n");
				} else pinBytes = BtApp.StrToByteArray("1342");
			} else {
				if (trytime == 1) {
					pinBytes = BtApp.StrToByteArray("1342");
				} else {
					pinBytes = BtApp.StrToByteArray("1342\r\n");
				}
			}

			try {
				Log.d(TAG, "Try to set the PIN " + pinBytes.length);
				// setPin, setPairingConfirmation and cancelPairingUserInput are looked up by
				// reflection. Any exception is logged and swallowed, and if setPin fails the
				// confirmation step is not attempted.
				Method m = device.getClass().getMethod("setPin", byte[].class);
				m.invoke(device, pinBytes);
				Log.d(TAG, "Success to add the PIN.");

				try {
					device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
					device.getClass().getMethod("cancelPairingUserInput").invoke(device);
					Log.d(TAG, "Success to setPairingConfirmation.");
					// the chosen device is returned once it is bonded, else from ACTION_BOND_STATE_CHANGED
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) sendBondedDeviceResultOK(device);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
    }

    private boolean isDeviceBeingPaired(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // When pairingAddress is null, equals returns false, so after pairing is given up no
        // intent matches until the user taps a device again.
        return device != null && device.getAddress().equals(pairingAddress);
    }

    /**
     * Can be reached from both the receiver and setBluetoothPairingPin; each call sets RESULT_OK
     * with the device address and finishes the activity.
     */
    private void sendBondedDeviceResultOK(BluetoothDevice device) {
        // Get the device MAC address
        String address = device.getAddress();
        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
}
