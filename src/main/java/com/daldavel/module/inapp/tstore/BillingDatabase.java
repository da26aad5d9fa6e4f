package com.daldavel.module.inapp.tstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The T store billing's records on the device, oldest first: the purchases not yet reported or
 * finished (key, pid, quantity, uid, receipt, callbackType, errorValue, errorCode, errorMsg,
 * verify response, additionalInfo) and the purchase logs not yet sent.
 */
public class BillingDatabase {
	private static final String[] PURCHASE_COLUMNS = { "key", "pid", "quantity", "uid", "receipt", "callbackType", "errorValue", "errorCode",
			"errorMsg", "response", "additionalInfo" };

	private static Helper helper;

	private SQLiteDatabase db;

	private static class Helper extends SQLiteOpenHelper {
		final Context app;

		Helper(Context app) {
			super(app, "tstore_billing.db", null, 1);
			this.app = app;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE purchase (key TEXT PRIMARY KEY, pid TEXT, quantity TEXT, uid TEXT, receipt TEXT, callbackType TEXT, "
					+ "errorValue TEXT, errorCode TEXT, errorMsg TEXT, response TEXT, additionalInfo TEXT)");
			db.execSQL("CREATE TABLE log (data TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * One connection serves the whole app, as the billing's threads share it.
	 */
	public BillingDatabase(Context context) {
		Context app = context.getApplicationContext();
		synchronized (BillingDatabase.class) {
			if (helper == null || helper.app != app) {
				helper = new Helper(app);
			}
			db = helper.getWritableDatabase();
		}
	}

	public String[][] getPurchaseData() {
		return rows(db.query("purchase", PURCHASE_COLUMNS, null, null, null, null, "rowid"));
	}

	public String[][] getLogData() {
		return rows(db.query("log", new String[] { "data" }, null, null, null, null, "rowid"));
	}

	/**
	 * Replaces the purchase with this key, keeping its place, or adds it last.
	 */
	public void updatePurchase(String key, String pid, String quantity, String uid, String receipt, String callbackType, String errorValue,
			String errorCode, String errorMsg, String response, String additionalInfo) {
		String[] fields = { key, pid, quantity, uid, receipt, callbackType, errorValue, errorCode, errorMsg, response, additionalInfo };
		ContentValues values = new ContentValues();
		for (int i = 0; i < fields.length; i++) {
			values.put(PURCHASE_COLUMNS[i], fields[i]);
		}
		if (db.update("purchase", values, "key = ?", new String[] { key }) == 0) {
			db.insert("purchase", null, values);
		}
	}

	public void deletePurchase(String key) {
		db.delete("purchase", "key = ?", new String[] { key });
	}

	public void updateLogData(String json) {
		ContentValues values = new ContentValues();
		values.put("data", json);
		db.insert("log", null, values);
	}

	public void deleteLogData(String json) {
		db.delete("log", "data = ?", new String[] { json });
	}

	/**
	 * Ends this handle; the shared connection stays open for the others.
	 */
	public void close() {
		db = null;
	}

	private static String[][] rows(Cursor cursor) {
		try {
			String[][] rows = new String[cursor.getCount()][];
			for (int r = 0; cursor.moveToNext(); r++) {
				rows[r] = new String[cursor.getColumnCount()];
				for (int c = 0; c < rows[r].length; c++) {
					rows[r][c] = cursor.getString(c);
				}
			}
			return rows;
		} finally {
			cursor.close();
		}
	}
}
