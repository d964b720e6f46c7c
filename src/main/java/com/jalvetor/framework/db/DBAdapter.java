/*
 * Wraps one writable SQLite database for the app, handed out as a shared instance by getInstance,
 * which opens it on first use. open() tries twice to get the database from DBHelper, and the query
 * methods work on mDb, so they depend on a successful open. Results come back in three forms: a
 * Cursor from getQuery, a hand-built JSON string from getExecuteQuery that also sets mSelectCount
 * and mErrMessage, or a JSONObject with a return code from selectCursorToJSON. createDatabase runs
 * the statements in a schema asset, and close, dispose and deleteDatabase tear the connection
 * down.
 */
package com.jalvetor.framework.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.util.NWFileUtil;
import com.jalvetor.framework.util.NWLog;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {

	/**
	 * Static and shared by all instances, so each constructor call replaces it.
	 */
	protected static Activity mContext = null;
	
	/**
	 * Cleared by dispose, so the next getInstance builds and opens a fresh adapter.
	 */
	protected static DBAdapter instance = null;

	private String TAG = "CommonDBAdapter";
	
	/**
	 * Records whether open() succeeded; close and dispose reset it.
	 */
	private boolean isOpened = false;

	protected SQLiteDatabase mDb = null;
	protected DBHelper mDbHelper = null;

	/**
	 * Row count and error text of the last getExecuteQuery; execute and delete also write
	 * mErrMessage on failure but do not clear it first.
	 */
	protected int mSelectCount = 0;
	protected String mErrMessage = "";
	
	public DBAdapter(Activity ct) { 
		mContext = ct;
		mDbHelper = new DBHelper(mContext);
	}
	
	/**
	 * Builds a new adapter only when none exists or the shared context is null. Otherwise it
	 * returns the existing one even for a different activity, and the first activity stays the
	 * context.
	 */
	public static synchronized DBAdapter getInstance(Activity ct) {
		if(instance == null || mContext == null) {
			instance = new DBAdapter(ct);
			instance.open();
		}
		return instance; 
	}
	
	/**
	 * Returns this when already open or when either attempt succeeds, and null only when both
	 * attempts throw, so callers that chain on the result can receive null.
	 */
	public DBAdapter open() {

		if (!isOpened) {
			try {
				if (mDbHelper == null) {
					mDbHelper = new DBHelper(mContext);
				}
				mDb = mDbHelper.getWritableDatabase();
				isOpened = true;
			} 
			catch (Exception e) {
				NWLog.d(TAG, String.format("DBAdapter Open Fail 1 : %s", e.toString()));
				isOpened = false;

				// Closes any half-opened database and drops the helper so the retry below starts
				// from nothing.
				close();
				mDb = null;
				mDbHelper = null;
			}

			// retry once with a fresh helper
			if (!isOpened) 
			{
				close();
				mDb = null;
				mDbHelper = null;
				
				try {
					mDbHelper = new DBHelper(mContext);
					mDb = mDbHelper.getWritableDatabase();
					isOpened = true;
				}
				catch (Exception e) {
					NWLog.d(TAG, String.format("DBAdapter Open Fail 2 : %s", e.toString()));
					isOpened = false;
					return null;
				}
			}

		}
		isOpened = true;
		return this;
	}
    
	public void close() {
		if(mDb != null) {
			mDb.close();
			mDb = null;
		}
		
		isOpened = false;
	}
	
	public void dispose() {
		if(mDb != null) {
			mDb.close();
			mDb = null;
		}
		isOpened = false;
		mDbHelper = null;
		instance = null;

	}
    
    public boolean isOpened()
    {
    	return isOpened;
    }
	   
	public void beginTransaction()
	{
		// An open transaction is ended before a new one starts; if it was not marked successful,
		// SQLite rolls its changes back.
		if(mDb.inTransaction())
			mDb.endTransaction();
		mDb.beginTransaction();
	}
	
	public void endTransaction()
	{
		mDb.endTransaction();
	}
	
	public void setTransactionSuccessful()
	{
		mDb.setTransactionSuccessful();
	}
	
	/**
	 * The caller owns the returned Cursor and has to close it.
	 */
	public Cursor getQuery(String strQuery)
	{
		return mDb.rawQuery(strQuery, null);
	}
	
	public int getSelectCount()
	{
		return mSelectCount;
	}
	
	public String getErrMessage()
	{
		return mErrMessage;
	}
	
	/**
	 * Builds the JSON text by hand. Each row gets a 1-based "no" and every value is quoted and
	 * escaped, with trailing commas kept. For two rows of column a this gives
	 * [{"no":"1","a":"x",},{"no":"2","a":"y",},]. A null value is written as null inside the
	 * quotes.
	 */
	public String getExecuteQuery(String query)
	{
		int nCount = 0;
		Cursor oCursor = null;
		String sReturn = "[";
		mSelectCount = 0;
		mErrMessage = "";

		// Without a database the result is an empty array and the count stays 0.
		if(mDb==null) {
			mErrMessage = "▶◀ getExecuteQuery 1 - SQLLite Database is null";
			Log.i(TAG, "▶◀ getExecuteQuery 1 - SQLLite Database is null");
			return "[]";
		}

		Log.i(TAG, "QUERY : " +  query);
		// This call is outside the try, so an SQL error here reaches the caller and mErrMessage is
		// not set.
		oCursor = mDb.rawQuery(query, null);

		try
		{
	    	while(oCursor.moveToNext()) {

				String row = "{";
				
				row += String.format("\"no\":\"%d\",", ++nCount);
				for(int i=0;i<oCursor.getColumnCount();i++) {
					// Column names are written unescaped; only values go through JSONObject.quote.
					row += String.format("\"%s\":%s,", oCursor.getColumnName(i), JSONObject.quote(String.valueOf(oCursor.getString(i))));
				}
				row += "}";
				sReturn += row + ",";
			}
	    	
    		// Set only after every row is read, so a failure mid-loop leaves the count at 0 while
    		// the rows built so far are still returned.
    		mSelectCount = nCount;
		}
		catch(Exception e)
		{
			mErrMessage = "▶◀ getExecuteQuery 1 error";
			Log.e(TAG, "▶◀ getExecuteQuery 1 error");
			Log.e(TAG, e.getMessage());
		}
		finally { 
			if(oCursor != null) oCursor.close(); oCursor = null; 
		}

		sReturn += "]";
		Log.i(TAG, "RESULT : " +  sReturn);
		return sReturn;
	}
	
	/**
	 * Runs one statement with no result rows; on failure it records the error and rethrows it, so
	 * it never returns false.
	 */
	public boolean execute(String query)  throws Exception
	{
		Log.i("execute", query);
        
		try {
			mDb.execSQL(query);
	    	return true;
			
		} catch(Exception e) {
			mErrMessage = "execute error";
			Log.i(TAG, "execute error");
			Log.e(TAG, e.getMessage());
			
			throw e;
		}
	}
	
	/**
	 * A null where clause removes every row; returns the number deleted, or -1 after recording the
	 * error.
	 */
	public int delete(String tableName)
	{
		try
		{
			return mDb.delete(tableName, null, null);
		}
		catch(Exception e)
		{
			mErrMessage = "delete error";
			Log.i(TAG, "delete error");
			Log.e(TAG, e.getMessage());
			return -1;
		}
		
	}
	
	public DatabaseUtils.InsertHelper InsertHelper(String tableName)
	{
		return new DatabaseUtils.InsertHelper(mDb,tableName);
	}

	/**
	 * Reads the asset db/barcode_scheme_v1.txt, splits it at every semicolon and runs each piece
	 * longer than five characters once trimmed, so blank text after the last semicolon is skipped.
	 */
	public void createDatabase() throws Exception 
	{
		String masterSchema = "";
		try {
			masterSchema = getMasterSchema(mContext, "db/" + "BARCODE".toLowerCase() + "_scheme_v1.txt");

			if ( masterSchema.length() > 0) {
				open();

				String[] sPlit = masterSchema.split("\\;");
				for (int i = 0; i < sPlit.length; i++) {
					if (sPlit[i].trim().length() > 5) {
						// skip any leading text before the CREATE statement
						int startIdx = sPlit[i].indexOf("CREATE");
						
						// A piece that starts with CREATE (index 0) or lacks it (-1) runs
						// unchanged; for "-- users\nCREATE TABLE u(x)" the index is 9 and only
						// CREATE TABLE u(x) runs.
						if (startIdx > 0) {
							String sqlStr = sPlit[i].substring(startIdx, sPlit[i].length());
							
							mDb.execSQL(sqlStr);
							
						} 
						else {
							mDb.execSQL(sPlit[i]);
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			
			throw e;
		}
	}

	/**
	 * Closes the connection, then removes the whole directory at Conf.LOCAL_DB_PATH; the helper
	 * and instance stay set.
	 */
	public void deleteDatabase() {

		close();
		NWFileUtil.removeDirectory(Conf.LOCAL_DB_PATH);
	}

	public String getMasterSchema(Context context, String path) throws IOException{

		// Sizes the buffer from available() and fills it with a single read, then decodes it with
		// the platform default charset.
		InputStream is = context.getAssets().open(path);
		final byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();

		return new String(buffer);
	}

	
	/**
	 * Unlike getExecuteQuery, null values become empty strings, no row number is added and errors
	 * are reported in the result instead of thrown. The result holds RETURN_CODE (SUCCESS or ERR),
	 * RETURN_MSG (the exception text, empty on success) and LIST with one object per row; after a
	 * failure LIST keeps the rows read before it.
	 */
	public JSONObject selectCursorToJSON(String sql){


		JSONArray dsArray = new JSONArray();
		  
		JSONObject results = new JSONObject();
		String return_code = "";
		String return_msg = "";
		  
		try {
			Cursor oCursor = getQuery(sql);
			  
			oCursor.moveToFirst(); 
			while (oCursor.isAfterLast() == false) {
				int int_ColumnCnt = oCursor.getColumnCount();
				  
				JSONObject dsObject = new JSONObject(); 
			    for(int ii = 0; ii < int_ColumnCnt; ii++){
				    if (oCursor.getColumnName(ii) != null) { 
					    if (oCursor.getString(ii) != null) { 
							dsObject.put(oCursor.getColumnName(ii),oCursor.getString(ii));
					    } else { 
					    	dsObject.put(oCursor.getColumnName(ii), "");
					    } 
				     }
			    }
			    dsArray.put(dsObject); 
			    oCursor.moveToNext();
			}
			oCursor.close();
			return_code = NWConf.ReturnCode.SUCCESS;
			  
		} catch (Exception e) {
			return_msg = e.toString();
			e.printStackTrace();
			
			return_code = NWConf.ReturnCode.ERR;
		}
		
		try {
			results.put("RETURN_CODE", return_code);
			results.put("RETURN_MSG", return_msg);
			results.put("LIST", dsArray); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return results; 
	}
}
