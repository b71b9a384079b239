/*
 * Serves as a shared base activity for a speed-logging app that talks to a device over Bluetooth
 * through the BtApp object in mBtApp. Location permission goes in two stages:
 * askForegroundLocationPermission asks for fine location and, once it is held, moves on to
 * askBackgroundLocationPermission, which either marks background access as cleared or shows an
 * information dialog. The connect methods save the chosen MAC address to SharedPreferences before
 * handing the device to mBtApp. saveUserInfo decodes a device info packet into mBtApp fields,
 * stores them and picks the memory read/write commands. Screen captures flow from captureScreen to
 * saveImage, which writes a PNG under sdCard and then copies it into the MediaStore gallery;
 * mBtApp, mEditor, mBluetoothAdapter and sdCard are not assigned here and must be set before these
 * methods use them.
 */
package com.calmevex.tuneboss.speedboss;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the permission result callback so answers for the request codes below arrive in
 * onRequestPermissionsResult.
 */
public class BaseCompatActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private String TAG = "BaseCompatActivity";
    public BtApp mBtApp;
    /**
     * Storage root for every capture path; static, so one value is shared by all activities, and
     * it must be assigned before saveImage runs or getAbsolutePath fails on null.
     */
    public static File sdCard;

    /**
     * Static, so one copy of each value is shared by every instance of this class and its
     * subclasses rather than held per activity.
     */
    public static double bcaDist;
    public static double bcaLat;
    public static double bcaLong;
    public static double bcaSpeed;
    public static double bcaTopSpeedVal;

    public BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Neither is assigned in this class; mEditor must be set before connectDevice,
     * connectDeviceFromStringAddress or saveUserInfo, which all write through it.
     */
    SharedPreferences mSettings;
    SharedPreferences.Editor mEditor;

    /**
     * Set to true only by askBackgroundLocationPermission when the background permission is
     * already held; nothing here sets it back to false.
     */
    public Boolean backGroundLocationPermissionCleared = false;
    /**
     * Request codes passed to requestPermissions and echoed back in onRequestPermissionsResult;
     * both foreground request paths use 4.
     */
    private static final int PERMISSION_REQUEST_OTHERS = 1;
    private static final int PERMISSION_REQUEST_BACKGROUNDLOCATION = 3;
    private static final int PERMISSION_REQUEST_FOREGROUNDLOCATION = 4;

    String email;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void askForegroundLocationPermission(Activity activity){
        Boolean ACCESS_FINE_LOCATION_G = false;
        // The check uses this activity's context, while the requests below are made on the
        // activity argument, whose onRequestPermissionsResult receives the answer.
        ACCESS_FINE_LOCATION_G = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!ACCESS_FINE_LOCATION_G){
            Log.d(TAG, "v2 permission not granted");
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again", so an explanation dialog comes first and the request waits for OK;
            // Cancel only logs.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("The app requires location permission to record your speed")
                        .setTitle(R.string.app_name)
                        .setCancelable(true)
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.i(TAG, "foreground location not agreed");
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // This path asks for fine location only, while the direct
                                        // path below also asks for coarse location.
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                PERMISSION_REQUEST_FOREGROUNDLOCATION);
                                    }
                                });
                AlertDialog alert = dialog.create();
                alert.show();
            }
            else {
                Log.d(TAG, "v2 permission not granted - activity compat should not show rationale");
                // Requested with no explanation; on a first request the system shows its own
                // prompt, and after a permanent denial it answers with a denial at once.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, PERMISSION_REQUEST_FOREGROUNDLOCATION);
            }

        }
        else {
            // Background location is pursued only once fine location is already held; a grant
            // arriving in onRequestPermissionsResult does not call this, so a later call to
            // askForegroundLocationPermission is what moves on.
            askBackgroundLocationPermission(activity);

        }
    }

    public void askBackgroundLocationPermission(Activity activity){
        Boolean ACCESS_BACKGROUND_LOCATION_G = false;
        ACCESS_BACKGROUND_LOCATION_G = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!ACCESS_BACKGROUND_LOCATION_G){
            Log.d(TAG, "background location permission not granted x1");


            // Both branches show the same dialog, whose only button dismisses it; neither branch
            // calls requestPermissions for background location.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)){

                showTermServicesDialogBg();

            }
            else{
                Log.d(TAG,"background location permission not granted x5");
                showTermServicesDialogBg();
            }

        }
        else{
            Log.i(TAG, "background location permission granted, we can update location");
            backGroundLocationPermissionCleared = true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // This override only logs each permission name and its result (0 for granted, -1 for
        // denied), so a grant triggers no follow-up step here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "int code "+requestCode);
        for(int i =0; i<permissions.length; i++){
            Log.d(TAG, "permission "+i +" " +permissions[i]);
        }

        for(int j =0; j<grantResults.length; j++){
            Log.d(TAG, "grantResults "+j +" " +grantResults[j]);
        }


    }

    public void showTermServicesDialogBg() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must contain a view with id bt_accept, because the button is looked up and
        // used without a null check below.
        dialog.setContentView(R.layout.dialog_term_of_services_bglocation);
        dialog.setCancelable(true);

        // Copying the window's current attributes first means only width and height change, both
        // set to fill the screen.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        Button btn = dialog.findViewById(R.id.bt_accept);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // Applied after show(), once the dialog window exists and has been laid out, so the
        // full-screen size replaces the default dialog size.
        dialog.getWindow().setAttributes(lp);

    }



    /**
     * Delegates entirely to mBtApp, so it fails with a NullPointerException if called before
     * mBtApp is set.
     */
    public void setupChat() {
        // Initialize the BluetoothService to perform bluetooth connections
        mBtApp.establishBluetoothService();
    }

    /**
     * data is the result Intent from DeviceListActivity; getExtras() must be non-null, and a
     * missing address extra gives null, which is saved and then rejected by getRemoteDevice.
     */
    public void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        // Save the string of the device MAC address in SharedPreferences for AutoConnect
        mEditor.putString("savedMacAddress", address);
        // commit() writes synchronously, so the address is on disk before the connection attempt,
        // even if connecting later fails.
        mEditor.commit();

        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBtApp.connectBluetoothService(device, secure);
    }


    /**
     * Same steps as connectDevice for an address already in hand; getRemoteDevice throws
     * IllegalArgumentException for a string that is not a valid colon-separated MAC address.
     */
    public void connectDeviceFromStringAddress(String address, boolean secure) {
        // Save the string of the device MAC address in SharedPreferences for AutoConnect
        mEditor.putString("savedMacAddress", address);
        mEditor.commit(); //make sure saved immediately

        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBtApp.connectBluetoothService(device, secure);
    }


    /**
     * Decodes a packet with fixed indexes: 4 to 19 name, 20 to 27 two counters, 28 to 39 three
     * 4-byte dates, 40 to 55 a 16-byte id, 56 to 63 version and upgrade bytes, with optional
     * extras at 64 to 79. info needs at least 64 elements, and each Byte is unboxed, so a null
     * element throws a NullPointerException.
     */
    public void saveUserInfo (Byte[] info) {
        // mBtApp.usernameByteArray must already hold at least 16 bytes; its elements are
        // overwritten in place.
        mBtApp.usernameByteArray[0] = info[4];
        mBtApp.usernameByteArray[1] = info[5];
        mBtApp.usernameByteArray[2] = info[6];
        mBtApp.usernameByteArray[3] = info[7];
        mBtApp.usernameByteArray[4] = info[8];
        mBtApp.usernameByteArray[5] = info[9];
        mBtApp.usernameByteArray[6] = info[10];
        mBtApp.usernameByteArray[7] = info[11];
        mBtApp.usernameByteArray[8] = info[12];
        mBtApp.usernameByteArray[9] = info[13];
        mBtApp.usernameByteArray[10] = info[14];
        mBtApp.usernameByteArray[11] = info[15];
        mBtApp.usernameByteArray[12] = info[16];
        mBtApp.usernameByteArray[13] = info[17];
        mBtApp.usernameByteArray[14] = info[18];
        mBtApp.usernameByteArray[15] = info[19];


        try {
            // All 16 bytes are decoded, so zero padding stays in the string as U+0000 characters
            // rather than being trimmed.
            mBtApp.username = new String(mBtApp.usernameByteArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Little-endian 32-bit value, lowest byte first, each masked with 0xFF to drop sign
        // extension. Example: bytes 0x10, 0x27, 0x00, 0x00 give 16 + (39 << 8) = 16 + 9984 =
        // 10000. A top byte of 0x80 or more makes the int negative.
        mBtApp.UIflashWriteCount = (info[20]&0xFF) + ((info[21]&0xFF)<<8) + ((info[22]&0xFF)<<16) + ((info[23]&0xFF)<<24);

        mBtApp.UIswitchToggleCount = (info[24]&0xFF) + ((info[25]&0xFF)<<8) + ((info[26]&0xFF)<<16) + ((info[27]&0xFF)<<24);

        mBtApp.UIprogrammingDate[0] = info[28];
        mBtApp.UIprogrammingDate[1] = info[29]&0xFF;
        mBtApp.UIprogrammingDate[2] = info[30]&0xFF;
        mBtApp.UIprogrammingDate[3] = info[31]&0xFF;
        // Only the first three date bytes go into the slash-joined string, in stored order; the
        // fourth stays in the array only.
        mBtApp.progDate = String.valueOf(mBtApp.UIprogrammingDate[0]) + "/" +
                String.valueOf(mBtApp.UIprogrammingDate[1]) + "/" +
                String.valueOf(mBtApp.UIprogrammingDate[2]);

        // Unlike the other dates, all four first-use bytes are also saved individually to
        // SharedPreferences below.
        mBtApp.UIfirstUseDate[0] = info[32]&0xFF;
        mBtApp.UIfirstUseDate[1] = info[33]&0xFF;
        mBtApp.UIfirstUseDate[2] = info[34]&0xFF;
        mBtApp.UIfirstUseDate[3] = info[35]&0xFF;
        mBtApp.firstUseDate = String.valueOf(mBtApp.UIfirstUseDate[0]) + "/" +
                String.valueOf(mBtApp.UIfirstUseDate[1]) + "/" +
                String.valueOf(mBtApp.UIfirstUseDate[2]);

        mBtApp.UIfirstFlashDate[0] = info[36]&0xFF;
        mBtApp.UIfirstFlashDate[1] = info[37]&0xFF;
        mBtApp.UIfirstFlashDate[2] = info[38]&0xFF;
        mBtApp.UIfirstFlashDate[3] = info[39]&0xFF;
        mBtApp.firstFlashDate = String.valueOf(mBtApp.UIfirstFlashDate[0]) + "/" +
                String.valueOf(mBtApp.UIfirstFlashDate[1]) + "/" +
                String.valueOf(mBtApp.UIfirstFlashDate[2]);

        mBtApp.UIuniqueID[0] = info[40]&0xFF;
        mBtApp.UIuniqueID[1] = info[41]&0xFF;
        mBtApp.UIuniqueID[2] = info[42]&0xFF;
        mBtApp.UIuniqueID[3] = info[43]&0xFF;
        mBtApp.UIuniqueID[4] = info[44]&0xFF;
        mBtApp.UIuniqueID[5] = info[45]&0xFF;
        mBtApp.UIuniqueID[6] = info[46]&0xFF;
        mBtApp.UIuniqueID[7] = info[47]&0xFF;
        mBtApp.UIuniqueID[8] = info[48]&0xFF;
        mBtApp.UIuniqueID[9] = info[49]&0xFF;
        mBtApp.UIuniqueID[10] = info[50]&0xFF;
        mBtApp.UIuniqueID[11] = info[51]&0xFF;
        mBtApp.UIuniqueID[12] = info[52]&0xFF;
        mBtApp.UIuniqueID[13] = info[53]&0xFF;
        mBtApp.UIuniqueID[14] = info[54]&0xFF;
        mBtApp.UIuniqueID[15] = info[55]&0xFF;

        // Each byte becomes exactly two lowercase hex digits: OR-ing 0x100 forces a leading third
        // digit that substring(1) drops, e.g. 0x0A gives "10a" then "0a". This relies on every
        // element being 0 to 255, which the masks above ensure. Four bytes per group give four
        // groups of 8 digits.
        mBtApp.uniqueId = Integer.toHexString(0x100 | mBtApp.UIuniqueID[0]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[1]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[2]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[3]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[4]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[5]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[6]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[7]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[8]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[9]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[10]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[11]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[12]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[13]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[14]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[15]).substring(1);

        // Same bytes regrouped two at a time, giving eight groups of four hex digits joined by
        // seven hyphens.
        mBtApp.uniqueId4 = Integer.toHexString(0x100 | mBtApp.UIuniqueID[0]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[1]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[2]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[3]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[4]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[5]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[6]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[7]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[8]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[9]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[10]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[11]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[12]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[13]).substring(1) + "-" +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[14]).substring(1) +
                Integer.toHexString(0x100 | mBtApp.UIuniqueID[15]).substring(1);

        mBtApp.FW_Version = info[56]&0xFF;
        mBtApp.HW_Version = info[57]&0xFF;
        mBtApp.Bike_Manufacturer = info[58]&0xFF;
        mBtApp.Bike_Model = info[59]&0xFF;

        mBtApp.Upgrade_RPM_Max = info[60]&0xFF;
        // Bytes 61 and 62 each pack two fields: the low nibble is 0 to 15, while the high nibble
        // is kept unshifted, so it is 0 or a multiple of 16 up to 0xF0. Example: 0x23 gives
        // Shift_Auto 3 and Stage2 0x20; upgradedECU below repeats the Stage2 value.
        mBtApp.Upgrade_Shift_Auto = info[61]&0x0F;
        mBtApp.Upgrade_Stage2 = info[61]&0xF0;
        mBtApp.Upgrade_Stage3 = info[62]&0x0F;
        mBtApp.Upgrade_Log_Immo = info[62]&0xF0;
        mBtApp.Upgrade_Future12 = info[63]&0xFF;
        // Taken from the last element whatever the length, so a 64-element packet reads it from
        // index 63, the same byte as Upgrade_Future12.
        mBtApp.App_Info_Version = info[info.length-1]&0xFF;   // last byte holds the info layout version
        mBtApp.upgradedECU = info[61]&0xF0;

        // Packets of 76 or more elements carry eight more bytes at 64 to 71; for shorter packets
        // these mBtApp fields keep earlier values and are still written to SharedPreferences
        // below.
        if (info.length>=76) {   //Long Read Loop
            mBtApp.Upgrade_Future2 = info[64]&0xFF;
            mBtApp.FW2_Version = info[65]&0xFF;
            mBtApp.FW2_SubVersion = info[66]&0xFF;
            mBtApp.Table_Version = info[67]&0xFF;
            mBtApp.HW_Component_Version = info[68]&0xFF;
            mBtApp.Diagnostics0_Version = info[69]&0xFF;
            mBtApp.Diagnostics1_Version = info[70]&0xFF;
            mBtApp.Padding_2 = info[71]&0xFF;
        }

        // At 84 or more elements, bytes 72 to 79 add four single bytes and a little-endian 32-bit
        // count built as above.
        if (info.length>=84) {
            mBtApp.Reg1_Reg2 = info[72]&0xFF;
            mBtApp.Rsvd2 = info[73]&0xFF;
            mBtApp.Rsvd3 = info[74]&0xFF;
            mBtApp.Rsvd4 = info[75]&0xFF;
            mBtApp.TableLockCount = (info[76]&0xFF) + ((info[77]&0xFF)<<8) + ((info[78]&0xFF)<<16) + ((info[79]&0xFF)<<24);
        }

        // Only manufacturer 0x01 with model 0x0A or 0x0B sets isTwoCylinder; nothing here sets it
        // false, so other devices leave whatever value it already had.
        if ((mBtApp.Bike_Manufacturer == 0x01) ) { // isTwoCylinder Flag detection
            if ((mBtApp.Bike_Model == 0x0A)){
                mBtApp.isTwoCylinder = true;
            }
            else if ((mBtApp.Bike_Model == 0x0B)) {
                mBtApp.isTwoCylinder = true;
            }
        }



        //save to shared here
        mEditor.putString("SP_UIusername", mBtApp.username);
        mEditor.putString("SP_progDate", mBtApp.progDate);
        mEditor.putString("SP_firstUseDate", mBtApp.firstUseDate);
        mEditor.putInt("SP_firstUseSetting_0", mBtApp.UIfirstUseDate[0]);
        mEditor.putInt("SP_firstUseSetting_1", mBtApp.UIfirstUseDate[1]);
        mEditor.putInt("SP_firstUseSetting_2", mBtApp.UIfirstUseDate[2]);
        mEditor.putInt("SP_firstUseSetting_3", mBtApp.UIfirstUseDate[3]);
        mEditor.putString("SP_firstFlashDate", mBtApp.firstFlashDate);
        mEditor.putString("SP_uniqueId", mBtApp.uniqueId);
        mEditor.putString("SP_uniqueId4", mBtApp.uniqueId4);
        mEditor.putInt("SP_UIflashWriteCount", mBtApp.UIflashWriteCount);
        mEditor.putInt("SP_UIswitchToggleCount", mBtApp.UIswitchToggleCount);
        mEditor.putInt("SP_FW_Version", mBtApp.FW_Version);
        mEditor.putInt("SP_HW_Version", mBtApp.HW_Version);
        mEditor.putInt("SP_Bike_Manufacturer", mBtApp.Bike_Manufacturer);
        mEditor.putInt("SP_Bike_Model", mBtApp.Bike_Model);
        mEditor.putInt("SP_Upgrade_RPM_Max", mBtApp.Upgrade_RPM_Max);
        mEditor.putInt("SP_Upgrade_Shift_Auto", mBtApp.Upgrade_Shift_Auto);
        mEditor.putInt("SP_Upgrade_Log_Immo", mBtApp.Upgrade_Log_Immo);
        mEditor.putInt("SP_Upgrade_Future12", mBtApp.Upgrade_Future12);
        mEditor.putInt("SP_Upgrade_Future2", mBtApp.Upgrade_Future2);
        mEditor.putInt("SP_FW2_Version", mBtApp.FW2_Version);
        mEditor.putInt("SP_FW2_SubVersion", mBtApp.FW2_SubVersion);
        mEditor.putInt("SP_Table_Version", mBtApp.Table_Version);
        mEditor.putInt("SP_HW_Component_Version", mBtApp.HW_Component_Version);
        mEditor.putInt("SP_Diagnostics0_Version", mBtApp.Diagnostics0_Version);
        mEditor.putInt("SP_Diagnostics1_Version", mBtApp.Diagnostics1_Version);
        mEditor.putInt("SP_Padding_2", mBtApp.Padding_2);
        mEditor.putInt("SP_Reg1_Reg2", mBtApp.Reg1_Reg2);
        mEditor.putInt("SP_Rsvd2", mBtApp.Rsvd2);
        mEditor.putInt("SP_Rsvd3", mBtApp.Rsvd3);
        mEditor.putInt("SP_Rsvd4", mBtApp.Rsvd4);
        mEditor.putInt("SP_TableLockCount", mBtApp.TableLockCount);
        mEditor.putInt("SP_upgradedECU", mBtApp.upgradedECU);
        mEditor.putInt("SP_App_Info_Version", mBtApp.App_Info_Version);
        // One commit stores every key together and synchronously; the memory-type choice made
        // below is not stored.
        mEditor.commit();

        // Picks memory commands from App_Info_Version and FW_Version: 0xF5 uses sequential reads
        // and writes for every table (GEN1); 1 with firmware below 150 uses per-table commands
        // (GEN2); 2 with firmware 150 or above adds separate user-table commands (GEN3). Any other
        // pair, such as version 1 with firmware 150, changes none of these fields, so earlier
        // values remain.
        if (mBtApp.App_Info_Version == 0xF5) {
            mBtApp.MEMTYPE = mBtApp.GEN1;
            mBtApp.READTYPE1D = mBtApp.APP_MEMRD_SEQ;
            mBtApp.READTYPE2D = mBtApp.APP_MEMRD_SEQ;
            mBtApp.READTYPE2D_USER = mBtApp.APP_MEMRD_SEQ;
            mBtApp.READTYPESUBT = mBtApp.APP_MEMRD_SEQ;
            mBtApp.READTYPEMISC = mBtApp.APP_MEMRD_SEQ;
            mBtApp.WRITETYPE1D = mBtApp.APP_MEMWR_SEQ;
            mBtApp.WRITETYPE2D = mBtApp.APP_MEMWR_SEQ;
            mBtApp.WRITETYPE2D_USER = mBtApp.APP_MEMWR_SEQ;
            mBtApp.WRITETYPESUBT = mBtApp.APP_MEMWR_SEQ;
            mBtApp.WRITETYPEMISC = mBtApp.APP_MEMWR_SEQ;
        }
        else
        {
            if ((mBtApp.App_Info_Version == 1) && (mBtApp.FW_Version<150))
            {
                mBtApp.MEMTYPE = mBtApp.GEN2;
                mBtApp.READTYPE1D = mBtApp.APP_MEMRD_1D;
                mBtApp.READTYPE2D = mBtApp.APP_MEMRD_2D;
                mBtApp.READTYPE2D_USER = mBtApp.APP_MEMRD_2D; // no separate user table here, so the 2D table is used
                mBtApp.READTYPESUBT = mBtApp.APP_MEMRD_SUBT;
                mBtApp.READTYPEMISC = mBtApp.APP_MEMRD_MISC;
                mBtApp.WRITETYPE1D = mBtApp.APP_MEMWR_1D;
                mBtApp.WRITETYPE2D = mBtApp.APP_MEMWR_2D;
                mBtApp.WRITETYPE2D_USER = mBtApp.APP_MEMWR_2D; // no separate user table here, so the 2D table is used
                mBtApp.WRITETYPESUBT = mBtApp.APP_MEMWR_SUBT;
                mBtApp.WRITETYPEMISC = mBtApp.APP_MEMWR_MISC;
            }
            else {
                if ((mBtApp.App_Info_Version == 2) && (mBtApp.FW_Version>=150))
                {
                    mBtApp.MEMTYPE =  mBtApp.GEN3;
                    mBtApp.READTYPE1D = mBtApp.APP_MEMRD_1D;
                    mBtApp.READTYPE2D = mBtApp.APP_MEMRD_2D;
                    mBtApp.READTYPE2D_USER = mBtApp.APP_MEMRD_2D_USER;
                    mBtApp.READTYPESUBT = mBtApp.APP_MEMRD_SUBT;
                    mBtApp.READTYPEMISC = mBtApp.APP_MEMRD_MISC;
                    mBtApp.WRITETYPE1D = mBtApp.APP_MEMWR_1D;
                    mBtApp.WRITETYPE2D = mBtApp.APP_MEMWR_2D;
                    mBtApp.WRITETYPE2D_USER = mBtApp.APP_MEMWR_2D_USER;
                    mBtApp.WRITETYPESUBT = mBtApp.APP_MEMWR_SUBT;
                    mBtApp.WRITETYPEMISC = mBtApp.APP_MEMWR_MISC;
                }
            }
        }

        // Runs for every packet, including the unmatched case above, so it receives whichever
        // MEMTYPE is currently held.
        mBtApp.updateReferenceAddress(mBtApp.MEMTYPE);      // update addresses table of references per model

    }

    /**
     * Saving is wired to the negative button labelled Yes; the positive button labelled No Thanks
     * only closes the dialog. The null check matters because captureScreen returns null when it
     * cannot draw.
     */
    public void askSaveBitmap(Bitmap bm, Context context){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Screen Capture");
        alertDialogBuilder
                .setMessage("Would you like to save the final screenshot of your session?")
                .setCancelable(false)
                .setPositiveButton("No Thanks",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {

                            if (bm != null){
                                saveImage(bm, context);
                            }
                        } catch (Exception e) {
                            // Any exception from saveImage, including a NullPointerException from
                            // an unset sdCard, becomes a toast instead of a crash.
                            Toast.makeText(context, "Screen capture could not be saved", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }

    /**
     * Writes the bitmap to SpeedBossData/Images under sdCard, named from the current local time,
     * then copies it to the gallery; callers must handle IOException, and both dialogs here turn
     * it into a toast.
     */
    public static void saveImage(Bitmap finalBitmap, Context context) throws IOException {
        Calendar calendar = Calendar.getInstance();

        int year = calendar
                .get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added. No field is zero-padded, so hour 9, minute
        // 5 and second 7 give "9h5m7s" in the name.
        int month = calendar
                .get(Calendar.MONTH) + 1;
        int day = calendar
                .get(Calendar.DAY_OF_MONTH);

        int hour = calendar
                .get(Calendar.HOUR_OF_DAY);
        int minute = calendar
                .get(Calendar.MINUTE);
        int second = calendar
                .get(Calendar.SECOND);


        File folder = null;
        File file = null;

        folder = new File(sdCard.getAbsolutePath()
                + "/SpeedBossData/Images");
        // mkdirs also creates missing parents; its result is not checked, so a failure shows up
        // later when the file is created or opened.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value 40 for this format.
        finalBitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

        file = new File(sdCard.getAbsolutePath()
                + "/SpeedBossData/Images/diagnosticsCapture_" + year + "-"
                + month + "-" + day + "_" + hour + "h"
                + minute + "m" + second + "s" + ".png");

        // Two saves within the same second use the same name: createNewFile then returns false and
        // the FileOutputStream overwrites the earlier file.
        file.createNewFile();
        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(bytes.toByteArray());
        }
        // The file under sdCard is kept; the gallery receives a separate copy.
        addImageToGallery(file.getAbsolutePath(), context);

    }

    /**
     * Copies an existing file into the MediaStore images collection, under DCIM/SpeedBossSnapshots
     * from API 29. The source file is left in place, and a failed copy leaves no gallery entry.
     */
    public static void addImageToGallery(final String filePath, final Context context) {
        // Only the file name is reused as DISPLAY_NAME; on API 29 and later the folder comes from
        // RELATIVE_PATH instead of the source path.
        File sourceFile = new File(filePath);
        String fileName=sourceFile.getName();

        ContentResolver resolver = context.getContentResolver();
        Uri collectionQ;
        // The per-volume content URI exists from API 29; older versions use the legacy external
        // images URI.
        if (Build.VERSION.SDK_INT>=29){
            //Query for collection
            collectionQ= MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }else{
            collectionQ = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues details = new ContentValues();
        details.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        details.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        details.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH is a column only from API 29; older versions file the image themselves.
        if (Build.VERSION.SDK_INT>=29){
            details.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator  + "SpeedBossSnapshots");
        }
        // The gallery entry exists before any bytes are copied, which is why the catch blocks
        // remove it when the copy fails.
        Uri collection = resolver.insert(collectionQ, details);

        FileInputStream in = null;
        OutputStream out = null;

        try
        {
            in = new FileInputStream(sourceFile);
            out = resolver.openOutputStream(collection);
            // Transfer bytes from in to out
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }

        catch (FileNotFoundException e) {
            e.printStackTrace();
            resolver.delete(collection, null, null);   // no empty gallery entry
        }

        catch (IOException e) {
            e.printStackTrace();
            resolver.delete(collection, null, null);   // no partial gallery entry
        }

        finally {
            // Ensure that the streams are closed
            if (in != null) {
                // Each stream is closed in its own try, so an error closing the input still lets
                // the output close.
                try {
                    in.close();
                }

                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                }

                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            System.out.println("Read and Write complete");
        }


        Log.d("BaseCompatActivity", "In base activity mediastore processing " + collection.toString());

    }

    /**
     * Draws v into a new ARGB_8888 bitmap at its measured size, so v must already have been
     * measured; a zero width or height makes createBitmap throw, which is swallowed and yields
     * null, as does a null view.
     */
    public static Bitmap captureScreen(View v) {

        Bitmap bitmap = null;

        if (v != null) {

            try {
                bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                v.draw(canvas);

            } catch (Exception e) {
            }
        }

        return bitmap;
    }
    /**
     * Shows the saved log path from mBtApp.logFile. The capture is saved only from the negative
     * "OK and Save Capture" button; a failure is shown as a toast.
     */
    public void checkDataFolderSize(Bitmap bm, Context context){
        final File folder2 = new File(sdCard.getAbsolutePath()
                + "/SpeedBossData");

        // The message shows mBtApp.logFile as it is, so it must be set before this dialog is
        // built.
        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(context);
        alertDialogBuilder2.setTitle("DashBoss Data Folder Size");
        alertDialogBuilder2
                .setMessage("Data successfully saved at " + mBtApp.logFile + ". Please regularly clear your datalogging files to avoid storage limit issues" )
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("OK and Save Capture",new DialogInterface.OnClickListener() {
                    // As in askSaveBitmap, saving is on the negative button; either button closes
                    // the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        try {

                            if (bm != null){
                                saveImage(bm, context);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "Screen capture could not be saved", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        AlertDialog alertDialog2 = alertDialogBuilder2.create();
        // show it
        alertDialog2.show();

    }

    /*Returns a human-readable size of the directory at the given path, including
     *  all of its contents (folders and files)*/
    private static String dirSizeReadable(String path){
        Log.d("BaseCompatActivityCheck", "dirSizeReadable path : " + path);
        File directory = new File(path);

        if(directory.exists()) {
            long size = getFolderSize(directory);
            if (size < 1024) {
                return size + " B";
            }
            // Picks the unit from the base-1024 logarithm. Example: 1536 bytes gives
            // log(1536)/log(1024) ≈ 1.06, so exp is 1, prefix K, and 1536/1024 = 1.5 shows as "1.5
            // KB". Sizes under 1024 returned earlier, so exp is at least 1 and exp - 1 is a valid
            // index.
            int exp = (int) (Math.log(size) / Math.log(1024));
            String prefix = "" + "KMGTPE".charAt(exp - 1);
            return String.format("%.1f %sB", size / Math.pow(1024, exp), prefix);
        }else{
            // A missing directory gives "0" with no unit, unlike the "B" form used for small
            // sizes.
            return "0";
        }
    }
    /**
     * Recurses into subdirectories and sums file lengths in bytes. listFiles returns null for a
     * plain file or an unreadable directory, which counts as 0, as does a missing dir.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length>0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        size += getFolderSize(files[i]);
                    } else {
                        size += files[i].length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Inner, non-static class so its callbacks can reach the outer activity's mBtApp and TAG.
     * popUpTimeoutSec must be set after construction and before the countdown ends, since onFinish
     * reads it.
     */
    public class DpCountDownTimer extends CountDownTimer {

        public long popUpTimeoutSec = 0;
        private Context context;
        public DpCountDownTimer(long millisInFuture, long countDownInterval, Context context){
            super(millisInFuture, countDownInterval);
            this.context = context;
        }
        @Override
        public void onTick(long millisUntilFinished)
        {
            // Ticks only log the remaining whole seconds; all visible work happens in onFinish.
            Log.d(TAG,"DpCounter SMS Coundown : Seconds until finihed - " + millisUntilFinished/1000);
        }
        @Override
        public void onFinish()
        {
            Log.d(TAG,"DpCounter DONE");
            Log.d(TAG, "popup called in DpCounter ");

            // The dialog offers one second less than popUpTimeoutSec. Example: 30 gives a message
            // of 29 seconds, auto-dismissal after 29000 ms and a countdown of the message from
            // there. popUpTimeoutSec must be at least 1, since Timer.schedule throws
            // IllegalArgumentException for a negative delay.
            long popupTimer = popUpTimeoutSec - 1;
            String timerString = String.valueOf(popupTimer);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Vehicle Down Alert Activated");
            alertDialogBuilder
                    .setMessage("Vehicle Down Sensor Triggered. Please press clear within " + timerString + " seconds")
                    .setCancelable(false)
                    .setPositiveButton("I'm OK. Clear Alert",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancels the timer held in mBtApp.countDownTimer; the Timer and the
                            // message countdown started below keep running until their own ends.
                            mBtApp.countDownTimer.cancel();
                            Log.d(TAG,"SMS countDownTimer MalibuCountDownTimer Timer Stopped");
                        }
                    });
            final AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            // The java.util.Timer runs its task on its own background thread after the delay and
            // cancels itself after dismissing, which ends that thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    alertDialog.dismiss();
                    timer.cancel();
                    Log.d("SMS Timer", "SMS popup auto delete");
                }
            }, (popUpTimeoutSec - 1)*1000);
            // Rewrites the message once a second with the whole seconds left; its onFinish only
            // logs, since the Timer above does the dismissal.
            new CountDownTimer((popUpTimeoutSec - 1)*1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    alertDialog.setMessage("Vehicle Down Sensor Triggered. Please press clear within " + millisUntilFinished/1000  + " seconds");
                }

                public void onFinish() {
                    Log.d(TAG,"DpCountDownTimer OnFinish");
                }
            }.start();

        }
    }


}
