/*
 * Wraps one SQLite database of barcode scan rows behind a shared adapter. The helper and the open
 * database are static, so every instance works on the same connection; open() or a method that
 * fetches the database itself (selectEntry, getTotalCount, getSingleEntry, addTable) must run
 * before the methods that use db directly. Tables are made per name from the helper's create
 * template, rows are scoped by SGUBUN, WAREKY and CREUSR, and FLDC07 set to Y marks a row as
 * confirmed: updateSaveEntry confirms rows, selectEntry and getUploadTotalCount read confirmed
 * ones, and the delete methods remove rows by order, barcode, confirmation or SEQ.
 */
package com.jalvetor.framework.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.jalvetor.framework.util.NWLog;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeDBAdapter
{
	private String TAG = "LOG_DB";
	String[] mAryTable;
	String ok = "OK";

	public static String getBarcode = "";
	public static final int NAME_COLUMN = 1;

	protected static BarcodeDBAdapter instance = null;

	// DB file name
	static final String DATABASE_NAME = "offline_barcode.db";
	// Track DB version
	static final int DATABASE_VERSION = 1;

	// Context of application who uses us.
	private final Context context;

	/**
	 * Static: created by the first constructor call with that call's context and reused by later
	 * instances until dispose clears it.
	 */
	private static BarcodeDBHelper dbHelper;
	// Variable to hold the database instance
	public static SQLiteDatabase db;

	public BarcodeDBAdapter(Context _context)
	{
		context = _context;
		if (dbHelper == null)
		{
			dbHelper = new BarcodeDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
	}

	/**
	 * Returns the first adapter built; a later call with another Activity gets that same instance.
	 */
	public static synchronized BarcodeDBAdapter getInstance(Activity _context)
	{
		if (instance == null)
		{
			instance = new BarcodeDBAdapter(_context);
		}
		return instance;
	}

	// Open the database connection.
	public BarcodeDBAdapter open() throws SQLException
	{
		Log.d(TAG, "DB OPEN");
		db = dbHelper.getWritableDatabase();

		return this;
	}

	// Close the database connection.
	public void close()
	{
		// The helper is closed before the static db; db is then null, so methods that use it
		// directly fail until open() runs again.
		dbHelper.close();

		if (db != null)
		{
			db.close();
			Log.d(TAG, "DB CLOSE");
		}
		db = null;
	}

	public void dispose()
	{
		// shared instance dispose
		this.close();

		// dispose instance
		dbHelper = null;
		// Clearing the statics lets the next getInstance build a new adapter and helper.
		instance = null;
	}

	// return db instance
	public SQLiteDatabase getDatabaseInstance()
	{
		return db;
	}

	public String insertEntry(ContentValues values, String tableName)
	{
		try
		{
			// insert returns -1 on failure instead of throwing, and this method then returns FAIL.
			long rowID = db.insert(tableName, null, values);

			Log.e(TAG, "인서트 성공 " + rowID);
			return rowID == -1 ? "FAIL" : ok;

		}
		catch (Exception e)
		{

			System.out.println("Exceptions " + e);
			Log.e(TAG, "One row entered");
			return "FAIL";
		}

	}

	// 고정값 테스트 데이터를 테이블에 최대 1000건 추가한다
	public String insert_1000_Entry(String tableName)
	{
		try
		{
			// One row is inserted per existing row, up to 1000, because the constant SELECT runs
			// over the table itself: 300 existing rows give 300 new ones, and an empty table gives
			// none. Errors are only logged and OK is still returned.
			String sql = "INSERT INTO " + tableName + "(SGUBUN,WAREKY,ORDRNO,BARCODE,FLDC07,CREDAT,CRETIM,CREUSR) SELECT  'RDC_GR' ,'26R0' ,'3037402920' ,'1111111' ,'Y'," +
					"'20180830' ,'041213' ,'DEV'  FROM " + tableName + " ORDER BY RANDOM() LIMIT 1000 ";
			NWLog.d(sql);
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			System.out.println("Exceptions " + e);
			Log.e(TAG, "One row entered");
		}

		return ok;
	}

	// 확정(FLDC07='Y')된 데이터를 limit, offset 단위로 가져온다
	public JSONArray selectEntry(String wareky, String creusr, String limit, String offset, String tableName, String sgubun) throws JSONException
	{
		String sql = "SELECT * FROM " + tableName + " WHERE SGUBUN=? AND  WAREKY= ? AND CREUSR=? AND FLDC07='Y' ORDER BY SEQ LIMIT ? OFFSET ?";

		Log.d(TAG, sql);

		JSONArray list = new JSONArray();
		db = dbHelper.getReadableDatabase();

		// Rows come in SEQ order, so limit 100 with offset 200 returns the 201st to 300th
		// confirmed rows.
		Cursor cursor = db.rawQuery(sql, new String[]
		{ String.valueOf(sgubun), String.valueOf(wareky), String.valueOf(creusr), String.valueOf(limit), String.valueOf(offset) });

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false)
		{
			// Indexes follow the column order of the create template: 3 is BARCODE, 4 ORDRNO, 10
			// FLDC02 (exported as PALLETID), and 19 to 21 are CREDAT, CRETIM and CREUSR; changing
			// that order changes what is read here.
			int id = cursor.getInt(0);
			String sgubun1 = cursor.getString(1);
			String wareky1 = cursor.getString(2);
			String BARCODE = cursor.getString(3);
			String fldc02 = cursor.getString(10);
			String ORDRNO = cursor.getString(4);
			String creDat1 = cursor.getString(19);
			String creTim1 = cursor.getString(20);
			String creUsr1 = cursor.getString(21);

			JSONObject obj = new JSONObject();
			obj.put("SEQ", id);
			obj.put("SGUBUN", sgubun1);
			obj.put("WAREKY", wareky1);
			obj.put("ORDRNO", ORDRNO);
			obj.put("PALLETID", fldc02);
			obj.put("BARCODE", BARCODE);
			obj.put("CREDAT", creDat1);
			obj.put("CRETIM", creTim1);
			obj.put("CREUSR", creUsr1);
			list.put(obj);

			cursor.moveToNext();
			Log.d(TAG, "SEQ : " + id + "  sgubun : " + sgubun1);
			Log.d(TAG, "wareky" + wareky1 + "  ordrno : " + ORDRNO);
			Log.d(TAG, "cretim : " + creTim1 + "  creusr : " + creUsr1);
			Log.d(TAG, "palletID : " + fldc02);
		}
		cursor.close();

		return list;
	}

	// 첫 번째 인자로 받은 테이블의 전체 행 수를 돌려준다
	public int getTotalCount(String tableName, String creusr)
	{
		db = dbHelper.getReadableDatabase();
		return (int) DatabaseUtils.queryNumEntries(db, tableName);
	}

	public int getUploadTotalCount(String wareky, String creusr)
	{
		NWLog.d("getUploadTotalCount 시작");
		// 확정(FLDC07='Y')된 데이터 수
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM OFFLINE_TABLE WHERE  WAREKY= ? AND CREUSR=? AND FLDC07='Y' ", new String[]
		{ String.valueOf(wareky), String.valueOf(creusr) });
		// COUNT(*) always yields one row, so the cursor is never empty here; only OFFLINE_TABLE is
		// counted, with no SGUBUN filter.
		cursor.moveToFirst();
		int returnValue = cursor.getInt(0);

		cursor.close();

		return returnValue;
	}

	/**
	 * 전체 데이터를 삭제한다
	 */
	public int clearEntry()
	{
		db.execSQL("DELETE FROM OFFLINE_TABLE");
		// Returns 1 however many rows were removed.
		return 1;
	}

	// Delete a row from the database, by rowId (primary key)
	public int deleteEntry(String seq)
	{
		int noOfEntriesDeleted = db.delete("OFFLINE_TABLE", "seq=?", new String[]
		{ seq });

		// Toast needs a thread with a Looper, normally the main thread, so this method should be
		// called there.
		Toast.makeText(context, "Number fo Entry Deleted Successfully : " + noOfEntriesDeleted, Toast.LENGTH_LONG).show();

		return noOfEntriesDeleted;
	}

	/**
	 * 바코드 1건 삭제
	 */
	public int deleteBarcodeEntry(String orderno, String barcode, String tName, String sgubun)
	{

		NWLog.d("deleteBarcodeEntry 시작");

		NWLog.d("tName=" + tName);
		int numberOfEntriesDeleted = db.delete(tName, "SGUBUN=? AND ORDRNO=? AND BARCODE=?", new String[]
		{ sgubun, orderno, barcode });

		NWLog.d("numberOFEntriesDeleted=" + numberOfEntriesDeleted);
		return numberOfEntriesDeleted;

	}

	/**
	 * 미확정(FLDC07 IS NULL) 데이터 삭제
	 */
	public int deleteNoConfirmEntry(String wareky, String creUsr, String tName, String sgubun)
	{

		NWLog.d("deleteNoConfirmEntry 시작");

		NWLog.d("wareky=" + wareky);
		NWLog.d("userid=" + creUsr);

		int numberOfEntriesDeleted = db.delete(tName, "SGUBUN=? AND WAREKY=? AND CREUSR=? AND FLDC07 IS NULL", new String[]
		{ sgubun, wareky, creUsr });
		NWLog.d("numberOFEntriesDeleted=" + numberOfEntriesDeleted);
		return numberOfEntriesDeleted;

	}

	/**
	 * 해당 오더번호 데이터를 확정(FLDC07='Y')으로 업데이트하고 변경된 행 수를 돌려준다
	 */
	public int updateSaveEntry(String wareky, String creusr, String orderno, String tableName, String sgubun)
	{
		NWLog.d("updateSaveEntry 시작");
		NWLog.d("wareky=" + wareky);
		NWLog.d("userid=" + creusr);

		ContentValues values = new ContentValues();
		values.put("FLDC07", "Y");

		// Every row of the order within the scope is set to Y; rows that were already confirmed
		// are counted again in the result.
		int numberOfEntriesUpdated = db.update(tableName, values, "SGUBUN=? AND  WAREKY=? AND CREUSR=? AND ORDRNO=? ", new String[]
		{ sgubun, wareky, creusr, orderno });

		NWLog.d("numberOFEntriesUdated=" + numberOfEntriesUpdated);
		return numberOfEntriesUpdated;
	}

	/**
	 * 구분, 창고, 사용자에 해당하는 데이터 전체 삭제
	 */
	public int deleteRest(String wareky, String creusr, String tName, String sgubun)
	{
		// tName는 등록된 tableName
		NWLog.d("deleteRest 시작");

		NWLog.d("tName=" + tName);
		int numberOfEntriesDeleted = db.delete(tName, "SGUBUN=? AND WAREKY=?  AND CREUSR=?",
		new String[]
		{ sgubun, wareky, creusr });

		NWLog.d("numberOFEntriesDeleted=" + numberOfEntriesDeleted);
		return numberOfEntriesDeleted;

	}

	/**
	 * seqList 에 포함된 SEQ 데이터 삭제하기
	 */
	public void resultDelete(String wareky, String creusr, String seqList, String tableName, String sgubun)
	{
		// tName는 등록된 tableName
		NWLog.d("resultDelete시작");
		String sql = "DELETE FROM " + tableName + " WHERE SGUBUN = ? AND  WAREKY=? AND CREUSR=? AND  SEQ IN (%s)";
		NWLog.d("sql=" + sql);
		// One placeholder is made per comma-separated item: seqList "3, 7,9" gives IN (?,?,?)
		// bound to 3, 7 and 9 after trimming; an empty seqList gives one empty value, which
		// matches no SEQ.
		String[] seqs = String.valueOf(seqList).split(",");
		StringBuilder placeholders = new StringBuilder();
		Object[] args = new Object[3 + seqs.length];
		args[0] = String.valueOf(sgubun);
		args[1] = String.valueOf(wareky);
		args[2] = String.valueOf(creusr);
		for (int i = 0; i < seqs.length; i++)
		{
			placeholders.append(i == 0 ? "?" : ",?");
			args[3 + i] = seqs[i].trim();
		}
		db.execSQL(String.format(sql, placeholders.toString()), args);
	}

	// Return a single entry by seq
	public String getSingleEntry(String seq)
	{
		// 1. get reference to readable DB
		db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query("OFFLINE_TABLE", null, "seq=?", new String[]
		{ seq }, null, null, null);
		// No matching row returns the text NOT EXIST instead of a barcode.
		if (cursor.getCount() < 1) // seq Not Exist
		{
			cursor.close();
			return "NOT EXIST";
		}

		cursor.moveToFirst();
		// The barcode is also kept in the static getBarcode field.
		getBarcode = cursor.getString(cursor.getColumnIndex("BARCODE"));
		cursor.close();

		return getBarcode;
	}

	public void dropDB()
	{
		try
		{
			// The table is dropped through db before the file is deleted, and dispose then clears
			// the statics, so getInstance and open() are needed afterwards.
			String sql = "DROP TABLE IF EXISTS OFFLINE_TABLE";
			db.execSQL(sql);
			context.deleteDatabase(DATABASE_NAME);
			dispose();
		}
		catch (Exception e)
		{
			Log.d(TAG, "dropDB ERRROR");
			e.printStackTrace();
		}
		// Logged even when the try failed, since it sits outside it.
		Log.d(TAG, "table drop success ");

	}

	public ArrayList<String> showTables()
	{
		ArrayList<String> tempArray = new ArrayList<String>();
		// sqlite_master also lists tables that SQLite and Android create themselves, such as
		// sqlite_sequence for AUTOINCREMENT and android_metadata.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		ArrayList<String> tableNames = new ArrayList<String>();
		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				tempArray.add(c.getString(c.getColumnIndex("name")));
				Log.d(TAG, "TABLE LIST : " + c.getString(c.getColumnIndex("name")));
				tableNames.add(c.getString(c.getColumnIndex("name")));

				c.moveToNext();
			}
		}
		c.close();

		return tableNames;
	}

	/**
	 * 테이블 추가하기
	 */
	public void addTable(String tableName)
	{

		// The create statement has no IF NOT EXISTS, so an existing name makes execSQL throw
		// SQLException to the caller.
		String sql = String.format(BarcodeDBHelper.DATABASE_CREATE, tableName);

		db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
	}
}
