/*
 * Lets a web page print labels on a Zebra printer over TCP. The JavaScript call starts a
 * background thread that parses a JSON array of label records and opens the connection. It then
 * writes either one ZPL label per record or a fixed CPCL test label, and closes the connection.
 * connect stores the open link in printerConnection and doConnectionPrint stores its result in
 * printer. sendPrintData and getConfigData read both fields, so they only run after connect has
 * returned a printer. doConnectionPrint is synchronized, so overlapping calls on one instance
 * print one after another.
 */
package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.os.Looper;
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

public class ZplBarcodePrintProxy_bak {
    private String TAG ="ZplBarcodePrintProxy_bak";
    private Activity mAct;
    private NWWebview mWebView;
    /**
     * Replaced on every connect call and read by sendPrintData and disconnect; stays null when the
     * port text is not a number.
     */
    private Connection printerConnection;
    /**
     * Assigned from connect's result in doConnectionPrint; getConfigData reads its control
     * language to choose between ZPL and CPCL output.
     */
    private ZebraPrinter printer;

    public ZplBarcodePrintProxy_bak(Activity activity, NWWebview webview) {
        mAct = activity;
        mWebView = webview;
    }

    /**
     * Returns at once; the page learns the outcome only through toasts. printPort must be decimal
     * text and printTestList a JSON array of objects.
     */
    @JavascriptInterface
    public void zplPrintBarcode(String printIp, String printPort, String plant, String printTestList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Toast.makeText needs a Looper on the calling thread, so this worker thread
                // prepares one before any toast is shown.
                Looper.prepare();
                doConnectionPrint(printIp, printPort, plant, printTestList);
                // Dispatches what is already queued for the toasts, then lets the thread end.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Returns a printer whose control language was read, or null. Null comes back when the port is
     * not an integer, when open fails, or when the language cannot be found. After a failed open
     * or a failed language lookup, disconnect has already run. Example: "9100" becomes port 9100,
     * while "91a0" returns null with printerConnection left null.
     */
    public ZebraPrinter connect(String ipAddress, String tcpPort) {
        Log.d(TAG,"Connecting...");
        Toast.makeText(mAct,"Connecting...",Toast.LENGTH_SHORT).show();
        ZebraPrinter printer = null;
        printerConnection = null;

        try {
            int port = Integer.parseInt(tcpPort);
            printerConnection = new TcpConnection(ipAddress, port);
        } catch (NumberFormatException e) {
            Log.e(TAG,"Port Number Is Invalid");
            Toast.makeText(mAct,"Port Number Is Invalid",Toast.LENGTH_SHORT).show();
            return null;
        }
        try {
            printerConnection.open();
            Log.d(TAG,"Connected");
            Toast.makeText(mAct,"Connected",Toast.LENGTH_SHORT).show();
        } catch (ConnectionException e) {
            Log.e(TAG,"Comm Error! Disconnecting");
            Toast.makeText(mAct,"Comm Error! Disconnecting",Toast.LENGTH_SHORT).show();
            sleep(1000);
            disconnect();
        }
        // The language lookup runs only on a connection that reports itself open; otherwise
        // printer stays null.
        if (printerConnection.isConnected()) {
            try {
                // candidate is copied into printer only after both the factory and the language
                // query succeed, so either exception leaves the null result.
                ZebraPrinter candidate = ZebraPrinterFactory.getInstance(printerConnection);
                Log.d(TAG,"Determining Printer Language");
                Toast.makeText(mAct,"Determining Printer Language",Toast.LENGTH_SHORT).show();
                PrinterLanguage pl = candidate.getPrinterControlLanguage();
                Log.d(TAG,"Printer Language " + pl);
                Toast.makeText(mAct,"Printer Language " + pl,Toast.LENGTH_SHORT).show();
                printer = candidate;
            } catch (ConnectionException e) {
                Log.e(TAG,"Unknown Printer Language");
                Toast.makeText(mAct,"Unknown Printer Language",Toast.LENGTH_SHORT).show();
                sleep(1000);
                disconnect();
            } catch (ZebraPrinterLanguageUnknownException e2) {
                Log.e(TAG,"Unknown Printer Language");
                Toast.makeText(mAct,"Unknown Printer Language",Toast.LENGTH_SHORT).show();
                sleep(1000);
                disconnect();
            }
        }
        return printer;
    }

    /**
     * Accepts a null connection, as after a bad port, and still reports "Not Connected". A failure
     * while closing is shown as a toast and not rethrown.
     */
    public void disconnect() {
        try {
            Log.e(TAG,"Disconnecting");
            Toast.makeText(mAct,"Disconnecting",Toast.LENGTH_SHORT).show();
            if (printerConnection != null) {
                printerConnection.close();
            }
            Log.e(TAG,"Not Connected");
            Toast.makeText(mAct,"Not Connected",Toast.LENGTH_SHORT).show();
        } catch (ConnectionException e) {
            Log.e(TAG,"COMM Error! Disconnected");
            Toast.makeText(mAct,"COMM Error! Disconnected",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The whole label set goes out in one write. The connection then stays open 1.5 s before the
     * finally block closes it; the finally block runs whether the write succeeded or threw.
     */
    private void sendPrintData(String plant, ArrayList<PrintTestData.PrintTest> printTest) {
        try {
            byte[] configLabel = getConfigData(plant, printTest);
            printerConnection.write(configLabel);
            Log.d(TAG,"Sending Data");
            Toast.makeText(mAct,"Sending Data",Toast.LENGTH_SHORT).show();
            sleep(1500);
        } catch (ConnectionException e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(mAct, e.getMessage(),Toast.LENGTH_SHORT).show();
        } finally {
            disconnect();
        }
    }

    /**
     * For ZPL it emits one ^XA…^XZ block per record and joins them into a single string, so three
     * records give three labels in one write. For CPCL it returns a fixed test label whatever the
     * records hold, and for any other language it returns null.
     */
    private byte[] getConfigData(String plant, ArrayList<PrintTestData.PrintTest> printTest) {
        String eanMcodeField;
        String eanBcdnoField;
        String guideQrField;
        String hkb1dBcdField;
        String hkbDmxField;
        String hkbMcodeField;
        String kccCdField;
        String kccDateField;
        String plyField;
        String sizeField;
        String typeField;
        String upsMcodeField;
        String upsBcdnoField;
        PrinterLanguage printerLanguage = printer.getPrinterControlLanguage();
        byte[] configLabel = null;
        if (printerLanguage == PrinterLanguage.ZPL) {
            StringBuilder printValueList = new StringBuilder();
            // Set before the loop. For plant "1120" every row then reassigns every field, so no
            // value carries over from an earlier row; any other plant leaves them all empty.
            plyField = "";
            typeField = "";
            eanMcodeField = "";
            eanBcdnoField = "";
            upsMcodeField = "";
            upsBcdnoField = "";
            guideQrField = "";
            hkbMcodeField = "";
            hkb1dBcdField = "";
            hkbDmxField = "";
            kccDateField = "";
            kccCdField = "";
            sizeField = "";
            for (int idx = 0; idx < printTest.size(); idx++) {

                // The plant comparison ignores case. For any other plant, each label carries only
                // the fixed "Product Guide" text.
                if(plant.equalsIgnoreCase("1120")){
                    // 사이즈
                    if(TextUtils.isEmpty(printTest.get(idx).zsize)){
                        sizeField = "";
                    } else {
                        sizeField = printTest.get(idx).zsize;
                        // ^FO sets the x,y origin, ^A1R picks font 1 rotated, and ^FH turns on the
                        // _XX hex escapes that zplFieldData produces. Example: zsize "205/55R16"
                        // gives "^FO650,80^A1RB80,80^FH^FD205/55R16^FS".
                        sizeField = "^FO650,80^A1RB80,80^FH^FD" +zplFieldData(sizeField) + "^FS";
                    }
                    // ply
                    if(TextUtils.isEmpty(printTest.get(idx).zply)){
                        plyField = "";
                    } else {
                        plyField = printTest.get(idx).zply;
                        plyField = "^FO525,80^A1RB50,50^FH^FD" +zplFieldData(plyField) + "^FS";
                    }
                    // 상품유형
                    if(TextUtils.isEmpty(printTest.get(idx).ztype)){
                        typeField = "";
                    } else {
                        typeField = printTest.get(idx).ztype;
                        typeField = "^FO380,80^A1RB80,80^FH^FD" +zplFieldData(typeField) + "^FS";
                    }
                    // EAN 모델코드
                    if(TextUtils.isEmpty(printTest.get(idx).zeanMcode)){
                        eanMcodeField = "";
                    } else {
                        eanMcodeField = printTest.get(idx).zeanMcode;
                        eanMcodeField = "^FO580,675^A1RB25,25^FH^FD" +zplFieldData(eanMcodeField) + "^FS";
                    }
                    // EAN 바코드
                    if(TextUtils.isEmpty(printTest.get(idx).zeanBcdno)){
                        eanBcdnoField = "";
                    } else {
                        eanBcdnoField = printTest.get(idx).zeanBcdno;
                        // ^BY sets module width and ratio, and ^BE draws an EAN-13 barcode
                        // rotated, 50 dots high, with its human-readable line.
                        eanBcdnoField = "^FO520,715^BY2,2^BER,50,Y,N,Y^FH^FD" +zplFieldData(eanBcdnoField) + "^FS";
                    }
                    // UPC 모델코드
                    if(TextUtils.isEmpty(printTest.get(idx).zupsMcode)){
                        upsMcodeField = "";
                    } else {
                        upsMcodeField = printTest.get(idx).zupsMcode;
                        upsMcodeField = "^FO460,675^A1RB25,25^FH^FD" +zplFieldData(upsMcodeField) + "^FS";
                    }
                    // UPC 바코드
                    if(TextUtils.isEmpty(printTest.get(idx).zupsBcdno)){
                        upsBcdnoField = "";
                    } else {
                        upsBcdnoField = printTest.get(idx).zupsBcdno;
                        // ^BU draws a UPC-A barcode with the same rotation, height and text
                        // settings as the EAN code above.
                        upsBcdnoField = "^FO400,715^BY2,2^BUR,50,Y,N,Y^FH^FD" +zplFieldData(upsBcdnoField) + "^FS";
                    }
                    // product guide qrcode
                    if(TextUtils.isEmpty(printTest.get(idx).zproductGuideQrcd)){
                        guideQrField = "";
                    } else {
                        guideQrField = printTest.get(idx).zproductGuideQrcd;
                        // In ^BQ field data the "QA," prefix selects error-correction level Q and
                        // automatic input mode before the encoded text.
                        guideQrField = "^FO200,40^BQN,3,3^FH^FDQA," +zplFieldData(guideQrField) + "^FS";
                    }
                    // HKB mc
                    if(TextUtils.isEmpty(printTest.get(idx).zhkbcdMcode)){
                        hkbMcodeField = "";
                    } else {
                        hkbMcodeField = printTest.get(idx).zhkbcdMcode;
                        hkbMcodeField = "^FO320,220^A1RB30,30^FH^FD" +zplFieldData(hkbMcodeField) + "^FS";
                    }
                    // HKB 1d bcd
                    if(TextUtils.isEmpty(printTest.get(idx).zhkbcd1dBcd)){
                        hkb1dBcdField = "";
                    } else {
                        hkb1dBcdField = printTest.get(idx).zhkbcd1dBcd;
                        hkb1dBcdField = "^FO190,220^BY2.2^BCR,120,N,N^FH^FD" +zplFieldData(hkb1dBcdField) + "^FS";
                    }
                    // HKB dmx
                    if(TextUtils.isEmpty(printTest.get(idx).zhkbcdDmx)){
                        hkbDmxField = "";
                    } else {
                        hkbDmxField = printTest.get(idx).zhkbcdDmx;
                        // ^BX draws a rotated Data Matrix symbol from the escaped text.
                        hkbDmxField = "^FO190,640^BXR,10,200^FH^FD" +zplFieldData(hkbDmxField) + "^FS";
                    }

                    // kcc date
                    if(TextUtils.isEmpty(printTest.get(idx).zkccDate)){
                        kccDateField = "";
                    } else {
                        kccDateField = printTest.get(idx).zkccDate;
                        kccDateField = "^FO70,100^A1RB20,20^FH^FD" +zplFieldData(kccDateField) + "^FS";
                    }
                    // kcc cd
                    if(TextUtils.isEmpty(printTest.get(idx).zkccCd)){
                        kccCdField = "";
                    } else {
                        kccCdField = printTest.get(idx).zkccCd;
                        kccCdField = "^FO30,100^A1RB20,20^FH^FD" +zplFieldData(kccCdField) + "^FS";
                    }
                }


                // ^POI prints each label rotated 180 degrees. A block is appended for every
                // record, even one whose fields are all empty.
                printValueList.append("^XA"
                        +"^POI"
                        +sizeField
                        +plyField
                        +typeField
                        +eanMcodeField
                        +eanBcdnoField
                        +upsMcodeField
                        +upsBcdnoField
                        // Product Guide
                        +"^FO335,35^A1RB20,20^FDProduct Guide^FS"
                        +guideQrField
                        +hkbMcodeField
                        +hkb1dBcdField
                        +hkbDmxField
                        +kccDateField
                        +kccCdField

                        +"^XZ");
            }

            Log.e(TAG,"printValueList : "+printValueList.toString());
            // getBytes uses the platform default charset, which is UTF-8 on Android, so any
            // non-ASCII text in the fields is sent as UTF-8 bytes.
            configLabel = printValueList.toString().getBytes();

        } else if (printerLanguage == PrinterLanguage.CPCL) {
            // The CPCL header reads offset 0, 200 by 200 dpi, label height 406 and quantity 1,
            // followed by a box, the text "TEST" and the print command.
            String cpclConfigLabel = "! " + "0 200 200" + " " + "406" + " " + "1\r\n" + "ON-FEED IGNORE\r\n"
                    + "BOX 20 20 " + "380" + " " + "380" + " 8\r\n" + "T 0 6 137 177 " + "TEST" + "\r\n" + "PRINT\r\n";
            configLabel = cpclConfigLabel.getBytes();
        }
        return configLabel;
    }

    /**
     * Replaces ^, ~ and _ with _ plus two uppercase hex digits, which ^FH decodes back, so data
     * text can neither end a field nor start a command. Example: "A^B_C" becomes "A_5EB_5FC". It
     * is only called with non-empty values.
     */
    private static String zplFieldData(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '^' || c == '~' || c == '_') {
                sb.append(String.format("_%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * If the array text itself is malformed, the list stays empty. If a later element fails, the
     * records parsed before it are kept and printed.
     */
    private synchronized void doConnectionPrint(String printIp, String printPort, String plant, String printTestList) {
        ArrayList<PrintTestData.PrintTest> printTest = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(printTestList);
            for(int i=0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Gson gson = new Gson();
                // The Gson instance uses default settings, so records are matched by
                // @SerializedName and @Expose has no effect. Keys the object lacks leave their
                // fields null.
                PrintTestData.PrintTest print = gson.fromJson(jsonObject.toString(),PrintTestData.PrintTest.class);

                printTest.add(print);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty array or a parse failure stops here, before any connection is opened.
        if (printTest.size() == 0) {
            Toast.makeText(mAct, "No Data", Toast.LENGTH_SHORT).show();
            return;
        }
        printer = connect(printIp, printPort);
        if (printer != null) {
            sendPrintData(plant, printTest);
            return;
        }
        // Reached when connect returned null; the failing paths inside connect may already have
        // closed the connection, and closing again only repeats the status toasts.
        disconnect();
    }

    /**
     * An interrupt ends the wait early; the exception is only printed.
     */
    public void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request-level fields and a record list; doConnectionPrint takes IP, port and plant as
     * separate arguments and parses only PrintTest objects.
     */
    public class PrintTestData {

        public String zprintIp;
        public String zprintPort;
        public String zplant;
        public ArrayList<PrintTest> printTestList;

        public PrintTestData() {
            printTestList = new ArrayList<>();
        }

        @Override
        public String toString() {
            return "ZplBarcodePrintProxy_bak.PrintTestData(zprintIp=" + this.zprintIp + ", zprintPort=" + this.zprintPort + ", zplant=" + this.zplant + ", printTestList=" + this.printTestList + ")";
        }

        /**
         * One label's values, each bound to the JSON key of the same name. A null or empty value
         * leaves its element off the label.
         */
        public class PrintTest {
            @Expose
            @SerializedName("zeanBcdno")
            public String zeanBcdno;
            @Expose
            @SerializedName("zeanMcode")
            public String zeanMcode;
            @Expose
            @SerializedName("zhkbcd1dBcd")
            public String zhkbcd1dBcd;
            @Expose
            @SerializedName("zhkbcdDmx")
            public String zhkbcdDmx;
            @Expose
            @SerializedName("zhkbcdMcode")
            public String zhkbcdMcode;
            @Expose
            @SerializedName("zkccCd")
            public String zkccCd;
            @Expose
            @SerializedName("zkccDate")
            public String zkccDate;
            @Expose
            @SerializedName("zply")
            public String zply;
            @Expose
            @SerializedName("zproductGuideQrcd")
            public String zproductGuideQrcd;
            @Expose
            @SerializedName("zsize")
            public String zsize;
            @Expose
            @SerializedName("ztype")
            public String ztype;
            @Expose
            @SerializedName("zupsBcdno")
            public String zupsBcdno;
            @Expose
            @SerializedName("zupsMcode")
            public String zupsMcode;

            public PrintTest() {
            }
        }
    }
}
