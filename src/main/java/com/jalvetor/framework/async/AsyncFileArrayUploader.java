/*
 * Checks a '^'-separated list of local file paths, stops at the first file checkDBFile does not
 * find, then reports to the page in BaseFragment.main_webview. It calls that page's JavaScript
 * fileUploadFinish with a return code and a '|'-joined list of file names. Results pass from
 * doInBackground to onPostExecute through the arrList field.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.alrarex.barcode.fragment.BaseFragment;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.util.NWDateUtil;
import com.jalvetor.framework.util.NWFileUtil;
import com.jalvetor.framework.util.NWLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AsyncFileArrayUploader extends AsyncTask<Object, String, ArrayList<Map<String,Object>>>{

    private Activity act;
    private Handler mHandler = new Handler();
    private ArrayList<Map<String,Object>> arrList = new ArrayList<Map<String,Object>>();

    public AsyncFileArrayUploader(Activity act) {
        super();
        this.act = act;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LodingGifDialog.getInstance(act).setCancelable(false);
        LodingGifDialog.getInstance(act).show("업로드 중...");
    }

    @Override
    protected ArrayList<Map<String,Object>> doInBackground(Object... params) {

        String filePath = (String) params[0];
        String uploadType = (String) params[1];
        String userId = (String) params[2];

        // Empty pieces, for example from a trailing '^', are skipped below.
        String[] strPath = filePath.split("\\^");

        LodingGifDialog.getInstance(act).setCancelable(true);

        for(int i = 0; i < strPath.length; i++){

            Map<String,Object> map = new HashMap<String,Object>();
            String path = strPath[i];
            if(!"".equals(path)){
                String arr []   = path.split("/");                            // 1. 구분자 "/"로 자르기
                // Only the text before the first dot is kept, so "/sdcard/a.b.jpg" yields "a".
                String subArr[] = arr[arr.length -1].split("\\.");   // 2. 파일명만 가져오기 / 확장자 포함
                String upFile = subArr[0];                                      // 3. 파일명만 가져오기 / 확장자 제외

                Map<String,String> fMap = new HashMap<String,String>();
                fMap.put("file_name", upFile);
                fMap.put("upload_type", uploadType);
                fMap.put("user_id", userId);
                fMap.put("yyyymm", NWDateUtil.getDateType("D"));

                // A missing file records ReturnCode 900 with an empty name and ends the loop, so
                // arrList holds at most one entry; files that exist add nothing.
                if(!NWFileUtil.checkDBFile(path)){
                    // 파일이 없다면...

                    map.put("ReturnCode", 900);
                    map.put("filename", "");
                    arrList.add(map);
                    break;

                }
            }
        }
        LodingGifDialog.getInstance(act).closeDialog();
        return arrList;
    }

    @Override
    protected void onPostExecute(ArrayList<Map<String, Object>> s) {
        super.onPostExecute(s);
        NWLog.d("upload", "파일업로드[4.1] 완료:"+s.size());
        LodingGifDialog.getInstance(act).setCancelable(true);

        // Starts as http200's string and is replaced by the ReturnCode of any entry in the list.
        String returnCode = FileUploader.ReturnCode.http200.toString();
        String fileNames = "";

        // Example: "/x/a.jpg^/x/b.jpg" with b.jpg missing gives one entry, so the page receives
        // ('900', '|'); with both files present it receives http200's string and an empty name
        // list.
        for(int i = 0 ; i < arrList.size(); i++) {

            Map<String,Object> map = arrList.get(i);
            fileNames += map.get("filename")+"|";
            if(!map.get("ReturnCode").equals(FileUploader.ReturnCode.http200)){
                returnCode = map.get("ReturnCode").toString();
            }

        }

        NWLog.d("파일업로드 [4.3] 웹뷰 호출 >>>");
        LodingGifDialog.getInstance(act).closeDialog();
        BaseFragment.main_webview.loadUrl("javascript:$.fn.fileUploadFinish('"+ returnCode +"', '"+ fileNames +"');");
    }
}
