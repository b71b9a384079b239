/*
 * Robolectric tests that drive the ECU modes page against a TuneBossUnit simulation, reached from
 * a main screen already connected to that unit. Each test goes through open or sets unit itself,
 * so the @After hook has a unit to power off. Helpers clear statView before an action and then
 * poll for a completion message, so a message left from an earlier read cannot satisfy the wait.
 * Mode widgets are found by resource name, and saved modes are checked in the page's session
 * strings, in BtApp's mode objects and in the serial-numbered .tmo file.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevex.tuneboss.speedboss.host.AppHost;
import com.calmevex.tuneboss.speedboss.host.ModeServer;
import com.calmevex.tuneboss.speedboss.host.TuneBossUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The ECU modes page against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EcuModeSelPageTest {
    private TuneBossUnit unit;
    private ActivityController<EcuModeSelPage> controller;
    private EcuModeSelPage page;

    /**
     * Runs after every test; unit must already be set, which open and the lost-link test do, or
     * this throws NullPointerException.
     */
    @After
    public void powerOff() {
        unit.powerOff();
    }

    /** From the connected main screen to the page, its tables read. */
    private void open(TuneBossUnit tuneBossUnit) throws Exception {
        unit = tuneBossUnit;
        unit.powerOn();
        MainActivity main = Screens.connectedMain(unit);
        main.findViewById(R.id.ecuModesBtn).performClick();
        Intent intent = AppHost.nextIntent(main);
        // The main screen hands its connection status to the page as an intent extra.
        assertEquals("Connected to " + unit.serialNumber, intent.getStringExtra("actionBarStatus"));
        controller = Robolectric.buildActivity(EcuModeSelPage.class, intent).setup();
        page = controller.get();
        waitForRead();
    }

    private void waitForRead() throws InterruptedException {
        AppHost.waitFor("the page's read", () -> text(R.id.statView).equals("Mode Checking Complete"));
    }

    /** Leaves the page and comes back, which checks the lock and reads again. */
    private void reenter() throws InterruptedException {
        // Pausing and resuming the same activity reruns its lock check and table read; clearing
        // statView in between makes waitForRead wait for the fresh read.
        controller.pause();
        ((TextView) page.findViewById(R.id.statView)).setText("");
        controller.resume();
        waitForRead();
    }

    /** Confirms a factory reset and waits for the page to read the unit again. */
    private void factoryReset() throws InterruptedException {
        ((TextView) page.findViewById(R.id.statView)).setText("");
        page.findViewById(R.id.factoryResetBtn).performClick();
        Screens.confirm();
        waitForRead();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private View modeView(int mode, String kind) {
        // Resolves the id by name at run time, e.g. mode 2 with kind "UseBtn" looks up
        // mode2UseBtn; getIdentifier gives 0 when no such name exists.
        return page.findViewById(page.getResources().getIdentifier("mode" + mode + kind, "id", page.getPackageName()));
    }

    private String status(int mode) {
        return ((TextView) modeView(mode, "Status")).getText().toString();
    }

    private void saveInto(int mode) {
        // A long press on a mode's status label saves the current tables into that mode once the
        // dialog is confirmed.
        modeView(mode, "Status").performLongClick();
        Screens.confirm();
    }

    private void use(int mode, boolean flash) throws InterruptedException {
        ((CheckBox) page.findViewById(R.id.flashCB)).setChecked(flash);
        ((TextView) page.findViewById(R.id.statView)).setText("");
        modeView(mode, "UseBtn").performClick();
        Screens.confirm();
        // the flash write's reply ends with the mode check, the write alone with its own message
        String done = flash ? "Mode Checking Complete" : "Mode Write To ECU Complete(NO FLASH WRITE)";
        AppHost.waitFor("the mode write", () -> text(R.id.statView).equals(done));
    }

    /**
     * Renders bytes as signed decimals each followed by a space, e.g. {1, -2} gives "1 -2 ", the
     * form the page's session strings are compared in.
     */
    private static String asText(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b).append(' ');
        }
        return sb.toString();
    }

    private File modeFile() {
        // The mode file is named after the unit's serial number inside TuneBossData/TB_Mode under
        // the app's Documents folder.
        return new File(page.getExternalFilesDir("Documents"), "TuneBossData/TB_Mode/" + unit.serialNumber + ".tmo");
    }

    @Test
    public void readsTheEnabledTablesAndSavesThemIntoAModeFile() throws Exception {
        open(new TuneBossUnit("TB21A0042", false, 3, false));
        assertEquals("TuneBoss TB21A0042", page.getTitle().toString());
        assertEquals(asText(unit.ram(BtApp.rpmLimitAddr, 4)), page.sessionData_rpmLimit);
        assertEquals(asText(unit.ram(BtApp.userFuelAddressData1, 228)), page.sessionData_fuelTable);
        assertEquals("", page.sessionData_vva);           // no VVA on this unit
        assertEquals("", page.sessionData_fuelTable2);    // one cylinder
        assertEquals("INACTIVE", status(1));
        assertFalse(modeView(1, "UseBtn").isEnabled());

        saveInto(1);
        assertEquals("ACTIVE", status(1));
        assertTrue(modeView(1, "UseBtn").isEnabled());
        assertTrue(modeFile().exists());

        // Seven fresh modes, indices 0 to 6, receive the file's contents, so loaded[1] lines up
        // with the mode just saved.
        BtApp.EcuMode[] loaded = new BtApp.EcuMode[7];
        for (int i = 0; i < 7; i++) {
            loaded[i] = new BtApp.EcuMode();
        }
        page.mBtApp.loadDefaultTmoFile(modeFile().getParent(), loaded, unit.serialNumber, null, page, 3);
        BtApp.EcuMode saved = page.mBtApp.ecuMode1;
        assertArrayEquals(saved.modeData, loaded[1].modeData);
        assertArrayEquals(saved.getStepsToProcess(), loaded[1].getStepsToProcess());
        // Mode 1 carries stage 3 after saving, while mode 2, never saved, stays at 0.
        assertEquals(3, loaded[1].getModeStage());
        assertEquals(0, loaded[2].getModeStage());
        assertTrue(loaded[1].checkSessionData(saved.modeData, saved.getStepsToProcess(), 1));
    }

    @Test
    public void usingAModeWritesItToTheUnitAndOnlyFlashesWhenAsked() throws Exception {
        open(new TuneBossUnit("TB21A0042", false, 3, false));
        byte[] factoryLimit = unit.ram(BtApp.rpmLimitAddr, 4);
        saveInto(0);   // Road mode keeps its own rpm limit
        // Saving into a mode does not make it ACTIVE; only using it does.
        assertEquals("INACTIVE", status(0));

        use(0, false);
        // Without flash only RAM changes, so flash still holds the factory bytes captured above.
        assertArrayEquals(new byte[]{122, 121, 70, 69}, unit.ram(BtApp.rpmLimitAddr, 4));
        assertArrayEquals(factoryLimit, unit.flash(BtApp.rpmLimitAddr, 4));
        assertEquals("ACTIVE", status(0));

        // With flash the same rpm limit bytes reach flash as well.
        use(0, true);
        assertArrayEquals(new byte[]{122, 121, 70, 69}, unit.flash(BtApp.rpmLimitAddr, 4));

        // Factory reset restores the rpm limit in RAM and in the session string, and mode 0 falls
        // back to INACTIVE.
        factoryReset();
        assertArrayEquals(factoryLimit, unit.ram(BtApp.rpmLimitAddr, 4));
        assertEquals(asText(factoryLimit), page.sessionData_rpmLimit);
        assertEquals("INACTIVE", status(0));
    }

    @Test
    public void lockedTableReadsResetsAndWritesBackEqual() throws Exception {
        open(new TuneBossUnit("TB21A0042", false, 3, false));
        saveInto(1);   // a mode with the unlocked user tables
        byte[] userFuel = unit.ram(BtApp.userFuelAddressData1, 228);

        // Segment 0 is captured right after locking so the write-back below can be compared byte
        // for byte.
        unit.lockWithOwnTable();
        byte[] lockedSegment = unit.lockedSegment(0);
        reenter();
        assertEquals(View.VISIBLE, page.findViewById(R.id.isLockedTv).getVisibility());
        // On this one-cylinder unit the locked table string begins with "1___" ahead of its
        // space-separated values.
        assertTrue(page.sessionData_encryptedFuelSparkTable1cyl.startsWith("1___160 161 "));
        saveInto(2);
        assertTrue(page.mBtApp.ecuMode2.isModeHasEncryptedTable());
        assertEquals("ACTIVE", status(2));

        use(1, false);   // resets the tuner lock first
        assertFalse(unit.isLocked());
        assertEquals(View.GONE, page.findViewById(R.id.isLockedTv).getVisibility());
        assertArrayEquals(userFuel, unit.ram(BtApp.userFuelAddressData1, 228));

        use(2, false);   // writes the locked table back
        assertTrue(unit.isLocked());
        // The written-back segment must equal the one captured before the lock was reset.
        assertArrayEquals(lockedSegment, unit.lockedSegment(0));

        reenter();
        assertEquals("ACTIVE", status(2));
        // The one-cylinder locked table is stored as feature 32 of the mode; the two-cylinder test
        // reads it from feature 33.
        assertEquals(page.mBtApp.ecuMode2.getFeatureValueOfMode(32), page.sessionData_encryptedFuelSparkTable1cyl);
    }

    @Test
    public void aModeFileWithADamagedLockedTableIsNotWritten() throws Exception {
        TuneBossUnit locked = new TuneBossUnit("TB21A0042", false, 3, false);
        locked.lockWithOwnTable();
        open(locked);
        saveInto(2);
        // the stored table's second segment pair loses its checksum
        String table = page.mBtApp.ecuMode2.getFeatureValueOfMode(32);
        String[] parts = table.split("___");
        // Cuts parts[2] at its last "__", dropping the trailing field; joining with "___" rebuilds
        // the table text with only that field missing.
        parts[2] = parts[2].substring(0, parts[2].lastIndexOf("__"));
        String file = new String(Files.readAllBytes(modeFile().toPath()), StandardCharsets.UTF_8);
        // Every occurrence of the stored table in the file is replaced, then the file is reloaded
        // through the load button before use.
        Files.write(modeFile().toPath(), file.replace(table, String.join("___", parts)).getBytes(StandardCharsets.UTF_8));
        page.findViewById(R.id.loadModeBtn).performClick();
        pickFile(unit.serialNumber + ".tmo");

        modeView(2, "UseBtn").performClick();
        Screens.confirm();
        AppHost.waitFor("the refused write", () -> text(R.id.statView).equals("Writing process failed. Please try again"));
        // A refused write must clear writingModeDataFlag and leave the use button enabled, so the
        // user can try again.
        assertFalse(page.writingModeDataFlag);
        assertTrue(modeView(2, "UseBtn").isEnabled());
    }

    @Test
    public void lostLinkLeadsBackToTheStartAlsoWithoutAStatusExtra() throws Exception {
        unit = new TuneBossUnit("TB21A0042", false, 3, false);
        unit.powerOn();
        Screens.connectedMain(unit);
        // Built without an intent, so the page gets no actionBarStatus extra.
        controller = Robolectric.buildActivity(EcuModeSelPage.class).setup();
        page = controller.get();
        waitForRead();
        // The guide shown on entry is remembered so the wait can tell when a newer dialog, the
        // lost-link one, appears.
        Dialog guide = ShadowDialog.getLatestDialog();

        unit.powerOff();
        AppHost.waitFor("the lost link dialog", () -> ShadowDialog.getLatestDialog() != guide);
        Screens.confirm();
        // Confirming the lost-link dialog sends the user back to the splash screen.
        assertEquals(SplashScreenActivity.class.getName(), AppHost.nextIntent(page).getComponent().getClassName());
    }

    @Test
    public void twoCylinderLockedTableRoundTrips() throws Exception {
        TuneBossUnit twoCylinder = new TuneBossUnit("TB21B0007", true, 3, true);
        twoCylinder.lockWithOwnTable();
        open(twoCylinder);
        assertTrue(page.sessionData_encryptedFuelSparkTable2cyl.startsWith("2___"));
        assertEquals("", page.sessionData_encryptedFuelSparkTable1cyl);
        // This unit's constructor flags give it VVA, so the VVA rpm limit is read into the session
        // string.
        assertEquals(asText(unit.ram(BtApp.vvaRpmLimitAddr, 4)), page.sessionData_vva);
        saveInto(3);
        String lockedTable = page.mBtApp.ecuMode3.getFeatureValueOfMode(33);

        // Factory reset clears the lock, so the later use of mode 3 is what locks the unit again.
        factoryReset();
        assertFalse(unit.isLocked());
        use(3, false);
        assertTrue(unit.isLocked());
        reenter();
        assertEquals(lockedTable, page.sessionData_encryptedFuelSparkTable2cyl);
        assertEquals("ACTIVE", status(3));
    }

    @Test
    public void guideSkipBoxAndModeDetails() throws Exception {
        open(new TuneBossUnit("TB21A0042", false, 3, false));
        Dialog guide = ShadowDialog.getLatestDialog();
        ((CheckBox) guide.findViewById(R.id.cbSkipRpmAdjustGuide)).setChecked(true);
        Screens.confirm();
        reenter();
        // With the skip box ticked, re-entering shows no new dialog, so the latest dialog is still
        // the same guide instance.
        assertSame(guide, ShadowDialog.getLatestDialog());

        saveInto(1);
        modeView(1, "ViewBtn").performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        String settings = ((TextView) details.findViewById(R.id.mainTextViewConfig)).getText().toString();
        // The details dialog lists the mode's settings, including the rpm limit in the same text
        // form as the session string.
        assertTrue(settings.contains("RpmLimit: " + page.sessionData_rpmLimit));
    }

    private void pickFile(String name) {
        // Idles so the file list dialog is shown and filled; each list item is a map whose
        // "filename" entry is compared with name.
        AppHost.idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("filename"))) {
                shadowOf(list).performItemClick(i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void loadShareAndDeleteModeFiles() throws Exception {
        open(new TuneBossUnit("TB21A0042", false, 3, false));
        saveInto(3);
        File spare = new File(modeFile().getParent(), "spare.tmo");
        // The copy holds only the mode 3 save; saving mode 4 afterwards changes the
        // serial-numbered file but not spare.tmo, which lets the load be told apart.
        Files.copy(modeFile().toPath(), spare.toPath());
        saveInto(4);
        assertEquals("ACTIVE", status(4));

        page.findViewById(R.id.loadModeBtn).performClick();
        pickFile("spare.tmo");
        // activeTmoFile holds the loaded file's name without its .tmo extension.
        assertEquals("spare", page.mBtApp.activeTmoFile);
        assertEquals("ACTIVE", status(3));
        assertEquals("INACTIVE", status(4));

        page.findViewById(R.id.shareModeBtn).performClick();
        Intent chooser = AppHost.nextIntent(page);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes out through the app's content provider authority, not as a plain
        // file path.
        assertEquals("com.calmevex.tuneboss.manager.pro.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith(unit.serialNumber + ".tmo"));

        // A long press on the guide button opens the file list for deleting; the picked file is
        // deleted once confirmed.
        page.findViewById(R.id.openRpmAdjustGuide).performLongClick();
        pickFile("spare.tmo");
        Screens.confirm();
        assertFalse(spare.exists());
        assertTrue(modeFile().exists());
        assertEquals("File successfully deleted", text(R.id.statView));
    }

    @Test
    public void uploadedModeFileDownloadsBackAndReloads() throws Exception {
        // The server is started before the page and stopped in finally, so a failed assertion does
        // not leave it running.
        ModeServer server = new ModeServer(BtApp.url_upload_modefile).start();
        try {
            open(new TuneBossUnit("TB21A0042", false, 3, false));
            saveInto(1);
            byte[] uploaded = Files.readAllBytes(modeFile().toPath());
            page.findViewById(R.id.uploadModeBtn).performClick();
            Screens.confirm();
            AppHost.waitFor("the upload", () -> text(R.id.statView).equals("Upload Mode File Successful"));
            assertArrayEquals(uploaded, server.storedFile(unit.serialNumber));

            saveInto(2);
            // Saving mode 2 sets its stage to 3; the downloaded file, saved before mode 2 was,
            // reloads it back to 0, which marks that the reload finished.
            assertEquals(3, page.mBtApp.ecuMode2.getModeStage());
            page.findViewById(R.id.downloadModeBtn).performClick();
            Screens.confirm();
            AppHost.waitFor("the download and reload", () -> page.mBtApp.ecuMode2.getModeStage() == 0);
            assertArrayEquals(uploaded, Files.readAllBytes(modeFile().toPath()));
            assertEquals("ACTIVE", status(1));
            assertEquals("INACTIVE", status(2));
        } finally {
            server.stop();
        }
    }
}
