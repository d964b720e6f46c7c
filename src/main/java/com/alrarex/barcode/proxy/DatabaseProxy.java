/*
 * Exposes the local database to WebView JavaScript. Queries and statements go straight to the
 * DBAdapter singleton for the stored activity. Sync and bulk-insert requests are only passed as
 * messages to the ScriptHandler set through SetScriptHandler. A full sync first drops and
 * recreates the database, and if that fails it shows a blocking dialog instead of sending the sync
 * message. Transactions are driven in steps by separate calls.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.db.DBAdapter;
import com.jalvetor.framework.handler.ScriptHandler;
import com.jalvetor.framework.util.NWLog;

import org.json.JSONObject;

public class DatabaseProxy {




	/**
	 * Set by both getInstance and the constructor, so the most recently built proxy is the one
	 * getInstance returns.
	 */
	protected static DatabaseProxy instance = null;
	/**
	 * Handler() binds to the looper of the thread that builds the proxy. The error dialog is
	 * posted through it because bridge calls arrive on a different thread.
	 */
	protected Handler mHandler;
	private Activity  act;

	/**
	 * Sync and bulk-insert requests are dropped without notice while this is null, so
	 * SetScriptHandler must run before JavaScript calls them.
	 */
	private ScriptHandler scriptHandler = null;




	public DatabaseProxy(Activity act)
	{
		mHandler = new Handler();
		this.act = act;
		instance = this;
		
	}


	/**
	 * Singleton pattern
	 * 
	 * @return Instance of this class
	 */

	public synchronized static DatabaseProxy getInstance(Activity act) {
		if (instance == null) {
			instance = new DatabaseProxy(act);
		}
		return instance;
	}



	public void SetScriptHandler(ScriptHandler handler)
	{
		scriptHandler = handler;
	}


	/**
	 * 동기화
	 *
	 * @param	type	동기화 구분 (ALL 이면 DB 재생성)
	 * @param	targets	동기화 대상
	 *
	 */


	@JavascriptInterface
	public void andrSyncServer(String type, String[] targets){
		NWLog.d("============= 마스터 정보 동기화 =============");
		NWLog.d("동기화 [1] 동기화 요청 >>>"+ targets +" / type : "+type);


		// Only "ALL" rebuilds the database. Any other type, including null, goes straight to the
		// sync message.
		if("ALL".equals(type)){
			DBAdapter.getInstance(act).deleteDatabase();
			try{
				DBAdapter.getInstance(act).createDatabase();
			}catch(Exception e){
				e.printStackTrace();

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(act);

						String msg = "[DB재생성 에러]\n관리자에게 문의하세요.\n "+e.toString();

						builder.setMessage(msg)

								.setCancelable(false)

								.setPositiveButton("확인",
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int id) {
												// Confirming the dialog deletes the database once
												// more; no sync follows.
												DBAdapter.getInstance(act).deleteDatabase();
											}

										});



						AlertDialog alert = builder.create();

						alert.show();

					}
				});
				// Returning here skips SYNC_START, so a failed rebuild never starts a sync.
				return;
			}
		}
		// S : user 스크립트 handler 호출
		if(scriptHandler != null){
			// The targets array travels as the message obj; the script handler does the actual
			// sync.
			Message msg = scriptHandler.obtainMessage(NWConf.HandlerMsg.SYNC_START, targets);
			scriptHandler.sendMessage(msg);
		}
		// E : user 스크립트 handler 호출
	}

	/**

	 * andrBulkInsert
	 *
	 * @param str : 벌크 인서트 문장
	 *
	 */

	@JavascriptInterface
	public void andrBulkInsert(String str){

		NWLog.d("============= 벌크 Insert 시작 =============");
		NWLog.d("벌크인서트 [1] AsyncTask 요청 >>>"+ str.length() );

		if(scriptHandler != null){
			// The whole statement text is passed as obj; only its length is logged.
			Message msg = scriptHandler.obtainMessage(NWConf.HandlerMsg.BULK_INSERT_START, str);
			scriptHandler.sendMessage(msg);
		}
	}
	


	@JavascriptInterface
	public String andrSelectQuery(String _sql) {
		// Serializes the JSONObject to text for JavaScript callers.
		return andrSelectQueryJSON(_sql).toString();
	}

	@JavascriptInterface
	public JSONObject andrSelectQueryJSON(String _sql) {

		if(act == null) {
			NWLog.d("DatabaseProxy", String.format("act is null"));
		} else {
			NWLog.d("DatabaseProxy", String.format("act is not null"));
		}

		return DBAdapter.getInstance(act).selectCursorToJSON(_sql);
	}

	@JavascriptInterface
	public boolean andrQueryExecute(String _sql) throws Exception {
		// Exceptions from execute propagate to the caller.
		return DBAdapter.getInstance(act).execute(_sql);
	}

	/**
	 * Expected order is andrBeginTransaction, the statements, andrCommit, then andrEndTransaction.
	 * Each of these returns true unless the adapter throws.
	 */
	@JavascriptInterface
	public boolean andrBeginTransaction()  {
		DBAdapter.getInstance(act).beginTransaction();
		return true;
	}

	@JavascriptInterface
	public boolean andrEndTransaction()  {
		DBAdapter.getInstance(act).endTransaction();
		return true;
	}


	@JavascriptInterface
	public boolean andrCommit() {
		// Only marks the transaction successful; it is not ended until andrEndTransaction.
		DBAdapter.getInstance(act).setTransactionSuccessful();
		return true;
	}




}
