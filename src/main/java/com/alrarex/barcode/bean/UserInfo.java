package com.alrarex.barcode.bean;

/**
 * Process-wide state held in static fields, shared by every screen; all fields start as empty
 * strings except BARCODEFLAG and USERLAN, so empty here means not yet set.
 */
public class UserInfo {
	//바코드 화면 상태 플래그 (웹뷰에서 설정/조회)
	public static String  BARCODEFLAG = "true";
	/**
	 * 단말 ID
	 */
	public static String DEVICE_ID              = "";
	
	public static String PHONE_NO             = "";
	
	public static String SERIAL_NO             = "";
	
	public static String SIM_OPERATOR ="";
	
	public static String CTRCD="";
	public static String USERLAN = "KO";
	
	public static String VALIDATIONKEY = "";
	
	public static String OPSVR=""; //android os version
	
	public static String MACDR=""; //mac address
	public static String MDLNM=""; // model name
	public static String SDKVR=""; //sdk version
	public static String APPVR=""; // app version
	public static String WIFIADDR="";
	public static String LOGIN_USER_ID = "";
	public static String MANUF=""; // manufacturer
	public static String MBTEL=""; // mobile number.
	public static String MCOMM=""; // mobile carrier name

	public UserInfo(){

	}

}
