package com.jalvetor.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.util.NWFileUtil;

/**
 * Opens the master database Conf.LOCAL_DB_PATH + "BARCODE.db" (the file MainActivity checks).
 * The tables come from DBAdapter.createDatabase, which runs the schema asset, so onCreate adds
 * none.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = Conf.LOCAL_DB_PATH + Conf.PRJ_NM + ".db";
	public static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// SQLite creates the file but not its folder.
		NWFileUtil.makeDirectory(Conf.LOCAL_DB_PATH);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
