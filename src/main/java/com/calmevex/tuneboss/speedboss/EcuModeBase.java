package com.calmevex.tuneboss.speedboss;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is held in public or package fields, so code outside these methods can read or change
 * a step's data or a flag between calls.
 */
public class EcuModeBase extends BaseCompatActivity{

    private static final String TAG = "EcuModeBase";

    /**
     * Cast from the application context in onCreate; every tuner request and the serial number
     * used in server calls go through it, so nothing here may run before onCreate.
     */
    BtApp mBtApp;
    /**
     * Set to this activity in onCreate, and used as the Volley context, as the owner of the
     * dialogs and as the base of the download directory.
     */
    Context context;

    public boolean tunerResetFlag;

    /**
     * Set to 5, or to 9 when mBtApp.isTwoCylinder holds, each time a locked read starts; it is
     * static, so every instance shares the last value.
     */
    public static int readCylCount;
    /**
     * Set to 4, or to 8 on a two-cylinder tuner, matching the number of entries in the address and
     * length lists built for a locked write.
     */
    public static int writeCylCount;

    /**
     * Holds one parsed byte row per plain step, indexed 0 to 31 as in sendWriteRequest; it must
     * have at least 32 slots before sendWriteRequest(0, ...) stores into it by step index. Rows
     * for steps that are not flagged keep whatever they held before.
     */
    public Byte[][] writeData;

    public boolean checkIfEncryptedFlag = false;
    public boolean readingModeDataFlag = false;
    /**
     * Cleared by sendTunerLockedWriteData when a locked table yields no segments, which ends the
     * write without sending anything.
     */
    public boolean writingModeDataFlag = false;
    /**
     * Cleared when downloadFile starts and set by the worker thread only after the finished file
     * has been moved into place; the main-thread callback reads it to pick the message.
     */
    public boolean downloadDoneFlag = false;
    public boolean factoryResetWriteFlag = false;
    /**
     * App-specific Documents directory from onCreate; the TB_Mode folder for mode files lives
     * under it.
     */
    private File sdCard;


    /**
     * Each call of sendWriteRequest with index 0 appends one entry per step, 34 in step order,
     * whether or not that step is flagged; earlier entries are not replaced.
     */
    public List<String> writeDataSessionCache = new ArrayList<>();

    public String sessionData_subFuelTable = "";
    public String sessionData_subSparkTable = "";
    public String sessionData_rpmLimit = "";
    public String sessionData_rpmLimitConfig = "";
    public String sessionData_shiftBoss = "";
    public String sessionData_shiftBossSmooth = "";

    public String sessionData_launchControl = "";
    public String sessionData_shiftRpmLight = "";

    public String sessionData_stayTuned1 = "";
    public String sessionData_stayTuned2 = "";
    public String sessionData_stayTuned3 = "";
    public String sessionData_stayTuned4 = "";

    public String sessionData_o2sensor = "";
    public String sessionData_eTempFuel = "";
    public String sessionData_eTempSpark = "";
    public String sessionData_tpsAccel1dSpark = "";
    public String sessionData_tpsAccel1dFuel = "";
    public String sessionData_speedFuel = "";
    public String sessionData_speedSpark = "";

    public String sessionData_radiator1 = "";
    public String sessionData_radiator2 = "";
    public String sessionData_vva = "";
    public String sessionData_dualInjSettings = "";
    public String sessionData_radFanAdv = "";
    public String sessionData_auxInfo = "";
    public String sessionData_auxOutFuel = "";
    public String sessionData_auxOutSpark = "";


    public String sessionData_afrTable = "";
    public String sessionData_fuelTable = "";
    public String sessionData_sparkTable = "";
    public String sessionData_fuelTable2 = "";
    public String sessionData_sparkTable2 = "";

    public String sessionData_encryptedFuelSparkTable1cyl = "";
    public String sessionData_encryptedFuelSparkTable2cyl = "";



    /**
     * Step flags in the layout returned by getStepsToProcess, where index i true means step i
     * applies; only the default branch of sendWriteRequest reads this field.
     */
    public boolean[] stepsToProcess = new boolean[34];
    /**
     * Flags decoded from the chosen mode's own steps string at the start of a write; they decide
     * which writeData rows and which locked-table strings get loaded.
     */
    public boolean[] stepsToProcessWrite = new boolean[34];

    /**
     * Reset to 0 by sendTunerLockedWriteData just before a locked write is handed to mBtApp.
     */
    public int writeTableSplitReturnCount = 0;
    public int readTableSplitReturnCount = 0;

    /**
     * Set to true whenever a locked-table read is started, both from sendReadRequest and again in
     * sendBackupRequestTstTunerLocked.
     */
    public boolean backupFlagTstTunerLocked = false;
    /**
     * Set to true when a locked write is handed to mBtApp; it is left as it was when the locked
     * table parses to nothing.
     */
    public boolean writeFlagTstTunerLocked = false;

    /**
     * Raw text of step 32 from the stored mode. It is kept as text because
     * setupUserDataFieldTstTunerLocked splits it on "___" into lock segments and shared data
     * instead of reading it as one byte row.
     */
    public String encryptedData1CylString = "";
    /**
     * Raw text of step 33, parsed the same way as the step 32 string but with the two-cylinder
     * layout of four lock segments.
     */
    public String encryptedData2CylString = "";





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtApp = (BtApp) getApplicationContext();
        this.context = this;

        // The TB_Mode directory is created up front so downloadFile can write the mode file into
        // it; mkdirs also creates any missing parent such as TuneBossData.
        sdCard = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File dirTB_ModeDir = new File(sdCard.getAbsolutePath()+"/TuneBossData/TB_Mode/");
        if(!dirTB_ModeDir.exists()){
            dirTB_ModeDir.mkdirs();
        }
    }


    /**
     * Only starts the reset through mBtApp; nothing here waits for the reply or checks it.
     */
    public void sendTunerResetRequest(){

        BtApp.currentRequesterPage = 55; //the corresponding responses will be sent to this page
        mBtApp.startResetTunerLock();
    }


    /**
     * Handles one step of a write. Index 0 first loads the chosen mode into writeData,
     * encryptedData1CylString and encryptedData2CylString, with chooseMode 0 to 6 selecting
     * ecuMode0 to ecuMode6; then every index, including 0, sends its own step. Later indices only
     * use what index 0 stored, so a write must begin with index 0. For example,
     * sendWriteRequest(0, 3) loads ecuMode3 and then sends writeData[0] to subTable1FuelAddr.
     */
    public void sendWriteRequest(int index, int chooseMode){

        BtApp.currentRequesterPage = 55;

        //the first step loads the data of the chosen mode
        if(index == 0){

            // The seven numbered cases differ only in which ecuModeN they read, so a change to one
            // case has to be repeated in the others.
            switch(chooseMode) {
                case 0:
                    // Flags come from the stored mode itself rather than from the stepsToProcess
                    // field, so each mode decides which of its rows are loaded.
                    stepsToProcessWrite = BtApp.convertToBooleanArray(mBtApp.ecuMode0.getStepsToProcessString());
                    for(int q=0; q<34;q++){
                        if(stepsToProcessWrite[q]){
                            // Steps 0 to 31 hold space-separated signed byte text and become
                            // writeData rows; steps 32 and 33 stay as text for the locked-table
                            // parser.
                            if(q >= 0 && q <32)
                                writeData[q] = getByteArray(mBtApp.ecuMode0.getFeatureValueOfMode(q));
                            else if(q == 32)
                                encryptedData1CylString = mBtApp.ecuMode0.getFeatureValueOfMode(q);
                            else if(q == 33)
                                encryptedData2CylString = mBtApp.ecuMode0.getFeatureValueOfMode(q);
                        }
                        // Cached for every step, flagged or not, so each load appends exactly 34
                        // entries in step order.
                        writeDataSessionCache.add(mBtApp.ecuMode0.getFeatureValueOfMode(q));
                    }

                    break;
                case 1:
                    stepsToProcessWrite = BtApp.convertToBooleanArray(mBtApp.ecuMode1.getStepsToProcessString());
                    for(int q=0; q<34;q++){
                        if(stepsToProcessWrite[q]){
                            if(q >= 0 && q <32)
                                writeData[q] = getByteArray(mBtApp.ecuMode1.getFeatureValueOfMode(q));
                            else if(q == 32)
                                encryptedData1CylString = mBtApp.ecuMode1.getFeatureValueOfMode(q);
                            else if(q == 33)
                                encryptedData2CylString = mBtApp.ecuMode1.getFeatureValueOfMode(q);
                        }
                        writeDataSessionCache.add(mBtApp.ecuMode1.getFeatureValueOfMode(q));
                    }

                    break;
                case 2:
                    stepsToProcessWrite = BtApp.convertToBooleanArray(mBtApp.ecuMode2.getStepsToProcessString());
                    for(int q=0; q<34;q++){
                        if(stepsToProcessWrite[q]){
                            if(q >= 0 && q <32)
                                writeData[q] = getByteArray(mBtApp.ecuMode2.getFeatureValueOfMode(q));
                            else if(q == 32)
                                encryptedData1CylString = mBtApp.ecuMode2.getFeatureValueOfMode(q);
                            else if(q == 33)
                                encryptedData2CylString = mBtApp.ecuMode2.getFeatureValueOfMode(q);
                        }
                        writeDataSessionCache.add(mBtApp.ecuMode2.getFeatureValueOfMode(q));
                    }

                    break;
                case 3:
                    stepsToProcessWrite = BtApp.convertToBooleanArray(mBtApp.ecuMode3.getStepsToProcessString());
                    for(int q=0; q<34;q++){
                        if(stepsToProcessWrite[q]){
                            if(q >= 0 && q <32)
                                writeData[q] = getByteArray(mBtApp.ecuMode3.getFeatureValueOfMode(q));
                            else if(q == 32)
                                encryptedData1CylString = mBtApp.ecuMode3.getFeatureValueOfMode(q);
                            else if(q == 33)
                                encryptedData2CylString = mBtApp.ecuMode3.getFeatureValueOfMode(q);
                        }
                        writeDataSessionCache.add(mBtApp.ecuMode3.getFeatureValueOfMode(q));
                    }

                    break;
                case 4:
                    stepsToProcessWrite = BtApp.convertToBooleanArray(mBtApp.ecuMode4.getStepsToProcessString());
                    for(int q=0; q<34;q++){
                        if(stepsToProcessWrite[q]){
                            if(q >= 0 && q <32)
                                writeData[q] = getByteArray(mBtApp.ecuMode4.getFeatureValueOfMode(q));
                            else if(q == 32)
                                encryptedData1CylString = mBtApp.ecuMode4.getFeatureValueOfMode(q);
                            else if(q == 33)
                                encryptedData2CylString = mBtApp.ecuMode4.getFeatureValueOfMode(q);
                        }
                        writeDataSessionCache.add(mBtApp.ecuMode4.getFeatureValueOfMode(q));
                    }

                    break;
                case 5:
                    stepsToProcessWrite = BtApp.convertToBooleanArray(mBtApp.ecuMode5.getStepsToProcessString());
                    for(int q=0; q<34;q++){
                        if(stepsToProcessWrite[q]){
                            if(q >= 0 && q <32)
                                writeData[q] = getByteArray(mBtApp.ecuMode5.getFeatureValueOfMode(q));
                            else if(q == 32)
                                encryptedData1CylString = mBtApp.ecuMode5.getFeatureValueOfMode(q);
                            else if(q == 33)
                                encryptedData2CylString = mBtApp.ecuMode5.getFeatureValueOfMode(q);
                        }
                        writeDataSessionCache.add(mBtApp.ecuMode5.getFeatureValueOfMode(q));
                    }

                    break;
                case 6:
                    stepsToProcessWrite = BtApp.convertToBooleanArray(mBtApp.ecuMode6.getStepsToProcessString());
                    for(int q=0; q<34;q++){
                        if(stepsToProcessWrite[q]){
                            if(q >= 0 && q <32)
                                writeData[q] = getByteArray(mBtApp.ecuMode6.getFeatureValueOfMode(q));
                            else if(q == 32)
                                encryptedData1CylString = mBtApp.ecuMode6.getFeatureValueOfMode(q);
                            else if(q == 33)
                                encryptedData2CylString = mBtApp.ecuMode6.getFeatureValueOfMode(q);
                        }
                        writeDataSessionCache.add(mBtApp.ecuMode6.getFeatureValueOfMode(q));
                    }

                    break;
                // Any other chooseMode falls back to ecuMode0 but takes its flags from the
                // stepsToProcess field instead of the mode's string, treats every flagged step as
                // a writeData row and leaves both locked-table strings as they were.
                default:
                    for(int q=0; q<34;q++){
                        if(stepsToProcess[q]){
                            writeData[q] = getByteArray(mBtApp.ecuMode0.getFeatureValueOfMode(q));
                        }
                        writeDataSessionCache.add(mBtApp.ecuMode0.getFeatureValueOfMode(q));
                    }

                    break;

            }

            // Logged after loading, so the locked-table text and the flags used for this write can
            // be checked against the stored mode.
            Log.d(TAG,"encryptedData1CylString " + encryptedData1CylString);
            Log.d(TAG,"encryptedData2CylString " + encryptedData2CylString);

            Log.d(TAG,"stepsToProcessWrite for modetype " + chooseMode +" is " + BtApp.convertToString(stepsToProcessWrite));
        }

        // Each index maps to one fixed address, byte argument and write type, and sendReadRequest
        // uses the same address and byte argument for that index, so a table read back lines up
        // with the one written. A row is sent for whatever index is passed, whether or not its
        // flag is set, so callers have to pass only indices their flags allow.
        switch(index) {
            //editable table
            case 0: mBtApp.sendWriteTable(BtApp.subTable1FuelAddr, (byte) 23, writeData[0], BtApp.WRITETYPESUBT); break; ///P_Sub1_Table_Start
            //editable table
            case 1: mBtApp.sendWriteTable(BtApp.subTable1SparkAddr, (byte) 23, writeData[1], BtApp.WRITETYPESUBT); break; ///P_Sub1_SAdv_Table1_Map_Start
            ///P_RPM_Limit	-- sub1 mode
            case 2: mBtApp.sendWriteTable(BtApp.rpmLimitAddr, (byte) 3, writeData[2], BtApp.WRITETYPEMISC); break;
            ///P_RPML_ADV_CONFIG
            case 3: mBtApp.sendWriteTable(BtApp.rpmLimitAdvConfigAddr, (byte) 7, writeData[3], BtApp.WRITETYPEMISC); break;
            ///P_RPM_QS
            case 4: mBtApp.sendWriteTable(BtApp.rpmQsAddr, (byte) 7, writeData[4], BtApp.WRITETYPEMISC); break;
            ///P_RPM_QS_SMOOTH_SHIFT
            case 5: mBtApp.sendWriteTable(BtApp.rpmQsSmoothShiftAddr, (byte) 3, writeData[5], BtApp.WRITETYPEMISC); break;
            ///STAG_P_Launch_Boss_Set
            case 6: mBtApp.sendWriteTable(BtApp.launchBossSetAddr, (byte) 15, writeData[6], BtApp.WRITETYPEMISC); break;
            ///STAG_P_RPM_SHIFT_LIGHT
            case 7: mBtApp.sendWriteTable(BtApp.shiftRpmAddr, (byte) 3, writeData[7], BtApp.WRITETYPEMISC); break;
            ///P_Stay_Tuned_Set
            case 8: mBtApp.sendWriteTable(BtApp.stayTunedAddr, (byte) 23, writeData[8], BtApp.WRITETYPEMISC); break;
            ///P_Stay_Tuned_ETemp_High
            case 9: mBtApp.sendWriteTable(BtApp.stayTunedAddrEtemp, (byte) 3, writeData[9], BtApp.WRITETYPEMISC); break;
            ///P_Stay_Tuned_RPM_Limit
            case 10: mBtApp.sendWriteTable(BtApp.stayTunedAddrRpmLimit, (byte) 3, writeData[10], BtApp.WRITETYPEMISC); break;
            ///P_Stay_Tuned_Adj_Limit
            case 11: mBtApp.sendWriteTable(BtApp.stayTunedAdjLimitAddr, (byte) 3, writeData[11], BtApp.WRITETYPEMISC); break;
            //editable table
            case 12: mBtApp.sendWriteTable(BtApp.o2tableStartAddr, (byte) 23, writeData[12], BtApp.WRITETYPE1D); break;//P_Disable_o2_Below_ETemp_Table	
            //editable table
            case 13: mBtApp.sendWriteTable(BtApp.fuelTempTableStartAddr, (byte) 23, writeData[13], BtApp.WRITETYPE1D); break;//P_ETemp_Fuel_Table_Start
            //editable table
            case 14: mBtApp.sendWriteTable(BtApp.sparkTempTableStartAddr, (byte) 23, writeData[14], BtApp.WRITETYPE1D); break;//P_ETemp_Spark_Table_Start
            //editable table
            case 15: mBtApp.sendWriteTable(BtApp.tpsConfigTableStartAddr, (byte) 23, writeData[15], BtApp.WRITETYPE1D); break;//P_TPS_Accel1d_Spark_Table_Start
            //editable table
            case 16: mBtApp.sendWriteTable(BtApp.tpsConfigTableStartAddrS, (byte) 23, writeData[16], BtApp.WRITETYPE1D); break;//P_TPS_Accel1d_Spark_Table_Start_S_Mode
            //editable table
            case 17: mBtApp.sendWriteTable(BtApp.speedFuelTableStartAddr, (byte) 23, writeData[17], BtApp.WRITETYPE1D); break;//P_Speed_Fuel_Table_Start
            //editable table
            case 18: mBtApp.sendWriteTable(BtApp.speedSparkTableStartAddr, (byte) 23, writeData[18], BtApp.WRITETYPE1D); break;//P_Speed_Spark_Table_Start
            //editable ///P_Rad1_Mode_Sel 
            case 19: mBtApp.sendWriteTable(BtApp.radModeSelAddr, (byte) 3, writeData[19], BtApp.WRITETYPEMISC); break;
            //editable ///P_Rad2_Normal_Mode_Val
            case 20: mBtApp.sendWriteTable(BtApp.radNormModeValAddr, (byte) 7, writeData[20], BtApp.WRITETYPEMISC); break;
            //editable ///P_VVA_RPM_Limit 
            case 21: mBtApp.sendWriteTable(BtApp.vvaRpmLimitAddr, (byte) 3, writeData[21], BtApp.WRITETYPEMISC); break;
            //editable ///P_Inj2_Mode_Sel 
            case 22: mBtApp.sendWriteTable(BtApp.inj2modeselAddr, (byte) 79, writeData[22], BtApp.WRITETYPEMISC); break;
            //editable ///P_Rad_Pwm_Mode_1d 
            case 23: mBtApp.sendWriteTable(BtApp.radPwmMode1DAddr, (byte) 23, writeData[23], BtApp.WRITETYPE1D); break;
            //editable ///P_Auxi_Mode_Sel
            case 24: mBtApp.sendWriteTable(BtApp.auxiInfoAddr, (byte) 7, writeData[24], BtApp.WRITETYPEMISC); break;
            //editable
            case 25: mBtApp.sendWriteTable(BtApp.nosFuelTableStartAddr, (byte) 23, writeData[25], BtApp.WRITETYPE1D); break;//STAG_P_NOS_Fuel_Table_Start
            //editable
            case 26: mBtApp.sendWriteTable(BtApp.nosSparkTableStartAddr, (byte) 23, writeData[26], BtApp.WRITETYPE1D); break;//STAG_P_NOS_Spark_Table_Start
            //editable
            case 27: mBtApp.sendWriteTable(BtApp.userAfrAddressData1, (byte) -29, writeData[27], BtApp.WRITETYPE2D); break;//AFR_Audit_Table_S1_S0
            //editable
            case 28: mBtApp.sendWriteTable(BtApp.userFuelAddressData1, (byte) -29, writeData[28], BtApp.WRITETYPE2D_USER); break;//Fuel_Table_S1_S0
            //editable
            case 29: mBtApp.sendWriteTable(BtApp.userSparkAddressData1, (byte) -29, writeData[29], BtApp.WRITETYPE2D_USER); break;//Spark_Table_S1_S0_Bank1
            //editable
            case 30: mBtApp.sendWriteTable(BtApp.userFuelAddressData1x2, (byte) -29, writeData[30], BtApp.WRITETYPE2D_USER); break;//Fuel_Table_S1_S0_Bank2
            //editable
            case 31: mBtApp.sendWriteTable(BtApp.userSparkAddressData1x2, (byte) -29, writeData[31], BtApp.WRITETYPE2D_USER); break;//Spark_Table_S1_S0_Bank2
            //1 cyl encrypted function table
            case 32: sendTunerLockedWriteData(encryptedData1CylString);
                // Step 32 bypasses sendWriteTable; the locked write picks the one- or two-cylinder
                // layout from mBtApp.isTwoCylinder, not from the index.
                break;
            //2 cyl encrypted function table
            case 33: sendTunerLockedWriteData(encryptedData2CylString);
                // Same path as step 32, but with the second stored string.
                break;
            // Indices outside 0 to 33 send nothing.
            default: break;
        }

    }



    /**
     * Starts the read of one step; results come back through mBtApp, not as a return value.
     * Indices 0 to 31 each read one table at the address and byte argument that sendWriteRequest
     * uses for that index, and the read type matches the write type by index: SUBT for 0 and 1,
     * MISC or 1D for 2 to 26, 2D for 27 and 2D_USER for 28 to 31.
     */
    public void sendReadRequest(int index){

        BtApp.currentRequesterPage = 55; //the corresponding responses will be sent to this page

        switch(index) {
            //editable table ///P_Sub1_Table_Start
            case 0: mBtApp.sendReadTable(BtApp.READTYPESUBT, BtApp.subTable1FuelAddr, (byte) 23); break;
            //editable table ///P_Sub1_SAdv_Table1_Map_Start
            case 1: mBtApp.sendReadTable(BtApp.READTYPESUBT,BtApp.subTable1SparkAddr, (byte) 23); break;
            ///P_RPM_Limit
            case 2: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.rpmLimitAddr, (byte) 3); break;
            ///P_RPML_ADV_CONFIG
            case 3: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.rpmLimitAdvConfigAddr, (byte) 7); break;
            ///P_RPM_QS
            case 4: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.rpmQsAddr, (byte) 7); break;
            ///P_RPM_QS_SMOOTH_SHIFT
            case 5: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.rpmQsSmoothShiftAddr, (byte) 3); break;
            ///STAG_P_Launch_Boss_Set
            case 6: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.launchBossSetAddr, (byte) 15); break;
            ///STAG_P_RPM_SHIFT_LIGHT
            case 7: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.shiftRpmAddr, (byte) 3); break;
            ///P_Stay_Tuned_Set
            case 8: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.stayTunedAddr, (byte) 23); break;
            ///P_Stay_Tuned_ETemp_High
            case 9: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.stayTunedAddrEtemp, (byte) 3); break;
            ///P_Stay_Tuned_RPM_Limit
            case 10: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.stayTunedAddrRpmLimit, (byte) 3); break;
            ///P_Stay_Tuned_Adj_Limit
            case 11: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.stayTunedAdjLimitAddr, (byte) 3); break;
            ///P_Disable_o2_Below_ETemp_Table
            case 12: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.o2tableStartAddr, (byte) 23); break;
            //editable table ///P_ETemp_Fuel_Table_Start
            case 13: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.fuelTempTableStartAddr, (byte) 23); break;
            //editable table ///P_ETemp_Spark_Table_Start	
            case 14: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.sparkTempTableStartAddr, (byte) 23); break;
            //editable table ///P_TPS_Accel1d_Spark_Table_Start	
            case 15: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.tpsConfigTableStartAddr, (byte) 23); break;
            //editable table ///P_TPS_Accel1d_Spark_Table_Start_S_Mode	
            case 16: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.tpsConfigTableStartAddrS, (byte) 23); break;
            //editable table
            case 17: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.speedFuelTableStartAddr, (byte) 23); break;//P_Speed_Fuel_Table_Start
            //editable table
            case 18: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.speedSparkTableStartAddr, (byte) 23); break;//P_Speed_Spark_Table_Start
            //editable ///P_Rad1_Mode_Sel 
            case 19: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.radModeSelAddr, (byte) 3); break;
            //editable ///P_Rad2_Normal_Mode_Val
            case 20: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.radNormModeValAddr, (byte) 7); break;
            //editable ///P_VVA_RPM_Limit 
            case 21: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.vvaRpmLimitAddr, (byte) 3); break;
            //editable ///P_Inj2_Mode_Sel 
            case 22: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.inj2modeselAddr, (byte) 79); break;
            //editable ///P_Rad_Pwm_Mode_1d 
            case 23: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.radPwmMode1DAddr, (byte) 23); break;
            //editable ///P_Auxi_Mode_Sel
            case 24: mBtApp.sendReadTable(BtApp.READTYPEMISC, BtApp.auxiInfoAddr, (byte) 7); break;
            //editable table ///STAG_P_NOS_Fuel_Table_Start
            case 25: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.nosFuelTableStartAddr, (byte) 23); break;
                //STAG_P_NOS_Spark_Table_Start
            case 26: mBtApp.sendReadTable(BtApp.READTYPE1D, BtApp.nosSparkTableStartAddr, (byte) 23); break;
            //AFR_Audit_Table_S1_S0
            case 27: mBtApp.sendReadTable(BtApp.READTYPE2D, BtApp.userAfrAddressData1, (byte) -29); break;
                //user table	//Fuel_Table_S1_S0
            case 28: mBtApp.sendReadTable(BtApp.READTYPE2D_USER, BtApp.userFuelAddressData1, (byte) -29); break;
                //user table	//Spark_Table_S1_S0_Bank1
            case 29: mBtApp.sendReadTable(BtApp.READTYPE2D_USER, BtApp.userSparkAddressData1, (byte) -29); break;
                //user table	//Fuel_Table_S1_S0_Bank2
            case 30: mBtApp.sendReadTable(BtApp.READTYPE2D_USER, BtApp.userFuelAddressData1x2, (byte) -29); break;
                //user table	//Spark_Table_S1_S0_Bank2
            case 31: mBtApp.sendReadTable(BtApp.READTYPE2D_USER, BtApp.userSparkAddressData1x2, (byte) -29); break;
            //1cyl table
            case 32: backupFlagTstTunerLocked = true;
                // Steps 32 and 33 start the same locked read; which layout is read depends on
                // mBtApp.isTwoCylinder, not on which of the two indices was passed.
                sendBackupRequestTstTunerLocked();
            break;
            //2cyl table
            case 33: backupFlagTstTunerLocked = true;
                sendBackupRequestTstTunerLocked();
                break;

            // Indices outside 0 to 33 start no read.
            default: break;
        }

    }


    /**
     * Parses space-separated decimal text into boxed bytes, one per token. Each token must lie
     * between -128 and 127, so "12 -5 127" gives {12, -5, 127} while "200" throws
     * NumberFormatException. Two spaces in a row leave an empty token, which also throws; the
     * exception reaches the caller.
     */
    public Byte[] getByteArray(String inputStr){
        String[] arrString = inputStr.split(" ");
        Byte[] byteArr = new Byte[arrString.length];
        for(int i=0;i<arrString.length;i++){

            byteArr[i] = Byte.parseByte(arrString[i]); //could have issues for unsigned, where Byte must be changed to Integer
        }
        return byteArr;
    }


    //start encryption tuning mode functions here
    private List<byte[]> setupUserAddressFieldTstTunerLocked(byte technology, byte arraySize) {
        // Builds the two-byte addresses for the locked-table segments: 4 entries for technology 1,
        // 8 for technology 2 and an empty list for any other value. Entries come in equal pairs
        // because setupUserDataFieldTstTunerLocked emits each segment as a payload followed by its
        // checksum, so entries 2k and 2k+1 both target segment k. Entry i must line up with entry
        // i of the length and data lists.
        List<byte[]> userAddrT;
        userAddrT = new ArrayList<>();

        if(technology == 1){

            userAddrT.clear();
            userAddrT.add(new byte[]{0x00,0x00});
            userAddrT.add(new byte[]{0x00,0x00});
            userAddrT.add(new byte[]{(byte) 0xF0,0x00});
            userAddrT.add(new byte[]{(byte) 0xF0,0x00});

        }else if(technology == 2){

            userAddrT.clear();
            userAddrT.add(new byte[]{0x00,0x00});
            userAddrT.add(new byte[]{0x00,0x00});
            userAddrT.add(new byte[]{(byte) 0xF0,0x00});
            userAddrT.add(new byte[]{(byte) 0xF0,0x00});
            // The two-cylinder layout repeats the first four entries and adds two more address
            // pairs, one for each of the extra lock segments.
            userAddrT.add(new byte[]{(byte) 0xE0,0x01});
            userAddrT.add(new byte[]{(byte) 0xE0,0x01});
            userAddrT.add(new byte[]{(byte) 0xD0,0x02});
            userAddrT.add(new byte[]{(byte) 0xD0,0x02});

        }

        return userAddrT;

    }

    private List<Byte> setupUserLengthFieldTstTunerLocked(byte technology, byte arraySize) {
        // Gives one length byte per address entry, in the same order and count as
        // setupUserAddressFieldTstTunerLocked: 4 for technology 1, 8 for technology 2, none
        // otherwise. Like the addresses, the values come in equal pairs, one pair per segment.
        List<Byte> userLengthT;
        userLengthT = new ArrayList<>();

        if(technology == 1){

            userLengthT.clear();
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xD7);
            userLengthT.add((byte) 0xD7);

        } else if(technology == 2){

            userLengthT.clear();
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xEF);
            userLengthT.add((byte) 0xBF);
            userLengthT.add((byte) 0xBF);

        }

        return userLengthT;

    }



    private List<Byte[]> setupUserDataFieldTstTunerLocked(byte technology, String encryptData) {
        // Parses a stored locked table into the data entries written to each address. The text is
        // split on "___"; for technology 1, parts 1 and 2 are lock segments and part 3 is the
        // shared data, while for technology 2, parts 1 to 4 are segments and part 5 is the data.
        // Each segment yields two entries, its payload and then its checksum, so the result has 4
        // or 8 entries in the order the address and length lists expect.
        List<Byte[]> userDataT;
        userDataT = new ArrayList<>();

        try {
            Log.d(TAG,"setupUserDataFieldTstTunerLocked data " + encryptData);

            // Part 0 is never read; a string with too few parts throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an empty result.
            String[] arrStrEncrData = encryptData.split("___");


            userDataT.clear();

            if (technology == 1){

                String arrStringParamlock = arrStrEncrData[1];
                String arrStringParamlock1 = arrStrEncrData[2];
                // The shared data is parsed once and then copied into the payload of every
                // segment.
                String[] encrDataS = arrStrEncrData[3].trim().split(" ");

                //encrypted data shared by every paramlock segment
                byte encrDataT[] = new byte[encrDataS.length];
                for (int q = 0; q < encrDataS.length; q++) {
                    // Masking with 0xff and then casting keeps the low eight bits, so "200", "-56"
                    // and "456" all become the byte 0xC8; unlike getByteArray, values above 127
                    // are accepted here.
                    encrDataT[q] = (byte) (Integer.parseInt(encrDataS[q]) & 0xff) ;
                }

                String[] arrParamlocks = {arrStringParamlock, arrStringParamlock1};
                // Each of the two segments builds its own payload and checksum arrays, so the list
                // entries share no storage even though they all copy the same data.
                for (int p = 0; p < 2; p++) {
                    //paramlock data: encrypted key __ segment length __ checksum
                    String[] segParamlockDataS = arrParamlocks[p].trim().split("__");
                    String[] segEncryptedKeyS = segParamlockDataS[0].trim().split(" ");
                    String[] segSegmentLenKeyS = segParamlockDataS[1].trim().split(" ");
                    String[] segChecksumKeyS = segParamlockDataS[2].trim().split(" ");
                    Byte intChecksumKeyT[] = new Byte[segChecksumKeyS.length];

                    //encrypted key + encrypted data + segment length
                    int encryptWriteDataLen = segEncryptedKeyS.length + segSegmentLenKeyS.length + encrDataT.length;
                    Byte[] encryptWriteData = new Byte[encryptWriteDataLen];
                    // Running write position across the three copy loops; it ends equal to
                    // encryptWriteDataLen, so every slot of the boxed array is filled.
                    int encryptT1Index = 0;

                    for (int q = 0; q < segEncryptedKeyS.length; q++) {
                        Log.d(TAG,"segEncryptedKeyS[q] " + segEncryptedKeyS[q]);
                        encryptWriteData[encryptT1Index] = (byte) (Integer.parseInt(segEncryptedKeyS[q]) & 0xff) ;
                        encryptT1Index ++;
                    }

                    for (int q = 0; q < encrDataT.length; q++) {
                        encryptWriteData[encryptT1Index] = encrDataT[q];
                        encryptT1Index ++;
                    }

                    for (int q = 0; q < segSegmentLenKeyS.length; q++) {
                        encryptWriteData[encryptT1Index] = (byte) (Integer.parseInt(segSegmentLenKeyS[q]) & 0xff) ;
                        encryptT1Index ++;
                    }

                    Log.d(TAG,"encryptWriteData.length " + encryptWriteDataLen);

                    // The payload is added before its checksum; that order is what pairs entries
                    // 2k and 2k+1 with one address and length pair.
                    userDataT.add(encryptWriteData);

                    // The checksum gets its own entry, sized by the number of tokens in the
                    // checksum part rather than by a fixed width.
                    for (int q = 0; q < segChecksumKeyS.length; q++) {
                        intChecksumKeyT[q] = (byte) (Integer.parseInt(segChecksumKeyS[q]) & 0xff) ;
                    }

                    userDataT.add(intChecksumKeyT);
                }

            } else if(technology == 2){

                // Technology 2 uses four lock segments with the shared data in part 5; the build
                // for each segment matches the technology 1 branch.
                String arrStringParamlock = arrStrEncrData[1];
                String arrStringParamlock1 = arrStrEncrData[2];
                String arrStringParamlock2 = arrStrEncrData[3];
                String arrStringParamlock3 = arrStrEncrData[4];

                String[] encrDataS = arrStrEncrData[5].trim().split(" ");

                //encrypted data shared by every paramlock segment
                byte encrDataT[] = new byte[encrDataS.length];
                for (int q = 0; q < encrDataS.length; q++) {
                    encrDataT[q] = (byte) (Integer.parseInt(encrDataS[q]) & 0xff) ;
                }

                String[] arrParamlocks = {arrStringParamlock, arrStringParamlock1, arrStringParamlock2, arrStringParamlock3};
                for (int p = 0; p < 4; p++) {
                    //paramlock data: encrypted key __ segment length __ checksum
                    String[] segParamlockDataS = arrParamlocks[p].trim().split("__");
                    String[] segEncryptedKeyS = segParamlockDataS[0].trim().split(" ");
                    String[] segSegmentLenKeyS = segParamlockDataS[1].trim().split(" ");
                    String[] segChecksumKeyS = segParamlockDataS[2].trim().split(" ");
                    Byte intChecksumKeyT[] = new Byte[segChecksumKeyS.length];

                    //encrypted key + encrypted data + segment length
                    int encryptWriteDataLen = segEncryptedKeyS.length + segSegmentLenKeyS.length + encrDataT.length;
                    Byte[] encryptWriteData = new Byte[encryptWriteDataLen];
                    int encryptT1Index = 0;

                    for (int q = 0; q < segEncryptedKeyS.length; q++) {
                        Log.d(TAG,"segEncryptedKeyS[q] " + segEncryptedKeyS[q]);
                        encryptWriteData[encryptT1Index] = (byte) (Integer.parseInt(segEncryptedKeyS[q]) & 0xff) ;
                        encryptT1Index ++;
                    }

                    for (int q = 0; q < encrDataT.length; q++) {
                        encryptWriteData[encryptT1Index] = encrDataT[q];
                        encryptT1Index ++;
                    }

                    for (int q = 0; q < segSegmentLenKeyS.length; q++) {
                        encryptWriteData[encryptT1Index] = (byte) (Integer.parseInt(segSegmentLenKeyS[q]) & 0xff) ;
                        encryptT1Index ++;
                    }

                    Log.d(TAG,"encryptWriteData.length " + encryptWriteDataLen);

                    userDataT.add(encryptWriteData);

                    for (int q = 0; q < segChecksumKeyS.length; q++) {
                        intChecksumKeyT[q] = (byte) (Integer.parseInt(segChecksumKeyS[q]) & 0xff) ;
                    }

                    userDataT.add(intChecksumKeyT);
                }

            }

        } catch (Exception e) {
            // Any parse error ends here, whether it comes from a short split, a bad number or a
            // missing segment part.
            e.printStackTrace();
            Log.d(TAG, e.toString());
            userDataT.clear(); //a damaged locked table gives no segments rather than some of them
        }
        // An empty list tells sendTunerLockedWriteData to send nothing and to end the write.
        return userDataT;
    }



    /**
     * Starts a read of the locked tables. It picks the 8-entry layout when mBtApp.isTwoCylinder
     * holds and the 4-entry layout otherwise, then passes the address and length lists to mBtApp;
     * no data list is built because nothing is written.
     */
    protected void sendBackupRequestTstTunerLocked() {
        List<byte[]> userAddrT = new ArrayList<>();
        List<Byte> userLengthT = new ArrayList<>();

        if(mBtApp.isTwoCylinder){
            userAddrT = setupUserAddressFieldTstTunerLocked((byte) 2, (byte) 2);
            userLengthT = setupUserLengthFieldTstTunerLocked((byte) 2, (byte) 2);
            // readCylCount is set next to the layout and is one more than its entry count: 9
            // against 8 here, and 5 against 4 below.
            readCylCount = 9;

        } else {
            userAddrT = setupUserAddressFieldTstTunerLocked((byte) 1, (byte) 2);
            userLengthT = setupUserLengthFieldTstTunerLocked((byte) 1, (byte) 2);
            readCylCount = 5;

        }

        BtApp.currentRequesterPage = 55; //the corresponding responses will be sent to this page

        // Set here as well as in sendReadRequest, so a direct call also marks the read as in
        // progress.
        backupFlagTstTunerLocked = true;

        mBtApp.startTableReadSeqTstTunerLocked(userAddrT, userLengthT);
    }


    /**
     * Writes one stored locked table. The address and length lists come from the cylinder layout
     * and the data list from parsing encryptData with that same layout, so all three line up entry
     * for entry when parsing succeeds.
     */
    protected void sendTunerLockedWriteData(String encryptData) {
        List<byte[]> userAddrT = new ArrayList<>();
        List<Byte> userLengthT = new ArrayList<>();
        List<Byte[]> userDataT = new ArrayList<>();


        if (mBtApp.isTwoCylinder) {
            userAddrT = setupUserAddressFieldTstTunerLocked((byte) 2, (byte) 2);
            userLengthT = setupUserLengthFieldTstTunerLocked((byte) 2, (byte) 2);
            userDataT = setupUserDataFieldTstTunerLocked((byte) 2, encryptData);
            writeCylCount = 8;
        } else {
            userAddrT = setupUserAddressFieldTstTunerLocked((byte) 1, (byte) 2);
            userLengthT = setupUserLengthFieldTstTunerLocked((byte) 1, (byte) 2);
            userDataT = setupUserDataFieldTstTunerLocked((byte) 1, encryptData);
            writeCylCount = 4;
        }

        Log.d(TAG,"DataT.size(): " + userDataT.size());

        // Builds one log line that shows each entry unsigned under a dataT<i> label, so the byte
        // -56, for example, appears as 200.
        String msgText = "";

        for (int i = 0; i < userDataT.size(); i++) {
            msgText += "dataT<" + i + "> ";
            Byte[] entry = userDataT.get(i);
            for (int q = 0; q < entry.length; q++) {
                msgText += ((int) entry[q] & 0xFF) + " ";
            }
        }
        Log.d(TAG,"Check ecrypted file data parse: " + msgText);

        // Checked before the flag and counter below are set, so a damaged table leaves
        // writeFlagTstTunerLocked and writeTableSplitReturnCount as they were.
        if (userDataT.isEmpty()) {
            //nothing is written and the write ends here, as after a failed write reply
            writingModeDataFlag = false;
            return;
        }

        BtApp.currentRequesterPage = 55; //the corresponding responses will be sent to this page

        // The flag and counter are set before the sequence is started, so both are in place by the
        // time mBtApp begins sending.
        writeFlagTstTunerLocked = true;
        writeTableSplitReturnCount = 0;

        mBtApp.startTableWriteSeqTstTunerLocked(userAddrT, userLengthT, userDataT);



        Log.d(TAG, "Tis is an encrypted file");
    }


    //end encryption tuning mode functions here




    public boolean downloadModeFile(TextView fstatus){
        // Asks the server for this tuner's stored mode file by posting JSON with task mode,
        // operation view and the serial number; when success is 1 it downloads the file at the
        // reply's url through downloadFile. The one-element array lets the anonymous listeners
        // assign a result, since Java lambdas and inner classes can capture only effectively final
        // locals.
        boolean[] returnResult = {false};
        try {
            // A new queue per call; each listener stops it once the single request has been
            // answered.
            RequestQueue mReq = Volley.newRequestQueue(this.context);
            JSONObject sendValues = new JSONObject();
            sendValues.put("task", "mode");
            sendValues.put("operation", "view");
            sendValues.put("serialNum", mBtApp.serialNumber);

            Log.d(TAG, "in downloadModeFile Try Loop");

            // Kept as a final string so that getBody can send it; the request is built with a null
            // JSON body and relies on the getBody override below.
            final String mRequestBody = sendValues.toString();

            JsonObjectRequest jObjReq = new JsonObjectRequest(Request.Method.POST, BtApp.url_upload_modefile,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mReq.stop(); //one request a queue: its dispatcher threads end with the answer
                    try {
                        // getInt and getString throw JSONException when a key is absent, so a
                        // reply without a url is handled as a failure even if success is 1.
                        int status = response.getInt("success");
                        String message = response.getString("message");
                        String pathFile = response.getString("url");

                        Log.d(TAG, "success " + status + ", message " + message + ", url " + pathFile);
                        if (status == 1){
                            // downloadFile only starts the transfer on its own thread; fstatus is
                            // updated later, when the transfer finishes.
                            downloadFile(pathFile, fstatus);
                            returnResult[0] = true;
                        } else{
                            // For any success value other than 1, the server's message is shown in
                            // the status text.
                            fstatus.setText("Download mode file failed. "+ message);
                            returnResult[0] = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, e.toString());
                        returnResult[0] = false;
                    }
                }
            },

                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Stops the queue on failure as well, so no dispatcher threads remain
                            // after the call.
                            mReq.stop();
                            Log.e(TAG, "Check Email Reg Status Error : " + error.getMessage());
                            // A network failure is reported with a toast rather than in fstatus,
                            // so the status text keeps whatever it showed before.
                            Toast.makeText(EcuModeBase.this.getApplicationContext(),
                                    "Server Connection Error", Toast.LENGTH_LONG).show(); //display the response on screen
                            returnResult[0] = false;
                        }
                    })

            {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        // Sends the JSON text as UTF-8; Java guarantees UTF-8 support, so the
                        // catch exists only because the exception is checked.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Auth-Key", "YOUR_AUTH_KEY");
                    return params;
                }

            };

            // Adding the request starts it on the queue's threads; nothing below waits for it.
            mReq.add(jObjReq);

        } catch (JSONException e) {
            e.printStackTrace();
            returnResult[0] = false;
        }

        return returnResult[0];

    }





    /**
     * Upload a file to the server using POST method
     * convert the file into bytes and send
     */

    public void uploadModefile(String fileLoc, final String fileName, final TextView fstatus){
        // The file has to exist before anything is queued. The form fields sent with it are task
        // mode, operation update and the tuner serial number, and the success field of the reply
        // picks between the success dialog and the failure text.
        if (!new File(fileLoc).isFile()) { //a request without the file would back up nothing
            fstatus.setText("Upload Mode File failed - no mode file " + fileName);
            return;
        }
        // A queue per upload, stopped by whichever of the two listeners runs.
        final RequestQueue mReq = Volley.newRequestQueue(this);
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                BtApp.url_upload_modefile, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {
                mReq.stop(); //one request a queue: its dispatcher threads end with the answer
                try {
                    // The reply body is decoded with the charset given in the response headers
                    // before it is parsed as JSON.
                    String jsonStr = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    JSONObject reply = new JSONObject(jsonStr);
                    // getInt throws JSONException when success is absent, and the catch below
                    // shows that error in fstatus.
                    Integer fileStatus = reply.getInt("success");
                    Log.d("Files", "Status is : " + fileStatus);
                    Log.d("Files", "message is : " + reply.getString("message"));

                    if (fileStatus == 1) {
                        fstatus.setText("Upload Mode File Successful");

                        new AlertDialog.Builder(EcuModeBase.this.context)
                                .setTitle("Upload Mode File Successful")
                                .setMessage("Mode File for " + mBtApp.serialNumber + " has successfully been backed up on the modeserver.example server")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })

                                .show();

                    } else {
                        // A failure reported by the server shows the server's own message in the
                        // status text.
                        fstatus.setText("Upload Mode File failed - " + reply.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    fstatus.setText("File upload failed : " + e.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mReq.stop();
                Log.d(TAG, "File upload error : " + error.toString() + " " + error.getMessage());
                // A transport-level failure shows the error's string form, which includes its
                // class.
                fstatus.setText("File upload error : " + error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form fields sent next to the file part; the server tells this request apart from
                // downloadModeFile's view request by the operation field.
                Map<String, String> params = new HashMap<>();
                params.put("task", "mode");
                params.put("operation", "update");
                params.put("serialNum", mBtApp.serialNumber);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Key", "YOUR_AUTH_KEY");
                return params;
            }

            //adds the mode file as the "file" part of the request
            @Override
            protected Map<String, DataPart> getByteData() {
                // The file is read only when this method runs; an IOException is logged and the
                // map is returned without a file part.
                Map<String, DataPart> params = new HashMap<>();
                try {
                    params.put("file", new DataPart(fileName, readFileToBytes(fileLoc)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        //adding the request to volley
        mReq.add(multipartRequest);

    }


    /**
     * Reads the whole file into one array sized from File.length, which is cast to int, so the
     * file must stay within int range.
     */
    private static byte[] readFileToBytes(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            inputStream.read(bytes);
        }
        return bytes;
    }


    /**
     * Downloads fileLoc into TB_Mode/<serial>.tmo on one worker thread and reports the outcome on
     * the main thread through fstatus and a dialog. Bytes go to a .part file first and are moved
     * over the mode file only once the whole stream has been written, so a failed download leaves
     * any earlier mode file unchanged. The true returned only means the download was started.
     */
    public boolean downloadFile(String fileLoc, final TextView fstatus){
        // A fresh single-thread executor per call; the shutdown call below lets the queued task
        // finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so the result callback may touch fstatus and show a dialog.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Cleared before the task is queued, so the callback cannot see the result of an earlier
        // download.
        downloadDoneFlag = false;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                try {

                    URL url = new URL(fileLoc);
                    URLConnection conection = url.openConnection();
                    // A read that stalls for more than 5 s or a connect that takes more than 10 s
                    // throws, which lands in the catch and is reported as a failure.
                    conection.setReadTimeout(5000);
                    conection.setConnectTimeout(10000);
                    InputStream inputStream = conection.getInputStream();
                    bis = new BufferedInputStream(inputStream, 1024*5);

                    // The same TB_Mode directory that onCreate creates; the file name is the tuner
                    // serial number with a .tmo extension.
                    String directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/TuneBossData/TB_Mode/";
                    File file = new File(directory + mBtApp.serialNumber + ".tmo");
                    File part = new File(directory + mBtApp.serialNumber + ".tmo.part");//the mode file is replaced only by a whole download

                    // A leftover .part file from an earlier failed run is removed, so the new
                    // download starts from an empty file.
                    if (part.exists()) {
                        part.delete();
                    }

                    part.createNewFile();
                    fos = new FileOutputStream(part);

                    byte[] buffer = new byte[1024*5];
                    int len = 0;
                    // read returns -1 at the end of the stream, and each pass writes only the len
                    // bytes just read: 5120 for a full buffer and fewer on the last pass.
                    while ((len = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    // Both streams are closed before the move, so the .part file is complete on
                    // disk when it replaces the mode file.
                    fos.flush();
                    fos.close();
                    bis.close();
                    // REPLACE_EXISTING overwrites an earlier mode file, and the flag is set only
                    // after the move succeeds.
                    Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    downloadDoneFlag = true;

                }
                catch(Exception ex)
                {
                    // Any failure, such as a malformed URL, an HTTP error from getInputStream or a
                    // failed move, leaves downloadDoneFlag false.
                    ex.printStackTrace();
                }
                finally {
                    //closes the streams that a failed read or write left open
                    try { if (fos != null) fos.close(); if (bis != null) bis.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                // Posted after the finally block on success and failure alike, so the status text
                // changes either way.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!downloadDoneFlag) {
                            fstatus.setText("Download Mode File failed");
                            return;
                        }
                        fstatus.setText("Download Mode File Successful");
                        new AlertDialog.Builder(EcuModeBase.this.context)
                                .setTitle("Download Mode File Successful")
                                .setMessage("The active Mode File has been updated with the backup copy from modeserver.example server")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })

                                .show();
                    }
                });


            }
        });
        executor.shutdown();


        return true;
    }


    /**
     * Decides which of the 34 steps apply to a tuner. Steps 0 to 7 need tunerModelType 1 or more;
     * 8 to 20 and 27 need 2 or more; 22 to 26 need 3 or more; 21 also needs
     * twinTurboFuncCompatible. With paramLockFlag set, the user tables 28 to 31 are dropped and
     * one locked step takes their place. Example: type 2, locked, user model supported and not
     * twin turbo gives steps 0 to 20, 27 and 33.
     */
    public boolean[] getStepsToProcess(int tunerModelType, boolean paramLockFlag,
                                       boolean userModelSupported, boolean twinTurboFuncCompatible){

        // A new local array shadows the field of the same name; the caller decides where the
        // result is stored.
        boolean[] stepsToProcess = new boolean[34];
        stepsToProcess[0] = (tunerModelType >= 1);
        stepsToProcess[1] = (tunerModelType >= 1);
        stepsToProcess[2] = (tunerModelType >= 1);
        stepsToProcess[3] = (tunerModelType >= 1);
        stepsToProcess[4] = (tunerModelType >= 1);
        stepsToProcess[5] = (tunerModelType >= 1);
        stepsToProcess[6] = (tunerModelType >= 1);
        stepsToProcess[7] = (tunerModelType >= 1);
        stepsToProcess[8] = (tunerModelType >= 2);
        stepsToProcess[9] = (tunerModelType >= 2);
        stepsToProcess[10] = (tunerModelType >= 2);
        stepsToProcess[11] = (tunerModelType >= 2);
        stepsToProcess[12] = (tunerModelType >= 2);
        stepsToProcess[13] = (tunerModelType >= 2);
        stepsToProcess[14] = (tunerModelType >= 2);

        stepsToProcess[15] = (tunerModelType >= 2);
        stepsToProcess[16] = (tunerModelType >= 2);
        stepsToProcess[17] = (tunerModelType >= 2);
        stepsToProcess[18] = (tunerModelType >= 2);
        stepsToProcess[19] = (tunerModelType >= 2);

        stepsToProcess[20] = (tunerModelType >= 2);
        // The non-short-circuit & on two plain booleans gives the same result as &&.
        stepsToProcess[21] = (twinTurboFuncCompatible & (tunerModelType >= 2)); //VVA rpm limit
        stepsToProcess[22] = (tunerModelType >= 3);
        stepsToProcess[23] = (tunerModelType >= 3);
        stepsToProcess[24] = (tunerModelType >= 3);
        stepsToProcess[25] = (tunerModelType >= 3);
        stepsToProcess[26] = (tunerModelType >= 3);

        stepsToProcess[27] = (tunerModelType >= 2); //user afr maps

        // Without the lock, steps 28 and 29 apply to any type 2 or higher, while 30 and 31 also
        // need userModelSupported.
        stepsToProcess[28] = (tunerModelType >= 2) & !paramLockFlag; //user Fuel table
        stepsToProcess[29] = (tunerModelType >= 2) & !paramLockFlag; //user Spark table
        stepsToProcess[30] = (tunerModelType >= 2) & userModelSupported & !paramLockFlag; //user Fuel bank 2 table
        stepsToProcess[31] = (tunerModelType >= 2) & userModelSupported & !paramLockFlag; //user Spark bank 2 table

        //encrypted 1 cyl and 2 cyl tables
        stepsToProcess[32] = (tunerModelType >= 2) & paramLockFlag & !userModelSupported;
        // Steps 32 and 33 exclude each other through userModelSupported, and both need the lock
        // and type 2 or higher, so a type 1 tuner gets neither.
        stepsToProcess[33] = (tunerModelType >= 2) & paramLockFlag & userModelSupported;

        return stepsToProcess;
    }



}
