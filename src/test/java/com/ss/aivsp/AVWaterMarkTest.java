/*
 * Checks AVWaterMark.load on data built by watermark, read from a file path or a stream. The
 * layout is the tag wtmk, an int 0, and five big-endian ints: width, height, x, y and the entry
 * count. Each entry follows as the tag wmdt, its size, its format and its data. A good load keeps
 * the header and the data of the entry matching the requested format. A bad tag, a missing format
 * or cut-off data gives null.
 */
package com.ss.aivsp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AVWaterMarkTest {
    /** A watermark file: the header, then one entry of size bytes (all equal to format) per format. */
    static byte[] watermark(int width, int height, int x, int y, int size, int... formats) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("wtmk");
        out.writeInt(0);
        for (int v : new int[] { width, height, x, y, formats.length }) {
            out.writeInt(v);
        }
        for (int format : formats) {
            out.writeBytes("wmdt");
            out.writeInt(size);
            out.writeInt(format);
            byte[] data = new byte[size];
            Arrays.fill(data, (byte) format);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static String file(byte[] data) throws IOException {
        File file = File.createTempFile("watermark", ".data");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    @Test
    public void loadsTheHeaderAndTheFirstEntryOfTheFormat() throws IOException {
        // Entries for formats 1, 0 and 0, each six bytes. Format 0 first appears second, and its
        // data is all zeros.
        AVWaterMark wm = AVWaterMark.load(file(watermark(64, 32, 10, 20, 6, 1, 0, 0)), 0);
        assertEquals(64, wm.getWidth());
        assertEquals(32, wm.getHeight());
        assertEquals(10, wm.getPosX());
        assertEquals(20, wm.getPosY());
        assertEquals(0, wm.getFormat());
        assertArrayEquals(new byte[6], wm.getBuffer());

        wm = AVWaterMark.load(new ByteArrayInputStream(watermark(8, 8, 0, 0, 3, 0, 1)), 1);
        assertArrayEquals(new byte[] { 1, 1, 1 }, wm.getBuffer());
        // a stream that skips one byte at a time
        wm = AVWaterMark.load(new FilterInputStream(new ByteArrayInputStream(watermark(8, 8, 0, 0, 3, 0, 1))) {
            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        }, 1);
        assertArrayEquals(new byte[] { 1, 1, 1 }, wm.getBuffer());
    }

    @Test
    public void refusesWrongMagicMissingFormatAndShortData() throws IOException {
        byte[] good = watermark(8, 8, 0, 0, 16, 1);
        byte[] magic = good.clone();
        magic[0] = 'x';
        byte[] entry = good.clone();
        // Offset 28 is the w of the first entry's wmdt tag: 4 bytes of tag, 4 of zero, then 5 ints
        // of 4 bytes, giving 28.
        entry[28] = 'x';
        assertNull(AVWaterMark.load(new ByteArrayInputStream(magic), 1));
        assertNull(AVWaterMark.load(new ByteArrayInputStream(entry), 1));
        assertNull(AVWaterMark.load(new ByteArrayInputStream(good), 2));
        // One byte short of the entry's 16 data bytes.
        assertNull(AVWaterMark.load(new ByteArrayInputStream(Arrays.copyOf(good, good.length - 1)), 1));
        // 20 bytes end after x: 4 + 4 + 3 × 4, with y and the count missing.
        assertNull(AVWaterMark.load(new ByteArrayInputStream(Arrays.copyOf(good, 20)), 1));
        // A file with no entries has no format 0.
        assertNull(AVWaterMark.load(new ByteArrayInputStream(watermark(8, 8, 0, 0, 16)), 0));
    }
}
