package com.lorrirex.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database. The schema and its rows arrive with the preseeded file that
 * LaunchActivity writes over the file this helper creates, so onCreate makes no table and the
 * preseed probe can tell a fresh database from a seeded one.
 */
public class GGDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "gateguru.db";
	private static final int DATABASE_VERSION = 1;

	public GGDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
