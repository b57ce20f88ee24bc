/*
 * Exposes the app's SQLite data as content URIs for users, ECGs, segments, filters and document
 * types, with one numeric-id variant of each collection URI. Every query, insert, update and
 * delete first maps its URI through the shared uriMatcher and then works on the single database
 * handle that onCreate opens. Deleting a user, an ECG or a segment cascades downward through
 * recursive delete calls on item URIs. After each write, observers of the touched URI and of
 * related collections are notified. Static helpers export all tables plus the segment point files
 * into one backup archive, restore such an archive, and report whether the data tables are empty.
 * These helpers reach the tables only through the ContentResolver, so they go through the same URI
 * routing as any other caller.
 */
package com.cydadex.electrosmart.data.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.ZipManager;
import com.cydadex.electrosmart.views.ECGsListFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one SQLiteDatabase in _db for the provider's whole life. Every CRUD method switches on the
 * uriMatcher code and throws IllegalArgumentException for a URI it does not recognise.
 */
public class DataProvider extends ContentProvider {
	/**
	 * Static and built once in the static block below, so every provider instance and every call
	 * shares the same URI-to-code table.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Each even code is the single-row "/#" form of the odd collection code just before it. For
	 * example, 1 stands for users and 2 for users/9.
	 */
	private static final int USERS = 1;
	private static final int USER_ID = 2;
	private static final int ECGS = 3;
	private static final int ECG_ID = 4;
	private static final int SEGMENTS = 5;
	private static final int SEGMENT_ID = 6;
    private static final int FILTERS = 7;
    private static final int FILTER_ID = 8;
    private static final int DOCUMENT_TYPE = 9;
    private static final int DOCUMENT_TYPE_ID = 10;
	/**
	 * Public so that callers can read the per-ECG segment count from cursors returned for the ECG
	 * URIs.
	 */
	public static final String ECG_SEGMENT_COUNT = "segment_count";
	/**
	 * The left outer join keeps ECGs that have no segments. An ECG with three Segments rows gets
	 * segment_count 3, while one with none gets NULL rather than 0, because the subquery has no
	 * row for it.
	 */
	private static final String ECG_TABLE = "UsersEcgs LEFT OUTER JOIN (SELECT ecg_id, COUNT(*) AS "
			+ ECG_SEGMENT_COUNT + " FROM Segments GROUP BY ecg_id) ON UsersEcgs._id = ecg_id";
	/**
	 * Every CONTENT_URI below and every uriMatcher entry is built on this authority. A URI with
	 * any other authority therefore gets NO_MATCH.
	 */
	private static final String AUTHORITY = "com.cydadex.electrosmart";
	// este provider tendra los siguientes Uris
	// content://com.cydadex.electrosmart/users devolvera el listado de users
	// content://com.cydadex.electrosmart/users/9 devolvera el user 9
	// content://com.cydadex.electrosmart/ecgs devolvera los ecgs de los users
	// content://com.cydadex.electrosmart/ecgs/some_row devolvera el ecg indicado
	// content://com.cydadex.electrosmart/segments devolvera los segments
	// content://com.cydadex.electrosmart/segments/some_row devolvera el segment indicado

	private SQLiteDatabase _db = null;

    /**
     * Each nested *Columns class pairs the column constants inherited from a DatabaseHelper table
     * class with the collection URI and the two MIME types that getType returns. The private
     * constructor keeps it a constant holder only.
     */
    public static final class UsersColumns extends DatabaseHelper.UsersTable {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/users");
		/**
		 * CONTENT_TYPE is the "dir" type that getType returns for the collection URI.
		 * CONTENT_ITEM_TYPE is the "item" type it returns for the /# form.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +
				"woopasoft.electrosmart.users";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
				"woopasoft.electrosmart.user";

		private UsersColumns() {
		}
	}

    public static final class EcgsColumns extends DatabaseHelper.EcgsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/ecgs");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +
				"woopasoft.electrosmart.ecgs";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
				"woopasoft.electrosmart.ecg";

		private EcgsColumns() {
		}
	}

	public static final class SegmentsColumns extends DatabaseHelper.SegmentsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/segments");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +
				"woopasoft.electrosmart.segments";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
				"woopasoft.electrosmart.segment";

		private SegmentsColumns() {
		}
	}

    public static final class FiltersColumns extends DatabaseHelper.FiltersTable {
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/filters");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +
                "woopasoft.electrosmart.filters";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                "woopasoft.electrosmart.filters";

        private FiltersColumns() {
        }
    }

    public static final class DocumentTypeColumns extends DatabaseHelper.DocumentTypeTable {
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/documentType");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +
                "woopasoft.electrosmart.documentsType";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                "woopasoft.electrosmart.documentType";

        private DocumentTypeColumns() {
        }
    }

	static {
		// The root code is NO_MATCH, so any URI not added below falls to a default branch and
		// throws IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "#" matches only a numeric path segment. So "users/9" gives USER_ID, while "users/abc"
		// gives NO_MATCH and every CRUD method throws for it.
		uriMatcher.addURI(AUTHORITY, "users", USERS);
		uriMatcher.addURI(AUTHORITY, "users/#", USER_ID);
		uriMatcher.addURI(AUTHORITY, "ecgs", ECGS);
		uriMatcher.addURI(AUTHORITY, "ecgs/#", ECG_ID);
		uriMatcher.addURI(AUTHORITY, "segments", SEGMENTS);
		uriMatcher.addURI(AUTHORITY, "segments/#", SEGMENT_ID);
        uriMatcher.addURI(AUTHORITY, "filters", FILTERS);
        uriMatcher.addURI(AUTHORITY, "filters/#", FILTER_ID);
        uriMatcher.addURI(AUTHORITY, "documentType", DOCUMENT_TYPE);
        uriMatcher.addURI(AUTHORITY, "documentType/#", DOCUMENT_TYPE_ID);
    }

	/**
	 * Opens the writable database once and keeps it in _db. query, insert, delete and update all
	 * use _db directly and rely on this having run first.
	 */
	@Override
	public boolean onCreate() {
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		_db = dbHelper.getWritableDatabase();
		return false;
	}

	/**
	 * Chooses a table or join per URI code. For an id URI it adds an _id restriction, which
	 * SQLiteQueryBuilder ANDs with the caller's selection; for example, ecgs/7 with "user_id=?"
	 * reads only rows where UsersEcgs._id=7 and user_id matches. No GROUP BY or HAVING is applied.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case USERS:
				queryBuilder.setTables("Users");
				break;
			case USER_ID:
				queryBuilder.setTables("Users");
				// The id comes from the last path segment, which the "#" pattern has already
				// limited to digits.
				queryBuilder.appendWhere("Users._id=" +
						uri.getLastPathSegment());
				break;
			case ECGS:
				// Both ECG URIs read through the ECG_TABLE join, so each row also carries
				// segment_count.
				queryBuilder.setTables(ECG_TABLE);
				break;
			case ECG_ID:
				queryBuilder.setTables(ECG_TABLE);
				queryBuilder.appendWhere("UsersEcgs._id=" +
						uri.getLastPathSegment());
				break;
			case SEGMENTS:
				// The segments collection reads from SegmentsUsersEcgs, while a single segment
				// reads the Segments table directly.
				queryBuilder.setTables("SegmentsUsersEcgs");
				break;
			case SEGMENT_ID:
				queryBuilder.setTables("Segments");
				queryBuilder.appendWhere("Segments._id=" +
						uri.getLastPathSegment());
				break;
            case FILTERS:
                queryBuilder.setTables("Filters");
                break;
            case FILTER_ID:
                queryBuilder.setTables("Filters");
                queryBuilder.appendWhere("Filters._id=" +
                        uri.getLastPathSegment());
                break;
            case DOCUMENT_TYPE:
                queryBuilder.setTables("DocumentType");
                break;
            case DOCUMENT_TYPE_ID:
                queryBuilder.setTables("DocumentType");
                queryBuilder.appendWhere("DocumentType._id=" +
                        uri.getLastPathSegment());
                break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The query runs on the shared handle; sortOrder is passed through unchanged and may be
		// null.
		Cursor cursor = queryBuilder.query(_db, projection, selection,
				selectionArgs, null, null, sortOrder);

		// Registers the cursor for change notifications on this URI and its descendants. A cursor
		// over "ecgs" is therefore told about the notifyChange on "ecgs/12" that insert makes.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * Returns the collection MIME type for the plain URI and the item type for the /# form. For
	 * example, "ecgs" gives EcgsColumns.CONTENT_TYPE and "ecgs/4" gives
	 * EcgsColumns.CONTENT_ITEM_TYPE.
	 */
	@Override
	public String getType(Uri uri) {
		String type;

		switch (uriMatcher.match(uri)) {
			case USERS:
				type = UsersColumns.CONTENT_TYPE;
				break;
			case USER_ID:
				type = UsersColumns.CONTENT_ITEM_TYPE;
				break;
			case ECGS:
				type = EcgsColumns.CONTENT_TYPE;
				break;
			case ECG_ID:
				type = EcgsColumns.CONTENT_ITEM_TYPE;
				break;
			case SEGMENTS:
				type = SegmentsColumns.CONTENT_TYPE;
				break;
			case SEGMENT_ID:
				type = SegmentsColumns.CONTENT_ITEM_TYPE;
				break;
            case FILTERS:
                type = FiltersColumns.CONTENT_TYPE;
                break;
            case FILTER_ID:
                type = FiltersColumns.CONTENT_ITEM_TYPE;
                break;
            case DOCUMENT_TYPE:
                type = DocumentTypeColumns.CONTENT_TYPE;
                break;
            case DOCUMENT_TYPE_ID:
                type = DocumentTypeColumns.CONTENT_ITEM_TYPE;
                break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	/**
	 * Accepts only collection URIs. Before inserting, it fills any missing creation timestamp with
	 * the current epoch milliseconds, and it returns the new row's item URI. SQLiteDatabase.insert
	 * returns -1 on failure, so any id that is not positive ends in SQLException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		long id;
		Uri itemUri;
		switch (uriMatcher.match(uri)) {
			// A row cannot be inserted at an item URI, so every /# code is rejected before any
			// write.
			case USER_ID:
			case ECG_ID:
			case SEGMENT_ID:
            case FILTER_ID:
            case DOCUMENT_TYPE_ID:
				throw new IllegalArgumentException("Invalid URI " + uri);
			case USERS:
				// A caller that already supplies created_user keeps that value, which lets a
				// restore bring back the original timestamps. Only an absent key gets
				// System.currentTimeMillis().
				if (!contentValues.containsKey("created_user")) {
					contentValues.put("created_user",
							System.currentTimeMillis());
				}
				id = _db.insert("Users", null, contentValues);
				if (id > 0) {
					itemUri = ContentUris.withAppendedId(UsersColumns.CONTENT_URI, id);
					getContext().getContentResolver().notifyChange(itemUri, null);
					return itemUri;
				}
				throw new SQLException("Failed to insert row into " + uri);
            // The row goes into Ecgs, but later reads of ecgs or ecgs/<id> go through the
            // ECG_TABLE join. The users collection is also notified after a successful insert.
            case ECGS:
                if (!contentValues.containsKey("ecg_date")) {
                    contentValues.put("ecg_date",
                            System.currentTimeMillis());
                }
                id = _db.insert("Ecgs", null, contentValues);
                if (id > 0) {
                    itemUri = ContentUris.withAppendedId(EcgsColumns.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(itemUri, null);
                    getContext().getContentResolver().notifyChange(UsersColumns.CONTENT_URI, null);
                    return itemUri;
                }
                throw new SQLException("Failed to insert row into " + uri);

			case SEGMENTS:
				if (!contentValues.containsKey("created_segment")) {
					contentValues.put("created_segment",
							System.currentTimeMillis());
				}
				id = _db.insert("Segments", null, contentValues);
				if (id > 0) {
					itemUri = ContentUris.withAppendedId(SegmentsColumns.CONTENT_URI, id);
					getContext().getContentResolver().notifyChange(itemUri, null);
					// The ECG collection is notified as well, because the new segment changes that
					// ECG's segment_count in ECG_TABLE cursors.
					getContext().getContentResolver().notifyChange(EcgsColumns.CONTENT_URI, null);
					return itemUri;
				}
				throw new SQLException("Failed to insert row into " + uri);
            case FILTERS:
                if (!contentValues.containsKey("created_filter")) {
                    contentValues.put("created_filter",
                            System.currentTimeMillis());
                }
                id = _db.insert("Filters", null, contentValues);
                if (id > 0) {
                    itemUri = ContentUris.withAppendedId(FiltersColumns.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(itemUri, null);
                    return itemUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            // DocumentType rows get no default timestamp, so contentValues is inserted exactly as
            // given.
            case DOCUMENT_TYPE:
                id = _db.insert("DocumentType", null, contentValues);
                if (id > 0) {
                    itemUri = ContentUris.withAppendedId(DocumentTypeColumns.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(itemUri, null);
                    return itemUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * For the collection codes, removes the rows that the selection picks. For USER_ID, ECG_ID and
	 * SEGMENT_ID it first removes dependent data through recursive delete calls. It returns only
	 * the count of rows removed from the target table; rows removed by nested calls are not added.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		String itemId;
		// The match code is kept because the notification switch after the delete uses it again.
		int matchUri = uriMatcher.match(uri);
		switch (matchUri) {
			case USERS:
				count = _db.delete("Users", selection, selectionArgs);
				break;

			case USER_ID:
				itemId = uri.getLastPathSegment();

				// USER_ID cascade: finds this user's ECG ids before removing the user row itself.
				String[] PROJECTION = new String[] {"_id"};
				String selectionClause = "user_id=?";
				String[] args = new String[] { itemId };

				// This query goes back through this provider's ECGS branch, so it reads the
				// ECG_TABLE join filtered on user_id.
				Cursor cursor = getContext().getContentResolver().query(
						DataProvider.EcgsColumns.CONTENT_URI,
						PROJECTION,
						selectionClause,
						args,
						null
				);

				// delete the user's ECGs first
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// Each nested call takes the ECG_ID branch. That branch in turn removes
						// the ECG's segments, and through them their point files and filters,
						// before removing the ECG row.
						delete(ContentUris.withAppendedId(EcgsColumns.CONTENT_URI,
								cursor.getLong(cursor.getColumnIndex("_id"))),
								null, null);
					}
				}
				cursor.close();

				// With no caller selection, only the row with this id is removed. Otherwise the
				// selection is ANDed with the id; users/9 with "sex=?" becomes "Users._id=9 and
				// sex=?" with the caller's args.
				if (TextUtils.isEmpty(selection)) {
					count = _db.delete(
							"Users",
							"Users._id=" + itemId,
							null
					);
				} else {
					count = _db.delete(
							"Users",
							"Users._id=" + itemId + " and " + selection,
							selectionArgs
					);
				}
				break;

			case ECGS:
				// Only the rows the selection picks are removed, all of them when it is empty, and
				// unlike ECG_ID no segments are touched.
				count = _db.delete("Ecgs", selection, selectionArgs);
				break;

			// ECG_ID cascade: collects the ids of this ECG's segments through the segments URI,
			// deletes each one, then deletes the ECG row.
			case ECG_ID:
				itemId = uri.getLastPathSegment();

				String[] SEGMENTS_PROJECTION = new String[] {"_id"};
				String segmentsSelectionClause = "ecg_id=?";
				String[] segmentsArgs = new String[] { itemId };

				Cursor segmentsCursor = getContext().getContentResolver().query(
						DataProvider.SegmentsColumns.CONTENT_URI,
						SEGMENTS_PROJECTION,
						segmentsSelectionClause,
						segmentsArgs,
						null
				);

				// delete the ECG's segments first
				if (segmentsCursor.getCount() > 0) {
					while (segmentsCursor.moveToNext()) {
						// Each nested call takes the SEGMENT_ID branch, so the segment's point
						// file and filters go too.
						delete(ContentUris.withAppendedId(SegmentsColumns.CONTENT_URI,
								segmentsCursor.getLong(segmentsCursor.getColumnIndex("_id"))),
								null, null);
					}
				}
				segmentsCursor.close();

				if (TextUtils.isEmpty(selection)) {
					count = _db.delete(
							"Ecgs",
							"Ecgs._id=" + itemId,
							null
					);
				} else {
					count = _db.delete(
							"Ecgs",
							"Ecgs._id=" + itemId + " and " + selection,
							selectionArgs
					);
				}
				break;

			case SEGMENTS:
				count = _db.delete("Segments", selection, selectionArgs);
				break;

			// SEGMENT_ID works in three ordered steps: point file, filters, then the row.
			// points_path is read from the row, so the file must be found before the row is gone.
			case SEGMENT_ID:
                itemId = uri.getLastPathSegment();

                String[] POINTS_PATH_PROJECTION = new String[] {"points_path"};
                String pointsPathSelectionClause = "_id = ?";
                String[] segmentIdArgs = new String[] { itemId };

                // Selecting by _id returns at most one row, but the loop would handle more.
                Cursor pointsPathCursor = getContext().getContentResolver().query(
                        DataProvider.SegmentsColumns.CONTENT_URI,
                        POINTS_PATH_PROJECTION,
                        pointsPathSelectionClause,
                        segmentIdArgs,
                        null
                );
                // remove the stored points file of the segment
                if (pointsPathCursor.getCount() > 0) {
                    while (pointsPathCursor.moveToNext()) {
                        // points_path holds the bare name of a file in the app's files dir.
                        File pointsFile = new File (getContext().getFilesDir(), pointsPathCursor.getString(pointsPathCursor.getColumnIndex("points_path")));
                        // The file is deleted only when its canonical path lies under the internal
                        // or external files directory. A points_path that resolves elsewhere, for
                        // example through "..", is left in place.
                        if (isInAppStorage(pointsFile, getContext())) {
                            pointsFile.delete();
                        }
                    }
                }
                pointsPathCursor.close();


                // Filters refer to the segment through segment_id. Each matching filter row is
                // removed through FILTER_ID before the segment row.
                String[] FILTERS_PROJECTION = new String[] {"_id"};
                String filtersSelectionClause = "segment_id=?";

                // segmentIdArgs carries the segment id, here matched against Filters.segment_id.
                Cursor filtersCursor = getContext().getContentResolver().query(
                        FiltersColumns.CONTENT_URI,
                        FILTERS_PROJECTION,
                        filtersSelectionClause,
                        segmentIdArgs,
                        null
                );

                if (filtersCursor.getCount() > 0) {
                    while (filtersCursor.moveToNext()) {
                        // FILTER_ID has no further cascade, so each nested call removes one
                        // Filters row and sends its notifications.
                        delete(ContentUris.withAppendedId(FiltersColumns.CONTENT_URI,
                                        filtersCursor.getLong(filtersCursor.getColumnIndex("_id"))),
                                null, null);
                    }
                }
                filtersCursor.close();

				if (TextUtils.isEmpty(selection)) {
					count = _db.delete(
							"Segments",
							"Segments._id=" + itemId,
							null
					);
				} else {
					count = _db.delete(
							"Segments",
							"Segments._id=" + itemId + " and " + selection,
							selectionArgs
					);
				}
				break;
			// The collection codes remove only the rows the selection picks, all of them when the
			// selection is empty. No dependent rows or files are touched.
			case FILTERS:
				count = _db.delete("Filters", selection, selectionArgs);
				break;

            // Follows the same id-plus-optional-selection rule as the other item codes, with no
            // cascade.
            case FILTER_ID:
                itemId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    count = _db.delete(
                            "Filters",
                            "Filters._id=" + itemId,
                            null
                    );
                } else {
                    count = _db.delete(
                            "Filters",
                            "Filters._id=" + itemId + " and " + selection,
                            selectionArgs
                    );
                }
                break;

            case DOCUMENT_TYPE:
                count = _db.delete("DocumentType", selection, selectionArgs);
                break;

            case DOCUMENT_TYPE_ID:
                itemId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    count = _db.delete(
                            "DocumentType",
                            "DocumentType._id=" + itemId,
                            null
                    );
                } else {
                    count = _db.delete(
                            "DocumentType",
                            "DocumentType._id=" + itemId + " and " + selection,
                            selectionArgs
                    );
                }
                break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Related collections are refreshed because their cursors show data derived from the
		// changed rows. For example, deleting segments/5 notifies ecgs, since segment_count
		// changes there. FILTERS and DOCUMENT_TYPE codes get no extra notification here.
		switch (matchUri) {
			case USERS:
			case USER_ID:
				getContext().getContentResolver().notifyChange(EcgsColumns.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(SegmentsColumns.CONTENT_URI, null);
				break;
			case ECGS:
			case ECG_ID:
				getContext().getContentResolver().notifyChange(SegmentsColumns.CONTENT_URI, null);
				break;
			case SEGMENTS:
			case SEGMENT_ID:
				getContext().getContentResolver().notifyChange(EcgsColumns.CONTENT_URI, null);
				break;

		}
		// The changed URI and the users collection are notified on every successful delete. A
		// cascade therefore sends these from every nested call as well.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(UsersColumns.CONTENT_URI, null);
		return count;
	}

	/**
	 * Uses the same URI routing and the same id-plus-selection composition as delete, but never
	 * cascades; only rows of the matched table change. It returns the number of rows updated.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		String itemId;
		// The match code is reused by the notification switch below.
		int uriMatched = uriMatcher.match(uri);
		switch (uriMatched) {
			case USERS:
				count = _db.update("Users", values, selection, selectionArgs);
				break;

			case USER_ID:
				itemId = uri.getLastPathSegment();
				// ecgs-style example: users/3 with an empty selection updates only "Users._id=3".
				// A non-empty selection is ANDed to the id and its args are passed through.
				if (TextUtils.isEmpty(selection)) {
					count = _db.update(
							"Users",
							values,
							"Users._id=" + itemId,
							null
					);
				} else {
					count = _db.update(
							"Users",
							values,
							"Users._id=" + itemId + " and " + selection,
							selectionArgs
					);
				}
				break;

			case ECGS:
				count = _db.update("Ecgs", values, selection, selectionArgs);
				break;

			case ECG_ID:
				itemId = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					count = _db.update(
							"Ecgs",
							values,
							"Ecgs._id=" + itemId,
							null
					);
				} else {
					count = _db.update(
							"Ecgs",
							values,
							"Ecgs._id=" + itemId + " and " + selection,
							selectionArgs
					);
				}
				break;

			case SEGMENTS:
				count = _db.update("Segments", values, selection, selectionArgs);
				break;

			case SEGMENT_ID:
				itemId = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					count = _db.update(
							"Segments",
							values,
							"Segments._id=" + itemId,
							null
					);
				} else {
					count = _db.update(
							"Segments",
							values,
							"Segments._id=" + itemId + " and " + selection,
							selectionArgs
					);
				}
				break;

            case FILTERS:
                count = _db.update("Filters", values, selection, selectionArgs);
                break;

            case FILTER_ID:
                itemId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = _db.update(
                            "Filters",
                            values,
                            "Filters._id=" + itemId,
                            null
                    );
                } else {
                    count = _db.update(
                            "Filters",
                            values,
                            "Filters._id=" + itemId + " and " + selection,
                            selectionArgs
                    );
                }
                break;

            case DOCUMENT_TYPE:
                count = _db.update("DocumentType", values, selection, selectionArgs);
                break;

            case DOCUMENT_TYPE_ID:
                itemId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = _db.update(
                            "DocumentType",
                            values,
                            "DocumentType._id=" + itemId,
                            null
                    );
                } else {
                    count = _db.update(
                            "DocumentType",
                            values,
                            "DocumentType._id=" + itemId + " and " + selection,
                            selectionArgs
                    );
                }
                break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// These are the same related-collection notifications as in delete, because an updated
		// user, ECG or segment can change rows that those cursors display.
		switch (uriMatched) {
			case USERS:
			case USER_ID:
				getContext().getContentResolver().notifyChange(EcgsColumns.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(SegmentsColumns.CONTENT_URI, null);
				break;
			case ECGS:
			case ECG_ID:
				getContext().getContentResolver().notifyChange(SegmentsColumns.CONTENT_URI, null);
				break;
			case SEGMENTS:
			case SEGMENT_ID:
				getContext().getContentResolver().notifyChange(EcgsColumns.CONTENT_URI, null);
				break;

		}

		// Always notifies the updated URI and the users collection, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(UsersColumns.CONTENT_URI,
				null);

		return count;
	}

    /**
     * Dumps every row of the named table, read through this provider, into <external files
     * dir>/<table>.json and returns that path, or "" when the file cannot be written.
     */
    private static String getTableInJSONFile(String table, Context context) {
        // table must be one of these five names, and each one is read through its collection URI.
        // Ecgs rows therefore come from the ECG_TABLE join and include segment_count, and Segments
        // rows come from the segments collection query.
        Cursor cursor = null;
        if (table.equals("Users")) {
            cursor = context.getContentResolver().query(UsersColumns.CONTENT_URI, null, null, null, null);
        }
        if (table.equals("Segments")) {
            cursor = context.getContentResolver().query(SegmentsColumns.CONTENT_URI, null, null, null, null);
        }
        if (table.equals("Ecgs")) {
            cursor = context.getContentResolver().query(EcgsColumns.CONTENT_URI, null, null, null, null);
        }
        if (table.equals("Filters")) {
            cursor = context.getContentResolver().query(FiltersColumns.CONTENT_URI, null, null, null, null);
        }
        if (table.equals("DocumentType")) {
            cursor = context.getContentResolver().query(DocumentTypeColumns.CONTENT_URI, null, null, null, null);
        }

        // Each cursor row becomes one JSON object keyed by column name, in the cursor's column
        // order, and all rows are collected in one array.
        JsonArray resultSet = new JsonArray();
        while (cursor.moveToNext()) {
            int totalColumn = cursor.getColumnCount();
            JsonObject rowObject = new JsonObject();
            for (int i = 0; i < totalColumn; i++) {
                String columnName = cursor.getColumnName(i);
                // An exception while reading a column drops only that column from the current row.
                // The rest of the row is still written.
                try {
                    if (columnName != null) {
                        // A NULL column is written as an empty string, so every object carries
                        // every column name. readRow relies on this fixed sequence of names.
                        if (cursor.getString(i) != null) {
                            rowObject.addProperty(cursor.getColumnName(i), cursor.getString(i));
                        } else {
                            rowObject.addProperty(cursor.getColumnName(i), "");
                        }
                    }
                } catch (Exception e) {
                }
            }
            resultSet.add(rowObject);
        }
        cursor.close();
        // store json in file
        String pathTable = context.getExternalFilesDir(null) + "/" + table + ".json";
        // The whole array is written at once. On IOException the method returns "" instead of a
        // path, and exportDB treats that as a failed backup.
        try {

            FileWriter jsonFileWriter = new FileWriter(pathTable);
            jsonFileWriter.write(resultSet.toString());
            jsonFileWriter.flush();
            jsonFileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return pathTable;
    }

    /**
     * Builds a backup in the app's external files directory. Every segment's point file and one
     * JSON dump per table are zipped, then the archive is renamed to .DB. Returns the path of the
     * final file, or "" when a table dump or the archive could not be written.
     */
    public static final String exportDB(Context context) {

        //Creating files for each table in the specific database

        final String []PROJECTION = new String[] {"points_path"};
        // Collects every segment's points_path so that its point file is placed in the archive
        // next to the table dumps.
        Cursor cursor = context.getContentResolver().query(
                SegmentsColumns.CONTENT_URI,
                PROJECTION,
                null,
                null,
                null
        );

        ArrayList<String> _fileNames = new ArrayList<>();
        while (cursor.moveToNext()) {
            _fileNames.add(cursor.getString(cursor.getColumnIndex("points_path")));
        }
        cursor.close();

        // Writes one dump per table. Any entry that failed is "", which the check after zipping
        // looks for.
        final String[] tableFiles = {
                getTableInJSONFile("Users", context),
                getTableInJSONFile("Ecgs", context),
                getTableInJSONFile("Segments", context),
                getTableInJSONFile("Filters", context),
                getTableInJSONFile("DocumentType", context)
        };

        // The archive list holds the point file names first, then the five dump paths.
        for (int i = 0; i < tableFiles.length; i++) {
            _fileNames.add(tableFiles[i]);
        }
        // The pattern gives day, full month name, year, hour on the 12-hour clock, minutes and
        // seconds, joined by underscores, so repeated backups get distinct names.
        SimpleDateFormat df = new SimpleDateFormat("dd_MMMM_yyyy_hh_mm_ss");
        String date = df.format(System.currentTimeMillis());
        String zipName = context.getExternalFilesDir(null).getAbsolutePath() + "/ELECTROSMART_BACKUP_"
                + date + ".zip";

        // ZipManager receives both the archive path and the full list of names to pack; zip
        // reports success as a boolean.
        ZipManager filesCompression = new ZipManager(
                zipName,
                _fileNames
        );
        boolean zipped = filesCompression.zip(context);
        // rename the zip file to a .DB file
        String dbName;

        // If renaming to .DB fails, dbName keeps the .zip path. The cleanup and the return value
        // then point at the file that actually exists.
        if (Miscellaneous.renameFileExtension(zipName, "DB")) {
            dbName = context.getExternalFilesDir(null).getAbsolutePath() + "/ELECTROSMART_BACKUP_"
                    + date + ".DB";
        } else {
            dbName = context.getExternalFilesDir(null).getAbsolutePath() + "/ELECTROSMART_BACKUP_"
                    + date + ".zip";
        }

        // The JSON dumps are removed; the zip or .DB file stays unless the backup failed.
        for (int i = 0; i < tableFiles.length; i++) {
            // The JSON dumps are only temporary inputs to the archive, so each one is removed
            // whether or not zipping worked.
            File file = new File(tableFiles[i]);
            file.delete();
        }
        // A backup missing a table, or not written, would restore less than was saved, so it is
        // removed and the export fails.
        if (!zipped || Arrays.asList(tableFiles).contains("")) {
            new File(dbName).delete();
            return "";
        }
        return dbName;
    }

    /**
     * Unpacks a backup archive into temp_folder under the external files directory. Extensionless
     * entries are copied as point files and every other entry is loaded as a table dump. The
     * folder is then removed. It returns true when the folder existed after unpacking, and false
     * otherwise.
     */
    public static final boolean importDB(Context context, String fileName) {
        boolean result = false;
        final String TEMPORAL_FOLDER = context.getExternalFilesDir(null) + "/temp_folder";
        // The archive is expanded into TEMPORAL_FOLDER, which is the same directory that
        // temp_directory names just below.
        ZipManager.unZip(fileName, TEMPORAL_FOLDER, null, context);
        File temp_directory = new File(context.getExternalFilesDir(null), "temp_folder");
        // If unpacking produced no directory, nothing is imported and the method returns false.
        if (temp_directory.isDirectory()) {
            String[] files = temp_directory.list();
            int filesLength = files.length;
            if (filesLength > 0) {
                for (int i=0; i < filesLength; i++) {
                    // files without extension are segment point files, the rest are table dumps
                    if ("".equals(Miscellaneous.getFileExtension(files[i]))) {
                        try {
                            // The copy goes into the internal files directory under the same bare
                            // name, which is where SEGMENT_ID deletion looks for a segment's
                            // points_path.
                            File inputFile = new File(temp_directory.getAbsolutePath() + File.separator + files[i]);
                            File outputFile = new File(context.getExternalFilesDir(null), inputFile.getName());
                            // A failed copy is only printed, and the loop goes on with the next
                            // entry.
                            copy(inputFile, outputFile, context);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // importTable picks the table from the dump's file name, so an entry such
                        // as Users.json is loaded into Users.
                        importTable(temp_directory.getAbsolutePath() + File.separator + files[i], context);
                    }
                }
            }
            // delete temp folder
            String[] children = temp_directory.list();
            // Each entry is renamed with the current milliseconds appended and then deleted. The
            // children must go first because File.delete removes a directory only when it is
            // empty.
            for (int i = 0; i < children.length; i++) {
                File file = new File(temp_directory, children[i]);
                File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(to);
                to.delete();
            }
            File temp_folder = new File(TEMPORAL_FOLDER);
            // The folder gets the same rename-then-delete treatment once its entries are gone.
            File to = new File(temp_folder.getAbsolutePath() + System.currentTimeMillis());
            temp_folder.renameTo(to);
            to.delete();
            // Per-file copy and import errors are printed, not returned, so true means only that
            // the temp folder was found.
            result = true;
        }
        return result;
    }

    /**
     * Returns true when the canonical form of file lies strictly inside the internal files
     * directory or the external files directory. It returns false on an IOException, and a null
     * external directory is skipped.
     */
    private static boolean isInAppStorage(File file, Context context) {
        try {
            String path = file.getCanonicalPath();
            File[] bases = {context.getFilesDir(), context.getExternalFilesDir(null)};
            for (File base : bases) {
                // The separator is appended so that a sibling with a shared prefix does not count.
                // With base ".../files", ".../files/a" matches but ".../files_old/a" does not.
                if (base != null && path.startsWith(base.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Streams src into a private file in the internal files directory that carries dst's name.
     * Only dst.getName() is used, so the directory part of dst plays no part.
     */
    private static void copy(File src, File dst, Context context) throws IOException {
        InputStream in = new FileInputStream(src);
        // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
        OutputStream out = context.openFileOutput(
                dst.getName(),
                Context.MODE_PRIVATE
        );

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB chunks until read stops returning a positive count; it returns -1 at end
        // of stream.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Expects the file to hold one JSON array of row objects, as getTableInJSONFile writes it.
     * readRow consumes one object per call until the array is exhausted, and IO errors are only
     * printed.
     */
    private static void importTable(String fileName, Context context) {
        try {
            JsonReader jsonReader = new JsonReader(new FileReader(fileName));
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                readRow(fileName, jsonReader, context);
            }
            jsonReader.endArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one row object from the dump named by fileName and inserts it through the matching
     * collection URI. Each branch expects the object's names in the exact order of the export's
     * cursor columns, and it inserts the row when the last expected column is read. The original
     * _id is kept so that the user_id, ecg_id and segment_id links between restored rows still
     * match.
     */
    private static void readRow(String fileName, JsonReader jsonReader, Context context) {
        try {
            File file = new File(fileName);
             // The table is chosen by the dump's bare file name, so only these five exact names
             // are imported.
             if (file.getName().equals("Users.json")) {
                // this is the users table
                ContentValues contentValues = null;
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    if (jsonReader.nextName().equals("_id")) {
                        contentValues = new ContentValues();
                        // _id starts a fresh ContentValues, so each row object begins with its id
                        // column.
                        contentValues.put("_id", Long.valueOf(jsonReader.nextString()));
                    }
                    if (jsonReader.nextName().equals("first_name")) {
                        contentValues.put("first_name", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("last_name")) {
                        contentValues.put("last_name", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("sex")) {
                        contentValues.put("sex", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("document_type")) {
                        contentValues.put("document_type", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("document_number")) {
                        contentValues.put("document_number", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("birth_date")) {
                        contentValues.put("birth_date",
                                Long.valueOf(jsonReader.nextString()));
                    }
                    if (jsonReader.nextName().equals("created_user")) {
                        contentValues.put("created_user",
                                Long.valueOf(jsonReader.nextString()));
                        // The insert happens once created_user, the last expected column, has been
                        // read. Because created_user is already present, insert keeps the
                        // backed-up timestamp instead of stamping the current time.
                        context.getContentResolver().insert(UsersColumns.CONTENT_URI, contentValues);
                    }
                }
                jsonReader.endObject();
            } else if (file.getName().equals("Ecgs.json")) {
                // this is the Ecg table
                ContentValues contentValues = null;
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    if (jsonReader.nextName().equals("_id")) {
                        String value = jsonReader.nextString();
                        contentValues = new ContentValues();
                        contentValues.put("_id", Long.valueOf(value));
                    }
                    if (jsonReader.nextName().equals("user_id")) {
                        contentValues.put("user_id",
                                Long.valueOf(jsonReader.nextString()));
                    }
                    if (jsonReader.nextName().equals("ecg_date")) {
                        contentValues.put("ecg_date",
                                Long.valueOf(jsonReader.nextString()));
                    }
                    if (jsonReader.nextName().equals("created_ecg")) {
                        contentValues.put("created_ecg", jsonReader.nextString());
                    }
                    // skip six columns that are not imported
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    if (jsonReader.nextName().equals("exported")) {
                        contentValues.put("exported", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("conclusions")) {
                        contentValues.put("conclusions", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("operator_name")) {
                        contentValues.put("operator_name", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("operator_license_number")) {
                        contentValues.put("operator_license_number", jsonReader.nextString());
                        // The ECG is inserted once operator_license_number has been read; the
                        // columns read after that only advance the reader.
                        context.getContentResolver().insert(EcgsColumns.CONTENT_URI, contentValues);
                    }
                    // skip three trailing columns that are not imported
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                }
                jsonReader.endObject();
            } else if (file.getName().equals("Segments.json")) {
                // this is the Segments table
                ContentValues contentValues = null;
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    if (jsonReader.nextName().equals("_id")) {
                        String value = jsonReader.nextString();
                        contentValues = new ContentValues();
                        contentValues.put("_id", Long.valueOf(value));
                    }
                    // Numeric columns are parsed from the strings the export wrote, for example
                    // "250" to Integer 250 and "0.5" to Double 0.5. A NULL that was exported as ""
                    // fails to parse here, and the catch blocks only cover IOException.
                    if (jsonReader.nextName().equals("sample_frequency")) {
                        contentValues.put("sample_frequency",
                                Integer.valueOf(jsonReader.nextString()));
                    }
                    if (jsonReader.nextName().equals("ecg_id")) {
                        contentValues.put("ecg_id",
                                Long.valueOf(jsonReader.nextString()));

                    }
                    if (jsonReader.nextName().equals("points_path")) {
                        contentValues.put("points_path", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("threshold")) {
                        contentValues.put("threshold",
                                Double.valueOf(jsonReader.nextString()));
                    }
                    if (jsonReader.nextName().equals("qrs_list")) {
                        contentValues.put("qrs_list", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("created_segment")) {
                        contentValues.put("created_segment",
                                Long.valueOf(jsonReader.nextString()));
                        // The segment is inserted once created_segment has been read, before the
                        // trailing columns are skipped.
                        context.getContentResolver().insert(SegmentsColumns.CONTENT_URI, contentValues);
                    }
                    // skip fourteen trailing columns that are not imported
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                    jsonReader.nextName();
                    jsonReader.nextString();
                }
                jsonReader.endObject();
            } else if (file.getName().equals("Filters.json")) {
                // this is the Filters table
                ContentValues contentValues = null;
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    if (jsonReader.nextName().equals("_id")) {
                        String value = jsonReader.nextString();
                        contentValues = new ContentValues();
                        // Filter columns, _id included, are passed on as strings exactly as they
                        // appear in the dump.
                        contentValues.put("_id", value);
                    }
                    if (jsonReader.nextName().equals("segment_id")) {
                        contentValues.put("segment_id", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("iir50")) {
                        contentValues.put("iir50", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("iir60")) {
                        contentValues.put("iir60", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("lp_value")) {
                        contentValues.put("lp_value", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("hp_value")) {
                        contentValues.put("hp_value", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("fixed_channel")) {
                        contentValues.put("fixed_channel", jsonReader.nextString());
                    }
                    if (jsonReader.nextName().equals("created_filter")) {
                        contentValues.put("created_filter", jsonReader.nextString());
                        // The filter is inserted once created_filter has been read; that value is
                        // kept, so insert does not stamp the current time.
                        context.getContentResolver().insert(FiltersColumns.CONTENT_URI, contentValues);
                    }

                }
                jsonReader.endObject();
            } else if (file.getName().equals("DocumentType.json")) {
                // this is the DocumentType table
                ContentValues contentValues = null;
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    if (jsonReader.nextName().equals("_id")) {
                        String value = jsonReader.nextString();
                        contentValues = new ContentValues();
                        contentValues.put("_id", value);
                    }
                    if (jsonReader.nextName().equals("type")) {
                        contentValues.put("type", jsonReader.nextString());
                        // A document type row has only _id and type, so it is inserted as soon as
                        // type has been read.
                        context.getContentResolver().insert(DocumentTypeColumns.CONTENT_URI, contentValues);
                    }
                }
                jsonReader.endObject();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true when there is no database file, or when the users, ECGs, segments and filters
     * collections are all empty. It returns false at the first of them that has a row;
     * DocumentType is not checked.
     */
    public static boolean isDataBaseEmpty(Context context) {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = context.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath();
            // The read-only open only tests whether the database file exists. It is closed
            // straight away, and checkDB stays null when opening threw.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
        } catch(SQLiteException e){
            // no file
        }
        // The row counts are read through this provider's URIs, not through the checkDB handle
        // just closed.
        if (checkDB != null) {
            // validate if any is empty
            Cursor cursor = context.getContentResolver().query(UsersColumns.CONTENT_URI, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            // The ECG check uses ECGsListFragment's projection over the ECG_TABLE join; any row at
            // all counts as non-empty.
            cursor = context.getContentResolver().query(
                    DataProvider.EcgsColumns.CONTENT_URI,
                    ECGsListFragment.ECGS_PROJECTION,
                    null,
                    null,
                    null
            );
            if (cursor.getCount() > 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            cursor = context.getContentResolver().query(SegmentsColumns.CONTENT_URI, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            cursor = context.getContentResolver().query(FiltersColumns.CONTENT_URI, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return false;
            }
            cursor.close();
        }
        // Reached either when the database file could not be opened, or when all four checked
        // tables had no rows.
        return true;
    }
}
