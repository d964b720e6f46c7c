/*
 * Replaces the whole contents of one local table with rows taken from a JSON payload, on a
 * background thread behind a non-cancelable loading dialog. doInBackground reads the table name
 * and row array, wraps the array under one key and passes it to parseAndInsert. parseAndInsert
 * flattens it into row maps with parseJson and writes them in one transaction. The outcome goes
 * back as a pipe-separated string in a BULK_INSERT_END message on the constructor's handler.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.db.DBAdapter;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.util.NWLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncDBInsertLoader extends AsyncTask<String, Void, String> {

    private Activity act;

    private DBAdapter dbAdapter = null;

    private LinkedList<Map<String,Object>> arrList = null;
    private Map<String, Object> lhm = null;

    private DatabaseUtils.InsertHelper ih = null;

    private String strGroupName = "";
    private String targetTable = "";

    private boolean isSuccess = true;
    private Handler wvHandler;

    public AsyncDBInsertLoader(Activity act, Handler wvHandler) {
        this.act = act;
        this.wvHandler = wvHandler;
        dbAdapter = DBAdapter.getInstance(act).open();
        isSuccess=true;
    }

    /**
     * Walks keys in order: each scalar becomes a string entry in the current map lhm, and each
     * array element is parsed into a fresh lhm that is then appended to arrList as one row, so
     * {"LIST":[{"A":1,"B":"x"}]} gives one row {A="1", B="x"}.
     */
    private LinkedList<Map<String,Object>> parseJson(JSONObject json) throws Exception{

        if(json != null) {
            lhm = new LinkedHashMap<String, Object>();
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (json.get(key) instanceof JSONArray) {
                    JSONArray arr = json.getJSONArray(key);
                    for (int i = 0; i < arr.length(); i++) {
                        parseJson(arr.getJSONObject(i));
                        arrList.add(lhm);
                    }
                }else if (json.get(key) instanceof JSONObject) {
                    parseJson(json.getJSONObject(key));
                } else {
                    lhm.put(key, json.optString(key));
                }
            }
        }
        return arrList;
    }

    public boolean parseAndInsert(JSONObject json, String tableName) throws Exception {

        // parseJson appends to this list and returns the same list, so it must exist first.
        arrList = new LinkedList<Map<String,Object>>();
        arrList = parseJson(json);

        NWLog.d(".... 1.4 json파싱 완료 - " +  tableName + " / " + arrList.size());

        dbAdapter.beginTransaction();

        try {

            //해당테이블 삭제- 전체데이터 insert시
            dbAdapter.delete(tableName);

            int length = arrList.size();
            ih = dbAdapter.InsertHelper(tableName);

            for (int i = 0; i < length; i++) {

                Map row = arrList.get(i);
                ih.prepareForInsert();

                // Each map key is used as a column name and every value is bound as text, in the
                // key order of the JSON.
                for (Object key : row.keySet()) {
                    int columnIndex;
                    Object obj = row.get(key);
                    String strCol = key.toString();
                    columnIndex = ih.getColumnIndex(strCol);
                    ih.bind(columnIndex, obj.toString());
                }
                ih.execute();
            }

            ih.close();
            dbAdapter.setTransactionSuccessful();

            NWLog.d(".... 1.5 로컬db 저정완료 - "+ tableName +" 테이블 / 총 "+ length +"건 ");

        }catch (Exception e){
            isSuccess=false;
            NWLog.d(".... 1.5 로컬db 저정 실패 " + tableName);
            // Rethrown so doInBackground reports an ERROR message; the finally block still ends
            // the transaction and clears the row list.
            throw e;
        }finally {
            dbAdapter.endTransaction();
            if(ih!=null) ih.close();
            if(arrList!=null) arrList.clear();
        }

        return true;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the dialog is showing before parsing
        // starts.
        LodingGifDialog.getInstance(act).setCancelable(false);	//로딩창 생성
        LodingGifDialog.getInstance(act).show("업데이트중...");
    }

    @Override
    protected String doInBackground(String... params) {

        NWLog.d("발크인서트 [3] 파싱 및 인서트 >>>" + params[0].length());

        if (params != null) {
            try {

                // params[0] must be a JSON object with a string NAME, the target table, and an
                // array RES_MDATA of row objects; params[1], if present, is only logged.
                JSONObject firJson = new JSONObject(params[0]);
                String InsertTag = params.length > 1 ? params[1] : "";

                targetTable = (String) firJson.get("NAME");
                JSONArray jArr = (JSONArray) firJson.get("RES_MDATA");

                NWLog.d("발크인서트 [3] InsertTag >>>" +  InsertTag);

                // Wrapping the array under "LIST" makes parseJson treat each element as one row.
                if (parseAndInsert(new JSONObject().put("LIST", jArr), targetTable) == true) {
                    // Format is status|table|row count|tag, e.g. "SUCCESS|ITEM|3|TABLE_INSERT" for
                    // three rows written to table ITEM.
                    Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.BULK_INSERT_END, "SUCCESS|" + targetTable + "|" + jArr.length() + "|TABLE_INSERT");
                    wvHandler.sendMessage(msg);
                }else{
                    Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.BULK_INSERT_END, "FAil|" + targetTable + "|0|INSERT FAIL");
                    wvHandler.sendMessage(msg);
                }

            } catch (Exception e) {

                // The table is emptied in the same transaction as the inserts, so a failure
                // leaves its rows as they were.
                isSuccess=false;
                // Single quotes are stripped from the exception text; targetTable is still empty
                // if the failure came before NAME was read.
                Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.BULK_INSERT_END, "ERROR|" + targetTable + "|0|" +e.toString().replace("'", "")+"|");
                wvHandler.sendMessage(msg);
                e.printStackTrace();

            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        super.onPostExecute(s);
        LodingGifDialog.getInstance(act).setCancelable(true);
        LodingGifDialog.getInstance(act).closeDialog();

        // isSuccess only decides whether completion is logged; the dialog is closed in either
        // case.
        if(isSuccess==true) {
            NWLog.d("발크인서트 [4] 인서트 완료 onPostExecute >>>");
        }
    }
}
