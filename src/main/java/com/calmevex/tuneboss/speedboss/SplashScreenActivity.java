/*
 * A splash screen that can save a shared datalog file before it hands over to MainActivity. When
 * the app is launched by a SEND intent carrying a file whose name ends in "tbd", it asks for a
 * tag. It then copies the file into the app's Datalog folder on a background task and shows the
 * outcome. Every path, including a refused file, a cancelled tag dialog or a finished save, ends
 * in getPermissionGranted. That method either starts MainActivity after a delay or opens the terms
 * dialog, and accepting the terms leads to the runtime permission request. onCreate sets the
 * fields intent, sdCard, pb and _context, and the save task reads them afterwards.
 */
package com.calmevex.tuneboss.speedboss;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SplashScreenActivity extends AppCompatActivity {
    private String TAG = "SplashScreenActivity";
    /**
     * Kept as a field so the background save can read EXTRA_STREAM again from the same launch
     * intent.
     */
    Intent intent;
    String action;
    String type;
    /**
     * Set in onCreate to the app's documents folder, and handleSendDatalog builds the Datalog path
     * from it, so onCreate must run before any save.
     */
    private File sdCard;
    /**
     * The activity itself, used as the Context for the toast in onPostExecute.
     */
    private Context _context;
    /**
     * Hidden at start, shown while a save runs, and hidden again when the save ends or fails.
     */
    private ProgressBar pb;

    private static final int PERMISSION_REQUEST_FOREGROUNDLOCATION = 4;
    private static final int PERMISSION_REQUEST_BACKGROUNDLOCATION = 3;
    /**
     * Request code passed with the batched permission request; onRequestPermissionsResult treats
     * every result the same whatever the code.
     */
    private static final int PERMISSION_REQUEST_OTHERS = 14;

    /**
     * Delay in milliseconds, here 3 seconds, before MainActivity opens when every needed
     * permission is already held.
     */
    private static int SPLASH_TIME_OUT= 3000;
    /**
     * Routes the launch: a SEND intent with a type goes through the shared-file checks, and any
     * other launch goes straight to the permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        _context = this;
        pb = findViewById(R.id.progressBar);
        pb.setVisibility(View.INVISIBLE);

        // This is the app-specific documents folder. The Datalog folder is created up front
        // because handleSendDatalog writes into it.
        sdCard = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File dir = new File(sdCard.getAbsolutePath()+ "/SpeedBossData/Datalog/");
        if(!dir.exists()) {
            dir.mkdirs();
        }

        intent = getIntent();
        action = intent.getAction();
        type = intent.getType();

        // A shared file takes this path. Here the permission check and the move to MainActivity
        // happen from onPostExecute after a save, or at once when the file is refused or unread.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Read here only to validate the file; the background save reads the same extra again.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (uri != null) {
                Log.d(TAG, uri.toString());
                try {
                    File selFile = FileUtil.from(this, uri);
                    // The extension keeps its dot. For "run.tbd" this gives ".tbd", which passes
                    // the endsWith("tbd") test below; a name without a dot gives "".
                    String fileExt = selFile.getName().lastIndexOf(".") < 0 ? "" : selFile.getName().substring(selFile.getName().lastIndexOf("."));
                    Log.d(TAG, "File...:::: uti - " +selFile.getPath() +" file -" + selFile + " : " + selFile.exists() + " file name : " + selFile.getName() + " ext: " + fileExt );

                    // Only the last three characters are tested, so for "log.csv" the extension
                    // ".csv" fails and the toast appears, while ".tbd" passes.
                    if (!fileExt.endsWith("tbd")) {
                        Toast.makeText(this, "File format not recognizable", Toast.LENGTH_LONG).show();
                        getPermissionGranted( this );
                    } else {
                        // No permission check runs here, because each way of closing the tag
                        // dialog leads to getPermissionGranted.
                        popUpSaveDatalogTag();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, e.toString());
                    getPermissionGranted( this );
                }
            } else {
                Toast.makeText(this, "No file detected", Toast.LENGTH_LONG).show();
                Log.d(TAG, "imageUri null");
                getPermissionGranted( this );
            }

        } else {
            getPermissionGranted( this );
        }
    }

    /**
     * Asks for a free-text tag to put in front of the saved file name. OK starts the save, while
     * Cancel or dismissing the dialog skips the save and goes to the permission check.
     */
    public void popUpSaveDatalogTag (){
        View saveDatalogTagView = LayoutInflater.from(this).inflate(R.layout.misctag_datalog, null);

        final AlertDialog.Builder alertDialogBuilder= new  AlertDialog.Builder(this);
        alertDialogBuilder.setView(saveDatalogTagView);
        final EditText miscInfoEdit = saveDatalogTagView.findViewById(R.id.edt128);
        LinearLayout llTracBossId = saveDatalogTagView.findViewById(R.id.llTracBossId);

        // The id row of this layout is hidden, and only the edt128 text is read.
        llTracBossId.setVisibility(View.GONE);

        final TextView titleView = new TextView(this);
        titleView.setText("Additional Info");
        titleView.setBackgroundColor(Color.DKGRAY);
        titleView.setPadding(10, 10 , 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);


        alertDialogBuilder
                .setCustomTitle(titleView)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPermissionGranted(SplashScreenActivity.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getPermissionGranted(SplashScreenActivity.this);
                    }
                })
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // An empty field gives the tag "", so "run.tbd" is saved as "_run.tbd".
                        String miscTagInfo = miscInfoEdit.getText().toString();

                        // getPermissionGranted is called from the task's onPostExecute, so startup
                        // moves on only after the copy has finished or failed.
                        new saveDatalogFileToLocalDrive(miscTagInfo).execute();

                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Executed with no arguments, so the tag reaches the background work through the constructor
     * instead of doInBackground's parameters.
     */
    class saveDatalogFileToLocalDrive extends AsyncTask<String, Integer, String> {
        String miscTag;

        public saveDatalogFileToLocalDrive(String tag){
            miscTag=tag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // This uses the intent field captured in onCreate, not a task parameter. The result is
            // null once saved, else the failure to show.
            return handleSendDatalog(intent, miscTag);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "Progress value : " + values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pb.setVisibility(View.INVISIBLE);
            // A null result means success; any other result is the message to show, such as "No
            // file detected".
            Toast.makeText(_context, s == null ? "Datalog file has successfully been saved. " : s, Toast.LENGTH_LONG).show();

            // Startup continues whether or not the save succeeded.
            getPermissionGranted(SplashScreenActivity.this);
        }
    }

    /**
     * Checks the permission set for the running platform. If all are held, MainActivity starts
     * after SPLASH_TIME_OUT; otherwise the terms dialog opens with code 1, and its accept button
     * leads to the request. The activity argument is only passed on to that dialog.
     */
    public void getPermissionGranted(Activity activity)
    {
        // Below API 31, and when the build is not an "S" preview, location, Bluetooth and storage
        // are also required; otherwise only network state and internet are checked.
        if ((Build.VERSION.SDK_INT < 31) && !"S".equals(Build.VERSION.CODENAME)) {
            if ((checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) &&
                    (checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) &&
                    (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) &&
                    (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) &&
                    (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
                // The no-argument Handler posts to the current thread's looper; each caller here
                // runs on the UI thread. finish() keeps the splash out of the back stack.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }, SPLASH_TIME_OUT);
            } else {
                showTermServicesDialog(activity,1);
            }
        } else {
            if ((checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) &&
                    (checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(mainIntent);

                        finish();
                    }
                }, SPLASH_TIME_OUT);
            }
            else {
                showTermServicesDialog(activity,1);
            }
        }
    }

    /**
     * Full-screen terms dialog. Accept with code 1 starts the permission request, and code 1 is
     * the only value the shown callers pass. Decline only dismisses it, leaving the splash showing
     * with nothing else scheduled.
     */
    public void showTermServicesDialog(Activity activity, int code) {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_term_of_services);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the dialog window's own attributes, widens them to MATCH_PARENT, and applies
        // them after show() below.
        lp.copyFrom(dialog.getWindow().getAttributes());


        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        Button acceptButton = dialog.findViewById(R.id.bt_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (code == 1)
                    checkAndRequestPermissions(activity);

                dialog.dismiss();
            }
        });

        Button cancelButton = dialog.findViewById(R.id.bt_decline);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds the same permission list as getPermissionGranted and asks only for those still
     * missing. If none are missing, MainActivity opens at once, without the splash delay.
     */
    private void checkAndRequestPermissions(Activity activity) {
        int i = 0;

        Log.d(TAG, "Point 4");

        String[] permission;
        if ((Build.VERSION.SDK_INT < 31) && !"S".equals(Build.VERSION.CODENAME)){
            permission = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permission = new String[] { Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET };
        }

        List<String> listPermissionsNeeded = new ArrayList<>();
        int length = permission.length;

        while (i < length) {
            String p = permission[i];
            // For example, on API 30 with only location denied, the list holds FINE and COARSE
            // location, and only those two are requested.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Adding " + p + " to listPermissionsNeeded");
                listPermissionsNeeded.add(p);
            }
            i++;
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST_OTHERS);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Both branches can reach MainActivity. When all permissions are granted it opens at once;
     * otherwise it opens after OK on the explanation dialog, and cancelling that dialog just
     * closes it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "int code " + requestCode);

        for(int i = 0; i < permissions.length; i++)
            Log.d(TAG, "permission " + i + " " +permissions[i]);

        for(int i = 0; i < grantResults.length; i++)
            Log.d(TAG, "grantResults " + i + " " +grantResults[i]);

        // An empty grantResults array, which Android delivers when the request is interrupted,
        // counts as granted here.
        if (allPermissionsReturnGranted(grantResults))
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else
        {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this)
                    .setMessage("One or more permission required by the app is not granted. Please go to app settings page and allow all permissions to ensure the app could function properly")
                    .setTitle(R.string.app_name)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            startActivity(mainIntent);

                            finish();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Returns true for an empty array and stops at the first refusal; for {PERMISSION_GRANTED,
     * PERMISSION_DENIED} it returns false on the second entry.
     */
    static public boolean allPermissionsReturnGranted(int[] grantResults)
    {
        if (grantResults.length == 0)
            return true;

        for (int value : grantResults) {
            if (value != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Copies the stream behind EXTRA_STREAM into the Datalog folder as "<tag>_<original name>".
     * Only names ending in "tbd" are copied. Runs off the UI thread, so it returns the failure to
     * show (null once saved) instead of touching views or toasts.
     */
    String handleSendDatalog(Intent intent, String miscTag) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null) {
            Log.d(TAG, uri.toString());
            try {
                File selFile = FileUtil.from(this, uri);
                // The same "tbd" suffix test as in onCreate is repeated on the file resolved here.
                String fileExt = selFile.getName().substring(selFile.getName().lastIndexOf("."));
                Log.d(TAG, "File...:::: uti - " +selFile.getPath() +" file -" + selFile + " : " + selFile.exists() + " file name : " + selFile.getName() + " ext: " + fileExt );

                if (!fileExt.endsWith("tbd")) {
                    return "File format not recognizable";
                } else {
                    File datalogDir = new File( sdCard.getAbsolutePath()+ "/SpeedBossData/Datalog/");
                    // With tag "track1" and file "run.tbd" the destination is
                    // Datalog/track1_run.tbd.
                    File destFile = new File( datalogDir, miscTag + "_" + selFile.getName());
                    // The tag is user text, so the resolved path must stay inside Datalog. A tag
                    // "../x" resolves to SpeedBossData/x_run.tbd and is refused. The appended
                    // separator stops a sibling folder such as "Datalog2" from matching the
                    // prefix.
                    if (!destFile.getCanonicalPath().startsWith(datalogDir.getCanonicalPath() + File.separator)) {
                        Log.d(TAG, "Datalog file name not accepted: " + destFile.getPath());
                        return "Datalog file name not accepted";
                    }
                    // Overwrites any existing file of the same name. It is opened before the inner
                    // try, so a failure here is reported as error [3] by the outer catch.
                    FileOutputStream fos = new FileOutputStream(destFile);

                    FileInputStream fis = null;

                    try {
                        fis = new FileInputStream(selFile);

                        // Copies in 4 KB chunks and writes only the n bytes each read returned;
                        // read gives -1 at end of stream.
                        byte[] buf = new byte[1024 * 4];
                        int n;
                        while ((n = fis.read(buf)) != -1)
                            fos.write(buf, 0, n);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        System.out.println("Transfer datalog file error");
                        return "Datalog file error [1]: " + e.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                        System.out.println("Transfer datalog file error");
                        return "Datalog file error [2]: " + e.toString();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("Transfer datalog file complete");
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
                // This runs on the background thread, so the view change is posted to the UI
                // thread.
                runOnUiThread(() -> pb.setVisibility(View.INVISIBLE));
                return "Datalog file error [3]: " + e.toString();
            }
        } else {
            Log.d(TAG, "imageUri null");
            runOnUiThread(() -> pb.setVisibility(View.INVISIBLE));
            return "No file detected";
        }
        // Reached only after a full copy; null tells onPostExecute to show the success toast.
        return null;
    }
}
