package com.cydadex.electrosmart.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.cydadex.electrosmart.data.db.DataProvider;

import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * This class acts like a container for all the segments that were taken for an
 * ecg. Its main function is to save all these segments in the DB. In addition
 * to the segments, an ECG owns the conclusions that the doctor wrote. Each
 * patient has one, two, three or more segments in an ecg.
 *
 */
public class ECGObject implements Parcelable {

    /* Id of the ecg in the database, 0 if not yet saved */
    private long mEcgId;

    /* Id of the user this ecg belongs to */
    private long mUserId;

    public ArrayList<SegmentObject> mSegmentObjects;

    private String mConclusions;

    // Constructors
    public ECGObject() {
        this(0);
    }

    public ECGObject(long ecgId) {
        mSegmentObjects = new ArrayList<SegmentObject>();
        mEcgId = ecgId;
        mUserId = -1;
        mConclusions = "";

    }

    public ECGObject(Parcel in) {
        readFromParcel(in);
    }

    // Añadir elemento SegmentObject
    public boolean addSegment(SegmentObject pSegment) {
        return mSegmentObjects.add(pSegment);
    }

    public void setUser(long userId) {
        mUserId = userId;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setConclusions(String conclusions) {
        mConclusions = conclusions;
    }

    /**
     *
     * this method saves all the segments belonging to this object
     *
     * @param context
     *         Context used to access the DB
     * @return true if the ecg and all its segments were saved, false if the ecg
     *         couldn't be saved so that it has no ecg_id associated to, or a
     *         segment couldn't be saved
     */
    public boolean save(Context context) {
        boolean isSaved = false;

        // ecg not yet saved, must be done before the segments!
        if (mEcgId == 0) {
            ContentValues values = new ContentValues();
            values.put("user_id", mUserId);
            values.put("exported", "0");
            values.put("ecg_date", System.currentTimeMillis());
            values.put("conclusions", mConclusions);
            Uri uri = context.getContentResolver().insert(DataProvider.EcgsColumns.CONTENT_URI, values);
            mEcgId = (int) ContentUris.parseId(uri);
        }

        if (mEcgId != -1) {
            isSaved = true;
            for (int i = 0; i < mSegmentObjects.size(); i++) {

                SegmentObject segment = mSegmentObjects.get(i);
                segment.setEcg(mEcgId);
                try {
                    segment.save(context);
                } catch (IOException e) {
                    Log.e("SegmentObject", "Segment could not be saved: " + e.toString());
                    isSaved = false;
                }
            }
        }
        return isSaved;
    }

    public long getEcgId() {
        return mEcgId;
    }

    public void setEcgId(long id) {
        mEcgId = id;
    }
    // implementation of the Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mUserId);
        out.writeLong(mEcgId);
        out.writeList(mSegmentObjects);
        out.writeString(mConclusions);
    }

    private void readFromParcel(Parcel in) {
        mUserId = in.readLong();
        mEcgId = in.readLong();
        mSegmentObjects = in.readArrayList(SegmentObject.class.getClassLoader());
        mConclusions = in.readString();
    }

    public static final Creator<ECGObject> CREATOR = new Creator<ECGObject>() {
        @Override
        public ECGObject createFromParcel(Parcel in) {
            return new ECGObject(in);
        }

        @Override
        public ECGObject[] newArray(int size) {
            return new ECGObject[size];
        }
    };
}
