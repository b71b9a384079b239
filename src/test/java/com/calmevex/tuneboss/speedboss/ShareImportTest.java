/*
 * Starts the splash screen with an ACTION_SEND intent carrying a file URI, as a share from another
 * app would, and checks what follows. A .tbd file brings up a tag dialog, and confirming a tag
 * copies the file byte for byte to Documents/SpeedBossData/Datalog/<tag>_<name>, then shows a
 * success toast. Other names, including one with no dot, are refused with a toast. In each
 * refused, cancelled or failed case, the flow still goes on to the terms dialog, which the tests
 * find by its bt_accept button.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.calmevex.tuneboss.speedboss.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A datalog shared from another app is copied into the Datalog folder under a tag. */
@RunWith(RobolectricTestRunner.class)
public class ShareImportTest {

    private Activity share(File file) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName())
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return AppHost.start(send);
    }

    @Test
    public void sharedDatalogIsSavedUnderItsTag() throws Exception {
        File sent = Datalogs.write(RuntimeEnvironment.getApplication().getFilesDir(), "run.tbd", 30, 0);
        Activity splash = share(sent);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt128)).setText("sunday");
        Screens.confirm();
        // The saved file is read only after AppHost.waitFor sees the latest toast equal this text
        // exactly, trailing space included.
        AppHost.waitFor("the copy", () -> "Datalog file has successfully been saved. ".equals(ShadowToast.getTextOfLatestToast()));

        // The saved name is the tag, an underscore and the original name: "sunday" and "run.tbd"
        // give sunday_run.tbd, in the Datalog folder under the activity's external Documents
        // directory.
        File saved = new File(splash.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SpeedBossData/Datalog/sunday_run.tbd");
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void otherFilesAreRefused() throws Exception {
        File sent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(sent.toPath(), "hello".getBytes());
        Activity splash = share(sent);
        assertEquals("File format not recognizable", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept));   // on to the terms
        // By the same naming rule, an empty tag would give _notes.txt, so this checks that the
        // refused file was not copied under that name.
        assertFalse(new File(splash.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SpeedBossData/Datalog/_notes.txt").exists());
    }

    @Test
    public void nameWithoutExtensionOrCancelledTagGoesOnToTheTerms() throws Exception {
        // A name with no dot at all must take the same refusal path as a wrong extension.
        File noDot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes");
        Files.write(noDot.toPath(), "hello".getBytes());
        share(noDot);
        assertEquals("File format not recognizable", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept));

        share(Datalogs.write(RuntimeEnvironment.getApplication().getFilesDir(), "run.tbd", 30, 0));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept));
    }

    @Test
    public void failedCopyIsReportedNotClaimedSaved() throws Exception {
        File sent = Datalogs.write(RuntimeEnvironment.getApplication().getFilesDir(), "run.tbd", 30, 0);
        share(sent);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt128)).setText("18/12");   // no folder "18"
        Screens.confirm();
        // String.valueOf turns a missing toast into the text "null", so startsWith does not throw
        // while waiting; only the prefix of the error message is matched.
        AppHost.waitFor("the failed copy", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Datalog file error"));
        // A failed copy still leads on to the terms dialog rather than stopping the flow.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept));
    }
}
