/*
 * JavaScript bridge that lets a web page store and query barcode scan records in a local database
 * through the BarcodeDBAdapter singleton. Page calls arrive on the @JavascriptInterface methods.
 * Each one parses its JSON argument and runs one adapter operation. Insert, delete, update, clear,
 * select and upload-count then post a Message to the handler field. That handler runs on the
 * thread that built the proxy; it turns each message code into a "javascript:" URL naming a page
 * callback and loads it into the web view. dbOpen and closeDB open and close the adapter itself.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.jalvetor.framework.db.BarcodeDBAdapter;
import com.jalvetor.framework.module.webview.NWWebview;
import com.jalvetor.framework.util.NWLog;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeDBProxy {

    private String TAG = "LOG_BARCODE";
    private Activity mAct;
    private NWWebview mWebView;

    private Handler scriptHandler = null;

    /**
     * Message codes shared between the bridge methods and handleMessage; each success/failure pair
     * maps to one page callback, and SEND_STOP (0) is accepted but ignored.
     */
    final int MSG_INSERT_SUCC = 100;
    final int MSG_INSERT_FAIL = 101;

    final int MSG_DELETE_SUCC = 400;
    final int MSG_DELETE_FAIL = 401;

    final int MSG_CLEAR_SUCC = 200;
    final int MSG_CLEAR_FAIL = 201;

    final int MSG_SELECT_RAW_SUCC = 300;
    final int MSG_SELECT_RAW_FAIL = 301;
    final int MSG_UPDATE_SUCC = 500;
    final int MSG_UPDATE_FAIL = 501;

    final int MSG_UPLOADTOTALCNT_SUCC = 600;

    final int SEND_STOP = 0;

    /**
     * Last script URL and barcode built in handleMessage; they are written only on the handler's
     * thread and overwritten by each message.
     */
    String jsStr = "";
    String barcode = "";

    public BarcodeDBProxy(Activity activity, NWWebview webview) {
        this.mAct = activity;
        this.mWebView = webview;
    }

    public void SetScriptHandler(Handler handler) {
        scriptHandler = handler;
    }

    /**
     * Opens the adapter's database; an SQLException is only printed, so the page gets no signal of
     * failure.
     */
    @JavascriptInterface
    public void dbOpen() {
        NWLog.d("디비와 연결한다 ");

        try {
            BarcodeDBAdapter.getInstance(mAct).open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a comma-separated list of table names and creates those not yet present. Names are not
     * trimmed, so "A, B" asks for " B". Null or empty input does nothing.
     */
    @JavascriptInterface
    public void createDB(String tables) {
        NWLog.d("테이블을 생성한다 " + tables);
        if (!TextUtils.isEmpty(tables)) {
            String[] arr = tables.split(",");
            setTables(arr);
            Toast.makeText(mAct, "tables name is " + tables, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 테이블을 생성한다
     *
     */
    private void setTables(String[] tables) {
        // Marks which requested names already exist, comparing case-insensitively, then creates
        // only the unmarked ones. Example: request ["SCAN","LOG"] with existing ["scan"] sets
        // found to [true,false] and adds only LOG.
        int cnt = tables.length;
        boolean[] found = new boolean[cnt];
        for (int i = 0; i < cnt; i++) {
            found[i] = false;
        }
        ArrayList<String> table_list = BarcodeDBAdapter.getInstance(mAct).showTables();
        for (int i = 0; i < table_list.size(); i++) {
            for (int j = 0; j < tables.length; j++) {
                if (table_list.get(i).equalsIgnoreCase(tables[j])) {
                    found[j] = true;
                    break;
                }
            }
        }

        for (int i = 0; i < cnt; i++) {
            if (!found[i]) {
                BarcodeDBAdapter.getInstance(mAct).addTable(tables[i]);
            }
        }
    }

    /**
     * Appends a comma after each of the adapter's table names, so ["a","b"] returns "a,b," and no
     * tables returns "".
     */
    @JavascriptInterface
    public String showTables() {
        NWLog.d("showTables 생성한다 ");
        Toast.makeText(mAct, "showTables", Toast.LENGTH_SHORT).show();

        ArrayList<String> arr = BarcodeDBAdapter.getInstance(mAct).showTables();
        String tableList = "";
        for (int i = 0; i < arr.size(); i++) {
            tableList += arr.get(i) + ",";
        }
        return tableList;
    }

    /**
     * The argument is used only for its length in the log; the whole database is dropped
     * regardless of its value.
     */
    @JavascriptInterface
    public void dropDB(String str) {
        NWLog.d("dropDB  " + str.length());
        BarcodeDBAdapter.getInstance(mAct).dropDB();
    }

    /**
     * Reads SGUBUN, WAREKY, ORDRNO, BARCODE, CREUSR, TNAME and palletID from the JSON, stamps the
     * creation date and time, and inserts into table TNAME. A missing key raises JSONException,
     * which shows a toast and reports failure. The page callback name is fixed in handleMessage,
     * so the callback argument plays no part.
     */
    @JavascriptInterface
    public void insertRaw(String strJson, String callback) {
        NWLog.d("insertRaw 생성한다 " + strJson.length());

        try {
            JSONObject json = new JSONObject(strJson);

            String sgubun = (String) json.get("SGUBUN");
            String wareky = (String) json.get("WAREKY");
            String ordrno = (String) json.get("ORDRNO");
            String barcode = (String) json.get("BARCODE");
            String creusr = (String) json.get("CREUSR");
            String tname = (String) json.get("TNAME");
            String palletID = (String) json.get("palletID");
            NWLog.d("palletID=" + palletID);

            ContentValues initialValues = new ContentValues();
            initialValues.put("SGUBUN", sgubun);
            initialValues.put("WAREKY", wareky);
            initialValues.put("ORDRNO", ordrno);
            initialValues.put("BARCODE", barcode);
            // palletID is stored in column FLDC02.
            initialValues.put("FLDC02", palletID);
            initialValues.put("CREDAT", getCurrentDate("yyyyMMdd"));
            initialValues.put("CRETIM", getCurrentDate("HHmmss"));
            initialValues.put("CREUSR", creusr);
            String result = BarcodeDBAdapter.getInstance(mAct).insertEntry(initialValues, tname);
            // Only an adapter result of "OK", in any letter case, counts as success; the row count
            // for this table and SGUBUN is then sent in arg1 together with the barcode.
            if ("OK".equalsIgnoreCase(result)) {
                int total = BarcodeDBAdapter.getInstance(mAct).getTotalCount(tname, sgubun);
                Message msg = handler.obtainMessage();
                msg.what = MSG_INSERT_SUCC;
                msg.obj = barcode;
                msg.arg1 = total;
                handler.sendMessage(msg);
            } else {
                Message msg = handler.obtainMessage();
                msg.what = MSG_INSERT_FAIL;
                msg.obj = barcode;
                handler.sendMessage(msg);
            }
        }catch(JSONException e){
            Toast.makeText(mAct, "json error :  "+ e.toString(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = MSG_INSERT_FAIL;
            handler.sendMessage(msg);
        }
    }

    /**
     * Passes the raw string straight to the adapter's bulk insert; no page callback follows.
     */
    @JavascriptInterface
    public void insert_1000_Entry(String str) {
        NWLog.d("1000 insert ");
        BarcodeDBAdapter.getInstance(mAct).insert_1000_Entry(str);
    }
    /**
     * Only logs and shows a toast; nothing is written to the database.
     */
    @JavascriptInterface
    public void updateRaw(String str) {
        NWLog.d("updateRaw 생성한다 " + str.length());
        Toast.makeText(mAct, "updateRaw", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes rows matching ORDRNO, BARCODE, TNAME and SGUBUN. A positive row count reports
     * success with that count and the barcode; zero reports failure. A JSON error only shows a
     * toast, so the page gets no callback.
     */
    @JavascriptInterface
    public void deleteBarcodeEntry(String str, String cb){
        NWLog.d("DELETE 시작"+str);
        try{
            JSONObject json = new JSONObject(str);
            String ordrno = (String) json.get("ORDRNO");
            String barcode = (String) json.get("BARCODE");
            String TABLENAME = (String) json.get("TNAME");
            String SGUBUN = (String) json.get("SGUBUN");
            NWLog.d("ordrno 시작"+ordrno);
            NWLog.d("barcode 시작"+barcode);
                int r = BarcodeDBAdapter.getInstance(mAct).deleteBarcodeEntry(ordrno, barcode , TABLENAME,SGUBUN);
                NWLog.d("deleteRaw 삭제한다. "+r);
                Toast.makeText(mAct, "deleteRaw", Toast.LENGTH_SHORT).show();
                Message msg = handler.obtainMessage();
                NWLog.d("결과="+r);
                if(r>0){
                    msg.what = MSG_DELETE_SUCC;
                    msg.arg1 = r;
                    msg.obj = barcode;
                }else{
                    msg.what = MSG_DELETE_FAIL;
                    msg.arg1 = 0;
                }
                handler.sendMessage(msg);

        }catch(JSONException e){
            Toast.makeText(mAct, "json error :  "+ e.toString(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Updates rows chosen by WAREKY, CREUSR, ORDRNO, TNAME and SGUBUN. A positive count is sent as
     * success and anything else as failure; a JSON error sends nothing.
     */
    @JavascriptInterface
    public void updateSaveEntry(String str){
        NWLog.d("updateSaveEntry"+str);
        try{
            JSONObject json = new JSONObject(str);

            String WAREKY = (String) json.get("WAREKY");
            String CREUSR = (String) json.get("CREUSR");
            String ordrno = (String) json.get("ORDRNO");
            String TABLENAME = (String) json.get("TNAME");
            String SGUBUN = (String) json.get("SGUBUN");

            NWLog.d("wareky 시작"+WAREKY);
            NWLog.d("creusr 시작"+CREUSR);
            NWLog.d("ordrno 시작"+ordrno);

            int r = BarcodeDBAdapter.getInstance(mAct).updateSaveEntry(WAREKY, CREUSR, ordrno,TABLENAME,SGUBUN);
            NWLog.d("UPDATE 결과 "+r);
            Message msg = handler.obtainMessage();
            if(r>0){
                msg.what = MSG_UPDATE_SUCC;
                msg.arg1 = r;
            }else{
                msg.what = MSG_UPDATE_FAIL;
                msg.arg1 = 0;
            }
            handler.sendMessage(msg);

        }catch(JSONException e){
            Toast.makeText(mAct, "json error :  "+ e.toString(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Deletes by WAREKY, CREUSR, TNAME and SGUBUN; the count is only logged and no page callback
     * follows.
     */
    @JavascriptInterface
    public void deleteNoConfirmEntry(String str){
        NWLog.d("deleteNoConfirmEntry"+str);
        try{
            JSONObject json = new JSONObject(str);

            String WAREKY = (String) json.get("WAREKY");
            String CREUSR = (String) json.get("CREUSR");
            String TABLENAME = (String) json.get("TNAME");
            String SGUBUN = (String) json.get("SGUBUN");

            NWLog.d("wareky 시작"+WAREKY);
            NWLog.d("creusr 시작"+CREUSR);

            int r = BarcodeDBAdapter.getInstance(mAct).deleteNoConfirmEntry(WAREKY, CREUSR,TABLENAME,SGUBUN);
            NWLog.d("deleteRaw 삭제한다. "+r);
            NWLog.d("결과="+r);

        }catch(JSONException e){
            Toast.makeText(mAct, "json error :  "+ e.toString(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void clearDB(String str) {
        // Clears the entries and reports success only when clearEntry returns exactly 1; any other
        // value sends the failure message.
        NWLog.d("clear 생성한다 " + str.length());
        Toast.makeText(mAct, "clear", Toast.LENGTH_SHORT).show();
        //테이블 clear
        if (BarcodeDBAdapter.getInstance(mAct).clearEntry() == 1) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_CLEAR_SUCC;
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            msg.what = MSG_CLEAR_FAIL;
            handler.sendMessage(msg);
        }
    }

    /**
     * start and end go to selectEntry as given and are echoed back to the page as integers. A null
     * or empty result array, a JSON error and any other exception all send the same failure
     * message.
     */
    @JavascriptInterface
    public void selectRaw(String param, String start, String end) {
        NWLog.d("selectRaw 생성한다 ");
        try {
            JSONObject json = new JSONObject(param);
            String wareky = (String) json.get("WAREKY");
            String creusr = (String) json.get("CREUSR");
            String tname = (String) json.get("TNAME");
            String SGUBUN = (String) json.get("SGUBUN");
            JSONArray rows = BarcodeDBAdapter.getInstance(mAct).selectEntry(wareky, creusr, start, end, tname,SGUBUN);
            if (rows != null && rows.length() > 0) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_SELECT_RAW_SUCC;
                msg.obj = rows.toString();
                // Non-numeric bounds come back as -1; for example, start "" and end "50" yield
                // arg1 -1 and arg2 50.
                msg.arg1 = getIntValue(start);
                msg.arg2 = getIntValue(end);
                handler.sendMessage(msg);
            } else {
                Message msg = handler.obtainMessage();
                msg.what = MSG_SELECT_RAW_FAIL;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = MSG_SELECT_RAW_FAIL;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = MSG_SELECT_RAW_FAIL;
            handler.sendMessage(msg);
        }
    }

    /**
     * Reads the filter from filterParam and the SEQ field of each object in the seqs array, then
     * deletes those sequences. No page callback follows.
     */
    @JavascriptInterface
    public void resultDelete(String seqs, String filterParam){
        try {
            JSONObject filterJson = new JSONObject(filterParam);
            String wareky = (String) filterJson.get("WAREKY");
            String creusr = (String) filterJson.get("CREUSR");
            String tname = (String) filterJson.get("TNAME");
            String SGUBUN = (String) filterJson.get("SGUBUN");
            JSONArray json = new JSONArray(seqs);
            int length = json.length();

            String strSeq = "";

            // Builds the list without a trailing comma: [{"SEQ":3},{"SEQ":7}] becomes "3,7", and
            // an empty array gives "".
            for (int i = 0; i < length; i++) {
                if (i == (length-1)) {
                    strSeq += String.valueOf(json.getJSONObject(i).getInt("SEQ"));
                } else {
                    strSeq += String.valueOf(json.getJSONObject(i).getInt("SEQ")) + ",";
                }
            }

            BarcodeDBAdapter.getInstance(mAct).resultDelete(wareky, creusr, strSeq ,tname,SGUBUN);

        }catch(JSONException e){
            Toast.makeText(mAct, "json error :  "+ e.toString(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Counts rows for WAREKY and CREUSR and passes the total to the page function
     * getUploadTotalCount; on a JSON error no message is sent.
     */
    @JavascriptInterface
    public void getUploadTotalCount(String strJson) {
        NWLog.d("getUploadTotalCount " + strJson.length());
        try {
            JSONObject json = new JSONObject(strJson);
            String wareky = (String) json.get("WAREKY");
            String creusr = (String) json.get("CREUSR");
            int total = BarcodeDBAdapter.getInstance(mAct).getUploadTotalCount(wareky, creusr);

            Message msg = handler.obtainMessage();
            msg.what = MSG_UPLOADTOTALCNT_SUCC;
            msg.arg1 = total;
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes through the adapter's deleteRest by WAREKY, CREUSR, TNAME and SGUBUN; the result is
     * only logged.
     */
    @JavascriptInterface
    public void deleteRest(String str){
        NWLog.d("deleteRest"+str);
        try{
            JSONObject json = new JSONObject(str);

            String WAREKY = (String) json.get("WAREKY");
            String CREUSR = (String) json.get("CREUSR");
            String TABLENAME = (String) json.get("TNAME");
            String SGUBUN = (String) json.get("SGUBUN");


            int r = BarcodeDBAdapter.getInstance(mAct).deleteRest(WAREKY, CREUSR,TABLENAME,SGUBUN);
            NWLog.d("deleteRest 삭제한다. "+r);
            NWLog.d("결과="+r);
        }catch(JSONException e){
            Toast.makeText(mAct, "json error :  "+ e.toString(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeDB(String str) {
        // The argument is used only for its length in the log; the adapter is closed
        // unconditionally.
        NWLog.d("close 생성한다 " + str.length());
        Toast.makeText(mAct, "close", Toast.LENGTH_SHORT).show();
        //디비Close
        BarcodeDBAdapter.getInstance(mAct).close();
    }


    /**
     * Builds a fresh SimpleDateFormat on each call and formats the current time in the default
     * time zone. In insertRaw, "yyyyMMdd" gives eight digits and "HHmmss" gives a six-digit
     * 24-hour time.
     */
    private String getCurrentDate(String format) {
        long dateValue = System.currentTimeMillis();
        Date date = new Date(dateValue);
        SimpleDateFormat simpleDate = new SimpleDateFormat(format);
        return simpleDate.format(date);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, it's becomes it\'s and a\b becomes a\\b. A null input is
        // returned as null, which string concatenation prints as "null".
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Created without a Looper argument, so it runs on the thread that constructed the proxy.
     * JavascriptInterface methods run on a separate WebView thread, and this hop moves every
     * loadUrl call back onto the construction thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INSERT_SUCC:
                    barcode = (String) msg.obj;
                    int totalCnt = msg.arg1;
                    // Values are wrapped in single quotes and escaped so a quote inside the
                    // barcode stays inside the literal; the count is quoted too, so the page
                    // receives strings.
                    jsStr = "javascript:callBackInsertBarcode('" + escapeJs(barcode) + "','" + totalCnt + "')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_INSERT_FAIL:
                    jsStr = "javascript:callBackInsertBarcode('fail','0')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_CLEAR_SUCC:
                    jsStr = "javascript:callBackClearData('succ')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_CLEAR_FAIL:
                    jsStr = "javascript:callBackClearData('fail')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_SELECT_RAW_SUCC:
                    String json = (String) msg.obj;
                    int start = msg.arg1;
                    int end = msg.arg2;
                    // The whole row array is sent as one escaped JSON text argument, followed by
                    // start and end as quoted numbers.
                    jsStr = "javascript:callBackBarcodeAllList('" + escapeJs(json) + "','" + start + "','" + end + "')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_SELECT_RAW_FAIL:
                    jsStr = "javascript:callBackBarcodeAllList('fail','0','0')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_DELETE_SUCC:
                    int deleteInt = msg.arg1;
                    barcode = (String) msg.obj;
                    jsStr = "javascript:callBackDeleteBarcode('success','" + deleteInt + "','" + escapeJs(barcode) + "')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_DELETE_FAIL:
                    // Failure passes 0 as a bare number, while success passes the count as a
                    // quoted string.
                    jsStr = "javascript:callBackDeleteBarcode('fail',0)";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_UPDATE_SUCC:
                    int updateInt = msg.arg1;
                    jsStr = "javascript:callBackUpdateBarcode('success','" + updateInt +"')";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_UPDATE_FAIL:
                    jsStr = "javascript:callBackUpdateBarcode('fail',0)";
                    mWebView.loadUrl(jsStr);
                    break;
                case MSG_UPLOADTOTALCNT_SUCC:
                    int cnt = msg.arg1;
                    jsStr = "javascript:getUploadTotalCount('" + cnt + "')";
                    mWebView.loadUrl(jsStr);
                    break;
                // Code 0 and any unknown code load nothing.
                case SEND_STOP:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Parses a decimal integer and returns -1 for null, empty or unparsable input: "25" gives 25
     * and "x" gives -1.
     */
    private int getIntValue(String value) {
        int result = -1;
        if (value != null && value.length() > 0) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        }
        return result;
    }
}
