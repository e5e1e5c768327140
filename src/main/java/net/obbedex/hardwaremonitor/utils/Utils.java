/*
 * Shared helpers for startup setup, temperature-unit preference and number formatting.
 * onAppCreated loads the persisted Celsius flag into sTempInC and configures the global
 * ImageLoader used by AdsMgr. switchTempUnit flips that flag and writes it back, so the choice
 * survives restarts. The byte helpers pick binary units (1024-based) and format the scaled value
 * with shared DecimalFormat instances.
 */
package net.obbedex.hardwaremonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.DecimalFormat;

public class Utils {

    /**
     * Must run before any ImageLoader use, such as the image loads started by AdsMgr.
     */
    public static void onAppCreated(Context context) {
        loadTempUnit(context);
        initImgLoader(context);
    }

    private static void initImgLoader(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context);
        // Sets a 4 MB memory cache and an unbounded disk cache in the app cache directory, with
        // cache files named by the MD5 hash of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheSize(4*1024*1024)
                .diskCache(new UnlimitedDiskCache( cacheDir))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);
    }

    // <editor-fold desc="TEMP UNIT">

    public static boolean showTempInCelsius() {
        return sTempInC;
    }

    private static void loadTempUnit(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TEMP_PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to Celsius when no value has been stored yet.
        sTempInC = sp.getBoolean(TEMP_UNIT_KEY, true);
    }

    public static void switchTempUnit(Context context) {
        // The in-memory flag is flipped first, then persisted; commit writes synchronously and its
        // boolean result is not checked.
        sTempInC = !sTempInC;

        SharedPreferences sp = context.getSharedPreferences(TEMP_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(TEMP_UNIT_KEY, sTempInC);
        e.commit();
    }

    public static float getCelsiusToFahrenheit(float aTempInC) {
        // For example, 40 °C gives 32 + 72 = 104 °F.
        return 32 + 1.8f * aTempInC;
    }

    /**
     * Stays true until loadTempUnit reads the stored preference.
     */
    private static boolean sTempInC = true;

    // </editor-fold>

    public static int checkRange( int aVal, int aMin, int aMax ) {
        // Assumes aMin <= aMax; with range 0 to 100, 120 gives 100 and -5 gives 0.
        return Math.min( Math.max( aVal, aMin ), aMax );
    }

    public static String format0(float aValue) {
        return DEC_FORMAT_0.format(aValue);
    }

    public static String format2(float aValue) {
        return DEC_FORMAT_2.format(aValue);
    }
    public static String bytesToHuman( long size ) {
        return bytesToHuman( size, DEC_FORMAT_0 );
    }

    /**
     * Sizes below Mb, including those below Kb, are shown in KB; only zero or negative sizes print
     * as bytes, e.g. "0byte". With DEC_FORMAT_2, 1536 gives "1.5KB" and 3 × Gb gives "3GB".
     */
    public static String bytesToHuman(long size, DecimalFormat decFormat) {
        if (size < 1) {
            return new DecimalFormat("#.##").format(size) + "byte";
        }
        else if (size < Mb)
        {
            return decFormat.format(size / (double) Kb) + "KB";
        }
        else if (size >= Mb && size < Gb)
        {
            return decFormat.format( size / (double) Mb) + "MB";
        }
        else if (size >= Gb && size < Tb)
        {
            return decFormat.format( size / (double) Gb) + "GB";
        }
        else if (size >= Tb && size < Pb)
        {
            return decFormat.format( size / (double) Tb) + "TB";
        }
        else if (size >= Pb && size < Eb)
        {
            return decFormat.format( size / (double) Pb) + "PB";
        }
        else if (size >= Eb)
        {
            return decFormat.format( size / (double) Eb) + "EB";
        }

        return "???";
    }

    /**
     * Uses the same unit thresholds as bytesToHuman but returns {number, unit} and picks the
     * decimals by magnitude: at least 100 shows none, at least 10 shows one, below that two; so
     * 150 MB gives {"150", "MB"} and 12.34 KB gives {"12.3", "KB"}.
     */
    public static String[] getByteSize(long size) {
        String units = "???";
        double res;
        if (size < 1) {
            res = size;
            units = "byte";
        }
        else if (size < Mb)
        {
            res = size / (double) Kb;
            units = "KB";
        }
        else if (size >= Mb && size < Gb)
        {
            res = size / (double) Mb;
            units = "MB";
        }
        else if (size >= Gb && size < Tb)
        {
            res = size / (double) Gb;
            units = "GB";
        }
        else if (size >= Tb && size < Pb)
        {
            res = size / (double) Tb;
            units = "TB";
        }
        else if (size >= Pb && size < Eb)
        {
            res = size / (double) Pb;
            units = "PB";
        }
        else if (size >= Eb)
        {
            res = size / (double) Eb;
            units = "EB";
        } else {
            return new String[]{units, ""};
        }

        DecimalFormat decFormat;
        if( res >= 100 ) decFormat = DEC_FORMAT_0;
        else if( res >= 10 ) decFormat = DEC_FORMAT_1;
        else decFormat = DEC_FORMAT_2;

        return new String[]{ decFormat.format( res ), units};
    }

    /**
     * Binary multiples; Eb equals 2^60, which still fits in a long.
     */
    public static final long Kb = 1024;
    public static final long Mb = Kb * 1024;
    public static final long Gb = Mb * 1024;
    public static final long Tb = Gb * 1024;
    public static final long Pb = Tb * 1024;
    public static final long Eb = Pb * 1024;

    /**
     * DecimalFormat rounds half-even by default, and '#' drops trailing zeros, so 2.50 with
     * DEC_FORMAT_2 formats as "2.5".
     */
    public static final DecimalFormat DEC_FORMAT_0 = new DecimalFormat("0");
    public static final DecimalFormat DEC_FORMAT_1 = new DecimalFormat("0.#");
    public static final DecimalFormat DEC_FORMAT_2 = new DecimalFormat("0.##");

    /**
     * SharedPreferences file name and key under which the Celsius flag is stored.
     */
    private final static String TEMP_PREFS_NAME = "temp_prefs";
    private final static String TEMP_UNIT_KEY = "show_temp_in_c";
}
