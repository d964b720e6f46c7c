/*
 * Posts a fixed form-encoded body to a fixed server address, reads the whole reply byte by byte
 * until end of stream, and prints it to standard output; any exception is printed instead.
 */
package com.jalvetor.framework.async;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class testurl {
	public static void main(String[] args) {
		System.out.println("111111111111111111111111");
		try {
			String url = "http://app.example/mbarcodeWeb/User.mbhk";
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// Enabling output and writing to it makes HttpURLConnection send a POST rather than a
			// GET.
			con.setDoOutput(true);
			OutputStreamWriter postOutput = new OutputStreamWriter(con.getOutputStream());

			postOutput.write("nowVersion=20160823&serviceFlag=VERSION&deviceId=1111&userid=1234&callback=callback");
			postOutput.flush();
			int ch;

			InputStream ins = con.getInputStream();
			StringBuffer strBuf = new StringBuffer();
			while (true) {
				ch = ins.read();
				if (ch == -1)
					break;
				strBuf.append((char) ch);
			}

			postOutput.close();

			// The request body is appended after the reply only for display.
			System.out.println("서버에서 수신: " + strBuf.toString() + "?nowVersion=20160823&serviceFlag=VERSION&deviceId=1111&userid=1234&callback=callback");

		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}
}
