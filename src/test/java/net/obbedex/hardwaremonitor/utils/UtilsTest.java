/*
 * Checks the byte-size formatting, range clamping and Celsius-to-Fahrenheit conversion in Utils
 * with fixed examples, on the byte units Kb through Eb. The last test compares
 * HwUtils.readTotalRamSize with the host's own /proc/meminfo, so it needs a host that has that
 * file.
 */
package net.obbedex.hardwaremonitor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void getByteSizePicksTheUnitAndFewerDecimalsAsTheNumberGrows() {
        // Zero and negative counts stay in bytes, and 512 already counts as 0.5 KB.
        assertArrayEquals(new String[]{"0", "byte"}, Utils.getByteSize(0));
        assertArrayEquals(new String[]{"-5", "byte"}, Utils.getByteSize(-5));
        assertArrayEquals(new String[]{"0.5", "KB"}, Utils.getByteSize(512));
        // The unit is chosen from the exact count before rounding. One byte under a megabyte stays
        // in KB and rounds to 1024.
        assertArrayEquals(new String[]{"1024", "KB"}, Utils.getByteSize(Utils.Mb - 1));
        assertArrayEquals(new String[]{"1", "MB"}, Utils.getByteSize(Utils.Mb));
        // The number of decimals falls as the value grows: 1.23 keeps two, 12.3 keeps one, and 123
        // keeps none.
        assertArrayEquals(new String[]{"1.23", "GB"}, Utils.getByteSize(Utils.Gb * 123 / 100));
        assertArrayEquals(new String[]{"12.3", "TB"}, Utils.getByteSize(Utils.Tb * 1234 / 100));
        assertArrayEquals(new String[]{"123", "PB"}, Utils.getByteSize(Utils.Pb * 1234 / 10));
        assertArrayEquals(new String[]{"1", "EB"}, Utils.getByteSize(Utils.Eb));
    }

    @Test
    public void bytesToHumanPrintsWholeUnits() {
        // The unit is written directly after the number, with no space.
        assertEquals("0byte", Utils.bytesToHuman(0));
        // Whole units round: 500 bytes is about 0.49 KB, which gives 0KB, and 1536 bytes is 1.5
        // KB, which gives 2KB.
        assertEquals("0KB", Utils.bytesToHuman(500));
        assertEquals("2KB", Utils.bytesToHuman(1536));
        assertEquals("1024KB", Utils.bytesToHuman(Utils.Mb - 1));
        assertEquals("1MB", Utils.bytesToHuman(Utils.Mb));
        assertEquals("3GB", Utils.bytesToHuman(3 * Utils.Gb));
        // DEC_FORMAT_1 allows one decimal, so 1.5 TB keeps its half.
        assertEquals("1.5TB", Utils.bytesToHuman(Utils.Tb * 3 / 2, Utils.DEC_FORMAT_1));
        assertEquals("2EB", Utils.bytesToHuman(2 * Utils.Eb));
    }

    @Test
    public void checkRangeClampsAndTemperaturesConvert() {
        assertEquals(50, Utils.checkRange(50, 0, 100));
        assertEquals(0, Utils.checkRange(-3, 0, 100));
        assertEquals(100, Utils.checkRange(130, 0, 100));
        // With the minimum above the maximum, the maximum wins and 5 is returned.
        assertEquals(5, Utils.checkRange(50, 10, 5));
        assertEquals(77f, Utils.getCelsiusToFahrenheit(25), 0.001f);
        // -40 is the same on both scales, which checks the offset as well as the factor.
        assertEquals(-40f, Utils.getCelsiusToFahrenheit(-40), 0.001f);
    }

    @Test
    public void totalRamIsMemTotalOfProcMeminfoInBytes() throws Exception {
        // The first line of /proc/meminfo is MemTotal, given in kB.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        // Dropping every non-digit leaves only the number of kB.
        long kb = Long.parseLong(memTotal.replaceAll("[^0-9]", ""));
        // The expected value is in bytes, kB × 1024. The tolerance of 1 allows for float rounding.
        assertEquals(kb * 1024f, HwUtils.readTotalRamSize(), 1f);
    }
}
