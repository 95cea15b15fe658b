/*
 * Provides static SQLite access to two databases. One is the app database, which holds saved login
 * details, booking events already seen and the push registration. The other is a POI database
 * shipped as an app asset and copied into the app's databases folder before its first open; the
 * methods here only query it. Each public method lazily creates its helper, opens a database, runs
 * its statements and closes the database in a finally block, so no connection is kept between
 * calls. Booking events are matched by booking id and status, and their Id column is a counter
 * that bookingEventCleanup shifts down.
 */
package com.ralvirex.premium.taxipro.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.ralvirex.premium.taxipro.model.entities.AutoLogin;
import com.ralvirex.premium.taxipro.model.entities.BookingEvent;
import com.ralvirex.premium.taxipro.model.entities.Level1POI;
import com.ralvirex.premium.taxipro.model.entities.Level2POI;
import com.ralvirex.premium.taxipro.model.entities.PushNotificationId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DAL {

	/**
	 * Both helpers set this shared field in their onCreate and onUpgrade to the database passed
	 * in, and use it there for schema and version statements; the public methods work on their own
	 * local db.
	 */
	private static SQLiteDatabase dbInstance;

	private static SQLiteOpenHelper helper = null;

	/**
	 * Creates the one app-database helper on first use; synchronized so two threads calling at
	 * once cannot each build a helper. Every app-database method calls this before using helper.
	 */
	private static synchronized void open() {
		if (helper == null)
			helper = new DBHelper(ModelLibrary.getInstance().getApplicationContext(), "TaxiPro.db", null, MAIN_DB_VERSION);
	}

	private final static int MAIN_DB_VERSION = 1;

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs once, when TaxiPro.db does not yet exist, and builds all four tables; none declares
		 * a key or constraint, so any uniqueness rests on the methods below.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			dbInstance = db;
			dbInstance.execSQL("CREATE TABLE IF NOT EXISTS PushNotifications (RegistrationId TEXT, Version INT)");

			dbInstance.execSQL("CREATE TABLE IF NOT EXISTS AutoLogin (Username TEXT, Password TEXT)");

			dbInstance.execSQL("CREATE TABLE IF NOT EXISTS BookingEvents (Id INT, BookingId INT, Status INT)");

			dbInstance.execSQL("CREATE TABLE IF NOT EXISTS GlobalSettings (AlwaysShowPickupOptions INT, FirstRun INT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			dbInstance = db;
		}
	}

	/**
	 * Adds a login row; earlier rows are not removed first, so autologinGet returns whichever row
	 * its query yields first.
	 */
	public static void autologinInsert(AutoLogin autoLogin) {
		open();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("Username", autoLogin.getUserName());
			values.put("Password", autoLogin.getPassword());
			db.insert("AutoLogin", null, values);
		} finally {
			db.close();
		}
	}

	public static void autologinUpdate(String password) {
		open();
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			ContentValues values = new ContentValues();
			values.put("Password", password);
			// With no where clause the new password is written to every stored login row.
			db.update("AutoLogin", values, null, null);
		} finally {
			db.close();
		}
	}

	public static void autologinDelete() {
		open();
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			// SQLite table names are case-insensitive, so this clears the AutoLogin table created
			// in onCreate.
			db.delete("Autologin", null, null);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the first stored login, or null when the table is empty.
	 */
	public static AutoLogin autologinGet() {
		AutoLogin autoLogin = null;

		open();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// SQLite matches column names case-insensitively; values are then read by position, 0
			// for the name and 1 for the password.
			String[] columns = { "UserName", "Password" };
			cursor = db.query("AutoLogin", columns, null, null, null, null, null);

			if (cursor.moveToFirst()) {
				autoLogin = new AutoLogin();
				autoLogin.setUserName(cursor.getString(0));
				autoLogin.setPassword(cursor.getString(1));
			}
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return autoLogin;
	}

	public static void bookingEventAdd(BookingEvent event) {
		open();
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			// Ids are one more than the current largest, so with Ids 1 to 57 stored the new row
			// gets 58.
			final Cursor cursor = db.rawQuery("SELECT MAX(Id) FROM BookingEvents", null);
			int maxId = 0;
			if (cursor.moveToFirst())
				maxId = cursor.getInt(0);
			cursor.close();
			// Status is stored as its enum ordinal, so the order of that enum's constants must
			// stay fixed for stored rows to keep matching in bookingEventExists.
			db.execSQL(String.format("INSERT INTO BookingEvents (Id, BookingId, Status) VALUES (%d, %d, %d)", maxId + 1, event
					.getBookingId(), event.getStatus().ordinal()));

		} finally {
			db.close();
		}
	}

	public static void bookingEventCleanup() {
		open();
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			final Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM BookingEvents", null);
			int count = 0;
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
			// Trims only past 200 rows: with Ids 1 to 250, Ids 1 to 200 are deleted and 201 to 250
			// become 1 to 50, so bookingEventAdd continues from 51.
			if (count > 200) {
				db.execSQL("DELETE FROM BookingEvents WHERE Id <= 200");
				db.execSQL("UPDATE BookingEvents SET Id = Id - 200");
			}

		} finally {
			db.close();
		}
	}

	/**
	 * True when any stored row has the same booking id and status ordinal; the event's own event
	 * id plays no part in the match.
	 */
	public static boolean bookingEventExists(BookingEvent event) {
		open();
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			final Cursor cursor = db.rawQuery(String.format(
					"SELECT * FROM BookingEvents WHERE BookingId = %d AND Status = %d", event.getBookingId(), event.getStatus()
							.ordinal()), null);
			boolean exists = cursor.moveToFirst();
			cursor.close();
			return exists;
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the first PushNotifications row, or null when the table is empty; columns are read
	 * by position, relying on RegistrationId then Version as in the table definition.
	 */
	public static PushNotificationId pushNotificationGet() {
		PushNotificationId pid = null;

		open();
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			final Cursor cursor = db.rawQuery("SELECT * FROM PushNotifications", null);
			if (cursor.moveToFirst()) {
				pid = new PushNotificationId();
				pid.setRegistrationId(cursor.getString(0));
				pid.setVersion(cursor.getInt(1));
				cursor.close();
				return pid;
			}
			cursor.close();

		} finally {
			db.close();
		}

		return pid;
	}

	public static void pushNotificationUpdate(PushNotificationId registrationId) {
		open();
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			// Deleting before inserting keeps the table at one row, which is the row
			// pushNotificationGet reads.
			db.execSQL("DELETE FROM PushNotifications");
			db.execSQL("INSERT INTO PushNotifications (RegistrationId, Version) VALUES (?, ?)", new Object[] {
					registrationId.getRegistrationId(), registrationId.getVersion() });
		} finally {
			db.close();
		}
	}

	// ----------------------------------------------------- POI part
	// -----------------------------------------------------
	private static POIDBHelper poiDBHelper = null;
	/**
	 * Used both as the asset name to copy from and as the database file name under DB_PATH.
	 */
	private static String poiDBName = "POIs.sqlite";

	private static class POIDBHelper extends SQLiteOpenHelper {
		/**
		 * Static and assigned by the constructor, so the last helper built decides the path used
		 * by checkDatabase and copyDatabase.
		 */
		private static String DB_PATH;

		private static String DB_NAME;

		@SuppressLint("SdCardPath")
		public POIDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

			DB_NAME = name;
			// API 17 and later take the data directory from the application info; older builds
			// compose the /data/data path from the package name.
			if (Build.VERSION.SDK_INT >= 17) {
				DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
			} else {
				DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
			}
		}

		private boolean checkDatabase() {
			File dbFile = new File(DB_PATH + DB_NAME);
			return dbFile.exists();
		}

		/**
		 * Copies the bundled asset only when no file exists yet; a copy failure is rethrown as an
		 * Error, which ends the calling get*Database call.
		 */
		public void createDatabase() {
			boolean mDataBaseExist = checkDatabase();
			if (!mDataBaseExist) {
				try {
					// Copy the database from assests
					copyDatabase();
				} catch (IOException mIOException) {
					throw new Error("ErrorCopyingDataBase");
				}
			}
		}

		@Override
		public SQLiteDatabase getWritableDatabase() {
			// Copying before super opens the file means SQLiteOpenHelper finds the shipped
			// database rather than creating an empty one.
			createDatabase();
			return super.getWritableDatabase();
		}

		@Override
		public SQLiteDatabase getReadableDatabase() {
			createDatabase();
			return super.getReadableDatabase();
		}

		/**
		 * Streams the asset named DB_NAME to DB_PATH plus DB_NAME in 1024-byte chunks, overwriting
		 * any existing file, until read returns no more bytes.
		 */
		private void copyDatabase() throws IOException {
			// Open your local db as the input stream
			InputStream mInput = ModelLibrary.getInstance().getAssets().open(DB_NAME);
			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME;
			// Open the empty db as the output stream
			OutputStream mOutput = new FileOutputStream(outFileName);
			// transfer byte to inputfile to outputfile
			byte[] mBuffer = new byte[1024];
			int mLength;
			while ((mLength = mInput.read(mBuffer)) > 0) {
				mOutput.write(mBuffer, 0, mLength);
			}
			// Close the streams
			mOutput.flush();
			mOutput.close();
			mInput.close();
		}

		/**
		 * Runs when the opened file reports version 0; it only sets the version, because the
		 * tables come from the copied asset.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			dbInstance = db;
			dbInstance.setVersion(1);
		}

		/**
		 * Runs when the stored version is below POI_DB_VERSION: the asset is copied over the
		 * database file again and newVersion is recorded. A copy failure is only printed, and the
		 * version still advances.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			dbInstance = db;
			try {
				copyDatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dbInstance.setVersion(newVersion);
		}
	}

	/**
	 * Raising this makes onUpgrade re-copy the asset for any installed POI file with a lower
	 * stored version.
	 */
	private final static int POI_DB_VERSION = 2;

	/**
	 * Every POI query calls this first, so poiDBHelper is built on first use.
	 */
	public static void openPOIDb() {
		if (poiDBHelper == null)
			poiDBHelper = new POIDBHelper(ModelLibrary.getInstance().getApplicationContext(), poiDBName, null, POI_DB_VERSION);
	}

	/**
	 * Returns every Level1POIs row in SortOrder order, read by column position; an empty table
	 * gives an empty list.
	 */
	public static List<Level1POI> getLevel1POIs() {
		openPOIDb();
		SQLiteDatabase db = poiDBHelper.getReadableDatabase();

		ArrayList<Level1POI> res = new ArrayList<Level1POI>();

		Cursor cur = null;
		try {
			String[] columns = { "POIId", "Name", "SortOrder", "Description", "Image" };
			cur = db.query("Level1POIs", columns, null, null, null, null, "SortOrder");
			if (cur.moveToFirst()) {
				do {
					res.add(new Level1POI(cur.getInt(0), cur.getString(1), cur.getInt(2), cur.getString(3), cur.getString(4)));
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
			db.close();
		}
		return res;
	}

	/**
	 * Returns the Name of the level-1 POI with this POIId, or null when none matches; returning
	 * inside try still runs finally, which closes the cursor and db first.
	 */
	public static String getLevel1POIName(int id) {
		openPOIDb();
		SQLiteDatabase db = poiDBHelper.getReadableDatabase();

		Cursor cur = null;
		try {
			String[] columns = { "Name" };
			String[] whereCond = { String.valueOf(id) };
			cur = db.query("Level1POIs", columns, "POIId = ?", whereCond, null, null, "SortOrder");
			if (cur.moveToFirst()) {
				return cur.getString(0);
			}
		} finally {
			cur.close();
			db.close();
		}
		return null;
	}

	/**
	 * Returns the level-2 POIs under one level-1 id, sorted by Name; Tag is read as an integer.
	 */
	public static List<Level2POI> getLevel2POIs(int level1POIId) {
		openPOIDb();
		SQLiteDatabase db = poiDBHelper.getReadableDatabase();

		ArrayList<Level2POI> res = new ArrayList<Level2POI>();

		Cursor cur = null;
		try {
			String[] columns = { "Level2POIId", "POIId", "Name", "Image", "Tag", "ServerPOIName" };
			String[] whereCond = { String.valueOf(level1POIId) };
			cur = db.query("Level2POIs", columns, "POIId = ?", whereCond, null, null, "Name");
			if (cur.moveToFirst()) {
				do {
					res.add(new Level2POI(cur.getInt(0), cur.getInt(1), cur.getString(2), cur.getString(3), cur.getInt(4), cur
							.getString(5)));
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
			db.close();
		}
		return res;
	}

	/**
	 * Matches ServerPOIName exactly and returns the alphabetically first Name, or null when no row
	 * matches.
	 */
	public static String getPOILevel3TitleByServerName(String serverName) {
		openPOIDb();
		SQLiteDatabase db = poiDBHelper.getReadableDatabase();

		Cursor cur = null;
		try {
			String[] columns = { "Name" };
			String[] whereCond = { serverName };
			cur = db.query("Level2POIs", columns, "ServerPOIName = ?", whereCond, null, null, "Name");
			if (cur.moveToFirst()) {
				return cur.getString(0);
			}
		} finally {
			cur.close();
			db.close();
		}
		return null;
	}

	/**
	 * Same lookup as getLevel1POIName but ordered by Name instead of SortOrder; returns null when
	 * the id is absent.
	 */
	public static String getPOITitleById(int poiId) {
		openPOIDb();
		SQLiteDatabase db = poiDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			String[] columns = new String[1];
			columns[0] = "Name";
			String[] poiID = new String[1];
			poiID[0] = String.valueOf(poiId);
			String orderBy = "Name";
			cur = db.query("Level1POIs", columns, "POIId = ?", poiID, null, null, orderBy);
			if (cur.moveToFirst()) {
				return cur.getString(0);
			}
		} finally {
			cur.close();
			db.close();
		}
		return null;
	}

	// find POI title using provided entity "name"
	public static String getPOITitleByServerName(String poiName) {
		openPOIDb();
		SQLiteDatabase db = poiDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			String[] columns = new String[1];
			columns[0] = "Name";
			String[] whereCond = { poiName };
			String orderBy = "Name";
			// Same exact ServerPOIName match as getPOILevel3TitleByServerName, returning the first
			// Name alphabetically or null.
			cur = db.query("Level2POIs", columns, "ServerPOIName = ?", whereCond, null, null, orderBy);
			if (cur.moveToFirst()) {
				return cur.getString(0);
			}
		} finally {
			cur.close();
			db.close();
		}
		return null;
	}
}
