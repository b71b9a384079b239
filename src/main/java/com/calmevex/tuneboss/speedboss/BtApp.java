/*
 * Shared application state and the link to the TuneBoss unit. Requests go out through sendFrame as
 * a four-byte header plus optional data, and the link thread in BluetoothService reads each reply
 * and hands it to onReply. onReply broadcasts every reply as a hex string inside a four-entry
 * STATUS array, and route picks the receiving screen. Locked-table reads and writes run as a
 * sequence: onReply sends the next segment request only after the previous one is acknowledged.
 * The same object parses the mode file into the seven EcuMode objects and a .tbd datalog into the
 * public sample lists and Max/Min fields that other screens read. mBluetoothService is only
 * created by establishBluetoothService, so that method must run before connect or any send.
 */
package com.calmevex.tuneboss.speedboss;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Application object shared by every screen: the TuneBoss unit's info and memory scheme, the
 * Bluetooth link and unit protocol, the seven ECU modes of the mode file, and the datalog lists.
 */
public class BtApp extends Application {
    private static final String TAG = "BtApp";

    /**
     * Actions for the STATUS broadcasts. Receivers filter on one of these, and every broadcast
     * here is limited to this package with setPackage.
     */
    public static final String ECUMODESELPAGE_ACTION = "ECUMODESELPAGE_ACTIVITY_ACTION";
    public static final String MAINACTIVITY_ACTION = "MAINACTIVITY_ACTION";
    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //Unit info block, filled by BaseCompatActivity.saveUserInfo
    public byte[] usernameByteArray = new byte[16];
    public String username = "";
    public int UIflashWriteCount, UIswitchToggleCount;
    public int[] UIprogrammingDate = new int[4];
    public int[] UIfirstUseDate = new int[4];
    public int[] UIfirstFlashDate = new int[4];
    public int[] UIuniqueID = new int[16];
    public String progDate, firstUseDate, firstFlashDate, uniqueId, uniqueId4;
    public int FW_Version, HW_Version, Bike_Manufacturer, Bike_Model;
    public int Upgrade_RPM_Max, Upgrade_Shift_Auto, Upgrade_Stage2, Upgrade_Stage3, Upgrade_Log_Immo, Upgrade_Future12;
    public int App_Info_Version, upgradedECU;
    public int Upgrade_Future2, FW2_Version, FW2_SubVersion, Table_Version, HW_Component_Version;
    public int Diagnostics0_Version, Diagnostics1_Version, Padding_2;
    public int Reg1_Reg2, Rsvd2, Rsvd3, Rsvd4, TableLockCount;
    public boolean isTwoCylinder = false;

    public String serialNumber = "";
    /**
     * Set to the name passed to loadDefaultTmoFile before the file is read, so it changes even
     * when loading fails.
     */
    public String activeTmoFile = "";
    public String screenTitle = "";
    public String logFile;
    public CountDownTimer countDownTimer;

    //Memory scheme: command codes [command][address low][address high][length - 1][data]
    public static final int GEN1 = 1, GEN2 = 2, GEN3 = 3;
    /**
     * Read commands are 0x1X and write commands 0x2X, with the same low nibble for the same table
     * kind; for example a 1D read is 0x11 and a 1D write is 0x21.
     */
    public static final byte APP_MEMRD_SEQ = 0x10, APP_MEMRD_1D = 0x11, APP_MEMRD_2D = 0x12,
            APP_MEMRD_2D_USER = 0x13, APP_MEMRD_SUBT = 0x14, APP_MEMRD_MISC = 0x15;
    public static final byte APP_MEMWR_SEQ = 0x20, APP_MEMWR_1D = 0x21, APP_MEMWR_2D = 0x22,
            APP_MEMWR_2D_USER = 0x23, APP_MEMWR_SUBT = 0x24, APP_MEMWR_MISC = 0x25;
    /**
     * These commands carry no address or data; the senders below pass address 0 and length 0.
     */
    public static final byte APP_INFO = 0x30, APP_FLASH_WRITE = 0x31, APP_TUNER_RESET = 0x32, APP_FACTORY_RESET = 0x33;
    // tuner-locked table segments: data (key + encrypted data + segment length) and checksum
    public static final byte APP_LOCKED_RD = 0x34, APP_LOCKED_RD_CHK = 0x35, APP_LOCKED_WR = 0x36, APP_LOCKED_WR_CHK = 0x37;
    /**
     * Compared with byte 0 of a reply. onReply ends a running sequence when that byte is anything
     * else.
     */
    public static final int REPLY_OK = 81, REPLY_TUNER_LOCKED = 87;
    /**
     * A locked data-segment reply starts with a 16-byte key and ends with a 2-byte segment length;
     * buildLockedTableString takes the encrypted bytes from between them.
     */
    static final int LOCKED_KEY_LEN = 16, LOCKED_SEGLEN_LEN = 2;

    /**
     * onCreate passes this to updateReferenceAddress, so the table addresses start at 3 * 0x2000 =
     * 0x6000.
     */
    public int MEMTYPE = GEN3;
    public static byte READTYPE1D = APP_MEMRD_1D, READTYPE2D = APP_MEMRD_2D, READTYPE2D_USER = APP_MEMRD_2D_USER,
            READTYPESUBT = APP_MEMRD_SUBT, READTYPEMISC = APP_MEMRD_MISC;
    public static byte WRITETYPE1D = APP_MEMWR_1D, WRITETYPE2D = APP_MEMWR_2D, WRITETYPE2D_USER = APP_MEMWR_2D_USER,
            WRITETYPESUBT = APP_MEMWR_SUBT, WRITETYPEMISC = APP_MEMWR_MISC;

    /**
     * Static and filled only by updateReferenceAddress, so they stay 0 until onCreate runs, and a
     * later call changes them for every screen at once.
     */
    public static int subTable1FuelAddr, subTable1SparkAddr, rpmLimitAddr, rpmLimitAdvConfigAddr, rpmQsAddr,
            rpmQsSmoothShiftAddr, launchBossSetAddr, shiftRpmAddr, stayTunedAddr, stayTunedAddrEtemp,
            stayTunedAddrRpmLimit, stayTunedAdjLimitAddr, o2tableStartAddr, fuelTempTableStartAddr,
            sparkTempTableStartAddr, tpsConfigTableStartAddr, tpsConfigTableStartAddrS, speedFuelTableStartAddr,
            speedSparkTableStartAddr, radModeSelAddr, radNormModeValAddr, vvaRpmLimitAddr, inj2modeselAddr,
            radPwmMode1DAddr, auxiInfoAddr, nosFuelTableStartAddr, nosSparkTableStartAddr, userAfrAddressData1,
            userFuelAddressData1, userSparkAddressData1, userFuelAddressData1x2, userSparkAddressData1x2;

    //Replies go to the page that asked: 55 is EcuModeSelPage, DEFAULT the main screen
    public static final int DEFAULT = 0;
    /**
     * Read on the link thread when routing replies and written elsewhere, so it is volatile; route
     * sends a reply to the mode page only when this equals 55.
     */
    public static volatile int currentRequesterPage = DEFAULT;
    /**
     * Set by the pause and resume callbacks below; route and sendConnectionStatus address the mode
     * page only while this is true.
     */
    private volatile boolean ecuModeSelPageVisible = false;
    /**
     * Filled by onReply when a locked read sequence finishes, just before the completion
     * broadcast.
     */
    public static String allTableDataString = "";
    public static String url_upload_modefile;

    /**
     * loadDefaultTmoFile fills these when they are passed in this order; MainActivity passes
     * ecuMode0 to ecuMode6.
     */
    public EcuMode ecuMode0 = new EcuMode(), ecuMode1 = new EcuMode(), ecuMode2 = new EcuMode(), ecuMode3 = new EcuMode(),
            ecuMode4 = new EcuMode(), ecuMode5 = new EcuMode(), ecuMode6 = new EcuMode();

    //Datalog samples; the *Dvc2 lists hold the second file of a comparison
    public List<Integer> rpmValDvc = new ArrayList<>(), etempValDvc = new ArrayList<>(), tpsValDvc = new ArrayList<>(),
            mspeedValDvc = new ArrayList<>(), iatValDvc = new ArrayList<>(), gearValDvc = new ArrayList<>(),
            throttleStateValDvc = new ArrayList<>();
    public List<Float> vbatValDvc = new ArrayList<>(), afrValDvc = new ArrayList<>(), leanValDvc = new ArrayList<>(),
            speedValDvc = new ArrayList<>(), latValDvc = new ArrayList<>(), longValDvc = new ArrayList<>();
    public List<Integer> rpmValDvc2 = new ArrayList<>(), etempValDvc2 = new ArrayList<>(), tpsValDvc2 = new ArrayList<>(),
            mspeedValDvc2 = new ArrayList<>(), iatValDvc2 = new ArrayList<>(), gearValDvc2 = new ArrayList<>();
    public List<Float> vbatValDvc2 = new ArrayList<>(), afrValDvc2 = new ArrayList<>(), leanValDvc2 = new ArrayList<>(),
            speedValDvc2 = new ArrayList<>(), latValDvc2 = new ArrayList<>(), longValDvc2 = new ArrayList<>();
    /**
     * Set by loadDatalogFile through bound; a field is 0 when its lists are empty.
     */
    public Integer rpmValMax = 0, rpmValMin = 0, etempValMax = 0, etempValMin = 0, tpsValMax = 0, tpsValMin = 0,
            mspeedValMax = 0, mspeedValMin = 0, iatValMax = 0, iatValMin = 0, gearValMax = 0, gearValMin = 0;
    public Float vbatValMax = 0f, vbatValMin = 0f, afrValMax = 0f, afrValMin = 0f, leanValMax = 0f, leanValMin = 0f,
            speedValMax = 0f, speedValMin = 0f, latValMax = 0f, latValMin = 0f, longValMax = 0f, longValMin = 0f,
            latValMax2 = 0f, latValMin2 = 0f, longValMax2 = 0f, longValMin2 = 0f;
    /**
     * Taken from the "Granularity=" header line of the first file only; a second comparison file
     * does not change it.
     */
    public int datalogGranularityDvc;
    public List<Integer> lapCrossingPointIndex = new ArrayList<>();
    public Double[] crossPointsLine;
    /**
     * The raw lines of the first file, header lines included and each with its newline.
     */
    public List<byte[]> currentDatalogReadCopy = new ArrayList<>();
    public String currentDatalogReadPath = "", selectedDatalogFileName1 = "", selectedDatalogFileName2 = "";

    /**
     * Null until establishBluetoothService runs.
     */
    private BluetoothService mBluetoothService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Resources are read here in onCreate, where the application context is ready.
        url_upload_modefile = getString(R.string.url_upload_modefile);
        updateReferenceAddress(MEMTYPE);
    }

    /**
     * Table addresses of the memory generation. Each generation keeps its tables in its own
     * 0x2000 block, one 0x100 slot per table.
     */
    public void updateReferenceAddress(int memType) {
        // Each of the 32 tables gets a 0x100 slot, so the tables fill the 0x2000 block exactly.
        // GEN1 gives subTable1FuelAddr 0x2000 through userSparkAddressData1x2 0x3F00, and GEN3
        // gives 0x6000 through 0x7F00.
        int b = memType * 0x2000;
        subTable1FuelAddr = b; subTable1SparkAddr = b + 0x100; rpmLimitAddr = b + 0x200;
        rpmLimitAdvConfigAddr = b + 0x300; rpmQsAddr = b + 0x400; rpmQsSmoothShiftAddr = b + 0x500;
        launchBossSetAddr = b + 0x600; shiftRpmAddr = b + 0x700; stayTunedAddr = b + 0x800;
        stayTunedAddrEtemp = b + 0x900; stayTunedAddrRpmLimit = b + 0xA00; stayTunedAdjLimitAddr = b + 0xB00;
        o2tableStartAddr = b + 0xC00; fuelTempTableStartAddr = b + 0xD00; sparkTempTableStartAddr = b + 0xE00;
        tpsConfigTableStartAddr = b + 0xF00; tpsConfigTableStartAddrS = b + 0x1000; speedFuelTableStartAddr = b + 0x1100;
        speedSparkTableStartAddr = b + 0x1200; radModeSelAddr = b + 0x1300; radNormModeValAddr = b + 0x1400;
        vvaRpmLimitAddr = b + 0x1500; inj2modeselAddr = b + 0x1600; radPwmMode1DAddr = b + 0x1700;
        auxiInfoAddr = b + 0x1800; nosFuelTableStartAddr = b + 0x1900; nosSparkTableStartAddr = b + 0x1A00;
        userAfrAddressData1 = b + 0x1B00; userFuelAddressData1 = b + 0x1C00; userSparkAddressData1 = b + 0x1D00;
        userFuelAddressData1x2 = b + 0x1E00; userSparkAddressData1x2 = b + 0x1F00;
    }

    //---------------- Bluetooth link and unit protocol ----------------

    public void establishBluetoothService() {
        // Created once; later calls keep the existing service and its link.
        if (mBluetoothService == null) {
            mBluetoothService = new BluetoothService();
        }
    }

    public void connectBluetoothService(BluetoothDevice device, boolean secure) {
        // connect first closes any earlier socket, so this call replaces the current link.
        mBluetoothService.connect(device, secure);
    }

    public void ecuModeSelPageActivityPaused() {
        ecuModeSelPageVisible = false;
    }

    public void ecuModeSelPageActivityResumed() {
        ecuModeSelPageVisible = true;
    }

    /**
     * The length byte is sent unchanged. By the memory scheme it is the byte count minus one, as
     * the write path of sendSequenceStep computes.
     */
    public void sendReadTable(byte readType, int address, byte length) {
        sendFrame(readType, address, length, null);
    }

    /**
     * The write type comes last here but first in the frame.
     */
    public void sendWriteTable(int address, byte length, Byte[] data, byte writeType) {
        sendFrame(writeType, address, length, data);
    }

    public void sendFlashWrite() {
        sendFrame(APP_FLASH_WRITE, 0, (byte) 0, null);
    }

    public void startResetTunerLock() {
        sendFrame(APP_TUNER_RESET, 0, (byte) 0, null);
    }

    public void sendFactoryReset() {
        sendFrame(APP_FACTORY_RESET, 0, (byte) 0, null);
    }

    //Locked table: one request per segment, the next one sent when the previous is acknowledged
    private List<byte[]> seqAddr;
    private List<Byte> seqLength;
    private List<Byte[]> seqData;
    private final List<byte[]> seqReplies = new ArrayList<>();
    private int seqIndex;

    /**
     * Synchronized on this object, as onReply is, so a reply cannot interleave with setting up a
     * new sequence.
     */
    public synchronized void startTableReadSeqTstTunerLocked(List<byte[]> addr, List<Byte> length) {
        startSequence(addr, length, null);
    }

    /**
     * data needs one entry per address. For writes each length byte comes from the entry's data
     * length, so the length list is not read.
     */
    public synchronized void startTableWriteSeqTstTunerLocked(List<byte[]> addr, List<Byte> length, List<Byte[]> data) {
        startSequence(addr, length, data);
    }

    /**
     * Overwrites the state of any running sequence, so only the newest one continues. addr must
     * hold at least one entry, because the first request is sent at once.
     */
    private void startSequence(List<byte[]> addr, List<Byte> length, List<Byte[]> data) {
        seqAddr = addr;
        seqLength = length;
        seqData = data;
        seqReplies.clear();
        seqIndex = 0;
        sendSequenceStep();
    }

    private void sendSequenceStep() {
        byte[] a = seqAddr.get(seqIndex);
        // Addresses come as two little-endian bytes; for example {0x00, 0x62} becomes 0x6200.
        int address = (a[0] & 0xFF) | (a[1] & 0xFF) << 8;
        // Steps alternate: even indices are data segments and odd indices their checksums.
        // buildLockedTableString reads the replies in the same pairs.
        boolean checksum = seqIndex % 2 == 1;
        if (seqData == null) {
            sendFrame(checksum ? APP_LOCKED_RD_CHK : APP_LOCKED_RD, address, seqLength.get(seqIndex), null);
        } else {
            Byte[] d = seqData.get(seqIndex);
            // The length field is the data count minus one; for example 20 data bytes send 19.
            sendFrame(checksum ? APP_LOCKED_WR_CHK : APP_LOCKED_WR, address, (byte) (d.length - 1), d);
        }
    }

    /**
     * Runs on the link thread for every complete reply. The reply is routed first, so screens see
     * each acknowledgement even during a sequence.
     */
    private synchronized void onReply(byte[] reply) {
        String[] status = {"0", "", "2", byteArrayToHexString(reply)};
        route(status);
        if (seqAddr == null) return;
        // Any status but OK abandons the sequence. No further request is sent, and the collected
        // replies wait until the next start clears them.
        if ((reply[0] & 0xFF) != REPLY_OK) {
            seqAddr = null;
            return;
        }
        // Keeps only the payload after the four-byte header whose bytes 2 and 3 gave the length.
        seqReplies.add(Arrays.copyOfRange(reply, 4, reply.length));
        if (++seqIndex < seqAddr.size()) {
            sendSequenceStep();
        } else {
            boolean read = seqData == null;
            // Cleared before the string is built, so a stray later reply cannot restart the
            // sequence.
            seqAddr = null;
            if (read) {
                allTableDataString = buildLockedTableString(seqReplies);
                // A made-up reply in the normal layout, with OK in byte 0, APP_LOCKED_RD in byte 1
                // and length 0, tells the requesting page that allTableDataString is ready. A
                // finished write sends nothing extra, because its last reply was already routed
                // above.
                route(new String[]{"0", "", "2", byteArrayToHexString(new byte[]{REPLY_OK, APP_LOCKED_RD, 0, 0})});
            }
        }
    }

    /**
     * "cyl___key__segment length__checksum___(one per segment pair)___encrypted data", the form
     * that EcuModeBase.setupUserDataFieldTstTunerLocked splits into the segments to write.
     */
    static String buildLockedTableString(List<byte[]> segments) {
        // The first field is the reply count divided by four; for example 8 replies give "2".
        StringBuilder sb = new StringBuilder(String.valueOf(segments.size() / 4));
        // Walks (data, checksum) pairs; an odd last reply without a partner is skipped.
        for (int p = 0; p + 1 < segments.size(); p += 2) {
            byte[] d = segments.get(p);
            // For a 20-byte data reply, bytes 0 to 15 are the key and bytes 18 and 19 the segment
            // length.
            sb.append("___").append(joinUnsigned(Arrays.copyOfRange(d, 0, LOCKED_KEY_LEN)))
                    .append("__").append(joinUnsigned(Arrays.copyOfRange(d, d.length - LOCKED_SEGLEN_LEN, d.length)))
                    .append("__").append(joinUnsigned(segments.get(p + 1)));
        }
        // The encrypted bytes are taken once, from the first data reply only. They run from byte
        // 16 up to the length field, so that reply needs at least 18 bytes.
        byte[] first = segments.get(0);
        sb.append("___").append(joinUnsigned(Arrays.copyOfRange(first, LOCKED_KEY_LEN, first.length - LOCKED_SEGLEN_LEN)));
        return sb.toString();
    }

    private static String joinUnsigned(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask gives 0 to 255, so byte -1 prints as "255"; a space separates every value
            // after the first.
            sb.append(sb.length() == 0 ? "" : " ").append(b & 0xFF);
        }
        return sb.toString();
    }

    private void sendFrame(byte command, int address, byte length, Byte[] data) {
        // The address is cut to 16 bits and stored little-endian, so 0x6200 becomes 0x00, 0x62.
        // The length byte is not checked against the data.
        byte[] frame = new byte[4 + (data == null ? 0 : data.length)];
        frame[0] = command;
        frame[1] = (byte) address;
        frame[2] = (byte) (address >> 8);
        frame[3] = length;
        for (int i = 4; i < frame.length; i++) {
            frame[i] = data[i - 4];
        }
        // Dropped with a log entry when no link is up.
        mBluetoothService.write(frame);
    }

    private void route(String[] status) {
        // Only one screen gets a reply: the mode page when it is both the requester and visible,
        // and otherwise the main screen.
        String action = (currentRequesterPage == 55 && ecuModeSelPageVisible) ? ECUMODESELPAGE_ACTION : MAINACTIVITY_ACTION;
        sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra("STATUS", status));
    }

    private void sendConnectionStatus(String state) {
        // Entry 0 "2" marks a connection change and entry 1 carries its state; entry 2 "0" tells
        // receivers there is no reply.
        String[] status = {"2", state, "0", ""};
        sendBroadcast(new Intent(MAINACTIVITY_ACTION).setPackage(getPackageName()).putExtra("STATUS", status));
        // Unlike route, connection changes always reach the main screen and also reach the mode
        // page whenever it is visible.
        if (ecuModeSelPageVisible) {
            sendBroadcast(new Intent(ECUMODESELPAGE_ACTION).setPackage(getPackageName()).putExtra("STATUS", status));
        }
    }

    /**
     * RFCOMM link to the unit. The thread that connects stays on as the reader, so the link is
     * up exactly as long as it runs; on connecting it asks the unit for its info block.
     */
    private class BluetoothService {
        /**
         * socket and out are guarded by this service's monitor, which write, stop and the
         * publishing block in run all share.
         */
        private BluetoothSocket socket;
        private OutputStream out;

        synchronized void connect(BluetoothDevice device, boolean secure) {
            // Closing the old socket makes the old reader's blocking read throw, so that thread
            // ends. The new connect then blocks on its own thread instead of the caller's.
            stop();
            new Thread(() -> run(device, secure), "BtApp-link").start();
        }

        private void run(BluetoothDevice device, boolean secure) {
            BluetoothSocket s = null;
            try {
                s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Published under the lock so that write can use out from any thread.
                synchronized (this) {
                    socket = s;
                    out = s.getOutputStream();
                }
                sendConnectionStatus("CONNECTED");
                // Goes through mBluetoothService, which is this object, now with out set.
                sendFrame(APP_INFO, 0, (byte) 0, null);
                byte[] header = new byte[4];
                while (true) {
                    in.readFully(header);
                    // The payload length is header[2] | header[3] << 8. For example the header
                    // {81, 0x30, 0x40, 0x00} gives 64 bytes and a 68-byte reply.
                    byte[] reply = Arrays.copyOf(header, 4 + ((header[2] & 0xFF) | (header[3] & 0xFF) << 8));
                    // readFully blocks until every byte arrives and throws EOFException if the
                    // stream ends first.
                    in.readFully(reply, 4, reply.length - 4);
                    onReply(reply);
                }
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "Bluetooth link down: " + e);
            }
            synchronized (this) {
                // Only the thread whose socket is still current clears the fields and reports
                // LOSTCONN. After stop, after a newer connect, or when s.connect failed before s
                // was published, socket differs from s and nothing is reported.
                if (socket != s) return;   //replaced by a newer connection
                socket = null;
                out = null;
            }
            sendConnectionStatus("LOSTCONN");
        }

        /**
         * Write failures are only logged; the reader thread is what notices a lost link.
         */
        synchronized void write(byte[] frame) {
            if (out == null) {
                Log.d(TAG, "Not connected, request dropped");
                return;
            }
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                Log.d(TAG, "Write failed: " + e);
            }
        }

        synchronized void stop() {
            if (socket != null) {
                try {
                    // Closing unblocks the reader's readFully, which ends its thread.
                    socket.close();
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }
            }
            socket = null;
            out = null;
        }
    }

    //---------------- Mode file ----------------

    /**
     * Reads the mode file that EcuModeSelPage.saveEcuModeFile writes into the given modes and makes
     * name the active mode file. A missing or unreadable file leaves the modes empty.
     */
    public void loadDefaultTmoFile(String folder, EcuMode[] modes, String name, TextView statusView, Context context, int stage) {
        activeTmoFile = name;
        // Cleared first so that no value from an earlier file survives.
        for (EcuMode m : modes) {
            m.clear();
        }
        boolean loaded = false;
        try {
            // The path is folder/name.tmo, read as UTF-8.
            String text = new String(Files.readAllBytes(new File(folder, name + ".tmo").toPath()), StandardCharsets.UTF_8);
            // md5 + "______" + file header line, then per mode a mode line and 34 step lines
            String[] lines = text.substring(text.indexOf("______") + 6).split("\n");
            for (int g = 0; g < modes.length; g++) {
                int at = 1 + g * 35;
                // The -1 limit keeps trailing empty fields. Fields 1 to 6 are tag, stage, step
                // flags, encrypted table, two cylinder and VVA; field 0 is not read.
                String[] head = lines[at].split("__", -1);
                EcuMode mode = modes[g];
                mode.setModeTag(head[1]);
                mode.setModeStage(Integer.parseInt(head[2]));
                mode.setStepsToProcess(convertToBooleanArray(head[3]));
                mode.setModeHasEncryptedTable(head[4].equals("1"));
                mode.setModeIsTwoCyl(head[5].equals("1"));
                mode.setModeHasVVA(head[6].equals("1"));
                for (int i = 0; i < 34; i++) {
                    // The limit 2 keeps everything after the first "__" whole, so a value can
                    // itself contain "__", as a locked table string does.
                    mode.modeData[i] = lines[at + 1 + i].split("__", 2)[1];
                }
            }
            loaded = true;
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Mode file " + name + " not loaded: " + e);
            for (EcuMode m : modes) {
                m.clear();
            }
        }
        // statusView may be null, in which case the result is only logged.
        if (statusView != null) {
            statusView.setText(loaded ? "Mode file " + name + " loaded" : "No mode file " + name + " found");
        }
    }

    /**
     * One ECU mode: a value for each of the 34 read/write steps, in the step order of
     * EcuModeBase.sendReadRequest, with the stage, lock, cylinder and VVA state it was saved with.
     */
    public static class EcuMode {
        /**
         * Indexed by step number, 0 to 33.
         */
        private static final String[] LABELS = {"SubFuelTable", "SubSparkTable", "RpmLimit", "RpmLimitConfig",
                "ShiftBoss", "ShiftBossSmooth", "LaunchControl", "ShiftRpmLight", "StayTuned1", "StayTuned2",
                "StayTuned3", "StayTuned4", "O2Sensor", "ETempFuel", "ETempSpark", "TpsAccel1dSpark",
                "TpsAccel1dFuel", "SpeedFuel", "SpeedSpark", "Radiator1", "Radiator2", "VvaRpmLimit",
                "DualInjSettings", "RadFanAdv", "AuxInfo", "AuxOutFuel", "AuxOutSpark", "AfrTable", "FuelTable",
                "SparkTable", "FuelTable2", "SparkTable2", "LockedTable1Cyl", "LockedTable2Cyl"};
        // saveToMode2's 14-entry order, as step indices
        private static final int[] MODE2_ORDER = {2, 7, 6, 4, 5, 28, 29, 0, 1, 3, 16, 15, 30, 31};

        /**
         * After clear, every entry is "" rather than null until a value is set.
         */
        public String[] modeData = new String[34];
        private String modeTag;
        private int modeStage;
        private boolean modeHasEncryptedTable, modeIsTwoCyl, modeHasVVA;
        private boolean[] stepsToProcess = new boolean[34];

        public EcuMode() {
            clear();
        }

        void clear() {
            Arrays.fill(modeData, "");
            modeTag = "";
            modeStage = 0;
            modeHasEncryptedTable = modeIsTwoCyl = modeHasVVA = false;
            // A new array rather than a fill, because setStepsToProcess may have handed out a
            // different one.
            stepsToProcess = new boolean[34];
        }

        public String getFeatureValueOfMode(int step) {
            return modeData[step];
        }

        public void setFeatureValueOfMode2(int step, String value) {
            modeData[step] = value;
        }

        /** Sets entry i of the 14-entry order; the second bank tables only for two cylinders. */
        public void setFeatureValueOfMode(int i, boolean isTwoCylinder, String value) {
            int step = MODE2_ORDER[i];
            // For one cylinder, entries 12 and 13 (steps 30 and 31) are ignored and keep their old
            // values.
            if (isTwoCylinder || (step != 30 && step != 31)) {
                modeData[step] = value;
            }
        }

        public String getFeatureLabelOfMode(int step) {
            return LABELS[step];
        }

        /** [0] stage, [1] settings of the enabled steps, [2] maps of the enabled steps. */
        public String[] getModeAllDataToView() {
            StringBuilder settings = new StringBuilder("Tag: " + modeTag + "\n");
            StringBuilder maps = new StringBuilder();
            for (int i = 0; i < 34; i++) {
                // Steps 2 to 26 go to settings; steps 0, 1 and 27 to 33 go to maps. Disabled steps
                // are left out.
                if (stepsToProcess[i]) {
                    (i >= 2 && i <= 26 ? settings : maps).append(LABELS[i]).append(": ").append(modeData[i]).append("\n");
                }
            }
            return new String[]{String.valueOf(modeStage), settings.toString(), maps.toString()};
        }

        /** True when the mode's value equals the session's at every step that steps enables. */
        public boolean checkSessionData(String[] sessionData, boolean[] steps, int checkType) {
            for (int i = 0; i < 34; i++) {
                // sessionData needs at least 34 entries. Disabled steps are not compared, and the
                // first difference is logged and ends the check.
                if (steps[i] && !modeData[i].equals(sessionData[i])) {
                    Log.d(TAG, "checkSessionData type " + checkType + " differs at step " + i);
                    return false;
                }
            }
            return true;
        }

        public String getModeTag() { return modeTag; }
        public void setModeTag(String modeTag) { this.modeTag = modeTag; }
        public int getModeStage() { return modeStage; }
        public void setModeStage(int modeStage) { this.modeStage = modeStage; }
        public boolean isModeHasEncryptedTable() { return modeHasEncryptedTable; }
        public void setModeHasEncryptedTable(boolean locked) { modeHasEncryptedTable = locked; }
        public boolean isModeIsTwoCyl() { return modeIsTwoCyl; }
        public void setModeIsTwoCyl(boolean twoCyl) { modeIsTwoCyl = twoCyl; }
        public boolean isModeHasVVA() { return modeHasVVA; }
        public void setModeHasVVA(boolean vva) { modeHasVVA = vva; }
        /**
         * Both the getter and the setter copy, so callers cannot change the stored flags.
         */
        public boolean[] getStepsToProcess() { return stepsToProcess.clone(); }
        public void setStepsToProcess(boolean[] steps) { stepsToProcess = steps.clone(); }
        public String getStepsToProcessString() { return convertToString(stepsToProcess); }
    }

    //---------------- Datalog ----------------

    /**
     * Reads a .tbd datalog: bit-inverted header lines up to the "Log" line, then one sample line
     * of 13 values each. second loads the second file of a comparison into the *Dvc2 lists; the
     * Max/Min then span both files.
     */
    public boolean loadDatalogFile(String path, boolean second) {
        byte[] all;
        try {
            all = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.d(TAG, "Datalog not read: " + e);
            return false;
        }
        List<Integer> rpm = new ArrayList<>(), etemp = new ArrayList<>(), tps = new ArrayList<>(), mspeed = new ArrayList<>(),
                iat = new ArrayList<>(), gear = new ArrayList<>(), throttle = new ArrayList<>();
        List<Float> vbat = new ArrayList<>(), afr = new ArrayList<>(), lean = new ArrayList<>(), speed = new ArrayList<>(),
                lat = new ArrayList<>(), lon = new ArrayList<>();
        List<byte[]> lines = new ArrayList<>();
        int granularity = 0;
        boolean header = true;
        // A line ends at '\n' or at the last byte of the file, so a final line without a newline
        // is still read. An empty file yields no lines and returns true with empty lists.
        for (int start = 0, i = 0; i < all.length; i++) {
            if (all[i] != '\n' && i < all.length - 1) continue;
            byte[] line = Arrays.copyOfRange(all, start, i + 1);
            start = i + 1;
            // Every line is kept for currentDatalogReadCopy, including samples that fail to parse.
            lines.add(line);
            if (header) {
                // The newline is dropped, then each byte is inverted bitwise; for example ~0xB8 is
                // 0x47.
                byte[] plain = new byte[line[line.length - 1] == '\n' ? line.length - 1 : line.length];
                for (int k = 0; k < plain.length; k++) {
                    plain[k] = (byte) ~line[k];
                }
                String s = new String(plain, StandardCharsets.UTF_8);
                if (s.startsWith("Granularity=")) {
                    // "Granularity=" is 12 characters long. A value that is not an integer throws
                    // NumberFormatException out of this method, because only sample parsing
                    // catches it.
                    granularity = Integer.parseInt(s.substring(12).trim());
                }
                // The line starting "Log" is the last header line; sample lines follow it.
                header = !s.startsWith("Log");
                continue;
            }
            String[] v = new String(line, StandardCharsets.UTF_8).trim().split(",");
            // Lines with fewer than 13 fields are skipped, and extra fields are ignored.
            if (v.length < 13) continue;
            try {
                // Columns: 0 rpm, 1 vbat, 2 etemp, 3 tps, 4 mspeed, 5 afr, 6 iat, 7 gear, 8 lean,
                // 9 speed, 10 lat, 11 long, 12 throttle. Integer.valueOf rejects surrounding
                // spaces, hence the trims; Float.valueOf ignores them.
                Integer r = Integer.valueOf(v[0].trim()), e = Integer.valueOf(v[2].trim()), t = Integer.valueOf(v[3].trim()),
                        m = Integer.valueOf(v[4].trim()), ia = Integer.valueOf(v[6].trim()), g = Integer.valueOf(v[7].trim()),
                        th = Integer.valueOf(v[12].trim());
                Float vb = Float.valueOf(v[1]), a = Float.valueOf(v[5]), l = Float.valueOf(v[8]), sp = Float.valueOf(v[9]),
                        la = Float.valueOf(v[10]), lo = Float.valueOf(v[11]);
                // Values are added only after all 13 parse, so the lists stay the same length and
                // aligned by index.
                rpm.add(r); vbat.add(vb); etemp.add(e); tps.add(t); mspeed.add(m); afr.add(a); iat.add(ia);
                gear.add(g); lean.add(l); speed.add(sp); lat.add(la); lon.add(lo); throttle.add(th);
            } catch (NumberFormatException ex) {
                Log.d(TAG, "Datalog line skipped: " + ex);
            }
        }
        String name = new File(path).getName();
        if (second) {
            // The second file's throttle values are not kept, and its lat and long bounds go to
            // separate fields.
            rpmValDvc2 = rpm; vbatValDvc2 = vbat; etempValDvc2 = etemp; tpsValDvc2 = tps; mspeedValDvc2 = mspeed;
            afrValDvc2 = afr; iatValDvc2 = iat; gearValDvc2 = gear; leanValDvc2 = lean; speedValDvc2 = speed;
            latValDvc2 = lat; longValDvc2 = lon;
            latValMax2 = bound(lat, null, true, 0f); latValMin2 = bound(lat, null, false, 0f);
            longValMax2 = bound(lon, null, true, 0f); longValMin2 = bound(lon, null, false, 0f);
            selectedDatalogFileName2 = name;
        } else {
            rpmValDvc = rpm; vbatValDvc = vbat; etempValDvc = etemp; tpsValDvc = tps; mspeedValDvc = mspeed;
            afrValDvc = afr; iatValDvc = iat; gearValDvc = gear; leanValDvc = lean; speedValDvc = speed;
            latValDvc = lat; longValDvc = lon; throttleStateValDvc = throttle;
            latValMax = bound(lat, null, true, 0f); latValMin = bound(lat, null, false, 0f);
            longValMax = bound(lon, null, true, 0f); longValMin = bound(lon, null, false, 0f);
            currentDatalogReadCopy = lines;
            currentDatalogReadPath = path;
            datalogGranularityDvc = granularity;
            selectedDatalogFileName1 = name;
        }
        // With second set, the bounds span the file loaded earlier and this one; for example rpm
        // maxima of 9000 and 11000 give 11000. Otherwise they cover the first file only.
        rpmValMax = bound(rpmValDvc, second ? rpm : null, true, 0); rpmValMin = bound(rpmValDvc, second ? rpm : null, false, 0);
        vbatValMax = bound(vbatValDvc, second ? vbat : null, true, 0f); vbatValMin = bound(vbatValDvc, second ? vbat : null, false, 0f);
        etempValMax = bound(etempValDvc, second ? etemp : null, true, 0); etempValMin = bound(etempValDvc, second ? etemp : null, false, 0);
        tpsValMax = bound(tpsValDvc, second ? tps : null, true, 0); tpsValMin = bound(tpsValDvc, second ? tps : null, false, 0);
        mspeedValMax = bound(mspeedValDvc, second ? mspeed : null, true, 0); mspeedValMin = bound(mspeedValDvc, second ? mspeed : null, false, 0);
        afrValMax = bound(afrValDvc, second ? afr : null, true, 0f); afrValMin = bound(afrValDvc, second ? afr : null, false, 0f);
        iatValMax = bound(iatValDvc, second ? iat : null, true, 0); iatValMin = bound(iatValDvc, second ? iat : null, false, 0);
        gearValMax = bound(gearValDvc, second ? gear : null, true, 0); gearValMin = bound(gearValDvc, second ? gear : null, false, 0);
        leanValMax = bound(leanValDvc, second ? lean : null, true, 0f); leanValMin = bound(leanValDvc, second ? lean : null, false, 0f);
        speedValMax = bound(speedValDvc, second ? speed : null, true, 0f); speedValMin = bound(speedValDvc, second ? speed : null, false, 0f);
        return true;
    }

    private static <T extends Comparable<? super T>> T bound(List<T> a, List<T> b, boolean max, T none) {
        // Copied so that neither input list changes; an empty result returns none.
        List<T> all = new ArrayList<>(a);
        if (b != null) all.addAll(b);
        if (all.isEmpty()) return none;
        return max ? Collections.max(all) : Collections.min(all);
    }

    //---------------- Helpers ----------------

    public static byte[] StrToByteArray(String str) {
        // Characters outside ASCII become '?'.
        return str.getBytes(StandardCharsets.US_ASCII);
    }

    /** The 34-step string of '1' and '0' as step flags. */
    public static boolean[] convertToBooleanArray(String steps) {
        // Always 34 flags. A shorter string leaves the remaining flags false, extra characters are
        // ignored, and any character but '1' is false; for example "101" sets steps 0 and 2.
        boolean[] flags = new boolean[34];
        for (int i = 0; i < flags.length && i < steps.length(); i++) {
            flags[i] = steps.charAt(i) == '1';
        }
        return flags;
    }

    public static String convertToString(boolean[] steps) {
        StringBuilder sb = new StringBuilder();
        for (boolean step : steps) {
            sb.append(step ? '1' : '0');
        }
        return sb.toString();
    }

    public static Byte[] hexStringToByteArray(String hex) {
        // Two hex digits per byte; an odd trailing digit is ignored. "51FF" gives {0x51, -1}, and
        // a bad digit throws NumberFormatException.
        Byte[] bytes = new Byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a negative byte %02X adds 256, so -1 prints as "FF". This gives the uppercase
            // form that hexStringToByteArray reads back.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String getFileExt(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name comes back; "a.tbd" gives "tbd".
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }
}
