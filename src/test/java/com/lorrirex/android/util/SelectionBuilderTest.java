/*
 * Checks how SelectionBuilder joins clauses and orders their arguments, and how map() aliases an
 * expression in a real SQLite query.
 */
package com.lorrirex.android.util;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {
	@Test
	public void whereBracketsAndAndsClausesWithArgsInCallOrder() {
		SelectionBuilder builder = new SelectionBuilder().where(null, "x").where("");
		assertEquals("", builder.getSelection());
		assertEquals(0, builder.getSelectionArgs().length);
		// Each clause is bracketed and joined with AND. A null array adds no args, and
		// whereColumnIn adds one "?" per value, so the args run 1, 2, 3 in call order.
		builder.where("a=?", "1").where("b IS NULL", (String[]) null).whereColumnIn("c", new String[] { "2", "3" });
		assertEquals("(a=?) AND (b IS NULL) AND (c IN (?,?))", builder.getSelection());
		assertArrayEquals(new String[] { "1", "2", "3" }, builder.getSelectionArgs());
	}

	@Test
	public void mapQueriesExpressionAsAliasOnACopyOfTheProjection() {
		// A null path gives an in-memory database.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (g TEXT, n INTEGER)");
		db.execSQL("INSERT INTO t VALUES ('a', 1), ('a', 2), ('b', 5), ('c', 7)");
		String[] projection = { "g", "total" };
		Cursor c = new SelectionBuilder().table("t").map("total", "SUM(n)").where("g!=?", "c").groupBy("g").query(db, projection, "g");
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append('=').append(c.getInt(c.getColumnIndexOrThrow("total"))).append(' ');
		}
		c.close();
		db.close();
		// With "c" excluded, the groups sum to a = 1 + 2 = 3 and b = 5.
		assertEquals("a=3 b=5 ", rows.toString());
		// The caller's projection is unchanged, so map() rewrote a copy of it.
		assertArrayEquals(new String[] { "g", "total" }, projection);
	}
}
