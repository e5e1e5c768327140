/*
 * Reads hardware figures from Linux proc and sys files and Android APIs: CPU load from two samples
 * of /proc/stat, CPU frequency through a cat subprocess on cpufreq files, temperature averaged
 * over thermal zones, and RAM and storage totals from /proc/meminfo and StatFs. onAppCreated has
 * to run first, because the total getters and the used-size methods read the cached totals it
 * fills, which are 0 before then. Read failures are printed and turned into 0 or null instead of
 * being thrown.
 */
package net.obbedex.hardwaremonitor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HwUtils {

    /**
     * Cached in bytes by onAppCreated, since readTotalRamSize scales its kilobyte figure by Kb.
     */
    public static float getTotalRamSize() {
        return sTotalRamSize;
    }

    public static long getTotalExtStorageSize() {
        return sTotalExtStorageSize;
    }

    public static long getTotalAppStorageSize() {
        return sTotalAppStorageSize;
    }

    // <editor-fold desc="CPU Usage">

    public static int readCpuUsagePct() {
        RandomAccessFile reader = null;
        // Stays 0 when an IOException interrupts the sampling.
        int result = 0;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // The first line of /proc/stat holds cumulative counters for all CPUs. Splitting on
            // runs of spaces makes token 0 the "cpu" label, token 1 the user time and token 4 the
            // idle time.
            String[] toks = load.split(" +");

            long idle1 = Long.parseLong(toks[4]);
            // Busy time is the sum of tokens 1 to 3 and 5 to 8, i.e. every counter read except
            // idle.
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            try {
                // The pause lets the counters advance so the two samples differ; the result is the
                // busy share of the ticks elapsed in between.
                Thread.sleep(360);
            } catch (Exception e) {
            }

            // Rewinding rereads the first line, which now holds the updated counters.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            // The denominator is busy delta plus idle delta; for example busy rising by 30 and
            // idle by 70 gives 30 / 100 = 0.3, i.e. 30%.
            float usage = ((float) (cpu2 - cpu1)) / ((cpu2 + idle2) - (cpu1 + idle1));
            // The clamp keeps the percentage within 0 to 100.
            result = Utils.checkRange((int) (100 * usage), 0, 100);
            return result;

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            closeShite(reader);
        }

        // Reached only after an IOException, so the caller gets 0.
        return result;
    }

    public static Integer readMaxCpuFrequency() {
        // The raw value is divided by 1000 in readSystemFileAsInt, so 1800000 becomes 1800.
        return readSystemFileAsInt(MAX_CPU_FREQ_SYSTEM_FILE);
    }

    public static Integer readCurrentCpuFrequency() {
        return readSystemFileAsInt(CUR_CPU_FREQ_SYSTEM_FILE);
    }

    /**
     * Runs cat as a subprocess and reads its output instead of opening the file directly; returns
     * null on empty output or on any exception, including a non-numeric value.
     */
    private static Integer readSystemFileAsInt(String pSystemFile) {
        InputStream in = null;
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(CMD_CAT, pSystemFile);
            process = pb.start();
            in = process.getInputStream();
            String content = readFully(in);
            if (content.isEmpty()) {
                return null;
            }
            int cpuFreq = Integer.parseInt(content);
            // Integer division truncates, so 1512500 becomes 1512.
            return cpuFreq / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeShite(in);
            // The process is destroyed whether reading succeeded or not.
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * Lines are joined with no separator, so a trailing newline disappears and "123\n" becomes
     * "123", which parseInt accepts.
     */
    public static String readFully(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();
        Scanner scanner = new Scanner(input);

        while (scanner.hasNextLine()) {
            sb.append(scanner.nextLine());
        }

        return sb.toString();
    }
    // </editor-fold>

    // <editor-fold desc="CPU Temperature">

    public static Float readCpuTemp() {
        // Probes thermal_zone0 upward to index MAX_THERMAL_ZONES inclusive and stops at the first
        // missing zone; unreadable zones are skipped and not counted, so readings 40000 and 42000
        // with zone 2 missing average to 41000.
        int sumTemp = 0, cntTemp = 0, i;
        for (i = 0; i <= MAX_THERMAL_ZONES; ++i) {
            File thermalZoneFile = new File( String.format( THERMAL_ZONE_PATH, i));
            if (thermalZoneFile.exists() && thermalZoneFile.isFile()) {
                Integer t = readTempFromFile( thermalZoneFile );
                if( t != null ) {
                    sumTemp += t;
                    ++cntTemp;
                }
            } else {
                break;
            }
        }

        // null signals that no zone could be read; the float division keeps the fractional part of
        // the average.
        return cntTemp == 0? null : (float) sumTemp / cntTemp;
    }

    /**
     * Reads only the first line and returns null if reading fails, the file is empty or the
     * trimmed text is not an integer.
     */
    private static Integer readTempFromFile(File thermalZoneFile) {
        BufferedReader fReader = null;
        String strVal = null;

        try {
            fReader = new BufferedReader( new InputStreamReader( new FileInputStream(thermalZoneFile)) );
            strVal = fReader.readLine();
            fReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeShite(fReader);
        }

        if (strVal != null) {
            strVal = strVal.trim();
            try {
                return Integer.parseInt(strVal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
    // </editor-fold>

    // <editor-fold desc="Memory Used">
    public static float getUsedRam(Context context) {
        // availMem is fetched fresh on each call, while the total comes from the value cached by
        // onAppCreated.
        return getTotalRamSize() - getMemoryInfo(context).availMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi;
    }
    // </editor-fold>

    public static float readTotalRamSize() {
        // Keeps the last run of digits on the first line of /proc/meminfo and treats it as
        // kilobytes; for example "MemTotal: 1882140 kB" gives 1882140 × 1024 bytes. An IOException
        // leaves the result at 0.
        RandomAccessFile reader = null;
        double result = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            result = Double.parseDouble(value);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            closeShite(reader);
        }

        result *= Utils.Kb;
        return (float) result;
    }

    // <editor-fold desc="Storage Used">

    private static long getTotalStorageSize(boolean aExternal) {
        StatFs statFs = getStatFs(aExternal);
        // Casting to long before multiplying keeps the product of block size and block count from
        // overflowing int.
        return ((long) statFs.getBlockSize()) * statFs.getBlockCount();
    }

    /**
     * Subtracts the currently available bytes from the cached total, so the total from
     * onAppCreated must already be set.
     */
    public static long getUsedStorageSize(boolean aExternal) {
        StatFs statFs = getStatFs(aExternal);
        long availableSize = ((long) statFs.getAvailableBlocks()) * statFs.getBlockSize();
        long total = aExternal ? sTotalExtStorageSize : sTotalAppStorageSize;
        return total - availableSize;

    }

    private static StatFs getStatFs(boolean aExternal) {
        // true selects external storage and false the data partition that holds app data.
        File file = aExternal ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return new StatFs(file.getAbsolutePath());
    }
    // </editor-fold>

    private static boolean closeShite(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Call once at startup, before any total getter, getUsedRam or getUsedStorageSize.
     */
    public static void onAppCreated() {
        sTotalRamSize = HwUtils.readTotalRamSize();
        sTotalExtStorageSize = HwUtils.getTotalStorageSize( true );
        sTotalAppStorageSize = HwUtils.getTotalStorageSize( false );
    }

    private static float sTotalRamSize = 0;
    private static long sTotalExtStorageSize = 0;
    private static long sTotalAppStorageSize = 0;

    private static final String MAX_CPU_FREQ_SYSTEM_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String CUR_CPU_FREQ_SYSTEM_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    private static final String CMD_CAT = "/system/bin/cat";

    private static final String THERMAL_ZONE_PATH = "/sys/class/thermal/thermal_zone%d/temp";
    private static final int MAX_THERMAL_ZONES = 10;
}
