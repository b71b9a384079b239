/*
 * Main screen of the TuneBoss app. onCreate wires the buttons, registers for MAINACTIVITY_ACTION
 * broadcasts and reconnects to a saved device address. Connection changes and unit replies then
 * arrive through unitReceiver, and an OK info reply saves the unit info and loads the unit's mode
 * file into the seven shared BtApp modes. GPS fixes drive the speed gauge and the trip values. The
 * datalog buttons list .tbd files, load the chosen ones through BtApp.loadDatalogFile and open the
 * matching screen, which reads the loaded lists from BtApp.
 */
package com.calmevex.tuneboss.speedboss;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen: connects to the TuneBoss unit, shows the GPS speed gauge and opens the ECU modes
 * page and the datalog screens.
 */
public class MainActivity extends BaseCompatActivity {

    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int PERMISSION_REQUEST_BLUETOOTH = 2;
    private static final int PERMISSION_REQUEST_FOREGROUNDLOCATION = 4;
    /**
     * A purpose chosen by a button, carried through chooseDatalog to openDatalog to pick the
     * screen to open.
     */
    private static final int DATALOG = 0, AFR_TABLE = 1, COMPARE = 2;

    private TextView connectionTv;
    private TextView statusTv;
    private LinearGaugePanel speedGauge;
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * Non-null only between picking the first and the second comparison file; the picker title
     * depends on it.
     */
    private String firstCompareFile;

    /** Connection messages and replies that BtApp routes to the main screen. */
    private final BroadcastReceiver unitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] status = intent.getStringArrayExtra("STATUS");
            // Entry 0 "2" is a connection change from sendConnectionStatus; any state but
            // CONNECTED, such as LOSTCONN, shows "Not connected".
            if (status[0].equals("2")) {
                connectionTv.setText(status[1].equals("CONNECTED") ? "Connected" : "Not connected");
            }
            // Entry 2 "2" carries a reply as hex in entry 3. Byte 0 is the status and byte 1 the
            // command, so only OK replies to APP_INFO are handled here, and the locked-read
            // completion message is ignored.
            if (status[2].equals("2")) {
                Byte[] reply = BtApp.hexStringToByteArray(status[3]);
                if (reply[1] == BtApp.APP_INFO && (reply[0] & 0xFF) == BtApp.REPLY_OK) {
                    onUnitInfo(reply);
                }
            }
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Distance is added between consecutive fixes; the first fix only sets the starting
            // point.
            if (lastLocation != null) {
                bcaDist += lastLocation.distanceTo(location);
            }
            lastLocation = location;
            bcaLat = location.getLatitude();
            bcaLong = location.getLongitude();
            // For example 10 m/s becomes 36 km/h.
            bcaSpeed = location.getSpeed() * 3.6;   // m/s to km/h
            bcaTopSpeedVal = Math.max(bcaTopSpeedVal, bcaSpeed);
            speedGauge.setLinearSpeedTarget((float) bcaSpeed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The mode-file and datalog folders used below sit under this app-specific Documents
        // folder.
        sdCard = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSettings.edit();
        mBtApp = (BtApp) getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        connectionTv = findViewById(R.id.connectionTv);
        statusTv = findViewById(R.id.statusTv);
        speedGauge = findViewById(R.id.speedGauge);

        findViewById(R.id.connectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeviceList();
            }
        });
        findViewById(R.id.ecuModesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, EcuModeSelPage.class);
                intent.putExtra("actionBarStatus", connectionTv.getText().toString());
                startActivity(intent);
            }
        });
        findViewById(R.id.datalogBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDatalog(DATALOG);
            }
        });
        findViewById(R.id.afrTableBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDatalog(AFR_TABLE);
            }
        });
        findViewById(R.id.compareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset so that the comparison always starts with the first file.
                firstCompareFile = null;
                chooseDatalog(COMPARE);
            }
        });
        findViewById(R.id.captureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askSaveBitmap(captureScreen(getWindow().getDecorView().getRootView()), MainActivity.this);
            }
        });

        // Not exported, so only this app's broadcasts arrive, matching the setPackage calls in
        // BtApp.
        registerReceiver(unitReceiver, new IntentFilter(BtApp.MAINACTIVITY_ACTION), RECEIVER_NOT_EXPORTED);
        setupChat();
        String savedAddress = mSettings.getString("savedMacAddress", null);
        // Reconnects to the last saved device when the screen starts.
        if (savedAddress != null) {
            connectDeviceFromStringAddress(savedAddress, true);
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        askForegroundLocationPermission(this);
        // Does nothing until location permission is granted; onRequestPermissionsResult calls it
        // again after the request.
        startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration and the location request made in onCreate.
        unregisterReceiver(unitReceiver);
        locationManager.removeUpdates(locationListener);
    }

    /** The unit's info reply: memory scheme, serial number, title and the unit's mode file. */
    private void onUnitInfo(Byte[] info) {
        saveUserInfo(info);
        // The trimmed unit name becomes the serial number, which also names the mode file,
        // TB_Mode/<serial>.tmo.
        mBtApp.serialNumber = mBtApp.username.trim();
        mBtApp.screenTitle = "TuneBoss " + mBtApp.serialNumber;
        setTitle(mBtApp.screenTitle);
        connectionTv.setText("Connected to " + mBtApp.serialNumber);
        // Stage 3 wins over stage 2; with neither upgrade the stage is 1.
        int stage = mBtApp.Upgrade_Stage3 > 0 ? 3 : (mBtApp.Upgrade_Stage2 > 0 ? 2 : 1);
        BtApp.EcuMode[] ecuModeArray = {mBtApp.ecuMode0, mBtApp.ecuMode1, mBtApp.ecuMode2, mBtApp.ecuMode3, mBtApp.ecuMode4, mBtApp.ecuMode5, mBtApp.ecuMode6};
        mBtApp.loadDefaultTmoFile(sdCard.getAbsolutePath() + "/TuneBossData/TB_Mode/", ecuModeArray, mBtApp.serialNumber, statusTv, this, stage);
    }

    /** DeviceListActivity gives up without BLUETOOTH_SCAN and BLUETOOTH_CONNECT, so ask first. */
    private void openDeviceList() {
        // From API 31 the scan and connect permissions are runtime permissions; older versions
        // open the device list directly.
        if (Build.VERSION.SDK_INT >= 31
                && (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_BLUETOOTH);
        } else {
            startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The device list opens only when every requested permission was granted.
        if (requestCode == PERMISSION_REQUEST_BLUETOOTH && SplashScreenActivity.allPermissionsReturnGranted(grantResults)) {
            startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
        } else if (requestCode == PERMISSION_REQUEST_FOREGROUNDLOCATION) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled device list returns no result code of RESULT_OK and starts no connection.
        if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_OK) {
            connectDevice(data, true);
        }
    }

    private void startLocationUpdates() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // One GPS fix a second, with minimum distance 0, so every fix is delivered even when
            // standing still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        }
    }

    /** Lists the .tbd files of SpeedBossData/Datalog; COMPARE asks for a second file after the first. */
    private void chooseDatalog(final int purpose) {
        // A missing folder makes listFiles return null, which is handled as no files.
        File[] files = new File(sdCard.getAbsolutePath() + "/SpeedBossData/Datalog/").listFiles();
        final ArrayList<HashMap<String, String>> fileList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // The extension match ignores case, so ".TBD" is listed too.
                if (BtApp.getFileExt(file.getName()).equalsIgnoreCase("tbd")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("filename", file.getName());
                    map.put("filepath", file.getAbsolutePath());
                    fileList.add(map);
                }
            }
        }
        if (fileList.isEmpty()) {
            statusTv.setText("No datalog files found");
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.filechoice_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(firstCompareFile == null ? "Select a datalog file" : "Select the second datalog file")
                .setPositiveButton("Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        ListView listView = dialogView.findViewById(R.id.listView1);
        listView.setAdapter(new SimpleAdapter(this, fileList, R.layout.list_datalog_file,
                new String[]{"filename", "filepath"}, new int[]{R.id.filename, R.id.pathname}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before opening, so the second comparison pick gets its own dialog.
                dialog.dismiss();
                openDatalog(purpose, fileList.get(position).get("filepath"));
            }
        });
        dialog.show();
    }

    private void openDatalog(int purpose, String path) {
        // The first comparison pick is stored and the picker reopens for the second.
        if (purpose == COMPARE && firstCompareFile == null) {
            firstCompareFile = path;
            chooseDatalog(COMPARE);
            return;
        }
        // The first file loads as the primary set and the second after it, so the Max/Min values
        // span both. If the first load fails, the second is not attempted.
        boolean loaded = purpose == COMPARE
                ? mBtApp.loadDatalogFile(firstCompareFile, false) && mBtApp.loadDatalogFile(path, true)
                : mBtApp.loadDatalogFile(path, false);
        // Cleared whether or not loading worked, so the next comparison starts fresh.
        firstCompareFile = null;
        if (!loaded) {
            statusTv.setText("Datalog file could not be read");
            return;
        }
        // DATALOG opens MapsDanDatalogActivity, AFR_TABLE opens DatalogToTableProcessActivity, and
        // COMPARE opens LapCompareActivity.
        Class<?> screen = purpose == DATALOG ? MapsDanDatalogActivity.class
                : (purpose == AFR_TABLE ? DatalogToTableProcessActivity.class : LapCompareActivity.class);
        startActivity(new Intent(this, screen));
    }
}
