/*
 * Sends one local file to a fixed server endpoint as a multipart/form-data POST and maps the
 * outcome to a ReturnCode. FileUpload takes the file path, upload type, file names and user id
 * from the map given to the constructor, opens the connection, then has writeFormField and
 * writeFileField append parts to the shared dataStream field, so that field must be opened before
 * either runs. getResponse reads the reply, and the static _lastError keeps a message about the
 * last call.
 */
package com.jalvetor.framework.async;

import android.util.Log;

import com.jalvetor.framework.util.NWLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * 파일 업로더
 *
 */
public class FileUploader {
    // Properties

    public enum ReturnCode { // 결과값 코드
        notExist /* 파일이 없음*/,
        unknown /* 알수없는 오류*/,
        http200 /*정상 */,
        http400,
        http401,
        http403,
        http404,
        http500
    }

    /**
     * Static, so every instance shares one message; it holds the text http200 on success,
     * otherwise the server reply or an error message.
     */
    private static String _lastError = "";  // 처리 도중 오류발생시

    public static String GetLastError() {
        return _lastError;
    }

    // 객체선언
    private HashMap<String, Object> hmParam = null;
    private String postUrl = "https://app.example/mbarcodeWeb/Upload.mbhk";

    private String CRLF = "\r\n";
    private String twoHyphens = "--";
    /**
     * Each part starts with two hyphens plus this value, and the body ends with it followed by two
     * more hyphens; it must match the boundary set in the connection's Content-Type header.
     */
    private String boundary = "*****b*o*u*n*d*a*r*y*****";
    private DataOutputStream dataStream = null;

    // Constructor
    public FileUploader(HashMap<String, Object> hmParam) {
        this.hmParam = hmParam;

    }


    // Interface
    public ReturnCode FileUpload(String fieldName) {
        // Cleared first so GetLastError describes only this call.
        _lastError = "";

        // These keys must be present: a missing one makes toString throw NullPointerException,
        // which happens before the try and so reaches the caller instead of becoming a ReturnCode.
        String filePath = hmParam.get("file_name").toString();
        String uploadType = hmParam.get("upload_type").toString();
        String fileNames = hmParam.get("fileNames").toString();

        File file = new File(filePath);
        // A missing file returns notExist before any connection is opened.
        if (!file.exists()) {
            _lastError = "error: " + "[" + fieldName + "]파일이 존재하지 않습니다.";
            Log.d("upload", _lastError);
            return ReturnCode.notExist;
        }
        try {
            FileInputStream fileStream = new FileInputStream(file);
            // Query values are concatenated as they are, so user_id and uploadType must not need URL
            // encoding. uploadType is sent as both upload_type and serviceFlag.
            URL url = new URL(postUrl + "?user_id=" + hmParam.get("user_id") + "&upload_type=" + uploadType + "&serviceFlag=" + uploadType);
            NWLog.d("upload", "서버요청:" + postUrl + "?user_id=" + hmParam.get("user_id") + "&upload_type=" + uploadType + "&serviceFlag=" + uploadType);


            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

            // Opening the output stream starts the request body; every part writer below appends
            // to dataStream.
            dataStream = new DataOutputStream(connection.getOutputStream());
            // The same path is sent as file_name and as name, and again as the filename of the
            // file part.
            writeFormField("file_name", filePath);
            writeFormField("fileNames", fileNames);
            writeFormField("name", filePath);

            writeFileField(fieldName, filePath, uploadType, fileStream);

            // close streams
            dataStream.writeBytes(this.twoHyphens + this.boundary + twoHyphens + this.CRLF);
            fileStream.close();
            dataStream.flush();
            dataStream.close();
            dataStream = null;


            String response = getResponse(connection);
            Log.d("업로드 테스트", "***********전송완료***********" + response);
            // String.matches must cover the whole reply and a dot does not cross line breaks, so
            // RESULT:OK matches but OK followed by a newline does not; any other reply, including
            // the empty one getResponse returns on failure, gives http401.
            if (response.matches(".*OK.*")) {
                _lastError = ReturnCode.http200.toString();
                return ReturnCode.http200;
            } else {
                _lastError = response;
                return ReturnCode.http401;
            }

        } catch (MalformedURLException ex) {
            _lastError = "error: " + ex.getMessage();
            Log.d("upload", "error: " + ex.getMessage(), ex);
            return ReturnCode.http400;
        } catch (IOException ioe) {
            _lastError = "error: " + ioe.getMessage();
            // Errors inside writeFormField and writeFileField are logged there and rethrown to
            // this handler.
            return ReturnCode.http500;
        } catch (Exception e) {
            _lastError = "error: " + e.getMessage();
            Log.d("upload", "error: " + e.getMessage(), e);
            return ReturnCode.unknown;
        }
    }

    // 서버응답 메시지 읽는 함수
    private String getResponse(HttpURLConnection connection) {
        // Only one read of at most 1024 bytes is made, so a longer reply, or one that arrives in
        // pieces, is cut to what that read returned.
        try {

            // stores the response in a byte array
            final DataInputStream inStream = new DataInputStream(connection.getInputStream());
            final byte[] responseData = new byte[1024];

            int length = inStream.read(responseData, 0, responseData.length);
            inStream.close();

            connection.getResponseCode();
            if (length > 0)
                return new String(responseData, 0, length);
            else
                return "";

        } catch (final Exception ex) {
            // getInputStream throws for HTTP error statuses, so those also end up here as an empty
            // reply.
            Log.d("upload", "AndroidUploader: " + ex);
            return "";
        }
    }

    // 서버로 파일 전송시, 포맷설정을 위한 함수
    private void writeFormField(String name, String value) throws IOException {
        try {
            // A text part is the boundary line, a Content-Disposition header, a blank line, the
            // value and CRLF. writeBytes keeps only the low eight bits of each char, so names and
            // values are expected to be single-byte text.
            dataStream.writeBytes(this.twoHyphens + this.boundary + this.CRLF);
            dataStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\""
                    + this.CRLF);
            dataStream.writeBytes(this.CRLF);
            dataStream.writeBytes(value);
            dataStream.writeBytes(this.CRLF);
        } catch (Exception e) {
            // The exception is rethrown, so FileUpload stops and reports it.
            Log.d("upload", "AndroidUploader.writeFormField: " + e.getMessage());
            throw e;
        }
    }

    // 서버로 파일 전송시, 바이트배열 데이터로 변환하는 함수
    private void writeFileField(String fieldName, String fieldValue,
                                String type, FileInputStream fis) throws IOException {
        try {
            dataStream.writeBytes(this.twoHyphens + this.boundary + this.CRLF);
            dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName
                    + "\";filename=\"" + fieldValue + "\"" + this.CRLF);
            dataStream.writeBytes("Content-Type: " + type + this.CRLF);
            dataStream.writeBytes(this.CRLF);

            // create a buffer of maximum size
            int bytesAvailable = fis.available();
            int maxBufferSize = 1024;
            // Chunks follow available() capped at 1024: a 2500-byte file is sent as 1024, 1024 and
            // 452 bytes, then available() is 0, read asks for 0 bytes and returns 0, and the loop
            // stops; an empty file sends no content.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fis.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dataStream.write(buffer, 0, bufferSize);
                bytesAvailable = fis.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fis.read(buffer, 0, bufferSize);
            }
            dataStream.writeBytes(this.CRLF);

        } catch (Exception e) {
            Log.d("upload", "AndroidUploader.writeFormField: got: " + e.getMessage());
            throw e;
        }
    }

}
