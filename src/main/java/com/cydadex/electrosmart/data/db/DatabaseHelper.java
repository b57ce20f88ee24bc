/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper: five tables (users,
 * document types, ECGs, segments, filters) plus two views, one joining ECGs to users and one
 * joining segments to that first view. onCreate runs every create script inside one transaction,
 * ordered so each table or view comes after what it refers to. onUpgrade replays one step per
 * version from the stored version up to DATABASE_VERSION. The nested classes hold table, view and
 * column names as public constants, so the DDL and any code using these constants share one
 * spelling.
 */
package com.cydadex.electrosmart.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper as the database file name; changing it makes the helper open a
     * new, empty database rather than migrate the old one.
     */
    public static final String DATABASE_NAME = "ELECTROSMART";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; each new version
     * needs its own case there, because versions without a case are skipped.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * The null cursor factory selects the default cursor; the file is only created or upgraded on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // If any create script throws, endTransaction runs without setTransactionSuccessful and
        // rolls everything back, so no half-built schema is left behind.
        db.beginTransaction();
        try {
            // Order matters: Ecgs references Users, Segments references Ecgs, Filters references
            // Segments, and the SegmentsUsersEcgs view selects from the UsersEcgs view, so each
            // object is created after what it refers to.
            UsersTable.create(db);
            DocumentTypeTable.create(db);
            EcgsTable.create(db);
            SegmentsTable.create(db);
            FiltersTable.create(db);
            EcgsUsersTable.create(db);
            SegmentsEcgsUsersTable.create(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Walks every version after oldVersion up to newVersion. For example, going from 2 to 4
        // visits 3, which has no case and does nothing, then 4. A fresh install goes through
        // onCreate instead.
        int upgradeTo = oldVersion + 1;
        while (upgradeTo <= newVersion) {
            switch (upgradeTo) {
                case 4:
                    // The steps must stay in this order: the recreated view names threshold, so
                    // the column has to exist before SegmentsEcgsUsersTable.create runs, and the
                    // old view must be dropped first because CREATE VIEW fails on a name that
                    // already exists.
                    db.beginTransaction();

                    //añadimos la columna threshold
                    db.execSQL("ALTER TABLE Segments ADD COLUMN ".concat(SegmentsTable.THRESHOLD).concat(" DOUBLE NOT NULL DEFAULT 1"));

                    //dropeamos la vista, esta cambio
                    db.execSQL("DROP VIEW IF EXISTS ".concat(SegmentsEcgsUsersTable.TABLE_NAME));

                    //recreamos las vistas
                    SegmentsEcgsUsersTable.create(db);

                    // Marking success before endTransaction commits the new column and the rebuilt
                    // view together. Existing Segments rows read threshold 1, the non-null default
                    // that SQLite requires when adding a NOT NULL column.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    break;
            }
            upgradeTo++;
        }
    }

    /**
     * Names and create script for the Users table. _id is INTEGER PRIMARY KEY, so it aliases the
     * SQLite rowid and an insert that leaves it out gets the next id; the Ecgs foreign key points
     * here.
     */
    public static class UsersTable {
        public static final String _ID = "_id";

        //Table name
        public static final String TABLE_NAME = "Users";

        //Fields
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String SEX = "sex";
        public static final String DOCUMENT_TYPE = "document_type";
        public static final String DOCUMENT_NUMBER = "document_number";
        public static final String BIRTH_DATE = "birth_date";
        public static final String CREATED_USER = "created_user";

        //Create script
        private static void create(SQLiteDatabase db) {
            db.execSQL("PRAGMA foreign_keys=ON");
            // SQLite does not enforce VARCHAR lengths, so VARCHAR(1) on sex does not reject longer
            // text. DATE columns get numeric affinity, so the stored format is whatever callers
            // insert.
            final String CREATE_USERS_TABLE_SQL = "CREATE TABLE "
                    + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + FIRST_NAME + " VARCHAR(40) NOT NULL, "
                    + LAST_NAME + " VARCHAR(40) NOT NULL, "
                    + SEX + " VARCHAR(1) NOT NULL, "
                    + DOCUMENT_TYPE + " INTEGER NOT NULL, "
                    + DOCUMENT_NUMBER + " VARCHAR(40) NOT NULL, "
                    + BIRTH_DATE + " DATE NOT NULL, "
                    + CREATED_USER + " DATE NOT NULL "
                    + ");";

            db.execSQL(CREATE_USERS_TABLE_SQL);
        }
    }

    /**
     * Lookup table for document types, seeded on creation with a single row whose type is
     * INITIAL_VALUE.
     */
    public static class DocumentTypeTable {
        public static final String _ID = "_id";

        //Table name
        public static final String TABLE_NAME = "DocumentType";

        //Fields
        public static final String TYPE = "type";

        //Initial values
        public static final String INITIAL_VALUE = "unspecified";

        //Create script
        private static void create(SQLiteDatabase db) {
            db.execSQL("PRAGMA foreign_keys=ON");
            final String CREATE_DOCUMENT_TYPE_TABLE_SQL = "CREATE TABLE "
                    + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + TYPE + " CHAR(40) NOT NULL "
                    + ");";

            db.execSQL(CREATE_DOCUMENT_TYPE_TABLE_SQL);

            //initial values
            final ContentValues documentType = new ContentValues();

            documentType.put(TYPE, INITIAL_VALUE);

            // Leaving _id out lets SQLite assign the rowid; in this new, empty table the seeded
            // row gets 1.
            db.insert(TABLE_NAME, null, documentType);
        }
    }

    /**
     * Names and create script for the Ecgs table, one row per recording; when foreign keys are
     * enforced, user_id must match a Users._id.
     */
    public static class EcgsTable {
        public static final String _ID = "_id";

        //Table name
        public static final String TABLE_NAME = "Ecgs";

        //Fields
        public static final String USER = "user_id";
        public static final String EXPORTED = "exported";
        public static final String ECG_DATE = "ecg_date";
        public static final String CONCLUSIONS = "conclusions";
        public static final String OPERATOR_NAME = "operator_name";
        public static final String OPERATOR_LICENSE_NUMBER = "operator_license_number";
        public static final String CREATED_ECG = "created_ecg";

        //Create script
        private static void create(SQLiteDatabase db) {
            // The optional text columns default to a single space rather than NULL. created_ecg
            // defaults to CURRENT_TIMESTAMP, which SQLite writes as UTC text in YYYY-MM-DD
            // HH:MM:SS form.
            final String CREATE_ECGS_TABLE_SQL = "CREATE TABLE "
                    + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + USER + " INTEGER NOT NULL CONSTRAINT 'fkEcgsUsers' REFERENCES Users ( _id ), "
                    + EXPORTED + " CHAR( 1 ), "
                    + ECG_DATE + " DATE NOT NULL, "
                    + CONCLUSIONS + " BLOB DEFAULT ' ', "
                    + OPERATOR_NAME + " VARCHAR(40) DEFAULT ' ', "
                    + OPERATOR_LICENSE_NUMBER + " VARCHAR(40)  DEFAULT ' ', "
                    + CREATED_ECG + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP "
                    + ");";
            db.execSQL(CREATE_ECGS_TABLE_SQL);
        }
    }

    /**
     * Names and create script for the Segments table; each segment belongs to one Ecgs row through
     * ecg_id.
     */
    public static class SegmentsTable {
        public static final String _ID = "_id";

        //Table name
        public static final String TABLE_NAME = "Segments";

        //Fields
        public static final String ECG = "ecg_id";
        public static final String SAMPLING_FREQUENCY = "sample_frequency";
        public static final String POINTS_PATH = "points_path";
        public static final String THRESHOLD = "threshold";
        public static final String QRS_LIST = "qrs_list";
        public static final String CREATED_SEGMENT = "created_segment";

        //Create script
        private static void create(SQLiteDatabase db) {
            // threshold is given the same type and default of 1 as the column added by the version
            // 4 upgrade, so new rows behave the same on fresh and upgraded databases.
            final String CREATE_SEGMENTS_TABLE_SQL = "CREATE TABLE "
                    + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + ECG + " INTEGER NOT NULL CONSTRAINT 'fkSegmentsEcgs' REFERENCES Ecgs ( _id ), "
                    + SAMPLING_FREQUENCY + " INTEGER NOT NULL, "
                    + POINTS_PATH + " VARCHAR(200) NOT NULL, "
                    + THRESHOLD + " DOUBLE NOT NULL DEFAULT 1, "
                    + QRS_LIST + " TEXT, "
                    + CREATED_SEGMENT + " DATE NOT NULL "
                    + ");";
            db.execSQL(CREATE_SEGMENTS_TABLE_SQL);
        }
    }

    /**
     * Names and create script for the Filters table, linked to a Segments row through segment_id.
     * The constant CREATED_FILTERS maps to the column created_filter.
     */
    public static class FiltersTable {
        public static final String _ID = "_id";

        //Table name
        public static final String TABLE_NAME = "Filters";

        //Fields
        public static final String SEGMENT = "segment_id";
        public static final String IIR50 = "iir50";
        public static final String IIR60 = "iir60";
        public static final String LP_VALUE = "lp_value";
        public static final String HP_VALUE = "hp_value";
        public static final String FIXED_CHANNEL = "fixed_channel";
        public static final String CREATED_FILTERS = "created_filter";

        //Create script
        private static void create(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + SEGMENT + " INTEGER NOT NULL CONSTRAINT 'fkFiltersSegments' REFERENCES Segments ( _id ), "
                    + IIR50 + " BOOLEAN, "
                    + IIR60 + " BOOLEAN, "
                    + LP_VALUE + " INTEGER, "
                    + HP_VALUE + " INTEGER, "
                    + FIXED_CHANNEL + " INTEGER, "
                    + CREATED_FILTERS + " DATE NOT NULL "
                    + ");");
        }
    }

    /**
     * View named UsersEcgs that gives one row per ECG together with its owner's columns.
     */
    public static class EcgsUsersTable {
        public static final String _ID = "_id";

        //Table name
        public static final String TABLE_NAME = "UsersEcgs";

        //Fields
        public static final String USER = "user_id";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String SEX = "sex";
        public static final String DOCUMENT_NUMBER = "document_number";
        public static final String DOCUMENT_TYPE = "document_type";
        public static final String BIRTH_DATE = "birth_date";
        public static final String EXPORTED = "exported";
        public static final String ECG_DATE = "ecg_date";
        public static final String CONCLUSIONS = "conclusions";
        public static final String OPERATOR_NAME = "operator_name";
        public static final String OPERATOR_LICENSE_NUMBER = "operator_license_number";
        public static final String CREATED_ECG = "created_ecg";
        public static final String CREATED_USER = "created_user";


        //Create script
        private static void create(SQLiteDatabase db) {
            // Only _id needs the Ecgs. prefix because both tables have an _id column; the view's
            // _id is therefore the ECG id. The inner join leaves out ECGs whose user_id matches no
            // user.
            db.execSQL("CREATE VIEW " + TABLE_NAME + " AS SELECT Ecgs._id, "
                    + USER + ", "
                    + ECG_DATE + ", "
                    + CREATED_ECG + ", "
                    + FIRST_NAME + ", "
                    + LAST_NAME + ", "
                    + SEX + ", "
                    + DOCUMENT_TYPE + ", "
                    + DOCUMENT_NUMBER + ", "
                    + BIRTH_DATE + ", "
                    + EXPORTED + ", "
                    + CONCLUSIONS + ", "
                    + OPERATOR_NAME + ", "
                    + OPERATOR_LICENSE_NUMBER + ", "
                    + CREATED_USER + " FROM Ecgs JOIN Users ON Users._id = Ecgs.user_id;");

        }
    }

    /**
     * View named SegmentsUsersEcgs that gives one row per segment together with its ECG and user
     * columns, built on top of the UsersEcgs view.
     */
    public static class SegmentsEcgsUsersTable {
        public static final String _ID = "_id";

        //Table name
        public static final String TABLE_NAME = "SegmentsUsersEcgs";

        //Fields
        public static final String USER = "user_id";
        public static final String ECG = "ecg_id";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String SEX = "sex";
        public static final String DOCUMENT_NUMBER = "document_number";
        public static final String DOCUMENT_TYPE = "document_type";
        public static final String BIRTH_DATE = "birth_date";
        public static final String EXPORTED = "exported";
        public static final String ECG_DATE = "ecg_date";
        public static final String CONCLUSIONS = "conclusions";
        public static final String OPERATOR_NAME = "operator_name";
        public static final String OPERATOR_LICENSE_NUMBER = "operator_license_number";
        public static final String CREATED_ECG = "created_ecg";
        public static final String CREATED_USER = "created_user";
        public static final String SAMPLING_FREQUENCY = "sample_frequency";
        public static final String POINTS_PATH = "points_path";
        public static final String THRESHOLD = "threshold";
        public static final String QRS_LIST = "qrs_list";
        public static final String CREATED_SEGMENT = "created_segment";


        //Create script
        private static void create(SQLiteDatabase db) {
            // Joins Segments.ecg_id to UsersEcgs._id, which is the Ecgs id, and the view's _id is
            // the segment id. UsersEcgs must already exist when this runs. Because the view lists
            // threshold, onUpgrade drops and recreates it after adding that column.
            db.execSQL("CREATE VIEW " + TABLE_NAME + " AS SELECT Segments._id, "
                            + SAMPLING_FREQUENCY + ", "
                            + ECG + ", "
                            + POINTS_PATH + ", "
                            + THRESHOLD + ", "
                            + QRS_LIST + ", "
                            + CREATED_SEGMENT + ", "

                            + USER + ", "
                            + ECG_DATE + ", "
                            + CREATED_ECG + ", "
                            + FIRST_NAME + ", "
                            + LAST_NAME + ", "
                            + SEX + ", "
                            + DOCUMENT_TYPE + ", "
                            + DOCUMENT_NUMBER + ", "
                            + BIRTH_DATE + ", "
                            + EXPORTED + ", "
                            + CONCLUSIONS + ", "
                            + OPERATOR_NAME + ", "
                            + OPERATOR_LICENSE_NUMBER + ", "
                            + CREATED_USER + " FROM Segments JOIN UsersEcgs ON Segments.ecg_id = UsersEcgs._id;"
            );
        }
    }
}
