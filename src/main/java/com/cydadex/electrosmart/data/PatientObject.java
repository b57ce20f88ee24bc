/*
 * Loads one patient record from a database cursor into plain fields that can be serialized and
 * passed around. A patient comes either from a cursor the caller already holds or from a content
 * URI queried through the ContentResolver with the users-list projection. Both paths go through
 * fillInfo, which reads data only when the cursor holds exactly one row; otherwise every field
 * keeps its default. The age and the "last, first" display name are derived once at load time from
 * the stored columns.
 */
package com.cydadex.electrosmart.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.views.UsersListFragment;

import java.io.Serializable;
import java.util.Calendar;

public class PatientObject implements Serializable {
    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mCompleteName;
    private String mDocumentType;
    private String mDocumentNumber;
    private short mAge;
    /**
     * Starts at the current time and keeps it when no row is read; fillInfo sets its millis
     * instead of replacing the object.
     */
    private final Calendar mBirthDate = Calendar.getInstance();
    private int mSex;

    /**
     * The cursor is not closed here and its position is moved to the first row, so the caller
     * still owns and must close it.
     */
    public PatientObject(Cursor patientInfo)
    {
        fillInfo(patientInfo);
    }

    public PatientObject(Uri patientUri, Context context)
    {
        // No selection is given, so the URI itself must point to a single patient for fillInfo to
        // read anything.
        Cursor patientInfo = context.getContentResolver().query(
                patientUri,
                UsersListFragment.USERS_PROJECTION,
                null,
                null,
                null);

        fillInfo(patientInfo);
        // The query may return null, so the cursor is closed only when one was obtained.
        if (patientInfo != null)
            patientInfo.close();
    }

    private void fillInfo(Cursor patientInfo)
    {
        // Zero rows or more than one row leave all fields at their defaults.
        if (patientInfo != null && patientInfo.getCount() == 1)
        {
            patientInfo.moveToFirst();
            mId = patientInfo.getLong(patientInfo.getColumnIndex("_id"));
            mFirstName = patientInfo.getString(patientInfo.getColumnIndex("first_name"));
            mLastName = patientInfo.getString(patientInfo.getColumnIndex("last_name"));
            mDocumentType = patientInfo.getString(patientInfo.getColumnIndex("document_type"));
            mDocumentNumber = patientInfo.getString(patientInfo.getColumnIndex("document_number"));
            mBirthDate.setTimeInMillis(patientInfo.getLong(patientInfo.getColumnIndex("birth_date")));
            mSex = patientInfo.getInt(patientInfo.getColumnIndex("sex"));
            // Computed against the current time once, so the age does not change later for an
            // object kept around.
            mAge = (short)Miscellaneous.getYearsDiff(mBirthDate.getTimeInMillis(), System.currentTimeMillis());
            mCompleteName = mLastName + ", " + mFirstName;
        }
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getCompleteName() {
        return mCompleteName;
    }

    public String getDocumentType() {
        return mDocumentType;
    }

    public String getDocumentNumber() {
        return mDocumentNumber;
    }

    /**
     * Returns the internal Calendar itself, so changes made by callers alter this patient's birth
     * date.
     */
    public Calendar getBirthDate() {
        return mBirthDate;
    }

    public short getAge() {
        return mAge;
    }

    public long getId() {
        return mId;
    }

    public int getSex() {
        return mSex;
    }
}
