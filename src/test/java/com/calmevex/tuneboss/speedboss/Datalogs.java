/*
 * Builds synthetic .tbd datalog files for tests: three header lines written byte-inverted, then
 * one comma-separated sample per line whose every value is a pure function of the sample index.
 * The index helpers are package-visible so tests can recompute what any sample holds, and write
 * assembles the whole file in memory before it creates the folder and writes the file in one pass.
 */
package com.calmevex.tuneboss.speedboss;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes .tbd datalogs of a bike lapping a round track, 50 samples a lap, 100 ms a sample. */
final class Datalogs {
    /**
     * Centre of the circular track in degrees; each sample adds RADIUS scaled by the sine and
     * cosine of its angle, so every point lies RADIUS degrees from the centre.
     */
    static final double LAT = -33.86, LON = 151.2, RADIUS = 0.002;

    private Datalogs() {
    }

    static int rpm(int i) {
        return 3100 + (i % 4) * 100;
    }

    static int tps(int i) {
        return 21 + i % 10;
    }

    static boolean throttleFlagged(int i) {
        return i % 5 == 0;
    }

    static float afr(int i) {
        // Flagged samples (i = 0, 5, 10, …) read 20; the rest cycle 12, 13, 14, e.g. i = 7 gives
        // 12 + 7 % 3 = 13.
        return throttleFlagged(i) ? 20f : 12 + i % 3;
    }

    static double angle(int i) {
        // The half-step offset puts sample 0 at 2π·0.5/50 ≈ 0.063 rad, so 50 samples make one lap
        // with no sample exactly at angle 0.
        return 2 * Math.PI * (i + 0.5) / 50;
    }

    static File write(File folder, String name, int samples, float extraSpeed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String header : new String[]{"TuneBoss datalog", "Granularity=100", "Log RPM,VBAT,ETEMP,TPS,MSPEED,AFR,IAT,GEAR,LEAN,GSPEED,LAT,LONG,THROTTLE"}) {
            for (byte b : header.getBytes(StandardCharsets.UTF_8)) {
                // Header bytes are written bit-inverted (write keeps the low 8 bits), while the
                // newline after each header and all sample lines stay plain.
                out.write(~b);
            }
            out.write('\n');
        }
        for (int i = 0; i < samples; i++) {
            // i % 10 / 10.0 groups as (i % 10) / 10.0, so VBAT steps 12.5 to 13.4; extraSpeed
            // shifts the whole GSPEED trace.
            String line = rpm(i) + "," + (12.5 + i % 10 / 10.0) + "," + (80 + i % 20) + "," + tps(i) + "," + (40 + i % 60)
                    + "," + afr(i) + "," + (30 + i % 5) + "," + (1 + i % 6) + "," + (i % 60 - 30) + "," + (40.5 + extraSpeed + i % 60)
                    + "," + (float) (LAT + RADIUS * Math.sin(angle(i))) + "," + (float) (LON + RADIUS * Math.cos(angle(i)))
                    + "," + (throttleFlagged(i) ? 2 : 0) + "\n";
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
        // The folder is made only after the data is built; mkdirs' result is ignored, so a failure
        // surfaces as the FileOutputStream exception.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }
}
