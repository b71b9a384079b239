/*
 * Feeds hand-built info blocks into MainActivity.saveUserInfo and checks the fields and static
 * settings it leaves in the activity's BtApp and in mSettings. Each block comes from info(), so
 * only the bytes a test sets differ from zero. The memory scheme test makes four calls in a row on
 * the same activity and depends on that order, since its last call checks that earlier state
 * survives. The main screen is obtained through Screens.main after Screens.grantAll, before each
 * test.
 */
package com.calmevex.tuneboss.speedboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The info block rules of BaseCompatActivity.saveUserInfo: memory scheme, long blocks, cylinders. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    private MainActivity main;

    @Before
    public void mainScreen() throws Exception {
        Screens.grantAll();
        main = Screens.main();
    }

    /**
     * Puts the firmware at index 56 and the info version in the last byte. A new Byte[] holds
     * nulls, so Arrays.fill zeroes it first. Values above 127, such as 0xF5, wrap to negative
     * bytes through the cast.
     */
    private static Byte[] info(int length, int firmware, int infoVersion) {
        Byte[] info = new Byte[length];
        Arrays.fill(info, (byte) 0);
        info[56] = (byte) firmware;
        info[length - 1] = (byte) infoVersion;
        return info;
    }

    @Test
    public void infoVersionAndFirmwareChooseTheMemoryScheme() {
        main.saveUserInfo(info(85, 0, 0xF5));
        assertEquals(BtApp.GEN1, main.mBtApp.MEMTYPE);
        assertEquals(BtApp.APP_MEMRD_SEQ, BtApp.READTYPE2D_USER);
        assertEquals(BtApp.APP_MEMWR_SEQ, BtApp.WRITETYPE1D);
        assertEquals(0x2000, BtApp.subTable1FuelAddr);

        main.saveUserInfo(info(85, 140, 1));
        assertEquals(BtApp.GEN2, main.mBtApp.MEMTYPE);
        assertEquals(BtApp.APP_MEMRD_2D, BtApp.READTYPE2D_USER);   // no separate user table
        assertEquals(BtApp.APP_MEMWR_2D, BtApp.WRITETYPE2D_USER);

        main.saveUserInfo(info(85, 160, 2));
        assertEquals(BtApp.GEN3, main.mBtApp.MEMTYPE);
        assertEquals(BtApp.APP_MEMRD_2D_USER, BtApp.READTYPE2D_USER);
        // The user fuel address is checked as a base plus an offset: 0x6000 + 0x1C00 = 0x7C00.
        assertEquals(0x6000 + 0x1C00, BtApp.userFuelAddressData1);

        // Above, firmware 140 matched only with info version 1, and version 2 only with firmware
        // 160, so this pair matches neither.
        main.saveUserInfo(info(85, 140, 2));   // no known scheme: the last one stays
        assertEquals(BtApp.GEN3, main.mBtApp.MEMTYPE);
        assertEquals(BtApp.APP_MEMRD_2D_USER, BtApp.READTYPE2D_USER);
    }

    @Test
    public void shortBlocksKeepTheExtendedFieldsAndModelsMarkTwoCylinders() {
        Byte[] full = info(85, 160, 2);
        full[66] = 6;
        // Bytes 76 and 77 hold TableLockCount low byte first: 0x10 + 0x27 × 256 = 0x2710 = 10000.
        full[76] = 0x10;
        full[77] = 0x27;
        main.saveUserInfo(full);
        assertEquals(6, main.mBtApp.FW2_SubVersion);
        assertEquals(10000, main.mBtApp.TableLockCount);

        // At 64 bytes, the block ends before indices 66 and 76, so the sub-version and lock count
        // from the previous call must stay. Bytes 58 and 59 still decide the two-cylinder flag
        // checked below.
        Byte[] shortBlock = info(64, 160, 2);
        shortBlock[58] = 0x01;
        shortBlock[59] = 0x0B;
        main.saveUserInfo(shortBlock);
        assertEquals(6, main.mBtApp.FW2_SubVersion);
        assertEquals(10000, main.mBtApp.TableLockCount);
        assertTrue(main.mBtApp.isTwoCylinder);
        // The kept sub-version is also the value stored in mSettings.
        assertEquals(6, main.mSettings.getInt("SP_FW2_SubVersion", 0));
    }

    @Test
    public void stageThreeBitsLeaveTheLogImmoFlagClear() {
        Byte[] stage3 = info(85, 160, 2);
        stage3[62] = 0x01;
        main.saveUserInfo(stage3);
        assertEquals(1, main.mBtApp.Upgrade_Stage3);
        assertEquals(0, main.mBtApp.Upgrade_Log_Immo);
        // The default of -1 tells a stored 0 apart from a key never written, so this proves the
        // flag was saved as 0.
        assertEquals(0, main.mSettings.getInt("SP_Upgrade_Log_Immo", -1));
    }
}
