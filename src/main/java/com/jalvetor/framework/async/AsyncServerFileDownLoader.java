/*
 * Downloads one file from the URL given as the first argument into the local base folder, then
 * opens it in a viewer. A non-cancelable loading dialog is shown while the download runs.
 * onPostExecute closes the dialog and, on success, passes the saved file to an ACTION_VIEW intent
 * as a FileProvider content URI with read permission. downFile is set during the background
 * download and read afterwards on the UI thread.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.fragment.dialog.LodingGifDialog;
import com.jalvetor.framework.util.NWLog;
import com.jalvetor.framework.util.NWUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncServerFileDownLoader extends AsyncTask<String, String, Boolean> {
    private Activity act;
    private String SDCARD_DIR = Conf.LOCAL_BASE_PATH;
    private int responseCode = 0;
    /**
     * Set in doInBackground to the saved file; onPostExecute reads it to build the content URI.
     */
    private File downFile = null;

    public AsyncServerFileDownLoader(Activity activity) {
        this.act = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LodingGifDialog.getInstance(act).setCancelable(false);
        LodingGifDialog.getInstance(act).show("다운로드 중...");
    }

    @Override
    protected Boolean doInBackground(String... datas) {

        // At least one argument is required, and only the first is used.
        String downloadUrl = datas[0];
        NWLog.d("downfile", "===================serverUrl" + downloadUrl);

        HttpURLConnection connection = null;
        try {
            NWLog.d("downfile", "파일 다운로드 시작..." + downloadUrl);

            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // root 경로가 없으면 생성
                downFile = new File(Conf.LOCAL_BASE_PATH);
                // mkdir creates only the last path level, so the parent of the base path must
                // already exist.
                if (!downFile.isDirectory()) downFile.mkdir();

                // The file name taken from the URL is appended directly to the base path, so that
                // path needs a trailing separator.
                downFile = new File(SDCARD_DIR + NWUtil.getFileName(downloadUrl));
                FileOutputStream fileout = new FileOutputStream(downFile);
                InputStream inputStream = connection.getInputStream();
                int totalSize = connection.getContentLength();
                byte[] buffer = new byte[1024];
                // When the server reports a length, bytes are copied until that many have arrived:
                // 2500 bytes take reads of up to 1024, 1024 and 452. Without a length (-1), the
                // copy runs until end of stream.
                if (totalSize > -1) {
                    for (int received = 0; totalSize > received; ) {
                        int read = inputStream.read(buffer);
                        received += read;
                        fileout.write(buffer, 0, read);
                    }
                } else if (totalSize == -1) {
                    int received;
                    while ((received = inputStream.read(buffer)) != -1) {
                        fileout.write(buffer, 0, received);
                    }
                }
                fileout.close();

                if (inputStream != null) {
                    inputStream.close();
                }
            } else {
                // server with connection error...
                return false;
            }
        } catch (Exception e) {
            // Any connection, read or write exception yields false, so onPostExecute opens
            // nothing.
            e.printStackTrace();
            NWLog.d("downfile", "다운로드 오류!!");
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute (Boolean result){
        super.onPostExecute(result);
        LodingGifDialog.getInstance(act).setCancelable(true);
        LodingGifDialog.getInstance(act).closeDialog();
        NWLog.d("version", "다운로드 완료:" + result+" - "+downFile);
        if (result) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match a FileProvider declared by the app, and the generic MIME
            // type lets the system choose the handler.
            intent.setDataAndType(FileProvider.getUriForFile(act, "com.alrarex.barcode.fileprovider", downFile), "application/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(intent);
        }
    }
}
