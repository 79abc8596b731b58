/*
 * Serves the sms provider from one in-memory SQLite table, tagging and filtering rows by folder
 * type.
 */
package com.garlelio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/**
 * Stand-in for the phone's SMS store (the provider of authority "sms"): content://sms/ (all),
 * content://sms/inbox, /sent and /draft on one small SQLite table with the columns _id, address,
 * body, read, type (1 inbox, 2 sent, 3 draft) and date (ms). Install it with
 * Robolectric.setupContentProvider(SmsStore.class, "sms").
 */
public class SmsStore extends ContentProvider {
	static final String[] FOLDERS = { "", "inbox", "sent", "draft" };
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database, so rows vanish with the provider, unlike the
		// phone's store.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
						+ " body TEXT, read INTEGER DEFAULT 0, type INTEGER, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** The type a folder holds, 0 for content://sms/ itself. */
	static int type(Uri uri) {
		String folder = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		int type = Arrays.asList(FOLDERS).indexOf(folder);
		if (type < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int type = type(uri);
		if (type > 0) {
			selection = "type=?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = { String.valueOf(type) };
			if (selectionArgs != null) {
				args = Arrays.copyOf(args, 1 + selectionArgs.length);
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		int type = type(uri);
		if (type > 0)
			row.put("type", type);
		if (!row.containsKey("date"))
			row.put("date", System.currentTimeMillis());
		return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Throws, unlike the phone's SMS provider, which updates rows.
		throw new UnsupportedOperationException("update");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}
}
