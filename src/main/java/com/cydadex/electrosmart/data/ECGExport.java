/*
 * Builds an export bundle for one ECG. It reads the ECG's segment rows through the content
 * provider and writes, into the app's external files directory, one binary .ECG file per segment,
 * an INI-style .eev index and a conclusions file. It then zips them into the destination folder
 * and renames the archive to .eevm. GenerateEevFile must run after the segment loop, because it
 * reads the regs table that loop fills, and it calls createConclusionsFile while building its
 * text. The static mSamplingFrequency is shared state: Export sets it from the first segment row
 * for every .ECG header, and GenerateEevFile overwrites it from its own row before writing the
 * index. After a successful zip the loose files are deleted and the ECG row is flagged exported.
 */
package com.cydadex.electrosmart.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.ZipManager;
import com.cydadex.electrosmart.tools.sd.FileManager;
import com.cydadex.electrosmart.views.ECGsListFragment;
import com.cydadex.electrosmart.views.SegmentsListFragment;

import org.apache.commons.io.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ECGExport {

    /**
     * Holds 500 only until an export reads sample_frequency; being static, the last value read
     * stays for later calls.
     */
    private static int mSamplingFrequency = 500;

    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private ECGExport() {
    }

    /**
     * Builds the base name from the first segment row of the ECG. It returns an empty string when
     * the cursor is null, has no rows or storage is not writable.
     */
    public static String getExportedNameWithoutExtension(long ecgId, Context context) {
        String path = context.getExternalFilesDir(null).getAbsolutePath();
        String _zipName = "";

        //build query
        String selectionClause = "ecg_id = ?";
        String[] selectionArgs = {String.valueOf(ecgId)};
        String[] MY_PROJECTION = {
                "_id",
                "birth_date",
                "created_segment",
                "ecg_id",
                "first_name", "last_name",
                "points_path",
                "user_id",
                "ecg_date"
        };

        Cursor cursor = context.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                MY_PROJECTION, //projection
                selectionClause,   // selection = filters
                selectionArgs,  //filter values
                null);

        // Without a row or writable storage, _zipName keeps its initial empty value and the cursor
        // is still closed below.
        if ((cursor != null) && (cursor.getCount() >= 1) &&
                (FileManager.isExternalStorageWritable())) {
            // SD Card is mounted

            cursor.moveToFirst();

            //build file name
            String fullName = cursor.getString(cursor.getColumnIndex("first_name"))
                    .replace(" ", "_")
                    + "_"
                    + cursor.getString(cursor.getColumnIndex("last_name"))
                    .replace(" ", "_");
            // Spaces in each name part become underscores, so first name "A B" and last name "C"
            // give "A_B_C". The date uses the device time zone, e.g. "2020_03_05".
            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");
            String ecgDate = df.format(cursor.getLong(cursor.getColumnIndex("ecg_date")));

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(
                    cursor.getLong(cursor.getColumnIndex("ecg_date")));

            // Here ecg_id is used as stored, unpadded, unlike the six-digit ids in Export's
            // segment file names.
            _zipName =
                    path
                            + "/ElectroSmart_"
                            + cursor.getString(cursor.getColumnIndex("ecg_id"))
                            + "_"
                            + fullName
                            + "_"
                            + ecgDate;
        }
        if (cursor != null) {
            cursor.close();
        }

        return _zipName;
    }

    /**
     * When the base name is empty, the result is just ".eevm".
     */
    public static String getExportedName(long ecgId, Context context) {
        return getExportedNameWithoutExtension(ecgId, context) + ".eevm";
    }

    /**
     * Writes one .ECG file per segment, an .eev index and a conclusions file. Zips them to
     * destination, renames the zip to .eevm, deletes the loose files and marks the ECG exported.
     * Returns false on no rows, unwritable storage, the first IOException while writing a
     * segment file, an IOException while writing the .eev and conclusions files or a zip that
     * cannot be written to destination.
     */
    public static boolean Export(String destination, long ecgId, Context context) {
        // Kept outside the loop so the catch block can close the stream of the segment that
        // failed.
        File file;
        FileOutputStream f = null;
        String ecgDate = "";
        String ecgIdString = "";
        String segmentIdString = "";
        String fileNameWithExtension = "";
        // Collects every file to zip and later delete: each .ECG file in row order, then the .eev
        // and the conclusions file.
        ArrayList<String> _fileNames = new ArrayList<>();

        // All intermediate files are written here, not in destination; only the zip goes to
        // destination.
        String path = context.getExternalFilesDir(null).getAbsolutePath();
        String selectionClause = "ecg_id = ?";
        String[] selectionArgs = {String.valueOf(ecgId)};
        // The projection must supply the columns read below: _id, ecg_id, sample_frequency,
        // threshold and created_segment.
        Cursor cursor = context.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                SegmentsListFragment.SEGMENTS_PROJECTION, //projection
                selectionClause,   // selection = filters
                selectionArgs,  //filter values
                null);

        if ((cursor != null) && (cursor.getCount() >= 1) &&
                (FileManager.isExternalStorageWritable())) {
            // SD Card is mounted

            cursor.moveToFirst();
            // Taken from the first row only, then written into the header of every segment file.
            mSamplingFrequency = cursor.getInt(cursor.getColumnIndex("sample_frequency"));

            ecgIdString = String.valueOf(ecgId);
            String zeros = "";
            // Left-pads to six digits, so ecgId 42 becomes "000042_"; an id of six or more digits
            // is kept whole because the loop runs zero times.
            for (int i = 0; i < (6 - ecgIdString.length()); i++) {
                zeros += "0";
            }
            ecgIdString = zeros + ecgIdString + "_";
            // The zip is placed in destination but reuses only the final path component of the
            // name built by getExportedNameWithoutExtension.
            String _zipName =
                    destination
                            + "/"
                            + (new File(getExportedNameWithoutExtension(ecgId, context))).getName();
            // One row per segment, indexed by cursor position: [0] the .ECG file name, [1] its
            // creation date as dd/MM/yyyy.
            String[][] regs = new String[cursor.getCount()][2];
            String fileName = "";

            //build query
            cursor.moveToFirst();
            // Selection variables are reused to fetch the ECG row whose _id is this segment's
            // ecg_id.
            selectionClause = "_id = ?";
            selectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("ecg_id"))};

            //read ECG date
            Cursor ecgCursor = context.getContentResolver().query(DataProvider.EcgsColumns.CONTENT_URI,
                    ECGsListFragment.ECGS_PROJECTION, //projection
                    selectionClause,   // selection = filters
                    selectionArgs,  //filter values
                    null);
            ecgCursor.moveToFirst();
            // This dd/MM/yyyy formatter is also reused for each segment's date in regs.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            ecgDate = df.format(ecgCursor.getLong(ecgCursor.getColumnIndex("ecg_date")));
            ecgCursor.close();

            // Rewinds to before the first row so moveToNext visits every row, including the first.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                segmentIdString = cursor.getString(cursor.getColumnIndex("_id"));
                String zeros2 = "";
                // Same six-digit padding for the segment id: ECG 42 and segment 7 give
                // "000042_000007.ECG".
                for (int i = 0; i < (6 - segmentIdString.length()); i++) {
                    zeros2 += "0";
                }
                segmentIdString = zeros2 + segmentIdString;

                // After the loop, fileName holds the last segment's base name, which also names
                // the .eev file.
                fileName = ecgIdString + segmentIdString;
                fileNameWithExtension = ecgIdString + segmentIdString + ".ECG";


                _fileNames.add(path + "/" + fileNameWithExtension);
                file = new File(path, fileNameWithExtension);

                // Any older file with the same name is removed so the new file starts empty.
                if (file.exists()) {
                    file.delete();
                }

                try {
                    file.createNewFile();
                    // Header: one byte of value 13, ASCII text, then little-endian numeric fields.
                    f = new FileOutputStream(file);
                    byte[] signature = new byte[1];
                    signature[0] = (byte) 13;
                    f.write(signature);
                    signature = "ECG NUEVO FOR".getBytes();
                    f.write(signature);
                    byte[] number4Bytes = new byte[4];
                    // Each numeric field reuses one buffer, so every put must be followed by its
                    // write before the next put.
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(mSamplingFrequency);
                    f.write(number4Bytes);
                    // The header always says 8 channels, while the sample loops below use
                    // segment.getNumberOfChannels().
                    int NUMBER_OF_CHANNELS = 8;
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(NUMBER_OF_CHANNELS);
                    f.write(number4Bytes);

                    byte[] number8Bytes = new byte[8];
                    double ORIGIN_ORDINATE = 0.0;
                    ByteBuffer.wrap(number8Bytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().put(ORIGIN_ORDINATE);
                    f.write(number8Bytes);
                    // ORIGIN_ORDINATE and SLOPE are written into the header and reused below to
                    // scale the second copy of the samples.
                    double SLOPE = 6.103999912738800e-03;
                    ByteBuffer.wrap(number8Bytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().put(SLOPE);
                    f.write(number8Bytes);
                    ByteBuffer.wrap(number8Bytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().put(
                            cursor.getDouble(cursor.getColumnIndex("threshold")));
                    f.write(number8Bytes);

                    //Signal samples
                    SegmentObject segment = new SegmentObject(context,
                            cursor.getLong(cursor.getColumnIndex("_id")));
                    // load must run before the getters below return this segment's packets,
                    // channels, filters and QRS list.
                    segment.load();

                    // Samples per channel; segmentData is indexed [sample][channel].
                    int numberOfPackets = segment.getNumberOfPackets();
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(numberOfPackets);
                    f.write(number4Bytes);

                    float[][] segmentData = segment.getPackets();
                    int channels = segment.getNumberOfChannels();
                    //from all channels
                    byte[] number2Bytes = new byte[2];
                    // Channel-major order: every sample of channel 0, then channel 1 and so on.
                    // Each float is cast to short, so values outside the 16-bit range wrap.
                    for (int Channel = 0; Channel < channels; Channel++) {
                        //from all the samples of current channel
                        for (int Sample = 0; Sample < numberOfPackets; Sample++) {
                            ByteBuffer.wrap(number2Bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().
                                    put((short) (segmentData[Sample][Channel]));
                            f.write(number2Bytes);
                        }
                    }

                    // The count is zero, so the loop that follows writes nothing, but the count
                    // field still takes four bytes.
                    int NumberOfQrsPoints = 0;
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(NumberOfQrsPoints);
                    f.write(number4Bytes);
                    for (int i = 0; i < (NumberOfQrsPoints); i++) {
                        ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(0);
                        f.write(number4Bytes);
                    }

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Stored as a string with default "2". A non-numeric value throws
                    // NumberFormatException, which the IOException handler does not catch.
                    int channelOfDetection = Integer.valueOf(sharedPreferences.getString("qrs_rhythm_channel", "2"));
                    signature = new byte[1];
                    signature[0] = (byte) channelOfDetection;
                    // write(int) emits only the low byte of the value.
                    f.write(signature[0]);

                    //Signal side
                    // byteData (int16) = (realData (double)  -  Baseline (double))/ Slope(double)
                    byte[] b = new byte[2];
                    short shData;
                    // Second copy of the samples, scaled: (value - 0.0) / SLOPE, truncated toward
                    // zero. A value of 1.0 gives about 163.83, stored as 163.
                    for (int Channel = 0; Channel < channels; Channel++) {
                        for (int Sample = 0; Sample < numberOfPackets; Sample++) {
                            shData = (short) ((segmentData[Sample][Channel] - ORIGIN_ORDINATE) / SLOPE);
                            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shData);
                            f.write(b);
                        }
                    }

                    //Filters settings
                    signature = new byte[1];
                    // Four one-byte flags: the 50 and 60 IIR filters, low-pass on when LpValue > 0
                    // and high-pass on when HpValue > 0. Both values follow as ints.
                    FiltersSettings fs = segment.getFilterSettings();
                    signature[0] = (byte) (fs.Iir50Checked ? 1 : 0);
                    f.write(signature);
                    signature[0] = (byte) (fs.Iir60Checked ? 1 : 0);
                    f.write(signature);
                    signature[0] = (byte) (fs.LpValue > 0 ? 1 : 0);
                    f.write(signature);
                    signature[0] = (byte) (fs.HpValue > 0 ? 1 : 0);
                    f.write(signature);

                    number4Bytes = new byte[4];
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(fs.LpValue);
                    f.write(number4Bytes);
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(fs.HpValue);
                    f.write(number4Bytes);

                    // A null QRS list is written as count 0 with no entries; otherwise the count
                    // is followed by each index as a 4-byte int.
                    int[] qrsList = segment.getQrsList();
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(qrsList != null ?
                            qrsList.length : 0);
                    f.write(number4Bytes);
                    if (qrsList != null) {
                        for (int qrs : qrsList) {
                            ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(qrs);
                            f.write(number4Bytes);
                        }
                    }

                    signature = new byte[1];
                    signature[0] = (byte) 0;
                    f.write(signature[0]);

                    //Derivation comment
                    int DERIVATION_EXPLORER_NUMBER = 0;
                    ByteBuffer.wrap(number4Bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(
                            DERIVATION_EXPLORER_NUMBER);
                    f.write(number4Bytes);
                    signature = "    ".getBytes();
                    f.write(signature);

                    long timeInMilli = cursor.getLong(cursor.getColumnIndex("created_segment"));
                    java.util.Date createdDate = new java.util.Date(timeInMilli);
                    // Day count offset of the format's date origin, plus days since the epoch
                    double dateInDouble = 25932.0;
                    // Milliseconds become fractional days, so 129,600,000 ms (1.5 days) gives
                    // 25932.0 + 1.5 = 25933.5.
                    dateInDouble += (createdDate.getTime() / 1000.0) / 60.0 / 60.0 / 24.0;
                    byte[] buf = new byte[8];
                    ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().put(dateInDouble);
                    f.write(buf);

                    // NumberOfQrsPoints is zero, so this loop writes nothing.
                    for (int i = 0; i < NumberOfQrsPoints; i++) {
                        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().put(0.0);
                        f.write(buf);
                    }

                    signature = new byte[1];
                    signature[0] = (byte) 0;
                    f.write(signature);

                    // The file is closed before its regs row is filled, so regs only lists
                    // segments whose files were fully written.
                    f.close();

                    regs[cursor.getPosition()][0] = fileNameWithExtension;
                    regs[cursor.getPosition()][1] = df.format(createdDate);

                } catch (IOException e) {
                    // The first failing segment ends the whole export with false; later segments,
                    // the .eev, the zip and the exported flag are all skipped.
                    Log.e("ECGExport", "Failed to create or save info to " + file.toString());
                    Log.e("ECGExport", e.toString());
                    IOUtils.closeQuietly(f);
                    cursor.close();
                    return false;
                }
            }
            // The first row's _id selects the segment row that supplies the patient and study data
            // for the .eev.
            cursor.moveToFirst();
            if (!GenerateEevFile(context, fileName + ".eev", ecgDate, regs, cursor.getLong(cursor.getColumnIndex("_id")))) {
                cursor.close();
                return false;
            }
            // These paths must match where GenerateEevFile and createConclusionsFile write, or the
            // zip would miss them.
            _fileNames.add(context.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName + ".eev");
            _fileNames.add(context.getExternalFilesDir(null).getAbsolutePath() + "/" + getConclusionFileName(ecgId));

            ZipManager zipManager = new ZipManager(_zipName + ".zip", _fileNames);
            // A failed zip returns false before the rename, the deletions and the exported flag.
            if (!zipManager.zip()) {
                cursor.close();
                return false;
            }

            // The archive is written as .zip and then renamed to the .eevm name that
            // getExportedName reports.
            Miscellaneous.renameFileExtension(_zipName + ".zip", "eevm");

            //Delete temp files
            for (String fn : _fileNames) {
                File f1 = new File(fn);
                f1.delete();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

        cursor.close();

        //Update ECG as exported
        ContentValues values = new ContentValues();
        // Reached only on the success path, so a failed export never marks the ECG exported.
        values.put("exported", "1");
        context.getContentResolver().update(
                ContentUris.withAppendedId(DataProvider.EcgsColumns.CONTENT_URI,
                        ecgId), values, null, null);
        return true;
    }

    /**
     * Writes an INI-style ISO-8859-1 file with CRLF line ends. Returns false on an IOException,
     * which is logged, so Export stops before zipping.
     */
    private static boolean GenerateEevFile(Context context, String eevFileName, String ecgDate, String[][] regs, long segmentId) {
        // The file is created in the same external files directory that Export zips from.
        File file = new File(context.getExternalFilesDir(null), eevFileName);
        // Remove any previous file with the same name
        if (file.exists()) {
            file.delete();
        }
        try {
            //build query
            String selectionClause = "_id=?";
            String[] selectionArgs = {String.valueOf(segmentId)};
            String[] MY_PROJECTION = {
                    "_id",
                    "birth_date",
                    "first_name", "last_name",
                    "document_number",
                    "sex",
                    "document_type",
                    "sample_frequency",
                    "ecg_id"
            };

            Cursor cursor = context.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                    MY_PROJECTION, //projection
                    selectionClause,   // selection = filters
                    selectionArgs,  //filter values
                    null);
            cursor.moveToFirst();
            // Characters that ISO-8859-1 cannot encode are replaced by the writer's default
            // replacement.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1"));
            //Write config data
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            // createConclusionsFile runs while this string is built, so the conclusions file
            // exists before the index is written, and its IOException reaches the catch below.
            // FK_TIPO_DOCUMENTO is fixed at 2, while TD_DESCRIPCION comes from the document_type
            // column.
            out.write(
                    "[T_PACIENTE]"
                            + "\r\n" + "FK_TIPO_DOCUMENTO=2"
                            + "\r\n" + "PA_SEXO=" + cursor.getString(cursor.getColumnIndex("sex"))
                            + "\r\n" + "PA_DNI=" + cursor.getString(cursor.getColumnIndex("document_number"))
                            + "\r\n" + "PA_NOMBRE=" + cursor.getString(cursor.getColumnIndex("first_name"))
                            + "\r\n" + "PA_APELLIDO=" + cursor.getString(cursor.getColumnIndex("last_name"))
                            + "\r\n" + "PA_FECHA_NAC=" + df.format(cursor.getLong(cursor.getColumnIndex("birth_date")))
                            + "\r\n" + "\r\n"
                            + "[T_TIPO_DOCUMENTO]"
                            + "\r\nTD_DESCRIPCION="
                            + Miscellaneous.getDocumentType(cursor.getInt(cursor.getColumnIndex("document_type")), context)
                            + "\r\n" + "\r\n"
                            + "[T_ESTUDIO]"
                            + "\r\nFK_TIPO_ESTUDIO=1"
                            + "\r\nFK_TIPO_ESTUDIO_OTF=3"
                            + "\r\nES_FECHA=" + ecgDate
                            + "\r\n" + "\r\n"
                            + "[T_ESTUDIO_ECGVIEW]"
                            + "\r\n" + "EEV_CANT_ECG_DATA=0"
                            + "\r\n" + "EEV_CONCLUSIONES=" + createConclusionsFile(cursor.getLong(cursor.getColumnIndex("ecg_id")), context)
                            + "\r\n" + "\r\n"
                            + "[T_ECG_DATA]"
                            + "\r\n");

            // Overwrites the shared static with this row's frequency, and every RegECG entry gets
            // that same value.
            mSamplingFrequency = cursor.getInt(cursor.getColumnIndex("sample_frequency"));
            // Keys are 1-based, so two segments give RegECG_1, RegECG_1_DiaHora and RegECG_1_FM,
            // then the RegECG_2 set, and finally "Cantidad Registros=2".
            for (int i = 0; i < regs.length; i++) {
                out.write("RegECG_" + (i + 1) + "=" + regs[i][0] + "\r\n" +
                        "RegECG_" + (i + 1) + "_DiaHora=" + regs[i][1] + "\r\n" +
                        "RegECG_" + (i + 1) + "_FM=" + mSamplingFrequency + "\r\n");
            }
            out.write("Cantidad Registros=" + regs.length + "\r\n");
            out.flush();
            out.close();
            cursor.close();
        } catch (IOException e) {
            Log.e("ECGExport", "Failed to create or save info to " + file.toString());
            Log.e("ECGExport", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Both createConclusionsFile and Export use this name, so the zipped path matches the written
     * file.
     */
    private static String getConclusionFileName(long ecgId) {
        return "ConclusionesECG_" + ecgId + ".inf";
    }

    /**
     * Returns only the bare file name, which becomes the EEV_CONCLUSIONES value, not a full path.
     */
    private static String createConclusionsFile(long ecgId, Context context) throws IOException {
        Cursor cursor = context.getContentResolver().query(DataProvider.EcgsColumns.CONTENT_URI,
                new String[]{"conclusions"}, //projection
                "_id = ?",   // selection = filters
                new String[]{String.valueOf(ecgId)},  //filter values
                null);
        cursor.moveToFirst();

        String fileName = getConclusionFileName(ecgId);
        File file = new File(context.getExternalFilesDir(null), fileName);
        try {
            // FileWriter uses the platform default charset. Any IOException from it is printed and
            // ignored.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.append(cursor.getString(cursor.getColumnIndex("conclusions")));
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A FileOutputStream opened without append truncates the file, so the final content is the
        // UTF-8 text. A failure to open it is thrown to GenerateEevFile.
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            out.write(cursor.getString(cursor.getColumnIndex("conclusions")));
        } catch (IOException ex) {
            ex.printStackTrace();//IO exception
        } finally {
            out.close();
        }
        cursor.close();
        return fileName;
    }
}
