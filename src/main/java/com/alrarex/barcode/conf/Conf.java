package com.alrarex.barcode.conf;

import android.os.Environment;

import com.jalvetor.framework.conf.NWConf;

import java.io.File;

/**
 * Paths are fixed once at class load from the external storage root; LOCAL_BASE_STR becomes
 * "/mBHK/barcode/" because PRJ_NM is lowercased, and the folder paths end with a separator.
 */
public class Conf extends NWConf {

	/** 프로젝트 명 */
	public static final String PRJ_ROOT = "MBHK";
	public static final String PRJ_NM = "BARCODE";

	/** 프로그램 회사 코드 */
	public static final String PGM_COMPANY_CD = "";

	/** default package path */
	public static final String LOCAL_BASE_STR = "/mBHK/" + PRJ_NM.toLowerCase() + "/";

	/** default base path */
	public static final String LOCAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + LOCAL_BASE_STR;

	/** SQLite */
	public static final String LOCAL_DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + LOCAL_BASE_STR + "db" + File.separator;

	/** Temp folder img */
	public static final String LOCAL_BASE_IMG_TEMP = Environment.getExternalStorageDirectory().getAbsolutePath() + LOCAL_BASE_STR + "temp" + File.separator;

	/** SIGN folder img */
	public static final String LOCAL_BASE_IMG_SIGN = Environment.getExternalStorageDirectory().getAbsolutePath() + LOCAL_BASE_STR + "sign" + File.separator;

	/** Local Log base path */
	public static final String LOCAL_BASE_LOG = LOCAL_BASE_PATH + PRJ_NM +"_LOG_";

	/** SERVER URL **/
	public static final String SERVER_URL = "https://server.example/mbarcodeWeb";
	/**
	 * Same value as SERVER_URL, so every ServerUrl constant built from it points at that host.
	 */
	public static final String SERVER_SSL = SERVER_URL;

	/** url default extension */
	public static final String URL_EXT = "mbhk";

	/** default **/
	public static final String WWWROOOT_URL = "https://server.example/mbarcodeWeb";



	public static final String SIGN_FILE_NAME = "sign.jpg";

	/**
	 * Mutable and empty at start, unlike the constants around it.
	 */
	public static String APP_FIRST_MENUPAGE = "";

	/**
	 * This holds a shell command text, not a serial number value.
	 */
	public static final String SERIAL_NO = "getprop ro.serialno";

	/** 로딩 화면 숨기는 시간 */
	public static final int LOADING_HIDE_TIME = 1 * 60 * 1000;

	
	/* 자동업데이트 */
	public static class ServerUrl {
		/** 버전 체크 **/
		public static final String VERSION_CHECK_URL = SERVER_SSL + "/User.mbhk";

		/** APK 파일 경로 **/
		public static final String SERVER_APK_URL = "https://server.example/mbarcodeWeb/apk/Barcode.apk";
		/** SD카드에 저장할 apk파일 명 */
		public static final String SDCARD_APK_FILE = "Barcode.apk";

		/** 새로 배포할 apk파일 위치=======배포위치 */
		public static final String NEW_VERSION_APK = SERVER_SSL +"/Barcode/apk/Barcode.apk";
		/** 파일 업로드 servlet명 **/
		public static final String FILE_UPLOAD_SERVLET = SERVER_SSL+ "/Upload.mbhk";

		/**
		 * Private constructor keeps this constant holder from being instantiated.
		 */
		private ServerUrl() {}
	}

	/** 서비스 형태 */
	public static class ServiceFlag {
		public static final String REQ_SYNCMASTER_V01 = "REQ_SYNCMASTER_V01";

		private ServiceFlag() {}
	}

	public static class HisMgr {
		/**
		 * Mutable statics shared by the whole process; URL starts empty.
		 */
		public static String URL = "";

		/** SHOW_TITLE sub title on/off (option / 1:on / 0:off) */
		public static int SHOWTITLE = 1;
	}

	/** shared file name. */
	public static final String SHARED_PREF_NAME = "InitZxing";
}
