/*
 * Prints labels on a network printer for a web page: zplPrintBarcode starts a worker thread that
 * parses the JSON item list, opens a TCP connection, checks printer status and writes the label
 * bytes. connect, sendPrintData and getConfigData share the connection and printer through
 * mPrinterConnection and mPrinter, so getConfigData works only after connect has set mPrinter.
 * Each outcome, success or error, is posted as text to mHandler, which passes it to the page's
 * returnZplBarcodePrintMessage function. Once a connection is attempted, both the normal and the
 * error paths end in disconnect.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalvetor.framework.module.webview.NWWebview;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZplBarcodePrintProxy
{
	private String TAG = "ZplBarcodePrintProxy";
	private Activity mAct;
	private NWWebview mWebView;
	/**
	 * Set by doConnectionPrint from connect; null after a failed connect or language lookup.
	 */
	private ZebraPrinter mPrinter;
	/**
	 * Reset to null at the start of each connect; disconnect closes it when non-null.
	 */
	private Connection mPrinterConnection;
	/**
	 * Last result text and the JavaScript URL built from it; only mHandler writes them.
	 */
	String mReturnMessage = null;
	String mReturnUrl = null;
	
	public ZplBarcodePrintProxy(Activity activity, NWWebview webview)
	{
		mAct = activity;
		mWebView = webview;
	}
	
	@JavascriptInterface
	public void zplPrintBarcode(final String printIp, final String printPort,final String plant,final String printTestList,final String mcode)
	{
		// The network work runs off the calling thread. Looper.prepare gives the worker a looper
		// so the Toast in getConfigData can be created there; quitSafely is called before loop, so
		// loop handles only messages already due and then returns, ending the thread.
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				Looper.prepare();
				doConnectionPrint(printIp,printPort,plant,printTestList,mcode );
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});

		t.start();
	}
	
	/**
	 * Created without a looper argument, so it delivers on the thread that constructed this proxy;
	 * the worker posts result text here and loadUrl runs on that thread, with the text placed
	 * inside single quotes in the script.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			mReturnMessage = (String)msg.obj;
            mReturnUrl = "javascript:returnZplBarcodePrintMessage('"+mReturnMessage + "')";
            mWebView.loadUrl(mReturnUrl);
		}
	};
	
	/**
	 * Returns a ready printer or null. A bad port string posts "Port Number Is Invalid" and
	 * returns null at once; a failed open posts an error and disconnects, so isConnected is false
	 * and null is returned; a failed language lookup also disconnects and returns null.
	 */
	public ZebraPrinter connect(String printIp, String printPort)
	{
		Log.d(TAG, "Connecting...");
		
		ZebraPrinter printer = null;
		
		mPrinterConnection = null;

		try
		{
			int port = Integer.parseInt(printPort);
			mPrinterConnection = new TcpConnection(printIp, port);
		} catch (NumberFormatException e)
		{
			Message msg = mHandler.obtainMessage();
		    msg.obj = "Port Number Is Invalid";
			mHandler.sendMessage(msg);
			Log.e(TAG, "Port Number Is Invalid");
			
			return null;
		}

		try
		{
			mPrinterConnection.open();
			Log.d(TAG, "Connected");
		} catch (ConnectionException e)
		{
			Message msg = mHandler.obtainMessage();
            msg.obj = "Comm Error! Disconnecting";
            mHandler.sendMessage(msg);
			Log.e(TAG, "Comm Error! Disconnecting");
			sleep(1000);
			this.disconnect();
		}

		if (mPrinterConnection.isConnected())
		{
			try
			{
				printer = ZebraPrinterFactory.getInstance(mPrinterConnection);

				Log.d(TAG, "Determining Printer Language");
				// This query is where a connection failure or an unknown language surfaces;
				// getConfigData reads the language again later to choose ZPL or CPCL.
				PrinterLanguage pl = printer.getPrinterControlLanguage();
				Log.d(TAG, "Printer Language " + pl);
			} catch (ConnectionException e)
			{
                Message msg = mHandler.obtainMessage();
                msg.obj = "Unknown Printer Language";
                mHandler.sendMessage(msg);
				Log.e(TAG, "Unknown Printer Language");
				
				printer = null;
				
				sleep(1000);
				this.disconnect();
			} catch (ZebraPrinterLanguageUnknownException e)
			{
                Message msg = mHandler.obtainMessage();
                msg.obj = "Unknown Printer Language";
                mHandler.sendMessage(msg);
                Log.e(TAG, "Unknown Printer Language");
                
				printer = null;
				
				sleep(1000);
				this.disconnect();
			}
		}
		
		return printer;
	}
	
	/**
	 * Runs on every error path and again in doConnectionPrint after a failed connect, so it may
	 * run twice for one job; a close error is only logged.
	 */
	public void disconnect()
	{
		try
		{
			Log.e(TAG, "Disconnecting");
			if (mPrinterConnection != null)
			{
				mPrinterConnection.close();
			}
			Log.e(TAG, "Not Connected");
		} catch (ConnectionException e)
		{
			Log.e(TAG, "COMM Error! Disconnected");
		}
	}
	
	/**
	 * Writes the whole label batch in a single write; SUCCESS is posted as soon as write returns,
	 * then the thread waits 1.5 s before the finally block closes the connection, which also runs
	 * after a write failure.
	 */
	private void sendPrintData(String plant, ArrayList<PrintTestData.PrintTest> printTestList,String mcode)
	{
		try
		{
			byte[] configLabel = getConfigData(plant, printTestList,mcode);
			mPrinterConnection.write(configLabel);
            Message msg = mHandler.obtainMessage();
		    msg.obj = "SUCCESS";
            mHandler.sendMessage(msg);
			Log.d(TAG, "Sending Data");
			sleep(1500);
			
		} catch (ConnectionException e)
		{
			Log.e(TAG, e.getMessage());
            Message msg = mHandler.obtainMessage();
            msg.obj = "Comm Error! Disconnecting";
            mHandler.sendMessage(msg);
		} finally
		{
			this.disconnect();
		}
	}
	
	/**
	 * Builds the bytes for the printer's control language: for ZPL one ^XA...^XZ label per list
	 * item, for CPCL a fixed test label that ignores the items, and null for any other language.
	 */
	private byte[] getConfigData(String plant, ArrayList<PrintTestData.PrintTest> printTestList,String mcode)
	{
		byte[] configLabel;
		PrinterLanguage printerLanguage = mPrinter.getPrinterControlLanguage();
		
		if (printerLanguage == PrinterLanguage.ZPL)
		{
			StringBuilder printValueList = new StringBuilder();
			
			String sizeCmd = "";
			String plyCmd = "";
			String typeCmd = "";
			String eanMcodeCmd = "";
			String eanBcdCmd = "";
			String upsMcodeCmd = "";
			String upsBcdCmd = "";
			String guideQrCmd = "";
			String hkbMcodeCmd = "";
			String hkb1dCmd = "";
			String hkbDmxCmd = "";
			String dateCmd = "";
			String cdCmd = "";
			
			// The command strings are declared outside the loop and set only for plant "1120", so
			// for any other plant each label carries only the header, the Product Guide caption
			// and the closing ^XZ. An empty item field yields an empty command, leaving that
			// element off the label.
			for (int i = 0; i < printTestList.size(); i++)
			{
				if (plant.equalsIgnoreCase("1120"))
				{
					// Each command is a ZPL field: ^FO sets the field origin in dots, ^FD holds
					// the data and ^FS ends the field.
					sizeCmd = TextUtils.isEmpty(printTestList.get(i).zsize) ? "" : "^FO625,35^A1RB120,120^FD" + printTestList.get(i).zsize + "^FS";
					plyCmd = TextUtils.isEmpty(printTestList.get(i).zply) ? "" : "^FO510,35^A1RB70,70^FD" + printTestList.get(i).zply + "^FS";
					typeCmd = TextUtils.isEmpty(printTestList.get(i).ztype) ? "" : "^FO350,35^A1RB120,120^FD" + printTestList.get(i).ztype + "^FS";
					eanMcodeCmd = TextUtils.isEmpty(printTestList.get(i).zeanMcode) ? "" : "^FO575,690^A1RB25,25^FD" + printTestList.get(i).zeanMcode + "^FS";
					// ^BE and ^BU are EAN-13 and UPC-A barcode fields, each preceded by ^BY to set
					// the bar module width.
					eanBcdCmd = TextUtils.isEmpty(printTestList.get(i).zeanBcdno) ? "" : "^FO515,705^BY2,2^BER,50,Y,N,Y^FD" + printTestList.get(i).zeanBcdno + "^FS";
					upsMcodeCmd = TextUtils.isEmpty(printTestList.get(i).zupsMcode) ? "" : "^FO455,690^A1RB25,25^FD" + printTestList.get(i).zupsMcode + "^FS";
					upsBcdCmd = TextUtils.isEmpty(printTestList.get(i).zupsBcdno) ? "" : "^FO395,705^BY2,2^BUR,50,Y,N,Y^FD" + printTestList.get(i).zupsBcdno + "^FS";
					// ^BQ draws a QR code; the "QA," prefix in its data sets the error-correction
					// level and input mode.
					guideQrCmd = TextUtils.isEmpty(printTestList.get(i).zproductGuideQrcd) ? "" : "^FO195,32^BQN,3,3^FDQA," + printTestList.get(i).zproductGuideQrcd + "^FS";
					
					
					
					/* MCODE 인쇄 일때 아닐때 분기. */
					Toast toast = Toast.makeText(mAct, "getConfigData : "+mcode, Toast.LENGTH_SHORT);
					// The toast is created on the worker thread, once per item, which is why
					// zplPrintBarcode prepares a looper.
					toast.show();
					
					// A mcode of "true", in any case, prints the M code after an "Actual Code : "
					// label at a larger size and drops the 1D and DataMatrix codes; any other
					// value, null included, prints the M code smaller together with a ^BC Code 128
					// and a ^BX DataMatrix.
					if ("true".equalsIgnoreCase(mcode))
					{
						hkbMcodeCmd = TextUtils.isEmpty(printTestList.get(i).zhkbcdMcode) ? "" : "^FO240,235^A1RB45,45^FDActual Code : " + printTestList.get(i).zhkbcdMcode + "^FS";
						hkb1dCmd = "";
						hkbDmxCmd = "";
					}
					else
					{
						hkbMcodeCmd = TextUtils.isEmpty(printTestList.get(i).zhkbcdMcode) ? "" : "^FO310,200^A1RB37,37^FD" + printTestList.get(i).zhkbcdMcode + "^FS";
						hkb1dCmd = TextUtils.isEmpty(printTestList.get(i).zhkbcd1dBcd) ? "" : "^FO195,205^BY2.5^BCR,110,N,N^FD" + printTestList.get(i).zhkbcd1dBcd + "^FS";
						hkbDmxCmd = TextUtils.isEmpty(printTestList.get(i).zhkbcdDmx) ? "" : "^FO195,660^BXR,9,200^FD" + printTestList.get(i).zhkbcdDmx + "^FS";
					}
						
					dateCmd = TextUtils.isEmpty(printTestList.get(i).zkccDate) ? "" : "^FO70,95^A1RB15,15^FD" + printTestList.get(i).zkccDate + "^FS";
					cdCmd = TextUtils.isEmpty(printTestList.get(i).zkccCd) ? "" : "^FO30,95^A1RB15,15^FD" + printTestList.get(i).zkccCd + "^FS";
				}

				// Label header: ^XA opens the label, ^POI inverts the print orientation and ^CW
				// binds font letter A to a font file stored on the printer.
				printValueList.append("^XA^POI^CWA,E:HANKOOKTTFBOLD.TTF^FS");
				printValueList.append(sizeCmd);
				printValueList.append(plyCmd);
				printValueList.append(typeCmd);
				printValueList.append(eanMcodeCmd);
				printValueList.append(eanBcdCmd);
				printValueList.append(upsMcodeCmd);
				printValueList.append(upsBcdCmd);
				// The "Product Guide" caption is printed even when guideQrCmd is empty.
				printValueList.append("^FO325,32^A1RB20,20^FDProduct Guide^FS").append(guideQrCmd);
				printValueList.append(hkbMcodeCmd).append(hkb1dCmd).append(hkbDmxCmd).append(dateCmd).append(cdCmd).append("^XZ");
			}
			Log.e(TAG, "printValueList : " + printValueList.toString());
			
			// getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII item text
			// is sent as UTF-8 bytes.
			configLabel = printValueList.toString().getBytes();
		}
		else if (printerLanguage == PrinterLanguage.CPCL)
		{
			// Fixed CPCL test label with a box and the word TEST, ended by PRINT; the items are
			// not used.
			String cpclConfigLabel = "! 0 200 200 406 1\r\n" + "ON-FEED IGNORE\r\n" + "BOX 20 20 380 380 8\r\n" + "T 0 6 137 177 TEST\r\n" + "PRINT\r\n";
			configLabel = cpclConfigLabel.getBytes();
		}
		else
		{
			configLabel = null;
		}
		
		return configLabel;
	}

	/**
	 * Synchronized on this proxy, so overlapping print requests run one after another and do not
	 * swap mPrinter or mPrinterConnection in the middle of a job.
	 */
	private synchronized void doConnectionPrint(String printIp, String printPort, String plant, String printTestList,String mcode)
	{
		ArrayList<PrintTestData.PrintTest> printList = new ArrayList<PrintTestData.PrintTest>();
		
		try
		{
			// A JSON error stops parsing but keeps the items already added; the list is empty only
			// when nothing parsed, which reports "No Data" before any connection is opened.
			JSONArray jsonArr = new JSONArray(printTestList);

			for (int i = 0; i < jsonArr.length(); i++)
			{
				JSONObject jsonObject = jsonArr.getJSONObject(i);

				// Each element is serialized back to text and mapped by Gson to a PrintTest;
				// fields missing from the JSON stay null and are left off the label by
				// TextUtils.isEmpty.
				Gson gson = new Gson();

				PrintTestData.PrintTest data = gson.fromJson(jsonObject.toString(), PrintTestData.PrintTest.class);

				printList.add(data);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (printList.size() == 0)
		{
            Message msg = mHandler.obtainMessage();
            msg.obj = "No Data";
            mHandler.sendMessage(msg);
			return;
		}
		
		mPrinter = connect(printIp, printPort);
		
		if (mPrinter != null)
		{
			try
			{
				// Each check calls getCurrentStatus again; the first true condition among head
				// open, paper out and paused is reported and the job ends without printing.
				if (mPrinter.getCurrentStatus().isHeadOpen)
				{
                    Message msg = mHandler.obtainMessage();
                    msg.obj = "The head is open.";
                    mHandler.sendMessage(msg);
					this.disconnect();
					return;
				}
				else if (mPrinter.getCurrentStatus().isPaperOut)
				{
                    Message msg = mHandler.obtainMessage();
                    msg.obj = "The paper is out.";
                    mHandler.sendMessage(msg);
					this.disconnect();
					return;
				}
				else if (mPrinter.getCurrentStatus().isPaused)
				{
                    Message msg = mHandler.obtainMessage();
                    msg.obj = "The printer is paused.";
                    mHandler.sendMessage(msg);
					this.disconnect();
					return;
				}
				else
				{
					sendPrintData(plant, printList,mcode);
				}
			} catch (ConnectionException e)
			{
				e.printStackTrace();
                Message msg = mHandler.obtainMessage();
                msg.obj = "Comm Error! Disconnecting";
                mHandler.sendMessage(msg);
				this.disconnect();
			}
		}
		else
		{
			this.disconnect();
		}
	}
	
	/**
	 * An interrupt ends the wait early and is only logged; the thread's interrupt flag is then
	 * cleared.
	 */
	public void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Non-static inner holder types; only PrintTest is used, as the Gson target for one element of
	 * the JSON list.
	 */
	public class PrintTestData
	{
		public String zprintIp;
		public String zprintPort;
		public String zplant;
		public ArrayList<PrintTest> printTestList = new ArrayList<PrintTest>();
		
		@Override
		public String toString()
		{
			return "ZplBarcodePrintProxy.PrintTestData(" +
					"zprintIp=" + zprintIp +
					", zprintPort=" + zprintPort +
					", zplant=" + zplant +
					", printTestList=" + printTestList +
					")";
		}
		
		public class PrintTest
		{
			@SerializedName("zsize")
			@Expose
			public String zsize;
			
			@SerializedName("zply")
			@Expose
			public String zply;
			
			@SerializedName("ztype")
			@Expose
			public String ztype;
			
			@SerializedName("zeanMcode")
			@Expose
			public String zeanMcode;
			
			@SerializedName("zeanBcdno")
			@Expose
			public String zeanBcdno;
			
			@SerializedName("zupsMcode")
			@Expose
			public String zupsMcode;
			
			@SerializedName("zupsBcdno")
			@Expose
			public String zupsBcdno;
			
			@SerializedName("zproductGuideQrcd")
			@Expose
			public String zproductGuideQrcd;
			
			@SerializedName("zhkbcdMcode")
			@Expose
			public String zhkbcdMcode;
			
			@SerializedName("zhkbcd1dBcd")
			@Expose
			public String zhkbcd1dBcd;
			
			@SerializedName("zhkbcdDmx")
			@Expose
			public String zhkbcdDmx;
			
			@SerializedName("zkccDate")
			@Expose
			public String zkccDate;
			
			@SerializedName("zkccCd")
			@Expose
			public String zkccCd;
		}
	}
}
