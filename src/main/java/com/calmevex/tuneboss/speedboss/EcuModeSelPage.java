/*
 * Manages seven stored ECU modes, numbered 0 to 6. It reads the ECU's current settings over
 * Bluetooth and marks each stored mode ACTIVE or INACTIVE against them. It can save the current
 * settings into a mode, write a mode back to the ECU, and load, delete, share, upload or download
 * the .tmo mode file. Each resume sends a lock-check read, and MyReceiver then runs a
 * one-request-per-reply state machine whose branch is picked by inherited flags. Reads and writes
 * walk steps 0 to 33 of stepsToProcess, and that same 34-entry order links the sessionData_ fields
 * to every method that fills or compares them.
 */
package com.calmevex.tuneboss.speedboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EcuModeSelPage extends EcuModeBase {
    private static final String TAG = "EcuModeSelPage";
    /**
     * Checked in onResume and, under the activity's lock, in onPause, so the receiver is
     * unregistered only when onResume actually registered it and a second pause does not
     * unregister twice.
     */
    private boolean isReceiverRegistered;
    /**
     * Created in onStart, which runs before every onResume, so a receiver instance always exists
     * by the time onResume registers it.
     */
    MyReceiver myReceiver;
    private static final boolean D = true;
    /**
     * The activity itself, captured so anonymous listeners can build dialogs and resolve the
     * external files directory, where this would refer to the listener.
     */
    final Context context = this;

    //Variables for read/write
    private int readingState = 0;
    /**
     * Index 0 to 33 of the step being written; reset to 0 whenever a write starts, ends or fails.
     * readingState above plays the same role for the read sequence.
     */
    private int writingState = 0;
    private static int READ_REQ_TYPE = 0, WRITE_REQ_TYPE = 1;
    /**
     * LOAD and SHARE select which branch runs in popupFileChoice when a file row is tapped; the
     * load button passes LOAD.
     */
    private static int LOAD = 2, SHARE = 3, UPLOAD = 4;
    private int readWriteStepCount = 32;
    private boolean writingInProgress = false;
    /**
     * Set while the flash write that may follow a mode write is awaiting its reply; it routes that
     * reply to the flash branch of MyReceiver and also blocks the back button.
     */
    private boolean flashInProgress = false;

    private TextView statusTv;
    TextView isLockedTv;

    /**
     * Status cells coloured and labelled ACTIVE or INACTIVE by checkSavedPreferenceMode2; a long
     * press on one saves the current ECU settings into that mode.
     */
    private TextView mode0Status, mode1Status, mode2Status, mode3Status, mode4Status, mode5Status, mode6Status;
    /**
     * Tag cells show each usable mode's tag plus a lock note, and are cleared for modes not usable
     * at the current stage.
     */
    private TextView mode0Tag, mode1Tag, mode2Tag, mode3Tag, mode4Tag, mode5Tag, mode6Tag;

    private Button loadModeBtn;
    private Button mode0UseBtn, mode1UseBtn, mode2UseBtn, mode3UseBtn, mode4UseBtn, mode5UseBtn, mode6UseBtn;
    private ImageButton mode0ViewBtn, mode1ViewBtn, mode2ViewBtn, mode3ViewBtn, mode4ViewBtn, mode5ViewBtn, mode6ViewBtn;

    private ImageButton goToEcuModeSelGuideBtn;
    /**
     * Loaded from preferences on each resume; while it is false the guide dialog opens every time
     * the page resumes.
     */
    private Boolean skipEcuModeSelGuide = false;

    private static final String TAG_NAME = "filename";
    private static final String TAG_PATH = "filepath";
    /**
     * Backing data for the SimpleAdapter of both file dialogs; each map holds a file name under
     * TAG_NAME and its absolute path under TAG_PATH.
     */
    ArrayList<HashMap<String, String>> fileList;

    /**
     * Application object that holds the seven mode objects, the ECU serial and firmware details,
     * and the send methods used for every request on this page.
     */
    BtApp mBtApp;
    /**
     * Read twice: when a use dialog is confirmed, into toWriteFlash, and again by MyReceiver when
     * the write ends, where its state at that moment decides whether a flash write follows.
     */
    CheckBox flashCB;

    private TextView ecuSerNumTv;
    private ImageButton factoryResetBtn;
    private ImageButton shareModeBtn;
    private ImageButton uploadModeBtn;
    private ImageButton downloadModeBtn;
    private TextView activeModeSerNumTv;

    SharedPreferences mSettings;
    SharedPreferences.Editor mEditor;

    /**
     * Taken from the launching intent and passed back to the splash screen when the Bluetooth
     * connection is lost, so the subtitle carries over.
     */
    private String actionBarStatus;    //Action Bar Message
    List<Byte[]> writeDataList = new ArrayList<Byte[]>();

    private ImageButton goToRpmAdjustGuideBtn;

    /**
     * Mode index handed to every sendWriteRequest of the write in progress; set by useMode.
     */
    private int writeMode = 0;

    boolean toWriteFlash = false;

    //Table Lock related
    int currentStage = 1;
    /**
     * Changed only by lock-check replies, tuner-reset results and completed locked-table writes;
     * it helps choose the steps to process and is stored into each mode saved.
     */
    boolean currentlyTunerLocked = false;
    /**
     * Copied from BtApp once in onCreate and stored into each saved mode; the file header reads
     * mBtApp.isTwoCylinder directly instead.
     */
    boolean sessionIsTwoCylinder = false;
    /**
     * Set true in onResume when bit 1 of the stored firmware sub-version is 1; nothing on this
     * page sets it back to false.
     */
    boolean hasVVA = false;
    /**
     * Mode chosen in the last use or view dialog; after a successful tuner reset MyReceiver writes
     * the mode held here.
     */
    private int modeToUse = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to be called before setContentView, so the window feature and flags
        // are set ahead of the layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ecumodesel_page);

        // Default preferences hold the guide skip flag and the firmware sub-version that onResume
        // reads.
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mSettings.edit();

        mBtApp = ((BtApp) getApplicationContext());
        this.setTitle(mBtApp.screenTitle);

        Bundle extras = getIntent().getExtras();
        // The subtitle is set only when the launching intent carries extras; otherwise
        // actionBarStatus stays null and is passed on as null.
        if (extras != null) {
            actionBarStatus = extras.getString("actionBarStatus");
            getSupportActionBar().setSubtitle(actionBarStatus);
        }

        sessionIsTwoCylinder = mBtApp.isTwoCylinder;

        isLockedTv =  findViewById(R.id.isLockedTv);
        // Hidden until a lock-check reply or a completed locked-table write shows the ECU table is
        // tuner locked.
        isLockedTv.setVisibility(View.GONE);

        flashCB = findViewById(R.id.flashCB);

        //INITIATE BUTTON VIEWS
        mode0UseBtn = findViewById(R.id.mode0UseBtn);
        // Each use button ignores a null mode object and otherwise opens the confirmation that may
        // write the mode; all seven follow this pattern with their own index.
        mode0UseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode0!=null) {
                    popUpConfirmEcuModeUse(0);
                }
            }
        });

        mode1UseBtn = findViewById(R.id.mode1UseBtn);
        mode1UseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode1!=null) {
                    popUpConfirmEcuModeUse(1);
                }
            }
        });

        mode2UseBtn = findViewById(R.id.mode2UseBtn);
        mode2UseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode2!=null) {
                    popUpConfirmEcuModeUse(2);
                }
            }
        });

        mode3UseBtn = findViewById(R.id.mode3UseBtn);
        mode3UseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode3!=null) {
                    popUpConfirmEcuModeUse(3);
                }
            }
        });

        mode4UseBtn = findViewById(R.id.mode4UseBtn);
        mode4UseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode4!=null) {
                    popUpConfirmEcuModeUse(4);
                }
            }
        });

        mode5UseBtn = findViewById(R.id.mode5UseBtn);
        mode5UseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode5!=null) {
                    popUpConfirmEcuModeUse(5);
                }
            }
        });

        mode6UseBtn = findViewById(R.id.mode6UseBtn);
        mode6UseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode6!=null) {
                    popUpConfirmEcuModeUse(6);
                }
            }
        });

        // Each view button passes that mode's view strings to the details dialog; like the use
        // buttons, all seven ignore a null mode.
        mode0ViewBtn = findViewById(R.id.mode0ViewBtn);
        mode0ViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode0!=null) {
                    popUpConfirmEcuModeView(0, mBtApp.ecuMode0.getModeAllDataToView());
                }
            }
        });

        mode1ViewBtn = findViewById(R.id.mode1ViewBtn);
        mode1ViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode1!=null) {
                    popUpConfirmEcuModeView(1, mBtApp.ecuMode1.getModeAllDataToView());
                }
            }
        });

        mode2ViewBtn = findViewById(R.id.mode2ViewBtn);
        mode2ViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode2!=null) {
                    popUpConfirmEcuModeView(2, mBtApp.ecuMode2.getModeAllDataToView());
                }
            }
        });

        mode3ViewBtn = findViewById(R.id.mode3ViewBtn);
        mode3ViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode3!=null) {
                    popUpConfirmEcuModeView(3, mBtApp.ecuMode3.getModeAllDataToView());
                }
            }
        });

        mode4ViewBtn = findViewById(R.id.mode4ViewBtn);
        mode4ViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode4!=null) {
                    popUpConfirmEcuModeView(4, mBtApp.ecuMode4.getModeAllDataToView());
                }
            }
        });

        mode5ViewBtn = findViewById(R.id.mode5ViewBtn);
        mode5ViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode5!=null) {
                    popUpConfirmEcuModeView(5, mBtApp.ecuMode5.getModeAllDataToView());
                }
            }
        });

        mode6ViewBtn = findViewById(R.id.mode6ViewBtn);
        mode6ViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtApp.ecuMode6!=null) {
                    popUpConfirmEcuModeView(6, mBtApp.ecuMode6.getModeAllDataToView());
                }
            }
        });

        mode0Status = findViewById(R.id.mode0Status);
        mode1Status = findViewById(R.id.mode1Status);
        mode2Status = findViewById(R.id.mode2Status);
        mode3Status = findViewById(R.id.mode3Status);
        mode4Status = findViewById(R.id.mode4Status);
        mode5Status = findViewById(R.id.mode5Status);
        mode6Status = findViewById(R.id.mode6Status);

        mode0Tag = findViewById(R.id.mode0Tag);
        mode1Tag = findViewById(R.id.mode1Tag);
        mode2Tag = findViewById(R.id.mode2Tag);
        mode3Tag = findViewById(R.id.mode3Tag);
        mode4Tag = findViewById(R.id.mode4Tag);
        mode5Tag = findViewById(R.id.mode5Tag);
        mode6Tag = findViewById(R.id.mode6Tag);

        fileList = new ArrayList<HashMap<String, String>>();

        // A long press on a mode's status saves the current ECU settings into that mode. The
        // status views stay enabled while the mode is empty, unlike the use and view buttons.
        TextView[] modeStatusArray = {mode0Status, mode1Status, mode2Status, mode3Status, mode4Status, mode5Status, mode6Status};
        for (int i = 0; i < modeStatusArray.length; i++) {
            // Copied into a final local because the loop variable changes and cannot be captured
            // by the listener; each listener keeps its own mode index.
            final int modeToSave = i;
            modeStatusArray[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    popUpConfirmEcuModeSet(modeToSave);
                    return true;
                }
            });
        }

        // Lists the mode files the same way as the delete list and loads the chosen one.
        loadModeBtn = findViewById(R.id.loadModeBtn);
        loadModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File[] fileLoc = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/TuneBossData/TB_Mode/").listFiles();
                ArrayList<String> fileNameLoadList = new ArrayList<String>();
                ArrayList<String> filePathLoadList = new ArrayList<String>();
                // listFiles returns null when the folder is missing or unreadable, which is
                // treated the same as an empty folder.
                if (fileLoc != null) {
                    for (File file : fileLoc) {
                        // Only .tmo files larger than 800 bytes are offered; smaller or
                        // differently named files are skipped without notice.
                        if (BtApp.getFileExt(file.getName()).equalsIgnoreCase("tmo") && file.length() > 800) {
                            fileNameLoadList.add(file.getName());
                            filePathLoadList.add(file.getAbsolutePath());
                        }
                    }
                }
                if (fileNameLoadList.size() > 0) {
                    // With LOAD, a tapped row replaces the seven in-memory modes with the contents
                    // of that file.
                    popupFileChoice(fileNameLoadList.toArray(new String[0]), filePathLoadList.toArray(new String[0]), "Load TuneBoss Map", "", "", LOAD, statusTv);
                } else {
                    statusTv.setText("No Map files found");
                }
            }
        });

        factoryResetBtn = findViewById(R.id.factoryResetBtn);
        factoryResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("Confirm ECU Factory Reset")
                        .setMessage("This restores the factory settings of the TuneBoss unit. Proceed?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before sending so MyReceiver routes the reply to its
                                // factory-reset branch; until that reply arrives, the flag also
                                // blocks the back button.
                                factoryResetWriteFlag = true;
                                // 55 is the same requester id that the lock-check read in onResume
                                // sets before its request.
                                BtApp.currentRequesterPage = 55;
                                mBtApp.sendFactoryReset();
                            }
                        })
                        .setNegativeButton("NO", null)
                        .show();
            }
        });

        shareModeBtn = findViewById(R.id.shareModeBtn);
        shareModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shares the file named after the ECU serial, while saveEcuModeFile writes to
                // activeTmoFile, so the shared file holds the latest save only when those two
                // names agree.
                String tempPathToTmo = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+ "/TuneBossData/TB_Mode/" + mBtApp.serialNumber + ".tmo";

                // The authority must match a FileProvider declared for the app and the file must
                // lie under one of its configured paths, or getUriForFile throws
                // IllegalArgumentException.
                Uri path = FileProvider.getUriForFile(EcuModeSelPage.this, "com.calmevex.tuneboss.manager.pro.provider", new File(tempPathToTmo));

                Intent fileIntent = new Intent();
                fileIntent.setAction(Intent.ACTION_SEND);
                fileIntent.putExtra(Intent.EXTRA_STREAM, path);
                fileIntent.setType("text/*");
                startActivity(Intent.createChooser(fileIntent, "SEND TO..."));
            }
        });

        uploadModeBtn = findViewById(R.id.uploadModeBtn);
        uploadModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uploads the same serial-named .tmo file that share sends, but only after the
                // user confirms the overwrite.
                final String _path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+ "/TuneBossData/TB_Mode/" + mBtApp.serialNumber + ".tmo";
                final String _name = mBtApp.serialNumber + ".tmo";

                new AlertDialog.Builder(context)
                        .setTitle("Confirm Upload Mode File")
                        .setMessage("Uploading this mode file will overwrite the mode file backed up on TracBoss server for this ECU. Proceed?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadModefile(_path, _name, statusTv);
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        downloadModeBtn = findViewById(R.id.downloadModeBtn);
        downloadModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("Download Backup Mode File from modebackup.example")
                        .setMessage("\nWARNING - This will download the backup mode file currently available on modebackup.example server and replace the active mode file.\n\nTo create a local copy of the current mode file, please use the SHARE feature\n\nProceed?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the download; the worker below waits for downloadDoneFlag
                                // to turn true before it reloads the modes from the downloaded
                                // file.
                                downloadModeFile(statusTv);

                                // A single worker thread polls once per second; the shutdown call
                                // below lets this one queued task finish and then releases the
                                // thread.
                                ExecutorService executorService = Executors.newSingleThreadExecutor();
                                Handler handler = new Handler(Looper.getMainLooper());

                                executorService.execute(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Loops until the flag is set, so if the download never
                                        // sets it the worker keeps polling.
                                        while(!downloadDoneFlag) {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Cleared before reloading so the next download starts
                                        // with the flag false.
                                        downloadDoneFlag = false;
                                        // Mode objects and views are changed only on the UI
                                        // thread, so the reload and refresh are posted there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                //SET VARIABLE OF BTAPP TO NEW VALUE
                                                BtApp.EcuMode[] ecuModeArray = {mBtApp.ecuMode0, mBtApp.ecuMode1, mBtApp.ecuMode2, mBtApp.ecuMode3, mBtApp.ecuMode4, mBtApp.ecuMode5, mBtApp.ecuMode6};

                                                String filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+ "/TuneBossData/TB_Mode/";

                                                // Reads the serial-named file from the mode folder
                                                // into the seven mode objects at the current stage,
                                                // then refreshes the rows against the new modes.
                                                mBtApp.loadDefaultTmoFile(filePath, ecuModeArray, mBtApp.serialNumber, null, context, currentStage);
                                                checkSavedPreferenceMode2();

                                                Log.d(TAG,"S/N equals ModeFile S/N");

                                            }
                                        });
                                    }
                                });
                                executorService.shutdown();
                            }
                        })
                        .setNegativeButton("NO", null)
                        .show();

                // Runs as soon as the dialog is shown, before the user answers, so it reflects the
                // modes as they were; the refresh after a download happens in the UI-thread task
                // above.
                checkSavedPreferenceMode2();

            }
        });

        ecuSerNumTv = findViewById(R.id.ecuSerNumTv);
        ecuSerNumTv.setText(mBtApp.serialNumber);

        statusTv = findViewById(R.id.statView);

        goToRpmAdjustGuideBtn = findViewById(R.id.openRpmAdjustGuide);
        goToRpmAdjustGuideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short press always opens the guide, whatever the skip preference says.
                popupMenuGuide();
            }
        });

        goToRpmAdjustGuideBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //Long press opens the mode file delete dialog

                String filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+ "/TuneBossData/TB_Mode/";

                File folder = new File(filePath);
                File[] fileLoc = folder.listFiles();
                ArrayList<String> fileNameLoadList = new ArrayList<String>();
                ArrayList<String> filePathLoadList = new ArrayList<String>();
                String currentFile;

                if (fileLoc != null) {
                    for (int i = 0; i < fileLoc.length; i++) {
                        currentFile = fileLoc[i].getName();
                        String fullpath = fileLoc[i].getAbsolutePath();

                        File tempFile = new File(fullpath);
                        long fileSize = tempFile.length();

                        if (BtApp.getFileExt(currentFile).equalsIgnoreCase("tmo") && fileSize > 800) {
                            fileNameLoadList.add(currentFile);
                            filePathLoadList.add(fullpath);
                        }
                    }
                }

                if (fileNameLoadList.size()>0) {
                    String[] mFileLoadArray = new String[fileNameLoadList.size()];
                    mFileLoadArray = fileNameLoadList.toArray(mFileLoadArray);

                    String[] mFilePathArray = new String[filePathLoadList.size()];
                    mFilePathArray = filePathLoadList.toArray(mFilePathArray);

                    popUpDeleteModeFileChoice(mFileLoadArray, mFilePathArray, "Confirm delete TuneBoss Map?", "Delete TuneBoss Map");

                } else {
                    statusTv.setText("No Map files found");
                }

                fileNameLoadList.clear();
                filePathLoadList.clear();

                return true;
            }
        });

        // An enabled callback intercepts every back press while this page is showing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Block leaving the page while a transfer is running
                if(checkIfEncryptedFlag | readingModeDataFlag | writingModeDataFlag | flashInProgress | tunerResetFlag | factoryResetWriteFlag) {
                    Toast.makeText(EcuModeSelPage.this, "Data transmission in progress. Please wait before pressing the back button", Toast.LENGTH_SHORT).show();
                } else {
                    // Disabling the callback first lets the onBackPressed call below fall through
                    // to the default behaviour instead of re-entering this handler.
                    setEnabled(false);
                    onBackPressed();
                }
            }
        };

        // Registered with the activity as its lifecycle owner, so the dispatcher drops it when the
        // activity is destroyed.
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBtApp.ecuModeSelPageActivityPaused();

        // Takes the same lock MyReceiver holds while handling a broadcast, so unregistering does
        // not overlap a running onReceive.
        synchronized (this) {
            if (isReceiverRegistered) {
                try {
                    // An IllegalArgumentException means the receiver was not registered; it is
                    // ignored and the flag is still cleared.
                    unregisterReceiver(myReceiver);
                } catch (IllegalArgumentException e) {
                }
                isReceiverRegistered = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBtApp.ecuModeSelPageActivityResumed();

        // Listens only for this page's own action, and RECEIVER_NOT_EXPORTED limits it to
        // broadcasts sent from inside this app.
        if(!isReceiverRegistered){
            IntentFilter filter = new IntentFilter();
            filter.addAction("ECUMODESELPAGE_ACTIVITY_ACTION");
            registerReceiver(myReceiver, filter, RECEIVER_NOT_EXPORTED);
            isReceiverRegistered = true;
        }

        skipEcuModeSelGuide = mSettings.getBoolean("activeSkipEcuModeSelGuide", false);
        // The guide opens on every resume until the skip box has been saved as checked.
        if(!skipEcuModeSelGuide) {
            popupMenuGuide();
        }

        //Hide the mode rows not available at the current upgrade stage
        LinearLayout mode3rdRow =  findViewById(R.id.mode3rdrow);
        LinearLayout mode5ll =  findViewById(R.id.mode5ll);
        LinearLayout mode6ll =  findViewById(R.id.mode6ll);
        LinearLayout fcbLl =  findViewById(R.id.fcbll);

        // Stage 3 leaves every row visible. Stage 2 hides mode3rdrow, mode5ll and mode6ll, and
        // stage 1 also hides fcbll. For example, Upgrade_Stage3 0 with Upgrade_Stage2 1 gives
        // currentStage 2. Rows hidden here are not made visible again by this method.
        if(mBtApp.Upgrade_Stage3 > 0) {
            currentStage = 3;
        } else if (mBtApp.Upgrade_Stage2 > 0) {
            mode3rdRow.setVisibility(View.GONE);
            mode5ll.setVisibility(View.GONE);
            mode6ll.setVisibility(View.GONE);
            currentStage = 2;
        } else {
            mode3rdRow.setVisibility(View.GONE);
            mode5ll.setVisibility(View.GONE);
            mode6ll.setVisibility(View.GONE);
            fcbLl.setVisibility(View.GONE);
            currentStage = 1;
        }

        int subVersion = mSettings.getInt("SP_FW2_SubVersion", 0);
        // Takes bit 1 of the sub-version. For 6, binary 110, (6 >> 1) & 1 is 1 and hasVVA becomes
        // true; for 5, binary 101, it is 0. The default of 0 gives no VVA.
        int vvaBit = (subVersion >> 1) & 1;
        Log.d(TAG, "FW2_subversion, vvaBit : " + subVersion + " , " + vvaBit);

        if(vvaBit == 1) {
            hasVVA = true;
        }

        // Use and view buttons stay disabled until the read sequence finishes and
        // checkSavedPreferenceMode2 re-enables the usable ones.
        enableAllUseBtn(false);

        //Start by checking whether the ECU table is tuner locked
        checkIfEncryptedFlag = true;
        BtApp.currentRequesterPage = 55;
        // The flag must be set before sending so the reply enters MyReceiver's lock-check branch,
        // which then starts the 34-step read.
        mBtApp.sendReadTable(BtApp.READTYPE2D_USER,BtApp.userFuelAddressData1, (byte) 227);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh receiver is made on each start; onResume registers whichever instance is
        // current.
        myReceiver = new MyReceiver();
    }

    /**
     * fileList is shared with the delete dialog and rebuilt on each call. The name and path
     * arrays are paired by index. A missing path throws, is caught, and drops only that row.
     */
    private void popupFileChoice(String[] fileNameLoadArray, String[] filePathLoadArray, String dialogTitle, String dialogTitle1, String dialogTitle2, int processType, TextView tv) {
        AlertDialog alertD;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.filechoice_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        // Not cancelable, so the list closes only through Back or after a completed load or share.
        alertDialogBuilder.setTitle("Select a file")
                .setCancelable(false)
                .setPositiveButton("Back",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        // The dialog is created before the list is filled so the row listener can dismiss it.
        alertD = alertDialogBuilder.create();
        ListView listView = dialogView.findViewById(R.id.listView1);
        listView.setAdapter(null);
        fileList.clear();
        //Process fileNameLoadArray into FilepathList
        for(int c=0; c<fileNameLoadArray.length; c++) {
            HashMap<String, String> map = new HashMap<String, String>();
                try {
                    map.put(TAG_NAME, fileNameLoadArray[c]);
                    map.put(TAG_PATH, filePathLoadArray[c]);
                    fileList.add(map);
                } catch(Throwable e){
                    e.printStackTrace();
                }
        }
        // Each row binds TAG_NAME to R.id.filename and TAG_PATH to R.id.pathname; the click
        // handler reads the values back from those views.
        ListAdapter adapter = new SimpleAdapter(this, fileList, R.layout.list_datalog_file, new String[] { TAG_NAME, TAG_PATH}, new int[] { R.id.filename, R.id.pathname });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Name and path come from the tapped row's own views rather than from fileList by
                // position.
                TextView rcvdFilename = view.findViewById(R.id.filename);
                final String _name = rcvdFilename.getText().toString();
                TextView rcvdPathname = view.findViewById(R.id.pathname);
                final String _path = rcvdPathname.getText().toString();

                Log.d("TESTSAVETMO", "_name" + _name);
                Log.d("TESTSAVETMO", "_path" + _path);

                if(processType == SHARE) {
                    new AlertDialog.Builder(context)
                            .setTitle("Confirm Upload Mode File")
                            .setMessage("Uploading this mode file will overwrite the mode file backed up on TracBoss server for this ECU. Proceed?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    uploadModefile(_path, _name, statusTv);
                                    alertD.dismiss();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertD.dismiss();
                                }
                            })
                            .show();
                } else if (processType == LOAD){
                    BtApp.EcuMode[] ecuModeArray = {mBtApp.ecuMode0, mBtApp.ecuMode1, mBtApp.ecuMode2, mBtApp.ecuMode3, mBtApp.ecuMode4, mBtApp.ecuMode5, mBtApp.ecuMode6};

                    String filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+ "/TuneBossData/TB_Mode/";

                    // The file name minus its extension is passed to the loader; for example
                    // ABC123.tmo gives ABC123. Every listed name has already passed the tmo
                    // extension check.
                    mBtApp.loadDefaultTmoFile(filePath, ecuModeArray, _name.substring(0, _name.lastIndexOf('.')), tv, context, currentStage);

                    if(!mBtApp.serialNumber.equals(_name.substring(0, _name.lastIndexOf('.')))) {
                        Log.d(TAG,"S/N equals ModeFile S/N " + mBtApp.serialNumber + " " + _name.substring(0, _name.lastIndexOf('.')));
                    } else {
                        Log.d(TAG,"S/N equals ModeFile S/N");
                    }

                    // Refreshes the rows against the newly loaded modes before the list closes.
                    checkSavedPreferenceMode2();

                    alertD.dismiss();
                }
            }
        });
        alertD.show();
    }

    private void popUpDeleteModeFileChoice(String[] fileNameLoadArray, String[] filePathLoadArray, String dialogTitle, String dialogTitle1) {
        AlertDialog alertD;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.filechoice_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle("Select a Mode file")
                .setCancelable(false)
                .setPositiveButton("Back",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        alertD = alertDialogBuilder.create();
        ListView listView = dialogView.findViewById(R.id.listView1);
        listView.setAdapter(null);
        fileList.clear();
        //Process fileNameLoadArray into FilepathList
        for(int c=0; c<fileNameLoadArray.length; c++) {
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                map.put(TAG_NAME, fileNameLoadArray[c]);
                map.put(TAG_PATH, filePathLoadArray[c]);
                fileList.add(map);
            } catch(Throwable e){
                e.printStackTrace();
            }
        }
        ListAdapter adapter = new SimpleAdapter(this, fileList, R.layout.list_datalog_file, new String[] { TAG_NAME, TAG_PATH}, new int[] { R.id.filename, R.id.pathname });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                TextView rcvdFilename = view.findViewById(R.id.filename);
                final String _name = rcvdFilename.getText().toString();
                TextView rcvdPathname = view.findViewById(R.id.pathname);
                final String _path = rcvdPathname.getText().toString();

                // dialogTitle becomes the confirmation's message and dialogTitle1 its title.
                new AlertDialog.Builder(context)
                        .setTitle(dialogTitle1)
                        .setMessage(dialogTitle)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File file = new File(_path);
                                file.delete();
                                statusTv.setText("File successfully deleted");
                                alertD.dismiss();
                            }
                        })
                        .setNegativeButton("NO", null)
                        .show();
            }
        });
        alertD.show();
    }

    private void popUpConfirmEcuModeSet(int ecuModeToUse) {
        // This local String shadows the int field modeToUse, so saving does not change which mode
        // a later tuner reset will write.
        String modeToUse = "";

        // Mode 0 is labelled Road; an index outside 0 to 6 leaves the label empty.
        if (ecuModeToUse == 0) {
            modeToUse = "Road";
        } else if (ecuModeToUse == 1) {
            modeToUse = "Mode 1";
        } else if (ecuModeToUse == 2) {
            modeToUse = "Mode 2";
        } else if (ecuModeToUse == 3) {
            modeToUse = "Mode 3";
        } else if (ecuModeToUse == 4) {
            modeToUse = "Mode 4";
        } else if (ecuModeToUse == 5) {
            modeToUse = "Mode 5";
        } else if (ecuModeToUse == 6) {
            modeToUse = "Mode 6";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setTitle("Confirm Save Mode");
        final String finalModeS = modeToUse;
        builder.setMessage("Please confirm save current setting to " + modeToUse + " mode ")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Copies the current session data into the chosen mode and rewrites the
                        // mode file. The tag passed is empty, which setModeDetail turns into a
                        // single space.
                        saveToMode3(ecuModeToUse, finalModeS, "");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a mode's details. modeViewData must have at least three entries: modeViewData[0] is the stage in the
     * title, modeViewData[1] the config text, and modeViewData[2] the maps text.
     */
    private void popUpConfirmEcuModeView(int ecuModeToUse, String[] modeViewData) {
        // Also overwrites the mode that a tuner reset in progress will write once it succeeds.
        modeToUse = ecuModeToUse;
        String modeToUseS = "";
        boolean modeHasLockedTable = false;

        if (ecuModeToUse == 0) {
            modeHasLockedTable = mBtApp.ecuMode0.isModeHasEncryptedTable();
            modeToUseS = "Road";
        } else if (ecuModeToUse == 1) {
            modeHasLockedTable = mBtApp.ecuMode1.isModeHasEncryptedTable();
            modeToUseS = "Mode 1";
        } else if (ecuModeToUse == 2) {
            modeHasLockedTable = mBtApp.ecuMode2.isModeHasEncryptedTable();
            modeToUseS = "Mode 2";
        } else if (ecuModeToUse == 3) {
            modeHasLockedTable = mBtApp.ecuMode3.isModeHasEncryptedTable();
            modeToUseS = "Mode 3";
        } else if (ecuModeToUse == 4) {
            modeHasLockedTable = mBtApp.ecuMode4.isModeHasEncryptedTable();
            modeToUseS = "Mode 4";
        } else if (ecuModeToUse == 5) {
            modeHasLockedTable = mBtApp.ecuMode5.isModeHasEncryptedTable();
            modeToUseS = "Mode 5";
        } else if (ecuModeToUse == 6) {
            modeHasLockedTable = mBtApp.ecuMode6.isModeHasEncryptedTable();
            modeToUseS = "Mode 6";
        }

        Log.d(TAG, "modeview currentlyTunerLocked " + currentlyTunerLocked);
        Log.d(TAG, "modeview modeHasLockedTable " + modeHasLockedTable);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.ecumodesel_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        TextView mainTextViewConfig = dialogView.findViewById(R.id.mainTextViewConfig);
        TextView mainTextViewMaps = dialogView.findViewById(R.id.mainTextViewMaps);

        RadioGroup masterLayoutRg = dialogView.findViewById(R.id.masterLayoutRg);
        ScrollView configSv = dialogView.findViewById(R.id.configSv);
        ScrollView mapsSv = dialogView.findViewById(R.id.mapsSv);

        // The radio buttons swap which scroll view is visible, the maps text or the settings text.
        masterLayoutRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.mapsRb) {
                    configSv.setVisibility(View.GONE);
                    mapsSv.setVisibility(View.VISIBLE);
                    Log.d(TAG, "mapsrb selected");
                } else if (checkedId == R.id.settingsRb) {
                    configSv.setVisibility(View.VISIBLE);
                    mapsSv.setVisibility(View.GONE);
                    Log.d(TAG, "configrg selected");
                }
            }
        });

        mainTextViewConfig.setText(modeViewData[1]);
        mainTextViewMaps.setText(modeViewData[2]);

        TextView title = new TextView(this);
        // You Can Customize your Title here
        title.setText(modeToUseS + " Details (Stage " + modeViewData[0] + ")");
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        builder.setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void popUpConfirmEcuModeUse(int ecuModeToUse) {
        modeToUse = ecuModeToUse;
        String modeToUseS = "";
        String infoToAppend = "";
        boolean modeHasLockedTable = false;
        boolean toSendResetTunerLock = false;

        // Each branch reads the chosen mode's lock state; the use buttons call this only when that
        // mode object is non-null.
        if (ecuModeToUse == 0) {
            modeHasLockedTable = mBtApp.ecuMode0.isModeHasEncryptedTable();
            modeToUseS = "Road";
        } else if (ecuModeToUse == 1) {
            modeHasLockedTable = mBtApp.ecuMode1.isModeHasEncryptedTable();
            modeToUseS = "Mode 1";
        } else if (ecuModeToUse == 2) {
            modeHasLockedTable = mBtApp.ecuMode2.isModeHasEncryptedTable();
            modeToUseS = "Mode 2";
        } else if (ecuModeToUse == 3) {
            modeHasLockedTable = mBtApp.ecuMode3.isModeHasEncryptedTable();
            modeToUseS = "Mode 3";
        } else if (ecuModeToUse == 4) {
            modeHasLockedTable = mBtApp.ecuMode4.isModeHasEncryptedTable();
            modeToUseS = "Mode 4";
        } else if (ecuModeToUse == 5) {
            modeHasLockedTable = mBtApp.ecuMode5.isModeHasEncryptedTable();
            modeToUseS = "Mode 5";
        } else if (ecuModeToUse == 6) {
            modeHasLockedTable = mBtApp.ecuMode6.isModeHasEncryptedTable();
            modeToUseS = "Mode 6";
        }

        Log.d(TAG, "currentlyTunerLocked " + currentlyTunerLocked);
        Log.d(TAG, "modeHasLockedTable " + modeHasLockedTable);

        // ECU locked and mode unlocked means the tuner lock is reset before the write. ECU
        // unlocked and mode locked only adds a warning. When both lock states match, there is no
        // extra text and no reset. For example, currentlyTunerLocked true and an unlocked mode
        // give toSendResetTunerLock true.
        if (currentlyTunerLocked & (!modeHasLockedTable)) {
            toSendResetTunerLock = true;
            infoToAppend = "\n\nMode selected contains an unlocked table. Proceeding will reset the existing tuner lock, clear the locked table and load the table from the mode. Proceed?";
        } else {
            if((!currentlyTunerLocked) & modeHasLockedTable) {
                toSendResetTunerLock = false;
                infoToAppend = "\n\nMode selected contains a locked table. Proceeding will load the locked table from the mode. Proceed?";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setTitle("Confirm Use Mode");
        // Copied into a final local so the OK listener can capture it.
        final boolean flagToSendResetTunerLock = toSendResetTunerLock;
        builder.setMessage("Please confirm load " + modeToUseS + " Mode to ECU. Ensure that the 'Write to Flash' is checked to keep the mode active after engine power off" + infoToAppend)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // toWriteFlash records the box at confirm time; MyReceiver checks the box
                        // itself again when the write ends.
                        if(flashCB.isChecked()) {
                            toWriteFlash = true;
                        } else {
                            toWriteFlash = false;
                        }
                        useMode(ecuModeToUse, flagToSendResetTunerLock);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void useMode(int ecuModeToUse, boolean toSendResetTunerLock) {
         // Without a reset, the write starts now. With one, MyReceiver calls back here with false
         // after the reset succeeds, using the modeToUse field.
         if (!toSendResetTunerLock) {
                writingModeDataFlag = true;
                // The snapshot gives the write its own step list, because stepsToProcess is
                // rebuilt once the write completes.
                System.arraycopy(stepsToProcess, 0, stepsToProcessWrite, 0, stepsToProcess.length); //Copy array values to have same value for both
                writeMode = ecuModeToUse;
                writingState = 0;
                enableAllUseBtn(false);
                // Holds 34 slots, one per step 0 to 33. The cache of written values starts empty,
                // and updateSessionData copies it into the session once the write ends.
                writeData = new Byte[34][];
                writeDataSessionCache.clear();
                // Step 0 is requested without checking stepsToProcessWrite[0]; later steps are
                // picked in MyReceiver by skipping false entries.
                sendWriteRequest(writingState, writeMode);
            } else {
                //Send Tuner Reset -- the write is started from onReceive once the reset succeeds
                enableAllUseBtn(false);
                // Set before sending so the reply reaches the tuner-reset branch; the use buttons
                // stay disabled meanwhile.
                tunerResetFlag = true;
                sendTunerResetRequest();
            }
    }

    private void saveToMode2(int ecuModeToSave, String modeToUseS, String modeTagVal) {
        String[] stringOrder = new String[]{sessionData_rpmLimit, sessionData_shiftRpmLight, sessionData_launchControl, sessionData_shiftBoss,sessionData_shiftBossSmooth, sessionData_fuelTable, sessionData_sparkTable, sessionData_subFuelTable, sessionData_subSparkTable, sessionData_rpmLimitConfig, sessionData_tpsAccel1dFuel, sessionData_tpsAccel1dSpark, sessionData_fuelTable2, sessionData_sparkTable2};

        if (ecuModeToSave == 0) {
            //Road mode uses fixed default values for these 14 entries
            stringOrder[0] = "122 121 70 69 "; //USR RPMLIMIT
            stringOrder[1] = "50 -106 -107 48 "; //USR SHIFT RPMLIGHT
            stringOrder[2] = "0 10 10 55 100 20 5 50 3 -47 100 27 1 0 0 0 "; //USR LAUNCH CONTROL
            stringOrder[3] = "0 70 0 0 35 60 50 0 "; //USR SHIFTBOSS
            stringOrder[4] = "0 0 0 0 "; //USR NORMAL SHIFT
            stringOrder[9] = "16 20 1 0 0 12 15 15 "; //RPMLIMITT CFG
            for(int i=0; i<=13; i++) {
                mBtApp.ecuMode0.setFeatureValueOfMode(i,mBtApp.isTwoCylinder,stringOrder[i]);
            }

            mBtApp.ecuMode0.setModeTag(modeTagVal);
            mode0UseBtn.setEnabled(true);

        } else if (ecuModeToSave == 1) {
            for(int i=0; i<=13; i++) {
                mBtApp.ecuMode1.setFeatureValueOfMode(i,mBtApp.isTwoCylinder,stringOrder[i]);
            }
            mBtApp.ecuMode1.setModeTag(modeTagVal);
            mode1UseBtn.setEnabled(true);

        } else if (ecuModeToSave == 2) {
            for(int i=0; i<=13; i++) {
                mBtApp.ecuMode2.setFeatureValueOfMode(i,mBtApp.isTwoCylinder,stringOrder[i]);
            }
            mBtApp.ecuMode2.setModeTag(modeTagVal);
            mode2UseBtn.setEnabled(true);

        } else if (ecuModeToSave == 3) {
            for(int i=0; i<=13; i++) {
                mBtApp.ecuMode3.setFeatureValueOfMode(i,mBtApp.isTwoCylinder,stringOrder[i]);
            }
            mBtApp.ecuMode3.setModeTag(modeTagVal);
            mode3UseBtn.setEnabled(true);

        } else if (ecuModeToSave == 4) {
            for(int i=0; i<=13; i++) {
                mBtApp.ecuMode4.setFeatureValueOfMode(i,mBtApp.isTwoCylinder,stringOrder[i]);
            }
            mBtApp.ecuMode4.setModeTag(modeTagVal);
            mode4UseBtn.setEnabled(true);

        } else if (ecuModeToSave == 5) {
            for(int i=0; i<=13; i++) {
                mBtApp.ecuMode5.setFeatureValueOfMode(i,mBtApp.isTwoCylinder,stringOrder[i]);
            }
            mBtApp.ecuMode5.setModeTag(modeTagVal);
            mode5UseBtn.setEnabled(true);

        } else if (ecuModeToSave == 6) {
            for(int i=0; i<=13; i++) {
                mBtApp.ecuMode6.setFeatureValueOfMode(i,mBtApp.isTwoCylinder,stringOrder[i]);
            }
            mBtApp.ecuMode6.setModeTag(modeTagVal);
            mode6UseBtn.setEnabled(true);

        }

        Toast.makeText(EcuModeSelPage.this, modeToUseS + " Save Sucessful", Toast.LENGTH_LONG).show();
        checkSavedPreferenceMode2();
        saveToFile();
    }

    /**
     * Builds the 34 session strings in the shared step order, the same order as the cases in
     * populateReadDataToSession, then stores them into the chosen mode and saves the mode file.
     */
    private void saveToMode3(int ecuModeToSave, String modeToUseS, String modeTagVal) {
        String[] stringOrder = new String[]{sessionData_subFuelTable, sessionData_subSparkTable, sessionData_rpmLimit, sessionData_rpmLimitConfig, sessionData_shiftBoss, sessionData_shiftBossSmooth, sessionData_launchControl, sessionData_shiftRpmLight, sessionData_stayTuned1, sessionData_stayTuned2, sessionData_stayTuned3, sessionData_stayTuned4, sessionData_o2sensor, sessionData_eTempFuel, sessionData_eTempSpark, sessionData_tpsAccel1dSpark, sessionData_tpsAccel1dFuel, sessionData_speedFuel, sessionData_speedSpark, sessionData_radiator1, sessionData_radiator2, sessionData_vva, sessionData_dualInjSettings, sessionData_radFanAdv, sessionData_auxInfo, sessionData_auxOutFuel, sessionData_auxOutSpark, sessionData_afrTable, sessionData_fuelTable, sessionData_sparkTable, sessionData_fuelTable2, sessionData_sparkTable2, sessionData_encryptedFuelSparkTable1cyl, sessionData_encryptedFuelSparkTable2cyl};

        // Road mode keeps fixed values for steps 2 to 7 instead of the ECU's current ones; all
        // other steps still come from the session.
        if (ecuModeToSave == 0) {
            stringOrder[2] = "122 121 70 69 ";   //rpmlimit
            stringOrder[3] = "16 20 1 0 0 12 15 15 ";       //rpmlimit config
            stringOrder[4] = "0 70 0 0 35 60 50 0 ";        //shiftboss
            stringOrder[5] = "0 0 0 0 ";  //smooth shiftboss
            stringOrder[6] = "0 10 10 55 100 20 5 50 3 -47 100 27 1 0 0 0 ";        //launchctrl
            stringOrder[7] = "50 -106 -107 48 ";   //rpmlight
            setModeDetail(mBtApp.ecuMode0, stringOrder, modeTagVal, mode0UseBtn, mode0ViewBtn);

        } else if (ecuModeToSave == 1) {
            setModeDetail(mBtApp.ecuMode1, stringOrder, modeTagVal, mode1UseBtn, mode1ViewBtn);

        } else if (ecuModeToSave == 2) {
            setModeDetail(mBtApp.ecuMode2, stringOrder, modeTagVal, mode2UseBtn, mode2ViewBtn);

        } else if (ecuModeToSave == 3) {
            setModeDetail(mBtApp.ecuMode3, stringOrder, modeTagVal, mode3UseBtn, mode3ViewBtn);

        } else if (ecuModeToSave == 4) {
            setModeDetail(mBtApp.ecuMode4, stringOrder, modeTagVal, mode4UseBtn, mode4ViewBtn);

        } else if (ecuModeToSave == 5) {
            setModeDetail(mBtApp.ecuMode5, stringOrder, modeTagVal, mode5UseBtn, mode5ViewBtn);

        } else if (ecuModeToSave == 6) {
            setModeDetail(mBtApp.ecuMode6, stringOrder, modeTagVal, mode6UseBtn, mode6ViewBtn);

        }

        Toast.makeText(EcuModeSelPage.this, modeToUseS + " Save Sucessful", Toast.LENGTH_LONG).show();
        // Rows are refreshed before the file is written; a failed file write is only logged, so
        // the in-memory mode stays saved.
        checkSavedPreferenceMode2();
        saveToFile();
    }

    /**
     * Copies only the steps enabled in stepsToProcess, so a disabled step keeps the mode's earlier
     * value. It also records stage, lock, cylinder and VVA state and the step list, which
     * checkSavedPreferenceMode2 later compares against.
     */
    private void setModeDetail(BtApp.EcuMode ecuMode, String[] stringOrder, String modeTagVal, Button button, ImageButton imgButton) {
        // stepsToProcess and stringOrder must each hold at least 34 entries.
        for(int i=0; i<=33; i++) {
            if (stepsToProcess[i]) {
                ecuMode.setFeatureValueOfMode2(i,stringOrder[i]);
                ecuMode.modeData[i] = stringOrder[i];
            }
        }
        // An empty tag becomes one space, so the tag field that saveToFile writes between
        // separators is not empty.
        if(modeTagVal.length()<1) {
            modeTagVal = " ";
        }
        ecuMode.setModeStage(currentStage);
        // A mode saved while the ECU is tuner locked is marked as holding a locked table, which
        // decides later whether using it needs a reset.
        ecuMode.setModeHasEncryptedTable(currentlyTunerLocked);
        ecuMode.setModeIsTwoCyl(sessionIsTwoCylinder);
        ecuMode.setModeHasVVA(hasVVA);
        ecuMode.setModeTag(modeTagVal);
        ecuMode.setStepsToProcess(stepsToProcess);
        button.setEnabled(true);
        imgButton.setEnabled(true);
    }

    /**
     * Each mode writes a header line, Mode<g>__tag__stage__steps__locked__twoCyl__vva, with the
     * flags as 0 or 1, then 34 label__value lines, giving 7 times 35, or 245 lines. For example,
     * mode 2 tagged Track at stage 3, locked, one cylinder, with VVA, starts
     * Mode2__Track__3__<steps>__1__0__1.
     */
    private void saveToFile() {

        StringBuilder dataForFile = new StringBuilder();
        BtApp.EcuMode[] ecuModeArray = {mBtApp.ecuMode0, mBtApp.ecuMode1, mBtApp.ecuMode2, mBtApp.ecuMode3, mBtApp.ecuMode4, mBtApp.ecuMode5, mBtApp.ecuMode6};

        // All seven mode objects must be non-null here, since each one is read unconditionally.
        for(int g=0; g<7; g++) {
            boolean currentlyLocked = ecuModeArray[g].isModeHasEncryptedTable();
            String filelocked = "0";

            boolean currentlyTwoCylinder = ecuModeArray[g].isModeIsTwoCyl();
            String filetwocyl = "0";

            boolean currentlyVVA = ecuModeArray[g].isModeHasVVA();
            String filehasVVA = "0";

            if (currentlyLocked) {
                filelocked = "1";
            }

            if (currentlyTwoCylinder) {
                filetwocyl = "1";
            }

            if (currentlyVVA) {
                filehasVVA = "1";
            }

            dataForFile.append("Mode" + g + "__" + ecuModeArray[g].getModeTag() + "__" + ecuModeArray[g].getModeStage() + "__" +  ecuModeArray[g].getStepsToProcessString() + "__" + filelocked + "__" + filetwocyl + "__" + filehasVVA + "\n");

            for (int i = 0; i <= 33; i++) {
                dataForFile.append(ecuModeArray[g].getFeatureLabelOfMode(i) + "__" + ecuModeArray[g].getFeatureValueOfMode(i) + "\n");
            }
        }

        // The same documents folder the file lists read; the file goes into its
        // TuneBossData/TB_Mode subfolder.
        File path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        saveEcuModeFile(dataForFile.toString(), path);
    }

    /**
     * Hashes the text in the platform default encoding and writes each of the 16 digest bytes as
     * two upper-case hex digits, giving 32 characters; if MD5 is not available it returns an empty
     * string.
     */
    public String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(String.format("%02X", a[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void saveEcuModeFile(String message, File rootPath) {
        // The header line is serial, firmware, hardware, manufacturer and model joined by
        // underscores, then 1 or 2 for the cylinder count, the stage, 20 and miscTemp.
        String saveFileHeader = mBtApp.serialNumber + "_" + mBtApp.FW_Version + "_" + mBtApp.HW_Version + "_" + mBtApp.Bike_Manufacturer + "_" + mBtApp.Bike_Model;
        if(mBtApp.isTwoCylinder) {
            saveFileHeader = saveFileHeader + "_2_";
        } else {
            saveFileHeader = saveFileHeader + "_1_";
        }
        saveFileHeader = saveFileHeader + currentStage + "_" + "20" + "_" + "miscTemp" + "\n";

        message = saveFileHeader + message;
        // The stored text is the MD5 hex of header plus body, six underscores, then the header and
        // body that were hashed.
        String finalmessage = md5(message) + "______" + message;
        // The name comes from activeTmoFile, and the TB_Mode folder must already exist; otherwise
        // the FileNotFoundException is caught and only logged.
        File logFile = new File(rootPath.getAbsolutePath() + "/TuneBossData/TB_Mode/" +  mBtApp.activeTmoFile + ".tmo");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(logFile);
            stream.write(finalmessage.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("TESTSAVETMO", "FileNotFoundException" + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("TESTSAVETMO", "IOException");
        }
    }

    private void checkSavedPreferenceMode2() {
        statusTv.setText("Checking Mode..");

        // Same 34-entry order as saveToMode3, so index i names the same step in both methods and
        // in each mode's stored data.
        List<String> stringOrderList = new ArrayList<String>();
        stringOrderList.add(sessionData_subFuelTable);
        stringOrderList.add(sessionData_subSparkTable);
        stringOrderList.add(sessionData_rpmLimit);
        stringOrderList.add(sessionData_rpmLimitConfig);
        stringOrderList.add(sessionData_shiftBoss);
        stringOrderList.add(sessionData_shiftBossSmooth);
        stringOrderList.add(sessionData_launchControl);
        stringOrderList.add(sessionData_shiftRpmLight);
        stringOrderList.add(sessionData_stayTuned1);
        stringOrderList.add(sessionData_stayTuned2);
        stringOrderList.add(sessionData_stayTuned3);
        stringOrderList.add(sessionData_stayTuned4);
        stringOrderList.add(sessionData_o2sensor);
        stringOrderList.add(sessionData_eTempFuel);
        stringOrderList.add(sessionData_eTempSpark);
        stringOrderList.add(sessionData_tpsAccel1dSpark);
        stringOrderList.add(sessionData_tpsAccel1dFuel);
        stringOrderList.add(sessionData_speedFuel);
        stringOrderList.add(sessionData_speedSpark);
        stringOrderList.add(sessionData_radiator1);
        stringOrderList.add(sessionData_radiator2);
        stringOrderList.add(sessionData_vva);
        stringOrderList.add(sessionData_dualInjSettings);
        stringOrderList.add(sessionData_radFanAdv);
        stringOrderList.add(sessionData_auxInfo);
        stringOrderList.add(sessionData_auxOutFuel);
        stringOrderList.add(sessionData_auxOutSpark);
        stringOrderList.add(sessionData_afrTable);
        stringOrderList.add(sessionData_fuelTable);
        stringOrderList.add(sessionData_sparkTable);
        stringOrderList.add(sessionData_fuelTable2);
        stringOrderList.add(sessionData_sparkTable2);
        stringOrderList.add(sessionData_encryptedFuelSparkTable1cyl);
        stringOrderList.add(sessionData_encryptedFuelSparkTable2cyl);
        String[] stringOrder = new String[stringOrderList.size()];
        stringOrder = stringOrderList.toArray(stringOrder);

        BtApp.EcuMode[] ecuModeArray = {mBtApp.ecuMode0, mBtApp.ecuMode1, mBtApp.ecuMode2, mBtApp.ecuMode3, mBtApp.ecuMode4, mBtApp.ecuMode5, mBtApp.ecuMode6};
        Button[] ecuModeBtnArray = {mode0UseBtn, mode1UseBtn, mode2UseBtn, mode3UseBtn, mode4UseBtn, mode5UseBtn, mode6UseBtn};
        ImageButton[] ecuModeViewBtnArray = {mode0ViewBtn, mode1ViewBtn, mode2ViewBtn, mode3ViewBtn, mode4ViewBtn, mode5ViewBtn, mode6ViewBtn};
        TextView[] ecuModeTagArray = {mode0Tag, mode1Tag, mode2Tag, mode3Tag, mode4Tag, mode5Tag, mode6Tag};
        TextView[] ecuModeStatusArray = {mode0Status, mode1Status, mode2Status, mode3Status, mode4Status, mode5Status, mode6Status};

        //A mode is usable only if its stage is set and not above the ECU's current stage
        for(int u=0; u<ecuModeArray.length; u++) {
            Log.d(TAG,"ecuModeArray[u].getModeStage() " + ecuModeArray[u].getModeStage());
            Log.d(TAG,"ecuModeArray[u].getModeTag() " + ecuModeArray[u].getModeTag());
            // For example, at currentStage 2 a mode saved at stage 3 is disabled and shown
            // INACTIVE, and so is an empty mode whose stage is 0.
            if(((ecuModeArray[u].getModeStage() >0)) & (currentStage >= ecuModeArray[u].getModeStage())) {
                ecuModeBtnArray[u].setEnabled(true);
                ecuModeViewBtnArray[u].setEnabled(true);

                String lockTag = "";
                if (ecuModeArray[u].isModeHasEncryptedTable()) {
                    lockTag = "(Mode Table Tuner Locked)";
                }

                ecuModeTagArray[u].setText(ecuModeArray[u].getModeTag() + " " + lockTag);

                // Green means the mode matches the session over the session's current steps, which
                // is check type 1. Yellow means it matches only over the mode's own saved steps,
                // which is type 2. Red means neither check matched.
                if (ecuModeArray[u].checkSessionData(stringOrder, stepsToProcess, 1)) {
                    ecuModeStatusArray[u].setBackgroundColor(ContextCompat.getColor(context, R.color.green_800));
                    ecuModeStatusArray[u].setText("ACTIVE");
                    Log.d(TAG, "Check Mode Type 1 Success");
                } else if (ecuModeArray[u].checkSessionData(stringOrder, ecuModeArray[u].getStepsToProcess(), 2)) {
                    ecuModeStatusArray[u].setBackgroundColor(ContextCompat.getColor(context, R.color.yellow_500));
                    ecuModeStatusArray[u].setText("ACTIVE");
                    Log.d(TAG, "Check Mode Type 2 Success");
                } else {
                    ecuModeStatusArray[u].setBackgroundColor(ContextCompat.getColor(context, R.color.red_900));
                    ecuModeStatusArray[u].setText("INACTIVE");
                    Log.d(TAG, "Check Mode Type 1 & 2 Failed");
                }

            } else {
                ecuModeBtnArray[u].setEnabled(false);
                ecuModeViewBtnArray[u].setEnabled(false);
                ecuModeTagArray[u].setText("");
                ecuModeStatusArray[u].setBackgroundColor(ContextCompat.getColor(context, R.color.red_900));
                ecuModeStatusArray[u].setText("INACTIVE");
            }
        }

        statusTv.setText("Mode Checking Complete");
    }

    private void popupMenuGuide() {
        boolean skipGuide = mSettings.getBoolean("activeSkipEcuModeSelGuide", false);

        // Prepare a dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.ecumodesel_dialog, null);
        android.app.AlertDialog.Builder builder =new android.app.AlertDialog.Builder(this);
        builder.setView(dialogView);

        final CheckBox skipRAcb = dialogView.findViewById(R.id.cbSkipRpmAdjustGuide);

        // The box starts from the stored preference, and OK writes its state back, so unchecking
        // it brings the guide back on the next resume.
        skipRAcb.setChecked(skipGuide);

        TextView title = new TextView(this);
        // You Can Customize your Title here
        title.setText("RPM Limit Settings Guide");
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        builder.setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mEditor.putBoolean("activeSkipEcuModeSelGuide", skipRAcb.isChecked());
                        mEditor.commit();

                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Handles one status broadcast per ECU event. Index 0 of the STATUS extra is a connection code
     * and index 1 its message, index 2 marks a data reply when it is 2, and index 3 carries the
     * reply bytes as a hex string. For a data reply, only the first of the six flags that is set
     * handles it.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            synchronized (EcuModeSelPage.this) {

                // Indices 0 and 2 are parsed as integers on every broadcast, so each must hold a
                // number.
                String[] statusStringRcvd = intent.getStringArrayExtra("STATUS");

                if (Integer.parseInt(statusStringRcvd[0]) == 2) {
                    //CHECKCONN STATUS REQUEST
                    if(statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")) {

                        // Only a LOSTCONN message opens this dialog; its button returns to the
                        // splash screen with CLEAR_TOP and passes the subtitle back.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EcuModeSelPage.this.context);
                        builder.setTitle("Bluetooth Connectivity Lost");
                        builder.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page");
                        builder.setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(EcuModeSelPage.this.context, SplashScreenActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("actionBarStatus", actionBarStatus);
                                        startActivity(intent);
                                    }
                                });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();

                    }
                }

                if(Integer.parseInt(statusStringRcvd[2])==2) {

                    // Byte 0 of the reply is the result code. Every branch below treats 81 as
                    // success, and 87 has its own meaning in the lock check and in writes.
                    Byte outResult[] = mBtApp.hexStringToByteArray(statusStringRcvd[3]);
                    Log.d(TAG, "statusStringRcvd[3] " + statusStringRcvd[3]);

                    if(checkIfEncryptedFlag) {
                        checkIfEncryptedFlag = false;
                        mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                        // 81 marks the table unlocked and 87 marks it locked; any other value
                        // leaves currentlyTunerLocked as it was, and the read still starts.
                        if((outResult[0] & 0xFF) ==  81) {
                            currentlyTunerLocked = false;
                        } else if((outResult[0] & 0xFF) ==  87) {
                            currentlyTunerLocked = true;
                            isLockedTv.setVisibility(View.VISIBLE);
                        }

                        // The step list depends on stage, lock, cylinder count and VVA, so it is
                        // rebuilt after the lock state is known. Step 0 is requested without
                        // checking stepsToProcess[0].
                        stepsToProcess = getStepsToProcess(currentStage, currentlyTunerLocked, sessionIsTwoCylinder, hasVVA);
                        readingModeDataFlag = true;
                        readingState = 0;
                        sendReadRequest(readingState);
                    } else if (readingModeDataFlag) {
                        if((outResult[0] & 0xFF) ==  81) {
                            Log.d(TAG, "Processing reading state " + readingState);
                            statusTv.setText("Reading data " + readingState + "/33");

                            // For steps 32 and 33 this first call stores an empty string; the
                            // joined table text replaces it once every split reply has arrived.
                            populateReadDataToSession(outResult, readingState, "", false);

                            // A split read returns readCylCount replies for one step. The counter
                            // rises once per reply, and the step advances only when it reaches
                            // readCylCount; with readCylCount 2, the first reply only counts and
                            // the second finishes the step.
                            if(backupFlagTstTunerLocked) {

                                if (readTableSplitReturnCount<readCylCount) {
                                    readTableSplitReturnCount++;    //Add 1st before processing
                                }

                                if(readTableSplitReturnCount == readCylCount) {
                                    //RESET
                                    statusTv.setText("Read of current encrypted map file successful");
                                    backupFlagTstTunerLocked = false;
                                    readTableSplitReturnCount = 0;
                                    mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                                    Log.d(TAG,BtApp.allTableDataString);
                                    // Passing allTableDataString as dataEncString lets cases 32
                                    // and 33 store the whole table text.
                                    populateReadDataToSession(outResult, readingState, BtApp.allTableDataString, true);

                                    readingState++;
                                    if(readingState<=33) {
                                        boolean contRead = false;
                                        // Skips disabled steps. For example, after step 5 with
                                        // steps 6 and 7 false and 8 true, readingState moves
                                        // through 6 and 7 and requests 8. If every remaining step
                                        // is false, the loop ends the read when it reaches 33.
                                        while(!contRead) {
                                            if (stepsToProcess[readingState]) {
                                                Log.d(TAG, "sendReadRequest " + readingState);
                                                sendReadRequest(readingState);
                                                contRead = true;
                                            } else {
                                                Log.d(TAG, "Skipping readingState " + readingState);
                                                if (readingState == 33) {
                                                    Log.d(TAG, "Reading process complete");
                                                    statusTv.setText("Reading process complete");
                                                    readingModeDataFlag = false;
                                                    readingState = 0;
                                                    checkSavedPreferenceMode2();
                                                    contRead = true;
                                                }
                                                readingState++;
                                            }
                                        }
                                    } else {
                                        // Reached when the step just handled was 33, so
                                        // readingState has moved past the last index.
                                        Log.d(TAG, "Reading process complete");
                                        statusTv.setText("Reading process complete");
                                        readingModeDataFlag = false;
                                        readingState = 0;
                                        checkSavedPreferenceMode2();
                                    }
                                }
                            } else {

                                // Normal path: one reply per step, then the next enabled step is
                                // found in the same way as after a split read.
                                readingState++;
                                if(readingState<=33) {
                                    boolean contRead = false;
                                    while(!contRead) {
                                        if (stepsToProcess[readingState]) {
                                            Log.d(TAG, "sendReadRequest " + readingState);
                                            sendReadRequest(readingState);
                                            contRead = true;
                                        } else {
                                            Log.d(TAG, "Skipping readingState " + readingState);
                                            if (readingState == 33) {
                                                Log.d(TAG, "Reading process complete");
                                                statusTv.setText("Reading process complete");
                                                readingModeDataFlag = false;
                                                readingState = 0;
                                                checkSavedPreferenceMode2();
                                                contRead = true;
                                            }
                                            readingState++;
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Reading process complete");
                                    statusTv.setText("Reading process complete");
                                    readingModeDataFlag = false;
                                    readingState = 0;
                                    checkSavedPreferenceMode2();
                                }
                            }
                        } else {
                            //NOT SUCCESS
                            statusTv.setText("Reading process failed. Please try again");
                            // Any reply other than 81 ends the whole read; the rows are still
                            // refreshed against whatever session data was read so far.
                            readingModeDataFlag = false;
                            readingState = 0;
                            checkSavedPreferenceMode2();
                        }
                   } else if (writingModeDataFlag) {
                        if ((outResult[0] & 0xFF) == 81) {
                            Log.d(TAG, "Writing State " + writingState);
                            statusTv.setText("Writing data " + writingState + "/33");
                            // A locked-table write also returns writeCylCount replies. Once all
                            // have arrived, the write ends and the ECU is recorded as tuner
                            // locked.
                            if(writeFlagTstTunerLocked) {
                                if (writeTableSplitReturnCount<writeCylCount) {
                                    Log.d(TAG, "Writing Table " + writeTableSplitReturnCount);
                                    writeTableSplitReturnCount++;
                                }
                                if(writeTableSplitReturnCount == writeCylCount) {
                                    //COMPLETE
                                    statusTv.setText("Use Mode with Encrypted Data complete");
                                    writeFlagTstTunerLocked = false;
                                    writeTableSplitReturnCount = 0;
                                    statusTv.setText("Load Ecrypted Table Complete");

                                    writingModeDataFlag = false;
                                    writingState=0;
                                    currentlyTunerLocked = true;
                                    isLockedTv.setVisibility(View.VISIBLE);

                                    // With the box checked, the session update waits for the flash
                                    // reply; without it, the written values become session data at
                                    // once.
                                    if(flashCB.isChecked()) {
                                        flashInProgress = true;
                                        mBtApp.sendFlashWrite();

                                    } else {

                                        // Copies the written values in, so the status check
                                        // compares modes against what was just sent, without a
                                        // fresh read.
                                        updateSessionData();

                                        stepsToProcess = getStepsToProcess(currentStage, currentlyTunerLocked, sessionIsTwoCylinder, hasVVA);

                                        checkSavedPreferenceMode2();

                                        statusTv.setText("Mode Write To ECU Complete(NO FLASH WRITE)");
                                        mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                                        Log.d(TAG, "Write CP1");
                                    }
                                }
                            } else {

                                //DEFAULT PROCESS
                                writingState++;
                                if (writingState <= 33) {
                                    boolean contWrite = false;
                                    while(!contWrite) {
                                        // Uses the snapshot taken in useMode, not stepsToProcess,
                                        // which stays as it was until the write completes.
                                        if (stepsToProcessWrite[writingState]) {
                                            Log.d(TAG, "sendWriteRequest " + writingState);
                                            sendWriteRequest(writingState, writeMode);
                                            contWrite = true;
                                            if (!writingModeDataFlag) { //the mode's locked table could not be read
                                                checkSavedPreferenceMode2();
                                                statusTv.setText("Writing process failed. Please try again");
                                            }
                                        } else {
                                            Log.d(TAG, "Skipping writingState " + writingState);
                                            // Reaching step 33 with it disabled ends the write
                                            // exactly as if the last step had been sent.
                                            if (writingState == 33) {
                                                Log.d(TAG, "Writing process complete");
                                                statusTv.setText("Writing process complete");
                                                writingModeDataFlag = false;
                                                writingState = 0;

                                                if(flashCB.isChecked()) {

                                                    flashInProgress = true;
                                                    mBtApp.sendFlashWrite();

                                                } else {

                                                    updateSessionData();

                                                    stepsToProcess = getStepsToProcess(currentStage, currentlyTunerLocked, sessionIsTwoCylinder, hasVVA);

                                                    checkSavedPreferenceMode2();

                                                    statusTv.setText("Mode Write To ECU Complete(NO FLASH WRITE)");
                                                    mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                                                    Log.d(TAG, "Write CP2");
                                                }
                                                contWrite = true;
                                            }
                                            writingState++;
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Writing process complete");
                                    statusTv.setText("Writing process complete");
                                    writingModeDataFlag = false;
                                    writingState = 0;

                                    if(flashCB.isChecked()) {

                                        flashInProgress = true;
                                        mBtApp.sendFlashWrite();

                                    } else {

                                        updateSessionData();

                                        stepsToProcess = getStepsToProcess(currentStage, currentlyTunerLocked, sessionIsTwoCylinder, hasVVA);

                                        checkSavedPreferenceMode2();

                                        statusTv.setText("Mode Write To ECU Complete(NO FLASH WRITE)");
                                        mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                                        Log.d(TAG, "Write CP3");
                                    }
                                }
                            }
                        } else if ((outResult[0] & 0xFF) == 87) {
                            Log.d(TAG, "Writing mode failed due to table tuner locked");
                            writingModeDataFlag = false;
                            writingState = 0;
                            checkSavedPreferenceMode2();
                        } else {
                            statusTv.setText("Writing process failed. Please try again");
                            writingModeDataFlag = false;
                            writingState = 0;
                            checkSavedPreferenceMode2();
                        }
                    } else if (flashInProgress) {
                        // Only a successful flash makes the written values session data; on
                        // failure the session keeps its pre-write values.
                        if ((outResult[0] & 0xFF) == 81) {
                            statusTv.setText("Mode Write To ECU Complete");
                            mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                            flashInProgress = false;
                            updateSessionData();
                            Log.d(TAG, "Sanity Check Post Write and updatesessiondata, subtable fuel is " + sessionData_subFuelTable);
                            Log.d(TAG, "Sanity Check. writeDataSessionCache.get(0) is " + writeDataSessionCache.get(0));
                            Log.d(TAG, "Sanity Check. sessionsteps to process is " + BtApp.convertToString(stepsToProcess));
                            Log.d(TAG, "Sanity Check. mode sessionsteps to process is " + BtApp.convertToString(stepsToProcessWrite));
                            stepsToProcess = getStepsToProcess(currentStage, currentlyTunerLocked, sessionIsTwoCylinder, hasVVA);
                            checkSavedPreferenceMode2();
                            Log.d(TAG, "Write CP4");
                        } else {

                            statusTv.setText("Flash Write Failed. Please exit and re-enter page");
                            mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                            flashInProgress = false;
                        }

                    } else if(tunerResetFlag) {

                        // Cleared first, so whatever the reply, later replies go to other
                        // branches.
                        tunerResetFlag = false;

                        //if RESET IS SUCCESSFUL
                        if ((outResult[0] & 0xFF) == 81) {
                            currentlyTunerLocked = false;
                            isLockedTv.setVisibility(View.GONE);
                            Log.d(TAG, "Tuner Lock Reset Successful. Starting write..");
                            statusTv.setText("Tuner Lock Reset Successful. Starting write..");
                            // Restarts as a plain write of the remembered mode; the lock is now
                            // clear, so no second reset is requested.
                            useMode(modeToUse, false);
                            Log.d(TAG, "Write CP5");
                        } else {
                            currentlyTunerLocked = true;
                            mBtApp.currentRequesterPage = mBtApp.DEFAULT;
                            Log.d(TAG, "Tuner Lock Reset Failed");
                            statusTv.setText("Tuner Lock Reset Failed");
                            Log.d(TAG, "Write CP6");
                        }

                    } else if(factoryResetWriteFlag) {

                        factoryResetWriteFlag = false;
                        // Cleared before checking the result, so neither outcome leaves the back
                        // button blocked by this flag.
                        mBtApp.currentRequesterPage = mBtApp.DEFAULT;

                        //COMPLETE
                        if ((outResult[0] & 0xFF) == 81) {
                            Toast.makeText(EcuModeSelPage.this.context, "ECU Factory Reset Complete", Toast.LENGTH_LONG).show();
                            // After a successful reset the page repeats the onResume sequence:
                            // disable the buttons, check the lock, then read every enabled step.
                            enableAllUseBtn(false);
                            checkIfEncryptedFlag = true;
                            BtApp.currentRequesterPage = 55;
                            mBtApp.sendReadTable(mBtApp.READTYPE2D_USER,BtApp.userFuelAddressData1, (byte) 227);

                        } else {
                            statusTv.setText("ECU Factory Reset Failed. Please exit and re-enter page");
                        }
                    }
                }
            }
        }
    }

    private List<Byte[]> getWriteDataList(int mode) {
        List<Byte[]> steptoSend = new ArrayList<Byte[]>();
        return steptoSend;
    }

    /**
     * Joins reply bytes from index 4 onward as signed numbers, each followed by a space; bytes x,
     * x, x, x, 10, -5 give "10 -5 ". The first four bytes are never stored. Cases 32 and 33 ignore
     * the bytes and store dataEncString, and any returnType outside 0 to 33 changes nothing.
     */
    private void populateReadDataToSession(Byte[] data, int returnType, String dataEncString, boolean isEncryptedMode) {
        String returnData = "";
        for (int t=4; t<data.length; t++) {
            returnData = returnData + data[t] + " ";
        }
        Log.d(TAG, "ECU MODE SEL returnData " + returnData);
        switch (returnType) {
            case 0: sessionData_subFuelTable = returnData;
            break;
            case 1: sessionData_subSparkTable = returnData;
            break;
            case 2: sessionData_rpmLimit = returnData;
            break;
            case 3: sessionData_rpmLimitConfig = returnData;
            break;
            case 4: sessionData_shiftBoss = returnData;
            break;
            case 5: sessionData_shiftBossSmooth = returnData;
            break;
            case 6: sessionData_launchControl = returnData;
            break;
            case 7: sessionData_shiftRpmLight = returnData;
            break;
            case 8: sessionData_stayTuned1 = returnData;
            break;
            case 9: sessionData_stayTuned2 = returnData;
            break;
            case 10: sessionData_stayTuned3 = returnData;
            break;
            case 11: sessionData_stayTuned4 = returnData;
            break;
            case 12: sessionData_o2sensor = returnData;
            break;
            case 13: sessionData_eTempFuel = returnData;
            break;
            case 14: sessionData_eTempSpark = returnData;
            break;
            case 15: sessionData_tpsAccel1dSpark = returnData;
            break;
            case 16: sessionData_tpsAccel1dFuel = returnData;
            break;
            case 17: sessionData_speedFuel = returnData;
            break;
            case 18: sessionData_speedSpark = returnData;
            break;
            case 19: sessionData_radiator1 = returnData;
            break;
            case 20: sessionData_radiator2 = returnData;
            break;
            case 21: sessionData_vva = returnData;
            break;
            case 22: sessionData_dualInjSettings = returnData;
            break;
            case 23: sessionData_radFanAdv = returnData;
            break;
            case 24: sessionData_auxInfo = returnData;
            break;
            case 25: sessionData_auxOutFuel = returnData;
            break;
            case 26: sessionData_auxOutSpark = returnData;
            break;
            case 27: sessionData_afrTable = returnData;
            break;
            case 28: sessionData_fuelTable = returnData;
            break;
            case 29: sessionData_sparkTable = returnData;
            break;
            case 30: sessionData_fuelTable2 = returnData;
            break;
            case 31: sessionData_sparkTable2 = returnData;
            break;
            case 32: sessionData_encryptedFuelSparkTable1cyl = dataEncString;
            break;
            case 33: sessionData_encryptedFuelSparkTable2cyl = dataEncString;
            break;
        }
    }

    /**
     * Copies entry i of writeDataSessionCache into the session field for step i, for all 34 steps,
     * in the same order as populateReadDataToSession.
     */
    private void updateSessionData() {

        sessionData_subFuelTable = writeDataSessionCache.get(0);
        sessionData_subSparkTable = writeDataSessionCache.get(1);
        sessionData_rpmLimit = writeDataSessionCache.get(2);
        sessionData_rpmLimitConfig = writeDataSessionCache.get(3);
        sessionData_shiftBoss = writeDataSessionCache.get(4);
        sessionData_shiftBossSmooth = writeDataSessionCache.get(5);
        sessionData_launchControl = writeDataSessionCache.get(6);
        sessionData_shiftRpmLight = writeDataSessionCache.get(7);
        sessionData_stayTuned1 = writeDataSessionCache.get(8);
        sessionData_stayTuned2 = writeDataSessionCache.get(9);
        sessionData_stayTuned3 = writeDataSessionCache.get(10);
        sessionData_stayTuned4 = writeDataSessionCache.get(11);
        sessionData_o2sensor = writeDataSessionCache.get(12);
        sessionData_eTempFuel = writeDataSessionCache.get(13);
        sessionData_eTempSpark = writeDataSessionCache.get(14);
        sessionData_tpsAccel1dSpark = writeDataSessionCache.get(15);
        sessionData_tpsAccel1dFuel = writeDataSessionCache.get(16);
        sessionData_speedFuel = writeDataSessionCache.get(17);
        sessionData_speedSpark = writeDataSessionCache.get(18);
        sessionData_radiator1 = writeDataSessionCache.get(19);
        sessionData_radiator2 = writeDataSessionCache.get(20);
        sessionData_vva = writeDataSessionCache.get(21);
        sessionData_dualInjSettings = writeDataSessionCache.get(22);
        sessionData_radFanAdv = writeDataSessionCache.get(23);
        sessionData_auxInfo = writeDataSessionCache.get(24);
        sessionData_auxOutFuel = writeDataSessionCache.get(25);
        sessionData_auxOutSpark = writeDataSessionCache.get(26);
        sessionData_afrTable = writeDataSessionCache.get(27);
        sessionData_fuelTable = writeDataSessionCache.get(28);
        sessionData_sparkTable = writeDataSessionCache.get(29);
        sessionData_fuelTable2 = writeDataSessionCache.get(30);
        sessionData_sparkTable2 = writeDataSessionCache.get(31);
        sessionData_encryptedFuelSparkTable1cyl = writeDataSessionCache.get(32);
        sessionData_encryptedFuelSparkTable2cyl = writeDataSessionCache.get(33);

    }

    /**
     * Sets all fourteen use and view buttons at once; checkSavedPreferenceMode2 later re-enables
     * only the usable ones, one by one.
     */
    private void enableAllUseBtn(boolean enabled) {
        mode0UseBtn.setEnabled(enabled);
        mode1UseBtn.setEnabled(enabled);
        mode2UseBtn.setEnabled(enabled);
        mode3UseBtn.setEnabled(enabled);
        mode4UseBtn.setEnabled(enabled);
        mode5UseBtn.setEnabled(enabled);
        mode6UseBtn.setEnabled(enabled);

        mode0ViewBtn.setEnabled(enabled);
        mode1ViewBtn.setEnabled(enabled);
        mode2ViewBtn.setEnabled(enabled);
        mode3ViewBtn.setEnabled(enabled);
        mode4ViewBtn.setEnabled(enabled);
        mode5ViewBtn.setEnabled(enabled);
        mode6ViewBtn.setEnabled(enabled);
    }
}
