/*
 * Downloads master tables from the server and replaces their local copies on a background thread,
 * one table for each string argument. Each argument is a pipe-separated descriptor. doInBackground
 * posts it to the sync endpoint and, when the return code is a success, wraps the RES_MDATA array
 * so parseAndInsert can flatten it into row maps and rewrite the named table in one transaction.
 * Progress goes to the caller's Handler as SYNC_PROGRESS messages whose text is pipe-separated
 * status fields, and a final SYNC_END message follows only if isSuccess is still true. A
 * non-cancelable loading dialog is shown before the run and closed after it.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alrarex.barcode.bean.UserInfo;
import com.jalvetor.framework.conf.NWConf;
import com.jalvetor.framework.db.DBAdapter;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.util.NWLog;
import com.jalvetor.framework.util.NWNetUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncMasterLoader extends AsyncTask<String, Void, ArrayList<Object>> {

    private Activity act;
    private Handler wvHandler;
    /**
     * Opened once in the constructor and used for every table written during this task.
     */
    private DBAdapter dbAdapter = null;

    /**
     * Rows collected by parseJson. parseAndInsert recreates it for each table and clears it in its
     * finally block, so its contents are valid only during one call.
     */
    private LinkedList<Map<String, Object>> arrList = null;
    /**
     * Row currently being filled. parseJson assigns a fresh map on every call, including recursive
     * calls, and appends it to arrList once for each array element.
     */
    private Map<String, Object> lhm = null;
    private DatabaseUtils.InsertHelper ih = null;

    private String strGroupName="";
    private String strTableName="";
    private String strRfcName="";
    private String strUserId ="";
    private String strAgencyCode="";
    private String targetTable = "";
    /**
     * Set to false by a database failure or any exception in doInBackground; onPostExecute reads
     * it to decide whether to send the end message.
     */
    private boolean isSuccess = true;

    public AsyncMasterLoader(Activity act, Handler handler) {
        this.act = act;
        this.wvHandler = handler;
        dbAdapter = DBAdapter.getInstance(this.act).open();
        isSuccess = true;
    }

    /**
     * Scalar fields become string entries of the current row map, nested objects are recursed
     * into, and each array element is parsed and then appended as one row. Example:
     * {"LIST":[{"A":1},{"A":2}]} creates a new map, then for each element recurses, puts A as "1"
     * or "2" into a fresh lhm and adds that map, giving two rows. arrList must be non-null before
     * the call.
     */
    private LinkedList<Map<String, Object>> parseJson(JSONObject json) throws Exception {

        if(json != null) {
            lhm = new LinkedHashMap<String, Object>();

            Iterator<String> i = json.keys();
            while (i.hasNext()) {
                String jsonKey = i.next();
                if (json.get(jsonKey) instanceof JSONArray) {
                    JSONArray arr = json.getJSONArray(jsonKey);
                    for (int u = 0; u < arr.length(); u++) {
                        parseJson(arr.getJSONObject(u));
                        arrList.add(lhm);
                    }
                } else if (json.get(jsonKey) instanceof JSONObject) {
                    parseJson(json.getJSONObject(jsonKey));
                } else {
                    // optString stores numbers and booleans in their string form, so every value
                    // is later bound as text.
                    lhm.put(jsonKey, json.optString(jsonKey));
                }
            }
        }
        return arrList;
    }

    /**
     * Replaces the entire contents of tableName with the rows parsed from json. Returns true when
     * nothing throws; on a failure it sets isSuccess to false and rethrows to doInBackground.
     */
    public boolean parseAndInsert(JSONObject json, String tableName) throws Exception {

        // parseJson appends to arrList, so the list must exist before parsing starts.
        arrList = new LinkedList<>();
        arrList = parseJson(json);
        NWLog.d(".... 1.4 json파싱 완료 - "+tableName+" / "+ arrList.size());

        // The delete runs inside the transaction, so if any insert fails, endTransaction without
        // setTransactionSuccessful rolls back and the old rows survive.
        dbAdapter.beginTransaction();
        try {
            // 기존테이블 비우기
            dbAdapter.delete(tableName);
            int cnt = arrList.size();
            ih = dbAdapter.InsertHelper(tableName);

            for (int x = 0; x < cnt; x++) {
                Map<String, Object> row = arrList.get(x);

                ih.prepareForInsert();

                for (String key : row.keySet()) {
                    Object value = row.get(key);
                    // Columns are looked up by JSON key, so the field names in the response must
                    // match the table's column names.
                    int colID = ih.getColumnIndex(key);
                    ih.bind(colID, value.toString());
                }
                ih.execute();
            }
            ih.close();
            // endTransaction in the finally block commits only when this line was reached;
            // otherwise the delete and the inserts are undone.
            dbAdapter.setTransactionSuccessful();
            NWLog.d(".... 1.5 로컬db 저정완료 - "+tableName+" 테이블 / 총 " + cnt + "건 ");
        } catch (Exception ex) {
            isSuccess=false;
            NWLog.d(".... 1.5 로컬db 저정 실패 "+tableName);
            throw ex;
        } finally {
            dbAdapter.endTransaction();
            if (ih != null) {
                ih.close();
            }
            if (arrList != null) {
                arrList.clear();
            }
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LodingGifDialog.getInstance(act).setCancelable(false);
        LodingGifDialog.getInstance(act).show("업데이트중...");
    }

    /**
     * Handles descriptors in order, sending one SYNC_PROGRESS message for each, except when the
     * post returns null. An exception sends one ERROR message and skips any remaining descriptors.
     * Always returns null.
     */
    protected ArrayList<Object> doInBackground(String... params) {

        NWLog.d("동기화 [3] 서버에 데이터 요청 >>>"+params.length);
        try {
            for(int i=0; i<params.length; i++) {
                NWLog.d("test", "---------------------------------------------------------- "+params[i]);

                String []fileData = params[i].split("\\|");
                // At least four fields are required and a fifth, if present, becomes the agency
                // code: "G|T|R|U" sends an empty agencyCode, while "G|T|R|U|A" sends "A".
                if(fileData!=null && fileData.length >= 4) {
                    this.strGroupName = fileData[0];
                    this.strTableName = fileData[1];
                    this.strRfcName = fileData[2];
                    this.strUserId = fileData[3];
                    if(fileData.length == 4){
                        this.strAgencyCode = "";
                    }else{
                        this.strAgencyCode = fileData[4];
                    }

                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("serviceFlag",  "REQ_SYNCMASTER_V01"));
                    nameValuePairs.add(new BasicNameValuePair("userId",       strUserId));
                    nameValuePairs.add(new BasicNameValuePair("agencyCode",   strAgencyCode));
                    nameValuePairs.add(new BasicNameValuePair("rfcName",      strRfcName));
                    nameValuePairs.add(new BasicNameValuePair("tableName",    strTableName));
                    nameValuePairs.add(new BasicNameValuePair("validationKey",UserInfo.VALIDATIONKEY));
                    nameValuePairs.add(new BasicNameValuePair("deviceId",     UserInfo.DEVICE_ID));

                    NWLog.d(".... 1.1 서버요청:https://server.example/mbarcodeWeb/Upload.mbhk?"+
                            "serviceFlag=" + "REQ_SYNCMASTER_V01"    +
                            "&userId="+strUserId+"&agencyCode="+strAgencyCode+"&rfcName="+strRfcName+"&tableName="+strTableName );

                    // When this returns null, no message is sent for the descriptor and the loop
                    // moves on to the next one.
                    StringBuffer buffer = NWNetUtil.httpPost("https://server.example/mbarcodeWeb/Upload.mbhk", nameValuePairs);

                    if (buffer != null) {
                        JSONObject resultJson = new JSONObject(buffer.toString());
                        // JSONObject.get throws for a missing key, and the casts throw for another
                        // type; both end the loop through the catch block.
                        String returnCode = (String) resultJson.get("RETURN_CODE");
                        String returnMsg = (String) resultJson.get("RETURN_MSG");
                        // The table that gets written is the one named in the response, not the
                        // descriptor's table field.
                        targetTable = (String) resultJson.get("NAME");
                        JSONArray jsonArray = (JSONArray) resultJson.get("RES_MDATA");

                        NWLog.d(".... 1.2 서버리턴 : returnCode=" + returnCode + " / jsonArray:" + jsonArray.length());

                        if (NWConf.ReturnCode.SUCCESS.equals(returnCode)) {
                            // Putting the array under one key lets parseJson treat each element as
                            // one row.
                            JSONObject newJsonObj = new JSONObject().put("LIST", jsonArray);
                            boolean result = parseAndInsert(newJsonObj, targetTable);
                            if(result) {
                                // Fields are status, group, table, row count and result tag, each
                                // followed by a pipe. For example, 3 rows into T for group G gives
                                // "SUCCESS|G|T|3|TABLE_INSERT|".
                                Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.SYNC_PROGRESS, "SUCCESS|"+strGroupName+"|" + targetTable + "|" + jsonArray.length() + "|TABLE_INSERT|");
                                wvHandler.sendMessage(msg);
                            }else{
                                Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.SYNC_PROGRESS, "FAil|"+strGroupName+"|" + targetTable + "|" + 0 + "|FAIL_DB_INSERT|");
                                wvHandler.sendMessage(msg);
                            }
                        } else {
                            Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.SYNC_PROGRESS, "FAil|"+strGroupName+"|" + targetTable + "|" + 0 + "|FAIL_SERVER_RES|");
                            wvHandler.sendMessage(msg);
                        }
                    }
                }else{
                    Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.SYNC_PROGRESS, "FAil|"+strGroupName+"|" + targetTable + "|" + 0 + "|FAIL_SERVER_REQ|");
                    wvHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            isSuccess=false;
            // Single quotes are stripped from the exception text before it is sent.
            Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.SYNC_PROGRESS, "ERROR|"+strGroupName+"|" + targetTable + "|" + 0 + "|" + e.toString().replace("'", "") + "|");
            wvHandler.sendMessage(msg);
            e.printStackTrace();
        }
        NWLog.d("---------동기화 완료-------------");
        return null;
    }

    @Override
    protected void onPostExecute (ArrayList<Object> result){
        super.onPostExecute(result);
        LodingGifDialog.getInstance(act).setCancelable(true);
        LodingGifDialog.getInstance(act).closeDialog();
        NWLog.d("loa", "onPostExecute");
        // A FAIL_SERVER_RES reply leaves isSuccess true, so SYNC_END is still sent after it; only
        // an exception suppresses it.
        if(isSuccess) {
            NWLog.d("동기화 [4] 서버에 데이터 요청 완료 onPostExecute >>>");
            Message msg = wvHandler.obtainMessage(NWConf.HandlerMsg.SYNC_PROGRESS, "END||||SYNC_END|");
            wvHandler.sendMessage(msg);
        }
    }
}
