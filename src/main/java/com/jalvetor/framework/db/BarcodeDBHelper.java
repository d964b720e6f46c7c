/*
 * SQLiteOpenHelper for the barcode database that holds the create template each table is built
 * from: SEQ as an autoincrement key followed by text columns, whose order selectEntry relies on
 * when it reads by index. onCreate builds one table per name in mTables, and onUpgrade drops the
 * LOGIN table and runs onCreate again.
 */
package com.jalvetor.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BarcodeDBHelper extends SQLiteOpenHelper
{

	String TAG = "LOG_DB";
	/**
	 * Holds no names, so onCreate creates nothing and tables come from the adapter's addTable.
	 */
	private static String mTables[] = new String[0];

	// SQL Statement to create a new table (%s = table name).
	static final String DATABASE_CREATE = "create table %s( SEQ integer primary key autoincrement,SGUBUN  text,WAREKY text," + "BARCODE text,ORDRNO text,SVBELN text,STKNUM text,SKUKEY text,DESC01 text,FLDC01 text,FLDC02 text,FLDC03 text,FLDC04 text,FLDC05 text,FLDC06 text,FLDC07 text,FLDC08 text,FLDC09 text,FLDC10 text,CREDAT text,CRETIM text,CREUSR text); ";

	public BarcodeDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase _db)
	{
		String sql = "";
		try
		{
			// A failing statement stops the loop, so later names are skipped; the error is only
			// logged.
			for (int i = 0; i < mTables.length; i++)
			{
				sql = String.format(DATABASE_CREATE, mTables[i]);
				_db.execSQL(sql);
				Log.d(TAG, "DB 생성 완료 : " + sql);
			}

		}
		catch (Exception e)
		{
			Log.e("Error", "exceptioin ");
			Log.d(TAG, "DB 생성 에러  " + e.toString());
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Log the version upgrade.
		Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		// Drop the old table and create the new ones.
		db.execSQL("DROP TABLE IF EXISTS " + "LOGIN");
		onCreate(db);
	}

}
