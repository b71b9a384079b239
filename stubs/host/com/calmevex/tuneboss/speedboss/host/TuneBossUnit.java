// Stand-in for a TuneBoss unit, the add-on ECU module on the bike (a device, so not rebuilt): a
// simulated unit that answers the app's unit protocol from its own memory. Under Robolectric it
// sits on the other end of the app's Bluetooth socket; UnitRadioAdapter / UnitRadioDevice let
// discovery find it and pairing bond with it.
package com.calmevex.tuneboss.speedboss.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.calmevex.tuneboss.speedboss.BtApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TuneBossUnit {
    public static final String ADDRESS = "00:18:E4:34:C2:7A";
    public static final String NAME = "TuneBoss TB";
    public static final String PIN = "1342";
    private static final int FAILED = 0x45;
    // addresses of its tuner-locked segment pairs
    private static final int[] LOCKED_SEGMENTS = {0x000, 0x0F0, 0x1E0, 0x2D0};

    /** The unit the radio finds, or null when none is in range. */
    static volatile TuneBossUnit inRange;

    public final String serialNumber;
    public final boolean twoCylinder;
    public final int stage;
    public final boolean vva;
    private final byte[] factory = new byte[0x10000];
    private byte[] flash;
    private byte[] ram;
    private final Map<Integer, byte[]> lockedData = new HashMap<>();
    private final Map<Integer, byte[]> lockedChecksum = new HashMap<>();
    private boolean locked;
    private int flashWrites;
    private int lockCount;
    private Thread thread;
    private OutputStream toApp;

    public TuneBossUnit(String serialNumber, boolean twoCylinder, int stage, boolean vva) {
        this.serialNumber = serialNumber;
        this.twoCylinder = twoCylinder;
        this.stage = stage;
        this.vva = vva;
        for (int a = 0; a < factory.length; a++) {
            factory[a] = (byte) ((a * 31 + (a >> 8)) % 120);
        }
        flash = factory.clone();
        ram = factory.clone();
    }

    public BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        return device;
    }

    /** Switches the unit on: in range of the radio, serving whatever connects to its socket. */
    public synchronized void powerOn() throws IOException {
        inRange = this;
        BluetoothSocket socket = device().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        DataInputStream fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        toApp = shadowOf(socket).getInputStreamFeeder();
        thread = new Thread(() -> serve(fromApp), "TuneBossUnit");
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the unit off; the app sees its link drop. */
    public synchronized void powerOff() {
        inRange = null;
        if (thread != null) {
            thread.interrupt();
            try {
                toApp.close();
            } catch (IOException ignored) {
            }
            thread = null;
        }
    }

    /** Puts a tuner lock on the unit, with locked segments of its own. */
    public synchronized void lockWithOwnTable() {
        byte[] encrypted = new byte[222];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) (i * 13 + 7);
        }
        for (int s = 0; s < (twoCylinder ? 4 : 2); s++) {
            byte[] data = new byte[16 + encrypted.length + 2];
            for (int i = 0; i < 16; i++) {
                data[i] = (byte) (0xA0 + s * 16 + i);
            }
            System.arraycopy(encrypted, 0, data, 16, encrypted.length);
            data[data.length - 2] = (byte) encrypted.length;
            data[data.length - 1] = (byte) s;
            lockedData.put(LOCKED_SEGMENTS[s], data);
            lockedChecksum.put(LOCKED_SEGMENTS[s], new byte[]{(byte) (0x11 * (s + 1)), 0x22, 0x33, 0x44});
        }
        locked = true;
        lockCount++;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** The bytes the unit's working memory holds at an address. */
    public synchronized byte[] ram(int address, int length) {
        return Arrays.copyOfRange(ram, address, address + length);
    }

    public synchronized byte[] flash(int address, int length) {
        return Arrays.copyOfRange(flash, address, address + length);
    }

    public synchronized byte[] lockedSegment(int address) {
        return lockedData.get(address);
    }

    private void serve(DataInputStream fromApp) {
        try {
            byte[] head = new byte[4];
            while (!Thread.currentThread().isInterrupted()) {
                fromApp.readFully(head);
                int command = head[0];
                int address = (head[1] & 0xFF) | (head[2] & 0xFF) << 8;
                int length = (head[3] & 0xFF) + 1;
                byte[] data = null;
                if (isWrite(command)) {
                    data = new byte[length];
                    fromApp.readFully(data);
                }
                byte[] reply = answer(command, address, length, data);
                toApp.write(reply);
                toApp.flush();
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private static boolean isWrite(int command) {
        return (command >= BtApp.APP_MEMWR_SEQ && command <= BtApp.APP_MEMWR_MISC)
                || command == BtApp.APP_LOCKED_WR || command == BtApp.APP_LOCKED_WR_CHK;
    }

    private synchronized byte[] answer(int command, int address, int length, byte[] data) {
        switch (command) {
            case BtApp.APP_INFO:
                return reply(BtApp.REPLY_OK, command, infoBlock());
            case BtApp.APP_FLASH_WRITE:
                flash = ram.clone();
                flashWrites++;
                return reply(BtApp.REPLY_OK, command, new byte[0]);
            case BtApp.APP_TUNER_RESET:
                unlock();
                return reply(BtApp.REPLY_OK, command, new byte[0]);
            case BtApp.APP_FACTORY_RESET:
                unlock();
                flash = factory.clone();
                ram = factory.clone();
                return reply(BtApp.REPLY_OK, command, new byte[0]);
            case BtApp.APP_LOCKED_RD:
            case BtApp.APP_LOCKED_RD_CHK: {
                byte[] segment = (command == BtApp.APP_LOCKED_RD ? lockedData : lockedChecksum).get(address);
                return segment == null ? reply(FAILED, command, new byte[0]) : reply(BtApp.REPLY_OK, command, segment);
            }
            case BtApp.APP_LOCKED_WR:
            case BtApp.APP_LOCKED_WR_CHK:
                (command == BtApp.APP_LOCKED_WR ? lockedData : lockedChecksum).put(address, data);
                if (!locked) lockCount++;
                locked = true;
                return reply(BtApp.REPLY_OK, command, new byte[0]);
            default:
                break;
        }
        boolean read = command >= BtApp.APP_MEMRD_SEQ && command <= BtApp.APP_MEMRD_MISC;
        if ((!read && !isWrite(command)) || address + length > ram.length) {
            return reply(FAILED, command, new byte[0]);
        }
        if (locked && (command == BtApp.APP_MEMRD_2D_USER || command == BtApp.APP_MEMWR_2D_USER)) {
            return reply(BtApp.REPLY_TUNER_LOCKED, command, new byte[0]);
        }
        if (read) {
            return reply(BtApp.REPLY_OK, command, Arrays.copyOfRange(ram, address, address + length));
        }
        System.arraycopy(data, 0, ram, address, length);
        return reply(BtApp.REPLY_OK, command, new byte[0]);
    }

    private void unlock() {
        locked = false;
        lockedData.clear();
        lockedChecksum.clear();
    }

    /** [status][command][count low][count high] and count payload bytes. */
    private static byte[] reply(int status, int command, byte[] payload) {
        byte[] reply = new byte[4 + payload.length];
        reply[0] = (byte) status;
        reply[1] = (byte) command;
        reply[2] = (byte) payload.length;
        reply[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, reply, 4, payload.length);
        return reply;
    }

    /** The info block as BaseCompatActivity.saveUserInfo reads it, offsets counted with the header. */
    private byte[] infoBlock() {
        byte[] info = new byte[85];
        byte[] name = serialNumber.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, info, 4, Math.min(16, name.length));
        putInt(info, 20, flashWrites);
        info[28] = 1; info[29] = 8; info[30] = 26;           // programming date
        info[32] = 2; info[33] = 8; info[34] = 26;           // first use
        info[36] = 3; info[37] = 8; info[38] = 26;           // first flash
        for (int i = 0; i < 16; i++) {
            info[40 + i] = (byte) (serialNumber.hashCode() >> (i % 4 * 8) ^ i);
        }
        info[56] = (byte) 152;                               // firmware 150 or newer
        info[57] = 3;                                        // hardware
        info[58] = 0x01;                                     // manufacturer
        info[59] = (byte) (twoCylinder ? 0x0A : 0x05);       // model
        info[61] = (byte) (stage >= 2 ? 0x10 : 0x00);        // stage 2 upgrade bits
        info[62] = (byte) (stage >= 3 ? 0x01 : 0x00);        // stage 3 upgrade bits
        info[65] = 1;
        info[66] = (byte) (vva ? 0x02 : 0x00);               // FW2 subversion, bit 1 is VVA
        info[67] = 1;
        putInt(info, 76, lockCount);
        info[84] = 2;                                        // App_Info_Version: GEN3
        return Arrays.copyOfRange(info, 4, info.length);
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
