package com.lorrirex.android.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the table, selection, arguments and projection of one provider call. Each where clause
 * is bracketed and ANDed with the others, and its arguments are appended in call order.
 */
public class SelectionBuilder {
	private String mTable = null;
	private String mGroupBy = null;
	private Map<String, String> mProjectionMap = new HashMap<String, String>();
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = new ArrayList<String>();

	/**
	 * A plain table name or a whole join clause.
	 */
	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	public String getTable() {
		return mTable;
	}

	/**
	 * A null or empty selection adds nothing.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				mSelectionArgs.add(arg);
			}
		}
		return this;
	}

	public SelectionBuilder whereColumnIn(String column, String[] values) {
		String[] placeholders = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			placeholders[i] = "?";
		}
		return where(column + " IN (" + TextUtils.join(",", placeholders) + ")", values);
	}

	/**
	 * A projection entry equal to the alias is queried as "expr AS alias".
	 */
	public SelectionBuilder map(String alias, String expr) {
		mProjectionMap.put(alias, expr + " AS " + alias);
		return this;
	}

	public SelectionBuilder groupBy(String groupBy) {
		mGroupBy = groupBy;
		return this;
	}

	public String getSelection() {
		return mSelection.toString();
	}

	public String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	private String[] mapColumns(String[] projection) {
		if (projection == null) {
			return null;
		}
		String[] columns = projection.clone();
		for (int i = 0; i < columns.length; i++) {
			String mapped = mProjectionMap.get(columns[i]);
			if (mapped != null) {
				columns[i] = mapped;
			}
		}
		return columns;
	}

	public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
		return db.query(mTable, mapColumns(projection), getSelection(), getSelectionArgs(), mGroupBy, null, orderBy);
	}

	public long insert(SQLiteDatabase db, ContentValues values) {
		return db.insertOrThrow(mTable, null, values);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
}
