/*
 * SQLite store for scripts and for a per-script key/value storage, kept in one shared helper per
 * process. The scripts table holds names and code. The storage table references it with ON DELETE
 * CASCADE, and onConfigure turns foreign keys on, so deleting a script also removes its stored
 * values. loadScripts returns SovaScript objects without their code, which getScriptCode reads
 * when a script asks for it. storageSet, storageGet and storageRemove key every row by the pair of
 * script id and key.
 */
package ru.quavorio.sovalite.sovascript;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SovaScriptDBHelper extends SQLiteOpenHelper {
	private static final String TABLE_NAME_SCRIPTS = "scripts";
	private static final String TABLE_NAME_STORAGE = "storage";

	public static final String COLUMN_SCRIPTS_ID = "id";
	public static final String COLUMN_SCRIPTS_NAME = "name";
	public static final String COLUMN_SCRIPTS_SCRIPT = "script";

	public static final String COLUMN_STORAGE_ID = "id";
	public static final String COLUMN_STORAGE_SCRIPT_ID = "script_id";
	public static final String COLUMN_STORAGE_KEY = "skey";
	public static final String COLUMN_STORAGE_VALUE = "svalue";

	/**
	 * "id" is an INTEGER PRIMARY KEY AUTOINCREMENT, so ids increase over time; loadScripts relies
	 * on this for its newest-first order.
	 */
	private static final String CREATE_TABLE_SCRIPTS = "CREATE TABLE " + TABLE_NAME_SCRIPTS + " (" +
			COLUMN_SCRIPTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_SCRIPTS_NAME + " TEXT, " +
			COLUMN_SCRIPTS_SCRIPT + " TEXT);";

	private static final String CREATE_TABLE_STORAGE = "CREATE TABLE " + TABLE_NAME_STORAGE + " (" +
			COLUMN_STORAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_STORAGE_SCRIPT_ID + " INTEGER, " +
			COLUMN_STORAGE_KEY + " TEXT, " +
			COLUMN_STORAGE_VALUE + " TEXT, " +
			"FOREIGN KEY (" + COLUMN_STORAGE_SCRIPT_ID + ") REFERENCES " + TABLE_NAME_SCRIPTS + "(" + COLUMN_SCRIPTS_ID + ") ON DELETE CASCADE);";

	@SuppressLint("StaticFieldLeak") // Application context leak is not an issue here
	private static SovaScriptDBHelper sInstance;
	private Context mContext;

	/**
	 * The first call creates the helper from the application context, and the constructor stores
	 * it in sInstance, so later calls return that same helper. The database name is sovascript.db,
	 * at schema version 2.
	 */
	public static SovaScriptDBHelper getInstance(Context c) {
		if (sInstance == null) {
			return new SovaScriptDBHelper(c.getApplicationContext(), "sovascript.db", null, 2);
		}
		return sInstance;
	}

	private SovaScriptDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		sInstance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createScriptsTable(db);
		createStorageTable(db);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Runs for every opened connection. Without it SQLite ignores the FOREIGN KEY clause and
		// deleted scripts would leave storage rows behind.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1-to-2 step is handled; any other version pair leaves the schema as it is.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("DROP TABLE " + TABLE_NAME_SCRIPTS + ";");
			createScriptsTable(db);
			createStorageTable(db);
		}
	}

	public List<SovaScript> loadScripts() {
		ArrayList<SovaScript> scripts = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		// Reads only id and name, newest first; e.g. ids 1, 2 and 3 come back as 3, 2, 1.
		Cursor cursor = db.query(TABLE_NAME_SCRIPTS, new String[]{COLUMN_SCRIPTS_ID, COLUMN_SCRIPTS_NAME}, null, null, null, null, COLUMN_SCRIPTS_ID + " DESC");
		// An empty table gives an empty list rather than null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return scripts;
		}

		do {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SCRIPTS_ID));
			String name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SCRIPTS_NAME));
			scripts.add(new SovaScript(mContext, id, name));
		} while (cursor.moveToNext());
		cursor.close();
		return scripts;
	}

	public SovaScript createScript(String name, String code) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SCRIPTS_NAME, name);
		values.put(COLUMN_SCRIPTS_SCRIPT, code);

		SQLiteDatabase db = getWritableDatabase();
		// Throws SQLException if the insert fails. The returned row id becomes the script id.
		long scriptId = db.insertOrThrow(TABLE_NAME_SCRIPTS, null, values);
		return new SovaScript(mContext, scriptId, name);
	}

	public String getScriptCode(long id) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_SCRIPTS,
				new String[]{COLUMN_SCRIPTS_SCRIPT},
				COLUMN_SCRIPTS_ID + " = ?",
				new String[]{String.valueOf(id)},
				null,
				null,
				null);

		// A missing id is an error here, unlike storageGet, which returns null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new IllegalArgumentException("No sovascript with given id exist");
		}

		String s = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SCRIPTS_SCRIPT));
		cursor.close();
		return s;
	}

	public boolean deleteScript(long id) {
		// True only if at least one row was deleted; an unknown id gives false.
		return getWritableDatabase().delete(TABLE_NAME_SCRIPTS, COLUMN_SCRIPTS_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
	}

	public void storageSet(long scriptId, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STORAGE_VALUE, value);

		SQLiteDatabase db = getWritableDatabase();
		// Update first and insert only when no row matched. With CONFLICT_IGNORE a constraint
		// failure counts as zero updated rows, so it also goes to the insert. The table has no
		// unique constraint on (script_id, skey), so rows stay single only while writes go through
		// this method.
		if (db.updateWithOnConflict(TABLE_NAME_STORAGE, values, COLUMN_STORAGE_SCRIPT_ID + " = ? AND " + COLUMN_STORAGE_KEY + " = ?", new String[]{String.valueOf(scriptId), key}, SQLiteDatabase.CONFLICT_IGNORE) == 0) {
			values = new ContentValues();
			values.put(COLUMN_STORAGE_SCRIPT_ID, scriptId);
			values.put(COLUMN_STORAGE_KEY, key);
			values.put(COLUMN_STORAGE_VALUE, value);
			db.insertOrThrow(TABLE_NAME_STORAGE, null, values);
		}
	}

	public String storageGet(long scriptId, String key) {
		Cursor cursor = getReadableDatabase().query(TABLE_NAME_STORAGE,
				new String[]{COLUMN_STORAGE_VALUE},
				COLUMN_STORAGE_SCRIPT_ID + " = ? AND " + COLUMN_STORAGE_KEY + " = ?",
				new String[]{String.valueOf(scriptId), key},
				null,
				null,
				null);
		// Returns null both when the key is absent and when the stored value is null; callers
		// cannot tell these apart.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		String s = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STORAGE_VALUE));
		cursor.close();
		return s;
	}

	public void storageRemove(long scriptId, String key) {
		// Removes every row for the pair. A missing key is not an error.
		getWritableDatabase().delete(TABLE_NAME_STORAGE, COLUMN_STORAGE_SCRIPT_ID + " = ? AND " + COLUMN_STORAGE_KEY + " = ?", new String[]{String.valueOf(scriptId), key});
	}

	private void createScriptsTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SCRIPTS);
		db.execSQL("CREATE UNIQUE INDEX idx_" + TABLE_NAME_SCRIPTS + "_" + COLUMN_SCRIPTS_ID + " " +
				"ON " + TABLE_NAME_SCRIPTS + "(" + COLUMN_SCRIPTS_ID + ");");
	}

	private void createStorageTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_STORAGE);
		// These indexes support the script_id and skey lookups that all three storage methods run.
		db.execSQL("CREATE INDEX idx_" + TABLE_NAME_STORAGE + "_" + COLUMN_STORAGE_SCRIPT_ID + " " +
				"ON " + TABLE_NAME_STORAGE + "(" + COLUMN_STORAGE_SCRIPT_ID + ");");
		db.execSQL("CREATE INDEX idx_" + TABLE_NAME_STORAGE + "_" + COLUMN_STORAGE_KEY + " " +
				"ON " + TABLE_NAME_STORAGE + "(" + COLUMN_STORAGE_KEY + ");");
	}
}
