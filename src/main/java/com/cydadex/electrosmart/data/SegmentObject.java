/*
 * Holds one recorded segment of multichannel float samples with its QRS positions, threshold,
 * sampling frequency and filter settings, and moves it between memory, a content provider and a
 * binary sample file. load reads the segment row, then the filters row keyed by the same id, then
 * decodes the sample file named in the segment row. save writes a new file and inserts a segment
 * row and a linked filters row, while update rewrites the filters row, threshold and sample file
 * of an existing id. The object can also be passed as a Parcelable, with writeToParcel and
 * readFromParcel sharing one fixed field order.
 */
package com.cydadex.electrosmart.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.tools.sd.FileManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class SegmentObject implements Parcelable {

    /**
     * One float array per packet, each holding one value per channel. All rows must share the
     * first row's length, because save and update store only that length in the file header.
     */
    private float[][] mPackets;
    /**
     * Stays -1 until setEcg is called, and is stored as ecg_id by save.
     */
    private long mEcgId = -1;
    private FiltersSettings mFilterSettings = null;
    private boolean mIsLoaded = false;
    private Date mRegDate = null;
    /**
     * Stays 500 unless a setter changes it or load finds the segment row and its file.
     */
    private int mSamplingFrequency = 500;
    /**
     * Id of the segment row. Objects built from packets keep -1, and load does nothing unless this
     * is above zero.
     */
    private long mId = -1;
    /**
     * These three use -1 or null as unset. load fills them only while unset, so values set before
     * load survive it, and save and update skip threshold and channel while they are -1.
     */
    private int[] mQrsList = null;
    private int mQrsChannel = -1;
    private float mThreshold = -1;

    /**
     * Set only by the id constructor. load depends on it, while save and update take their own
     * context.
     */
    private Context mContext;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SegmentObject createFromParcel(Parcel source) {
            return new SegmentObject(source);
        }

        @Override
        public SegmentObject[] newArray(int size) {
            return new SegmentObject[size];
        }
    };

    /**
     * Binds to an existing segment row, but nothing is read until load is called.
     */
    public SegmentObject(Context context, long segmentId){
        this.mContext = context;
        this.mId = segmentId;
    }

    public SegmentObject(Parcel seg){
        this.readFromParcel(seg);
    }

    /**
     * Wraps in-memory packets with no context and id -1, so load ignores this object and
     * save(Context) stores it as a new segment.
     */
    public SegmentObject(float[][] packets){
        this.mPackets = packets;
    }

    /**
     * Does nothing unless the id is positive and storage is readable. Sets isLoaded only after the
     * whole file has been decoded.
     */
    public void load(){
        if(this.mId > 0 && FileManager.isExternalStorageReadable()){
            String[] PROJECTION = new String[]{
                    "points_path", "sample_frequency",
                    "created_segment", "qrs_list",
                    "threshold"};
            String selectionClause = "_id = ?";
            String[] args = {String.valueOf(this.mId)};
            Cursor mCursor = mContext.getContentResolver().query(
                    DataProvider.SegmentsColumns.CONTENT_URI,
                    PROJECTION, selectionClause, args, null);
            File file = null;
            // A row count other than one leaves file null, so the cursor is closed and nothing is
            // marked loaded.
            if(mCursor.getCount() == 1){
                mCursor.moveToFirst();
                file = new File(mCursor.getString(mCursor
                        .getColumnIndex("points_path")));

                this.mRegDate = new Date(mCursor.getLong(
                        mCursor.getColumnIndex("created_segment")));
                if(this.mThreshold < 0)
                    this.mThreshold =
                            mCursor.getFloat(mCursor.getColumnIndex("threshold"));
                if(this.mQrsList == null) {
                    Gson gSon = new Gson();
                    String jSonQrs =
                            mCursor.getString(mCursor.getColumnIndex("qrs_list"));
                    // A null qrs_list column leaves the list unset.
                    if (jSonQrs != null)
                        this.mQrsList = gSon.fromJson(jSonQrs, int[].class);
                }
            }

            if(file != null) {
                try {
                    // The frequency is read from the still-open segment cursor before that cursor
                    // is closed and replaced by the filters query.
                    this.mSamplingFrequency =
                            mCursor.getInt(mCursor.getColumnIndex("sample_frequency"));
                    String[] FILTERS_PROJECTION = new String[]{
                            "iir50", "iir60",
                            "lp_value", "hp_value",
                            "fixed_channel"};
                    // The segment id in args is reused here as the filters row's segment_id.
                    selectionClause = "segment_id = ?";
                    mCursor.close();
                    mCursor = mContext.getContentResolver().query(
                            DataProvider.FiltersColumns.CONTENT_URI,
                            FILTERS_PROJECTION, selectionClause, args, null);
                    // Filter settings and channel are taken only when exactly one filters row
                    // matches.
                    if(mCursor.getCount() == 1) {
                        mCursor.moveToFirst();
                        if(this.mFilterSettings == null){
                            this.mFilterSettings = new FiltersSettings();
                            // Any stored value of 1 or more counts as checked.
                            this.mFilterSettings.Iir50Checked =
                                    mCursor.getInt(mCursor.getColumnIndex("iir50")) >= 1;
                            this.mFilterSettings.Iir60Checked =
                                    mCursor.getInt(mCursor.getColumnIndex("iir60")) >= 1;
                            this.mFilterSettings.LpValue =
                                    mCursor.getInt(mCursor.getColumnIndex("lp_value"));
                            this.mFilterSettings.HpValue =
                                    mCursor.getInt(mCursor.getColumnIndex("hp_value"));
                        }
                        if(this.mQrsChannel < 0)
                            this.mQrsChannel =
                                    mCursor.getInt(mCursor.getColumnIndex("fixed_channel"));
                    }
                    // File layout: packet length (short), packet count (int), then the float samples
                    FileInputStream fis = mContext.openFileInput(file.getName());
                    byte[] b = new byte[2];
                    short chunks = 0;
                    // ByteBuffer is big-endian by default, as in save, so header values and
                    // samples decode in the order they were written.
                    if(fis.read(b) != -1)
                        chunks = ByteBuffer.wrap(b).asShortBuffer().get(0);
                    b = new byte[4];
                    int packets = 0;
                    if(fis.read(b) != -1)
                        packets = ByteBuffer.wrap(b).asIntBuffer().get(0);
                    // Each read fills b with one packet of chunks floats. For example, 3 channels
                    // and 2 packets give a file of 2 + 4 + 2*3*4 = 30 bytes, and the loop runs
                    // twice, filling rows 0 and 1.
                    b = new byte[chunks*4];
                    this.mPackets = new float[packets][];
                    // With a count of zero, the loop is skipped and the segment is still marked
                    // loaded, with an empty array.
                    if(this.mPackets.length > 0) {
                        int i = 0;
                        while (fis.read(b) != -1){
                            float[] chunk = new float[chunks];
                            ByteBuffer.wrap(b).asFloatBuffer().get(chunk);
                            this.mPackets[i] = chunk;
                            i++;
                        }
                    }
                    this.mIsLoaded = true;
                    fis.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Closes whichever cursor is current: the filters one if the file branch ran,
            // otherwise the segment one.
            mCursor.close();
        }
    }

    public float[][] getPackets() {
        return this.mPackets;
    }

    public int getNumberOfPackets(){
        return this.mPackets != null ? this.mPackets.length : 0;
    }

    public int getNumberOfChannels(){
        // The channel count is the first packet's length. It is 0 when there are no packets or the
        // first one is null.
        return this.mPackets != null && this.mPackets.length > 0 && this.mPackets[0] != null ? this.mPackets[0].length : 0;
    }

    public void setEcg(long id){
        this.mEcgId = id;
    }

    public FiltersSettings getFilterSettings() {
        return mFilterSettings;
    }

    public void setFilterSettings(FiltersSettings fs){
        this.mFilterSettings = fs;
    }

    public boolean isLoaded(){
        return mIsLoaded;
    }

    /**
     * Returns the new segment id, or 0 when there are no packets, storage is not writable, or
     * closing the file fails after the rows were already inserted.
     */
    public long save(Context context) throws IOException {
        long segmentId = 0;
        if(this.mPackets != null && this.mPackets.length != 0 && FileManager.isExternalStorageWritable()){
            File file = new File(context.getExternalFilesDir(null),
                    String.valueOf(System.currentTimeMillis()));
            FileOutputStream fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            byte[] b = new byte[2];
            // The channel count is cast to short, so it must fit in a short to read back
            // correctly.
            short chunks = (short) this.mPackets[0].length;
            ByteBuffer.wrap(b).asShortBuffer().put(chunks);
            fos.write(b);
            b = new byte[4];
            ByteBuffer.wrap(b).asIntBuffer().put(this.mPackets.length);
            fos.write(b);
            b = new byte[4];
            for(float[] chunk : this.mPackets) {
                for(float val : chunk) {
                    ByteBuffer.wrap(b).asFloatBuffer().put(val);
                    fos.write(b);
                }
            }
            ContentValues values = new ContentValues();
            values.put("points_path", file.getName());
            Gson gSon = new Gson();
            // Gson writes a null list as the text null, which fromJson in load turns back into a
            // null list.
            String jSonQrs = gSon.toJson(this.mQrsList);
            if(this.mThreshold > -1)
                values.put("threshold", this.mThreshold);
            values.put("qrs_list", jSonQrs);
            values.put("sample_frequency", this.mSamplingFrequency);
            values.put("ecg_id", this.mEcgId);
            // A segment without a registration date is stamped with the current time.
            values.put("created_segment", this.mRegDate == null ?
                    System.currentTimeMillis() : this.mRegDate.getTime());
            Uri segment = context.getContentResolver().insert(DataProvider.SegmentsColumns.CONTENT_URI, values);
            values = new ContentValues();
            // Links the filters row to the new segment through the id parsed from the insert URI.
            values.put("segment_id", ContentUris.parseId(segment));
            if(this.mFilterSettings != null){
                values.put("iir50", this.mFilterSettings.Iir50Checked);
                values.put("iir60", this.mFilterSettings.Iir60Checked);
                values.put("lp_value", this.mFilterSettings.LpValue);
                values.put("hp_value", this.mFilterSettings.HpValue);
            }
            if(this.mQrsChannel > -1){
                values.put("fixed_channel", this.mQrsChannel);
            }
            values.put("created_filter", System.currentTimeMillis());
            context.getContentResolver().insert(DataProvider.FiltersColumns.CONTENT_URI, values);
            try {
                fos.close();
                segmentId = ContentUris.parseId(segment);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return segmentId;
    }

    /**
     * Overwrites the filters row, the threshold and, when packets are present, the sample file of
     * the segment with this id. It returns true even when storage is not writable and nothing was
     * written.
     */
    public boolean update(Context context) throws IOException {
        if(FileManager.isExternalStorageWritable()){
            ContentValues values = new ContentValues();
            if(this.mFilterSettings != null){
                values.put("iir50", this.mFilterSettings.Iir50Checked);
                values.put("iir60", this.mFilterSettings.Iir60Checked);
                values.put("lp_value", this.mFilterSettings.LpValue);
                values.put("hp_value", this.mFilterSettings.HpValue);
            }
            if(this.mQrsChannel > -1){
                values.put("fixed_channel", this.mQrsChannel);
            }
            // Expects a filters row for this segment to exist. moveToFirst picks it, and the
            // update targets it by its own _id.
            Cursor cursor = context.getContentResolver().query(
                    DataProvider.FiltersColumns.CONTENT_URI,
                    new String[]{"_id"},
                    "segment_id = ?",
                    new String[]{String.valueOf(this.mId)}, null);
            cursor.moveToFirst();
            context.getContentResolver().update(
                    ContentUris.withAppendedId(DataProvider.FiltersColumns.CONTENT_URI,
                    cursor.getLong(cursor.getColumnIndex("_id"))),
                    values, null, null);
            cursor.close();
            // Cleared so that the segment update below carries only the threshold.
            values.clear();
            /** update threshold **/
            if(this.mThreshold > -1){
                values.put("threshold", this.mThreshold);
                context.getContentResolver().update(
                            ContentUris.withAppendedId(DataProvider.SegmentsColumns.CONTENT_URI,
                                    this.mId), values, null, null);
            }
            // Rewrites the file under the name already stored in points_path, using the same
            // header and sample layout as save.
            if(this.mPackets != null && this.mPackets.length > 0){
                String[] PROJECTION = new String[]{
                        "points_path",
                        "sample_frequency",
                        "created_segment"};
                String selectionClause = "_id = ?";
                String[] args = {String.valueOf(this.mId)};
                cursor = context.getContentResolver().query(
                        DataProvider.SegmentsColumns.CONTENT_URI,
                        PROJECTION, selectionClause, args, null);
                cursor.moveToFirst();
                File file = new File(context.getExternalFilesDir(null),cursor.getString(
                        cursor.getColumnIndex("points_path")));
                // MODE_PRIVATE replaces the file's previous contents rather than appending to
                // them.
                FileOutputStream fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                byte[] b = new byte[2];
                short chunks = (short) this.mPackets[0].length;
                ByteBuffer.wrap(b).asShortBuffer().put(chunks);
                fos.write(b);
                b = new byte[4];
                ByteBuffer.wrap(b).asIntBuffer().put(this.mPackets.length);
                fos.write(b);
                b = new byte[4];
                for(float[] chunk : this.mPackets) {
                    for(float val : chunk) {
                        ByteBuffer.wrap(b).asFloatBuffer().put(val);
                        fos.write(b);
                    }
                }
                try {
                    fos.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
                cursor.close();
            }
        }
        return true;
    }

    public Date getRegDate() {
        return mRegDate;
    }

    public void setRegDate(Date date){
        this.mRegDate = date;
    }

    public int getSamplingFrequency() {
        return mSamplingFrequency;
    }

    public void setSamplingFrequency(int samplingFrequency){
        this.mSamplingFrequency = samplingFrequency;
    }

    public long getId() {
        return mId;
    }

    public void setQrsList(int[] list){
        this.mQrsList = list;
    }

    /**
     * Keeps only each entry's Position, in order. A null array throws NullPointerException.
     */
    public void setQrsList(QRSInfo[] list){
        this.mQrsList = new int[list.length];
        int c = 0;
        for(QRSInfo info : list){
            this.mQrsList[c++] = info.Position;
        }
    }

    public int[] getQrsList(){
        return this.mQrsList;
    }

    public void setQrsChannel(int qrsChannel) {
        mQrsChannel = qrsChannel;
    }

    public int getQrsChannel(){
        return mQrsChannel;
    }

    public void setThreshold(float threshold){
        mThreshold = threshold;
    }

    public float getThreshold(){
        return mThreshold;
    }

    /**
     * Drops the samples and clears isLoaded, so a later load reads the file again.
     */
    public void emptyPackets(){
        this.mPackets = null;
        this.mIsLoaded = false;
    }

    /**
     * Also clears the QRS list and filter settings so the next load refills them from the
     * database. Threshold, channel and id are kept, so load leaves those two values as they are.
     */
    public void reset(){
        this.emptyPackets();
        this.mQrsList = null;
        this.mFilterSettings = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly. The context, QRS channel and loaded
        // flag are not written, so an unparcelled copy keeps their defaults.
        dest.writeArray(this.mPackets);
        dest.writeLong(mEcgId);
        dest.writeSerializable(this.mFilterSettings);
        dest.writeSerializable(this.mRegDate);
        dest.writeInt(this.mSamplingFrequency);
        dest.writeLong(this.mId);
        // This explicit length comes before writeIntArray's own data, and readFromParcel must read
        // it first to stay aligned.
        dest.writeInt(this.mQrsList != null ? this.mQrsList.length : 0);
        dest.writeIntArray(this.mQrsList);
        dest.writeFloat(this.mThreshold);
    }

    private void readFromParcel(Parcel in){
        // readArray always yields an Object[], so the packets are copied one by one
        Object[] packets = in.readArray(SegmentObject.class.getClassLoader());
        if (packets != null) {
            this.mPackets = new float[packets.length][];
            for (int i = 0; i < packets.length; i++) {
                this.mPackets[i] = (float[]) packets[i];
            }
        } else {
            this.mPackets = null;
        }
        this.mEcgId = in.readLong();
        this.mFilterSettings = (FiltersSettings) in.readSerializable();
        this.mRegDate = (Date) in.readSerializable();
        this.mSamplingFrequency = in.readInt();
        this.mId = in.readLong();
        // Consumes the explicit length. The array allocated from it is replaced by the next call.
        int length = in.readInt();
        this.mQrsList = new int[length];
        // a null list was written with length -1, which createIntArray turns back into null
        this.mQrsList = in.createIntArray();
        this.mThreshold = in.readFloat();
    }
}
