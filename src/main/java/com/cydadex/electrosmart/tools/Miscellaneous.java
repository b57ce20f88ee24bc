package com.cydadex.electrosmart.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

public class Miscellaneous {

    /**
     * 8-bit sum of length bytes from offset, as the device's frames carry it in their last byte.
     */
    public static int checksum(byte[] buffer, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++)
            sum += buffer[i] & 0xFF;
        return sum & 0xFF;
    }

    /**
     * Makes locale the default and the locale of the context's resources. A null locale, as
     * screens started without one pass, changes nothing.
     */
    public static void setLocale(Locale locale, Context context) {
        if (locale == null)
            return;
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Whole years from one instant to another, less one when the second falls before the
     * anniversary of the first: 15 Mar 1980 to 10 Mar 2020 gives 39.
     */
    public static int getYearsDiff(long fromMillis, long toMillis) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(fromMillis);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(toMillis);
        int diff = last.get(Calendar.YEAR) - first.get(Calendar.YEAR);
        if (first.get(Calendar.MONTH) > last.get(Calendar.MONTH)
                || (first.get(Calendar.MONTH) == last.get(Calendar.MONTH)
                && first.get(Calendar.DATE) > last.get(Calendar.DATE)))
            diff--;
        return diff;
    }

    /**
     * The text of the document type with this id, the seeded "unspecified" row as the label that
     * the screens show for it; "" for an unknown id.
     */
    public static String getDocumentType(int id, Context context) {
        String type = "";
        Cursor cursor = context.getContentResolver().query(
                DataProvider.DocumentTypeColumns.CONTENT_URI,
                new String[] { DataProvider.DocumentTypeColumns.TYPE },
                DataProvider.DocumentTypeColumns._ID + " = ?",
                new String[] { String.valueOf(id) },
                null);
        if (cursor.moveToFirst())
            type = cursor.getString(0);
        cursor.close();
        if (DataProvider.DocumentTypeColumns.INITIAL_VALUE.equals(type))
            type = context.getString(R.string.document_type_unspecified);
        return type;
    }

    /**
     * The id of the document type that getDocumentType shows as this text. A text that names no
     * type gives the "unspecified" row, or -1 when that row is gone too.
     */
    public static int getDocumentTypeId(String documentType, Context context) {
        if (context.getString(R.string.document_type_unspecified).equals(documentType))
            documentType = DataProvider.DocumentTypeColumns.INITIAL_VALUE;
        int id = findDocumentTypeId(documentType, context);
        if (id < 0)
            id = findDocumentTypeId(DataProvider.DocumentTypeColumns.INITIAL_VALUE, context);
        return id;
    }

    private static int findDocumentTypeId(String type, Context context) {
        int id = -1;
        Cursor cursor = context.getContentResolver().query(
                DataProvider.DocumentTypeColumns.CONTENT_URI,
                new String[] { DataProvider.DocumentTypeColumns._ID },
                DataProvider.DocumentTypeColumns.TYPE + " = ?",
                new String[] { String.valueOf(type) },
                null);
        if (cursor.moveToFirst())
            id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * The text after the last dot of the file name, "" when it has none.
     */
    public static String getFileExtension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Renames dir/name.old to dir/name.newExtension (no dot in newExtension). Returns whether the
     * file was renamed.
     */
    public static boolean renameFileExtension(String path, String newExtension) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
            name = name.substring(0, dot);
        return file.renameTo(new File(file.getParentFile(), name + "." + newExtension));
    }

    /**
     * Replaces each character that a file name cannot hold (\ / : * ? " < > | and control
     * characters) with replacement.
     */
    public static String replaceInvalidChars(String text, char replacement) {
        return text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", String.valueOf(replacement));
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The MD5 digest of the text's UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String getMd5Encryption(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
