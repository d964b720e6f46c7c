/*
 * Static HTTP and file-transfer helpers: text GET and POST requests via Apache HttpClient or
 * HttpURLConnection, raw response streams, splitting a URL into its base and query pairs, saving a
 * download to local storage directly or through the system DownloadManager, and a single-file
 * multipart upload. The methods share no state beyond the two timeout constants, and each opens
 * and closes its own connection. httpGet(String) feeds the two-argument httpGet, which reads its
 * body through convertStreamToString, and the two-argument httpDownloadFile supplies
 * Conf.LOCAL_BASE_PATH to the three-argument one. Failure is reported differently per method: an
 * "ERROR"-prefixed string, a null stream, or an empty buffer.
 */
package com.jalvetor.framework.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.alrarex.barcode.conf.Conf;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NWNetUtil {
	
	public static String	TAG = "http";

	/**
	 * Read timeout of 60,000 ms, applied only by the two httpPost overloads.
	 */
	private final static int SOCKET_TIMEOUT = 1000*60;
	/**
	 * Connect timeout of 10,000 ms, also applied only by the httpPost overloads.
	 */
	private final static int CONNECT_TIMEOUT = 1000*10;

	/**
	 * prmString is used only in the log line, so the empty string changes nothing in the request.
	 */
	public static StringBuffer  httpGet(String reqUrl) {
		return httpGet(reqUrl, "");
	}
    /**
     * Returns the body with "\n" after every line on status 200, "ERROR" plus the status code
     * otherwise (for example "ERROR404"), or "ERROR" plus "Connection failed; " and the exception
     * message when any step throws.
     */
    public static StringBuffer  httpGet(String reqUrl, String prmString) {
		
		NWLog.d("HttpUtil/httpGet : " + prmString + " | " + reqUrl);
    	URI url;
    	StringBuffer strBuf = new StringBuffer();
    	try {
    		// Only spaces are escaped, so "a b" becomes "a%20b"; any other illegal character makes
    		// the URI constructor throw, which lands in the catch below.
    		url = new URI(reqUrl.replaceAll(" ", "%20"));
    		// No timeouts are set on this client, unlike in the httpPost methods.
    		HttpClient client = new DefaultHttpClient();
    		HttpGet get = new HttpGet(url);
    		
    		HttpResponse response = client.execute(get);
    		int resCd = response.getStatusLine().getStatusCode();
    		if(resCd == HttpURLConnection.HTTP_OK){
    			InputStream is = null;
    			
    			HttpEntity httpEntity = response.getEntity();
                // A 200 response with no entity leaves the buffer empty.
                if (httpEntity != null) {
                	is = httpEntity.getContent();
                	strBuf.append(convertStreamToString(is));
                	is.close();
                }
                
    		} else {
    			strBuf.append("ERROR").append(response.getStatusLine().getStatusCode());
    		}
    		
    	} catch (Exception e) {
    		strBuf.append("ERROR").append("Connection failed; "+ e.getMessage());
			e.printStackTrace();
    	}

        return strBuf;
    }
    
    /**
     * Writes params as the raw request body, then reads the whole reply line by line. Any
     * exception returns plain "ERROR". This includes HttpURLConnection's getInputStream throwing
     * for a 4xx or 5xx status.
     */
    public static String httpReqRes(String reqUrl, String params, String method){
		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;

		try {
			URL url = new URL(reqUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDefaultUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod(method);
			conn.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");

			// 클라이언트에서 서버로 데이터 전송 부분
			NWLog.d("httpReqRes REQ: " + reqUrl + params);
			// params is sent as is, so it must already be form-urlencoded text; it is only
			// converted to UTF-8 bytes.
			OutputStreamWriter output = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			PrintWriter writer = new PrintWriter(output);
			writer.write(params);
			writer.flush();

			// 서버 -> 클라이언트 데이터 수신 부분
			InputStreamReader streamReader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			BufferedReader reader = new BufferedReader(streamReader);
			
			String result = null;
			// readLine strips line terminators, and each line is re-appended with "\n", so a
			// non-empty result always ends in a newline.
			while ((result = reader.readLine()) != null) {
				sb.append(result + "\n");
			}

			NWLog.d("httpReqRes RES:" + sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		} finally {
			// Runs on the "ERROR" return as well, so the connection is released either way.
			if(conn != null){
				conn.disconnect();
			}
		}
		
		return sb.toString();
	}

	public static String splitURL(String srcURL)
	{
		String destURL = srcURL;
		String[] urls = srcURL.split("\\?");
		if(urls.length > 0)
			destURL = urls[0];
		return destURL;
	}

	/**
	 * Needs exactly one '?' in the input; none or more than one gives an empty list. For
	 * "x?a=1&b=&=c&d" the pairs are a=1 and b="". The "=c" token is dropped because '=' sits at
	 * index 0, and "d" is dropped because it has no '='. Values are not URL-decoded.
	 */
	public static ArrayList<NameValuePair> splitParameter(String paramStr)
	{
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

		String[] urls = paramStr.split("\\?");
		if(urls.length == 2){

			String url = urls[0];
			String params = urls[1];

			String[] tokens = params.split("\\&");
			
			for(int i = 0; i < tokens.length; i ++){
				int equal = tokens[i].indexOf("=");
				if(equal > 0){
					String p_name = tokens[i].substring(0, equal);
					String p_value = tokens[i].substring(equal+1, tokens[i].length());
					pairs.add(new BasicNameValuePair(p_name, p_value));
				}
			}
		}

		return pairs;
	}

    
    /**
     * Returns the unread response content stream, which the caller must read and close. It returns
     * null on any exception, and the status code is never checked. Because ArrayList is more
     * specific than List, a call with an ArrayList argument binds here rather than to the
     * StringBuffer overload.
     */
    public static InputStream httpPost(String reqUrl, ArrayList<NameValuePair> prmList) {
        
        HttpClient client = new DefaultHttpClient();
        InputStream is = null;
        try {
            
            NWLog.d("http", "httpPost : " + reqUrl + "?" + prmList.toString());
            
            HttpParams httpParameters = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
        	System.out.println("httpPost:SOCKET_TIMEOUT="+SOCKET_TIMEOUT);

            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
            
            //파라미터를 전달한다.
            HttpPost post = new HttpPost(reqUrl);

            // Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8.
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(prmList, "UTF-8");
            post.setEntity(ent);
            
            HttpResponse response = client.execute(post);

            HttpEntity httpEntity = response.getEntity();
           	is = httpEntity.getContent();
           	
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }
    
    
    /**
     * Like the stream-returning httpPost, this hands back the raw content stream, or null on
     * failure, without checking the status. No timeouts are set.
     */
    public static InputStream httpRequestGet(String reqUrl) {
        
        HttpClient client = new DefaultHttpClient();
        InputStream is = null;
        try {
            NWLog.d("http", "httpGet : " + reqUrl);
            HttpGet get = new HttpGet(reqUrl);
            // HTTP Get 요청 전송
            HttpResponse response = client.execute(get);
            // 서버 응답 문자열 받아오기
            HttpEntity httpEntity = response.getEntity();
            // 응답 스트림을 넘겨준다.
            is = httpEntity.getContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }
    
    /**
     * Reached when the argument's static type is List. It reads the whole entity into the buffer.
     * An exception or a missing entity leaves the buffer empty with no "ERROR" marker, and the
     * status code is not checked.
     */
    public static StringBuffer  httpPost(String reqUrl, List<NameValuePair> parameters) {
        
        StringBuffer strBuf = new StringBuffer();
        try {
     
            HttpClient client = new DefaultHttpClient();
            HttpPost 		post   = new HttpPost(reqUrl);
            
            post.setHeader("Connection", "Keep-Alive");
            
            post.setHeader("Accept-Charset","UTF-8");
            post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
 
            HttpParams httpParameters = client.getParams();
            
            // Forces HTTP/1.1 before the timeouts are applied, and all of these are set before
            // execute, which is the only point they take effect.
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
            HttpResponse      response = client.execute(post);     
            HttpEntity entity = response.getEntity();     
     
            if(entity != null){
                strBuf.append(EntityUtils.toString(entity));
            }
     
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return strBuf;
    }

	/**
	 * Saves under Conf.LOCAL_BASE_PATH; see the three-argument overload for the return values.
	 */
	public static String httpDownloadFile(Activity activity, String reqUrl) {
		return httpDownloadFile(activity, reqUrl, Conf.LOCAL_BASE_PATH);
	}
    
    /**
     * Returns prmPath plus the name NWUtil.getFileName derives from the URL on success, "" when
     * the status is not 200, and "ERROR" on any exception. prmPath is concatenated directly, so it
     * must end with a path separator.
     */
    public static String httpDownloadFile(Activity activity, String reqUrl, String prmPath) {
		URL url;
		String strStat = "";
		HttpURLConnection conn = null;
		try {
			NWLog.d("downfile", "파일 다운로드 시작..." + reqUrl);
			
			
			url = new URL(reqUrl);
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
	        conn.connect();
	        
	        // connetion 된 서버로 부터 실제 download를 진행한다.
	        int responseCode = conn.getResponseCode();
	        if (responseCode == HttpURLConnection.HTTP_OK) {
	        	
	        	File file = new File(prmPath + NWUtil.getFileName(reqUrl));
	        	File dir = new File(prmPath);
		        // mkdir creates only the last directory level; if a parent is missing, the
		        // FileOutputStream below throws and the result is "ERROR".
		        if(!dir.isDirectory())
		        {
		        	dir.mkdir(); // 폴더가 없으면 생성.
		        }
	        	
		        FileOutputStream outStr = new FileOutputStream(file);
		        
		        InputStream inStr = conn.getInputStream();
		        // 파일의 크기를 얻어낸다.
		        int fileSize = conn.getContentLength();
		        // 파일을 읽을 임시 버퍼를 만든다.
		       
		        if(fileSize > -1 ){
		        	int  totalSum = 0;
		            byte [] tmpByteArr = new byte[1024];
		            while(fileSize > totalSum){
		            	int numRead =  inStr.read(tmpByteArr);
		            	totalSum += numRead;
		            	outStr.write(tmpByteArr, 0 , numRead);
		            }
		        } else if(fileSize == -1) {
		            byte [] tmpByteArr = new byte[1024];
		            int numRead = 0;
		            while((numRead = inStr.read(tmpByteArr)) != -1){
		            	outStr.write(tmpByteArr, 0 , numRead);
		            }
		        }
		        
		        outStr.close();
		        if(inStr != null){
		            inStr.close();
		        }
		        strStat = prmPath + NWUtil.getFileName(reqUrl);
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			NWLog.d("downfile", "다운로드 오류!!");
			strStat = "ERROR";
		} finally {
			if(conn != null){
				conn.disconnect();
			}
		}
		
		NWLog.d("downfile", "파일 다운로드 완료..." + strStat);
		return strStat;

        
    }

    /**
     * Queues the download with the system DownloadManager and returns at once. The file lands in
     * Download + Conf.LOCAL_BASE_STR of the public external storage, over mobile data or Wi-Fi.
     */
    public static void startDownload(Activity activity, String url) throws Exception {
        // DownloadManager.Request rejects URIs that are not http or https with an
        // IllegalArgumentException, which propagates through the declared throws clause.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setTitle(NWUtil.getFileName(url));
        request.setDescription("BARCODE");
        // Android 10+ takes only a standard public folder here, so the app's folder goes under Download.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Conf.LOCAL_BASE_STR + NWUtil.getFileNameOnly(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        NWIntentUtil.downloadManager(activity);
    }


    /**
     * Decodes with the platform default charset, appends "\n" after every line, and always closes
     * the stream in finally. An IOException mid-read returns the text gathered so far.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Sends one multipart part named "uploadedfile". The file is opened from filePath,
     * and the same string is sent as the part's filename. Exceptions are only logged.
     */
    public void HttpFileUpload(String urlString, String fileString, String filePath) {

    	 try{
    	
    	   FileInputStream mFileInputStream = new FileInputStream(filePath);
    	   URL connectUrl = new URL(urlString);
    	   NWLog.d("upload", "mFileInputStream  is " + mFileInputStream);
    	
    	   // open connection
    	   HttpURLConnection conn = (HttpURLConnection)connectUrl.openConnection();
    	   conn.setDoInput(true);
    	   conn.setDoOutput(true);
    	   conn.setUseCaches(false);
    	   conn.setRequestMethod("POST");
    	
    	   conn.setRequestProperty("Connection", "Keep-Alive");
    	   // The boundary "*****" declared here must match the delimiter lines written at the
    	   // start and end of the body.
    	   conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
    	
    	    // write data
    	   DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
    	
    	   dos.writeBytes("--" + "*****" + "\r\n");
    	   dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""+ filePath + "\"" + "\r\n");
    	   dos.writeBytes("\r\n");
    	
    	   // Chunk size is the smaller of available() and 1024. A 2500-byte file goes out as 1024,
    	   // 1024 and 452 bytes. Then available() returns 0, the next read asks for 0 bytes and
    	   // returns 0, and the loop stops.
    	   int bytesAvailable = mFileInputStream.available();
    	   int maxBufferSize = 1024;
    	   int bufferSize = Math.min(bytesAvailable, maxBufferSize);
    	
    	   byte[] buffer = new byte[bufferSize];
    	   int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
    	
    	   NWLog.d("upload", "image byte is " + bytesRead);
    	
    	   // read image
    	   while (bytesRead > 0)
    	   {
    	    dos.write(buffer, 0, bufferSize);
    	    bytesAvailable = mFileInputStream.available();
    	    bufferSize = Math.min(bytesAvailable, maxBufferSize);
    	    bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
    	   }
    	
    	// A CRLF ends the file data, and the boundary followed by "--" closes the multipart body.
    	dos.writeBytes("\r\n");
    	   dos.writeBytes("--" + "*****" + "--" + "\r\n");
    	
    	   NWLog.d("upload", "File is written");
    	   mFileInputStream.close();
    	   dos.flush();
    	   
    	   // getInputStream sends the request and waits for the reply. Each byte is cast straight
    	   // to a char, so multibyte UTF-8 text is logged byte by byte rather than decoded.
    	   InputStream is = conn.getInputStream();
    	
    	   StringBuffer b =new StringBuffer();
    	   for (int ch = 0; (ch = is.read()) != -1;) 
    	   {
    	    b.append((char) ch);
    	   }
    	       
    	   NWLog.d("upload", "result = " + b.toString());
    	   dos.close();
    	   is.close();
    	   conn.disconnect();
    	
    	  }
    	  catch (Exception e)
    	  {
    		  NWLog.d("upload", "exception " + e.getMessage());
    	  }
	}
    

}
