/*
 * Synchronously downloads strServerUrl + strFileNm into strSaveFolder + strFileNm, and returns
 * true only after a 200 reply whose body has been written and closed. Any existing copy is deleted
 * before the request, so the old file is gone even when the download then fails.
 */
package com.jalvetor.framework.async;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    /**
     * Blocks on network I/O, so it must run off the main thread. Paths are joined by plain
     * concatenation: folder "/data/x/" with name "a.pdf" gives "/data/x/a.pdf", so both folder and
     * URL need trailing separators.
     */
    public Boolean FileDownload(String strFileNm, String strSaveFolder, String strServerUrl){
        File file = new File(strSaveFolder + strFileNm);
        if(file.exists()) {
            file.delete();
        }
        // root 경로가 없으면 생성
        File dirFile = new File(strSaveFolder);
        // mkdir creates only the last path level, so the parent of strSaveFolder must already
        // exist.
        if(!dirFile.isDirectory()) dirFile.mkdir();

        HttpURLConnection conn = null;
        try{
            URL url = new URL(strServerUrl + strFileNm );
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                File file2 = new File(strSaveFolder + strFileNm);
                FileOutputStream fileout = new FileOutputStream(file2);
                InputStream inputStream = conn.getInputStream();
                int totalSize = conn.getContentLength();
                byte[] buffer = new byte[1024];
                // With a known Content-Length, the copy runs until that many bytes are received;
                // with -1 it copies until read returns -1.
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

                return true;
            } else {
                return false;
            }
        }catch( Exception ex){
            ex.printStackTrace();
            return false;
        }finally{
            if(conn!=null) {
                conn.disconnect();
            }
        }
    }
}
