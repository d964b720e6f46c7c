package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.activiry.RFIDActivity;
import com.alrarex.barcode.bean.UserInfo;
import com.alrarex.barcode.conf.Conf;
import com.jalvetor.framework.async.FileDownloader;
import com.jalvetor.framework.util.NWFileUtil;

import java.io.File;
import java.io.IOException;

/**
 * @클래스명 : UserProxy
 * @클래스설명 : 사용자정보 관련 프록시
 */
public class UserProxy {

	/**
	 * Used only to read package info and to start RFIDActivity.
	 */
	private Activity act;
	
	public UserProxy(Activity act) {
		this.act = act;
	}
	
	// 파일명이 로컬 기본 경로 하위를 가리키는지 확인
	private static boolean isInLocalBasePath(String strName)
	{
		// Null or empty names are rejected before any file lookup.
		if( strName == null || strName.length() == 0 )
			return false;
		try {
			// Canonical paths resolve "." and ".." segments and symbolic links, so a name such as
			// "../x" is checked by where it really points.
			String basePath = new File(Conf.LOCAL_BASE_PATH).getCanonicalPath();
			String targetPath = new File(Conf.LOCAL_BASE_PATH + strName).getCanonicalPath();
			// The separator is added so that a sibling like "/base2/x" does not pass the check for
			// "/base".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	
	/******************************************************
	* @category 공통
	* @method App Version반환
	* @return String : Ver.
	********************************************************/
	@JavascriptInterface
	public String andrGetAppVersion()
	{
		String strVer = "";
		try {
			// Returns "" if the package lookup fails.
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			strVer = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return strVer;
	}
	
	
	/******************************************************
	* @category 공통
	* @method 단말기 전화번호
	* @return sPhoneNo
	********************************************************/
	@JavascriptInterface
	public String andrGetPhoneNo()
	{
		return UserInfo.PHONE_NO;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기고유번호
	* @return sDeviceId
	********************************************************/
	@JavascriptInterface
	public String andrGetDeviceID()
	{
		return UserInfo.DEVICE_ID;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기 모델명
	* @return Mdlnm
	********************************************************/
	@JavascriptInterface
	public String andrGetMDLNM()
	{
		return UserInfo.MDLNM;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기 제조사
	* @return Manuf
	********************************************************/
	@JavascriptInterface
	public String andrGetMANUF()
	{
		return UserInfo.MANUF;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기 통신사
	* @return Mcomm
	********************************************************/
	@JavascriptInterface
	public String andrGetMCOMM()
	{
		return UserInfo.MCOMM;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기 통신모델
	* @return MBTEL
	********************************************************/
	@JavascriptInterface
	public String andrGetMBTEL()
	{
		return UserInfo.MBTEL;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기 국가버전코드
	* @return CTRCD
	********************************************************/
	@JavascriptInterface
	public String andrGetCTRCD()
	{
		return UserInfo.CTRCD;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기 OperationSystem VERSION NAME
	* @return OPSVR
	********************************************************/
	@JavascriptInterface
	public String andrGetOPSVR()
	{
		return UserInfo.OPSVR;
	}
	
	/******************************************************
	* @category 공통
	* @method 단말기 SDK VERSION
	* @return SDKVR
	********************************************************/
	@JavascriptInterface
	public String andrGetSDKVR()
	{
		return UserInfo.SDKVR;
	}
	
	
	/******************************************************
	* @category 공통
	* @method 디바이스 APP 버전
	* @return APPVR
	********************************************************/
	@JavascriptInterface
	public String andrGetAPPVR()
	{
		return UserInfo.APPVR;
	}
	
	
	/******************************************************
	* @category 공통
	* @method 안드로이드 MAC 주소
	* @return MACDR
	********************************************************/
	@JavascriptInterface
	public String andrGetMACDR()
	{
		return UserInfo.MACDR;
	}
	
	
	/******************************************************
	* @category 공통
	* @method 단말기 WIFI주소
	* @return WIFIADDR
	********************************************************/
	@JavascriptInterface
	public String andrGetWIFIADDR()
	{
		return UserInfo.WIFIADDR;
	}
	
	
	/******************************************************
	* @category 공통
	* @method 바코드입력 플래그
	* @param Flag
	********************************************************/
	@JavascriptInterface
	public String getBARCODEFLAG() 
	{
		return UserInfo.BARCODEFLAG;
	}
	
	@JavascriptInterface
	public void setBarcodeFlag(String flag)
	{
		// Static field, so the flag is shared by every UserProxy and by any other reader of
		// UserInfo.
		UserInfo.BARCODEFLAG = flag;
	}
	
	
	/******************************************************
	* @category 사용언어정보
	* @method 사용자언어정보
	* @param
	********************************************************/
	@JavascriptInterface
	public String getUserLan() 
	{
		return UserInfo.USERLAN;
	}
	
	
	// RFID연결
	@JavascriptInterface
	public void startRFID(String langky, String userId, String wareky, String scan01, String ipAddr, String mcAddr) 
	{
		Intent intent = new Intent(act, RFIDActivity.class);
		intent.putExtra("P_LANGKY", langky);
		intent.putExtra("P_USERID", userId);
		intent.putExtra("P_WAREKY", wareky);
		intent.putExtra("P_SCAN01", scan01);
		intent.putExtra("P_IPADDR", ipAddr);
		intent.putExtra("P_MCADDR", mcAddr);
		// The result reaches act's onActivityResult with request code 2222.
		act.startActivityForResult(intent, MainActivity.REQUEST_RFID);
	}
	
	/******************************************************
	* @category 사용언어정보
	* @method 사용자 로그인정보
	* @param
	********************************************************/
	@JavascriptInterface
	public void andrSetLogin(String strId)
	{
		// Stored in a static field; it does not touch the session preferences.
		UserInfo.LOGIN_USER_ID = strId;
	}
	
	
	/******************************************************
	* @category Stamp 이미지 처리.
	* @method Stamp 이미지 다운로드
	********************************************************/
	@JavascriptInterface
	public String andrDownloadStampBmp(String strName)
	{	
		// Names that resolve outside LOCAL_BASE_PATH are refused before any download starts.
		if( !isInLocalBasePath(strName) )
		{
			return "Stamp 다운로드 실패";
		}
		
		// 스탬프 파일 다운로드
		FileDownloader imgDownload = new FileDownloader();			
		// Returns "" on success and a message on failure.
		if(!imgDownload.FileDownload(strName, Conf.LOCAL_BASE_PATH,"https://mbarcode.example/mbarcodeWeb/apk/"))
		{
			return "Stamp 다운로드 실패";		
		}
		
		return "";
	}
	
	/******************************************************
	* @category Stamp 이미지 처리.
	* @method Stamp 이미지 파일 일자
	* @param String strName : Stamp파일명 확장자없는(이미지 이름.BMP 가 아닌 이미지 이름)
	********************************************************/
	@JavascriptInterface
	public String andrGetStampDate(String strName)
	{	
		//레포지터리내에 바이너리 이미지가 존재하는지 여부
		if(!isInLocalBasePath(strName) || !NWFileUtil.checkFile(Conf.LOCAL_BASE_PATH +  strName) )
		{
			//바이너리 이미지가 존재하지 않음.
			return "19000101000000";		
		}
		
		//stamp 파일 수정 일자 확인
		String rtnStampDate = new NWFileUtil().ReadFileStream(Conf.LOCAL_BASE_PATH, "stampUpdateDate.txt");
		
		// A missing or empty date file gives the same fallback value as a missing stamp file.
		if(rtnStampDate.compareTo("") == 0) 
			rtnStampDate ="19000101000000";
		
		return rtnStampDate;
	}
	
	
	/******************************************************
	* @category Stamp 이미지 처리.
	* @method Stamp 이미지 생성 이미지 일자 기록.
	* @param String strDate : Stamp파일 일자
	********************************************************/
	@JavascriptInterface
	public void andrSetStampDate(String strDate)
	{
		// One date file serves every stamp name.
		new NWFileUtil().WriteFileStream(Conf.LOCAL_BASE_PATH, "stampUpdateDate.txt", strDate, false);
	}
	
	
	/******************************************************
	* @category URL주소 Get
	* @method SSL Server Address
	********************************************************/
	@JavascriptInterface
	public String andrGetServerSSL()
	{
		return "https://mbarcode.example/mbarcodeWeb";
	}
	/******************************************************
	* @category URL주소 Get
	* @method Real Server Address
	********************************************************/
	@JavascriptInterface
	public String andrGetServerURL()
	{
		return "https://mbarcode.example/mbarcodeWeb";
	}
	/******************************************************
	* @category URL주소 Get
	* @method Test Server Address
	********************************************************/
	@JavascriptInterface
	public String andrGetTestServerCheck()
	{
		return "";
	}
}
