package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Text helpers: licence texts from the app's assets, whole text files, sizes for display.
 */
public class LicenceTextLoader {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The licence text in the asset file of that name; "" when it cannot be read.
     */
    public static String loadLicenceText(Context context, String file) {
        try (InputStream in = context.getAssets().open(file)) {
            return readAll(in);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Size for the user, in the device language: 1536 gives "1,5 KB" in German, "1.5 KB" in
     * English.
     */
    public static String formatFileSize(long bytes) {
        return format(bytes, Locale.getDefault());
    }

    /**
     * Size for logs, always with a dot: 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        return format(bytes, Locale.US);
    }

    private static String format(long bytes, Locale locale) {
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(locale, "%.1f %s", value, UNITS[unit]);
    }
}
