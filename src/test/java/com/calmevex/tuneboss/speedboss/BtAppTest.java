/*
 * Robolectric tests of BtApp's two file readers, run against the application object itself. One
 * test loads a mode file that does not exist and checks that the modes are cleared and the status
 * text reports it. The other loads a generated datalog with two malformed lines appended, and then
 * a missing file.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** BtApp's readers: the mode file and the datalog file, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class BtAppTest {
    private final BtApp app = (BtApp) RuntimeEnvironment.getApplication();

    @Test
    public void missingModeFileLeavesSevenEmptyModes() {
        // Seeds mode 2 with a stage and a feature value, so the assertions below show the loader
        // reset them and are not just seeing defaults.
        app.ecuMode2.setModeStage(3);
        app.ecuMode2.setFeatureValueOfMode2(2, "1 2 3 4 ");
        BtApp.EcuMode[] modes = {app.ecuMode0, app.ecuMode1, app.ecuMode2, app.ecuMode3, app.ecuMode4, app.ecuMode5, app.ecuMode6};
        TextView status = new TextView(app);
        // No file named TB00 is written into the files folder, so this takes the missing-file
        // path.
        app.loadDefaultTmoFile(app.getFilesDir().getPath(), modes, "TB00", status, app, 3);
        assertEquals("TB00", app.activeTmoFile);
        assertEquals(0, app.ecuMode2.getModeStage());
        assertEquals("", app.ecuMode2.getFeatureValueOfMode(2));
        assertEquals("No mode file TB00 found", status.getText().toString());
    }

    @Test
    public void datalogReaderSkipsBadLinesAndKeepsEveryLine() throws Exception {
        File file = Datalogs.write(app.getFilesDir(), "bad.tbd", 5, 0);
        // Appends a line with only four fields and a line whose first field is not a number.
        Files.write(file.toPath(), "1000,12.1,80,5\nabc,1,2,3,4,5,6,7,8,9,10,11,12\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        assertTrue(app.loadDatalogFile(file.getPath(), false));
        // Only the five generated samples become data, yet the raw line copy keeps every line, the
        // two bad ones included: 3 + 5 + 2 = 10.
        assertEquals(5, app.rpmValDvc.size());
        assertEquals(3 + 5 + 2, app.currentDatalogReadCopy.size());
        assertEquals(100, app.datalogGranularityDvc);
        assertEquals(Arrays.asList(2, 0, 0, 0, 0), app.throttleStateValDvc);
        assertEquals((Integer) Datalogs.rpm(3), app.rpmValMax);
        assertEquals((Integer) Datalogs.rpm(0), app.rpmValMin);

        // A missing file returns false and leaves the earlier datalog's lists as they were, still
        // 5 samples.
        assertFalse(app.loadDatalogFile(new File(app.getFilesDir(), "none.tbd").getPath(), false));
        assertEquals(5, app.rpmValDvc.size());
    }
}
