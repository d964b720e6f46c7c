/*
 * Checks whether a newer app build exists and, if so, downloads the APK and starts the package
 * installer; otherwise it moves on to the next activity. With version checking on, the installed
 * versionName is posted to the server and compared with the VERSION field of the JSON reply, and a
 * match skips the download. With checking off, the download is attempted without asking the
 * server. onPostExecute starts either the installer intent or nextCls, and finishes the current
 * activity in both cases.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.util.NWLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AsyncUpgradeApkLoader extends AsyncTask<String, String, Boolean> {
    private Activity    act;
    /**
     * Activity started when no installer is launched, which includes after any error or a non-200
     * reply.
     */
    private Class       nextCls;
    private String      SDCARD_DIR = Conf.LOCAL_BASE_PATH;
    private int         responseCode = 0;
    private File        apkFile = null;
    /**
     * When false, the version request is skipped and the APK download goes ahead.
     */
    private boolean     isVerCheck = true;

    public AsyncUpgradeApkLoader(Activity activity, Class cls, boolean isVerCheck) {
        this.act = activity;
        this.nextCls = cls;
        this.isVerCheck = isVerCheck;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LodingGifDialog.getInstance(act).setCancelable(false);
        LodingGifDialog.getInstance(act).show("새 버전 체크중...");
    }

    @Override
    protected Boolean doInBackground(String... datas) {

        HttpURLConnection conn = null;
        try {
            String versionName=act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
            String serverVersion = null;

            System.out.println("================================");
            System.out.println(UserInfo.DEVICE_ID);
            System.out.println("================================");
            if(isVerCheck){
                // Sent as the request body; setDoOutput(true) makes HttpURLConnection send it as a
                // POST.
                String reqValue =         "nowVersion=" + versionName + "&serviceFlag=VERSION"+
                                                          "&deviceId="   +UserInfo.DEVICE_ID   +
                                                          "&userid="     +UserInfo.LOGIN_USER_ID+
                                                          "&callback="   +"callback";
                String endPoint =      "https://server.example/mbarcodeWeb/User.mbhk";

                URL url = new URL(endPoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream());

                outStream.write(reqValue);
                outStream.flush();
                InputStream in = conn.getInputStream();
                StringBuffer sb = new StringBuffer();
                // Each byte is appended as one char until the stream ends.
                for (;;) {
                    int rch = in.read();
                    if (rch == -1) {
                        break;
                    }
                    sb.append((char) rch);
                }
                outStream.close();
                NWLog.d("version", "서버에서 수신: " + sb.toString() + "?" + reqValue);
                // Only the text from the first '{' to the last '}' is parsed, so any wrapper
                // around the JSON is ignored: callback({"VERSION":"1.2"}) yields "1.2".
                serverVersion = new JSONObject(sb.substring(sb.indexOf("{"), sb.lastIndexOf("}") + 1)).getString("VERSION");
            }
            // Equal versions mean no update, and returning false sends the user to nextCls. With
            // isVerCheck false, serverVersion stays null and this test never returns.
            if(versionName.equals(serverVersion) && isVerCheck) {
                return false;
            }

            System.out.println("https://server.example/mbarcodeWeb/apk/Barcode.apk");
            //------------- 파일 다운로드 -------------------------------------------
            LodingGifDialog.getInstance(act).show("Downloading new version...");
            String serverApkUrl = "https://server.example/mbarcodeWeb/apk/Barcode.apk";
            URL url = new URL(serverApkUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                System.out.println("SDCARD_DIR:"+SDCARD_DIR);
                apkFile = new File(SDCARD_DIR);
                if(!apkFile.isDirectory()) apkFile.mkdir();

                apkFile = new File(SDCARD_DIR+"Barcode.apk");
                FileOutputStream fileout = new FileOutputStream(apkFile);
                InputStream inputStream = conn.getInputStream();
                int totalSize = conn.getContentLength();
                byte[] buffer = new byte[1024];
                // With a known Content-Length, the copy stops once that many bytes are received; a
                // length of -1 copies until end of stream.
                if(totalSize > -1 ) {
                    for (int received=0; totalSize > received; ) {
                        int read = inputStream.read(buffer);
                        received += read;
                        fileout.write(buffer, 0, read);
                    }
                }else if(totalSize == -1) {
                    int received;
                    while((received = inputStream.read(buffer)) != -1) {
                        fileout.write(buffer, 0, received);
                    }
                }
                fileout.close();

                if(inputStream!=null){
                    inputStream.close();
                }
            } else {
                // A non-200 reply is handled like "no update": the next activity starts.
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            NWLog.d("version", "다운로드 오류!!");
            return false;
        } finally {
            if(conn!=null) {
                conn.disconnect();
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute (Boolean result) {
        super.onPostExecute(result);
        LodingGifDialog.getInstance(act).setCancelable(true);
        LodingGifDialog.getInstance(act).show("Download Complete");
        LodingGifDialog.getInstance(act).closeDialog();
        NWLog.d("version", "버전체크 완료:" + result);

        Intent intent;
        if(result){
            if (Build.VERSION.SDK_INT >= 24) {
                Uri fileUri = FileProvider.getUriForFile(act, "com.alrarex.barcode.fileprovider", apkFile);
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(fileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri apkUri = Uri.fromFile(apkFile);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else{
            intent = new Intent(act, nextCls);
        }
        act.startActivity(intent);
        // Runs on every path, after starting the installer as well as after moving to nextCls.
        act.finish();
    }
}
