package com.alrarex.barcode.proxy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.jalvetor.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @클래스명 : SharedProxy
 * @클래스설명 : Data를 저장하기 위한 프록시
 * 			1. Session	: 로그인정보
 * 			2. Acting	: 해당데이터
 * 			3. Content	: 데이터멭버변수
 */
public class SharedProxy {
	
	/**
	 * Static, so it stays set for the whole process: only the first SharedProxy constructed clears
	 * sharedMap, and later instances keep the rows already stored.
	 */
	public static boolean sharedMapCleared = false;
	
	/** Hash*/		public static HashMap<String, ArrayList<HashMap<String, String>>> sharedMap = new HashMap<String, ArrayList<HashMap<String, String>>>();
				
	protected static SharedProxy instance = null;
	private Activity act;

	/**
	 * Once an instance exists, activity is ignored, so every preference call keeps using the Activity
	 * passed on the first call.
	 */
	public static synchronized SharedProxy getInstance(Activity activity) {
		if (instance == null) {
			instance = new SharedProxy(activity);
		}
		return instance;
	}

	/**
	 * 해시맵 초기화.
	 */
	public SharedProxy(Activity activity) {
		act = activity;
		
		// sharedMap is static and shared by all instances; clearing it only on the first
		// construction keeps data across Activities.
		if( !sharedMapCleared || sharedMap == null )
		{
			sharedMapCleared = true;
			andrHashClearAllContent();
		}
		
		// Any direct constructor call replaces the instance that getInstance hands out afterwards.
		this.instance = this;
	}
	
	
	/******************************************************
	* @category 세션
	* @method Session객체에 데이터 추가
	* @param String key	: 값의 키명
	* @param String value 	: 입력할 으데이터
	********************************************************/
	@JavascriptInterface
	public void andrSetSession(String key , String value)
	{
		// Resolves to the private preferences file "BARCODE_RSH_SESSION"; commit() writes
		// synchronously and its result is ignored. Putting an existing key replaces its value.
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_SESSION","BARCODE"), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/******************************************************
	* @category 세션
	* @method Session객체에 데이터를 불러와 반환
	* @param String key	: 값의 키명
	* @return String	: 입력된 데이터 값.
	********************************************************/
	@JavascriptInterface
	public String andrGetSession(String key)
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_SESSION","BARCODE"), android.content.Context.MODE_PRIVATE );
		// Returns "" when the key was never set or the session was cleared.
		return shared.getString(key, "");
	}
	
	/******************************************************
	* @category 세션
	* @method Session객체를 초기화
	********************************************************/
	@JavascriptInterface
	public void andrClearSession()
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_SESSION","BARCODE"), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		editor.clear();
		editor.commit();
	}
	
	
	/******************************************************
	* @category Acting Data
	* @method ActingData객체에 데이터 추가
	* @param String key	: 값의 키명
	* @param String value 	: 입력할 으데이터
	********************************************************/
	@JavascriptInterface
	public void andrSetActingData(String key , String value)
	{
		// Separate file "BARCODE_RSH_ACTING", so clearing the session leaves this data in place.
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_ACTING","BARCODE"), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/******************************************************
	* @category Acting Data
	* @method ActingData객체에 데이터를 불러와 반환
	* @param String key	: 값의 키명
	* @return String	: 입력된 데이터 값.
	********************************************************/
	@JavascriptInterface
	public String adnrGetActingData(String key)
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_ACTING","BARCODE"), android.content.Context.MODE_PRIVATE );
		return shared.getString(key, "");
	}
	
	/******************************************************
	* @category Acting Data
	* @method ActingData객체를 초기화
	********************************************************/
	@JavascriptInterface
	public void andrClearActingData()
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_ACTING","BARCODE"), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		editor.clear();
		editor.commit();
	}
	
	/******************************************************
	* @category Acting Data
	* @method 최상위 Activity History에 데이터 추가
	* @param String key 	: 입력할 으데이터
	********************************************************/
	@JavascriptInterface
	public void andrSetActHistoryBack(String strKey )
	{
		// One fixed key in its own file, so only the last value set is kept.
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_ACT_HISTORYBACK","BARCODE"), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("HistoryKey", strKey);
		editor.commit();
	}
	
	/******************************************************
	* @category Acting Data
	* @method 최상위 Activity History에 데이터를 불러와 반환
	* @return String	: HistoryKey
	********************************************************/
	@JavascriptInterface
	public String adnrGetActHistoryBack()
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_ACT_HISTORYBACK","BARCODE"), android.content.Context.MODE_PRIVATE );
		return shared.getString("HistoryKey", "");
	}
	
	/******************************************************
	* @category Acting Data
	* @method 최상위 Activity History 초기화
	********************************************************/
	@JavascriptInterface
	public void andrClearActHistoryBack()
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_RSH_ACT_HISTORYBACK","BARCODE"), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		editor.clear();
		editor.commit();
	}
	
	
	/******************************************************
	* @category 하나의 Preperencess데 한 개의 아이템이므로 
	* 			한 Row 단위도 선언된 아이템명으로.
	* @method Content객체에 Row를 추가
	* @param String name		: 값의 이름(아이템이름)
	* @param String json_str 	: JSON형식 String
	********************************************************/
	@JavascriptInterface
	public void andrSPAddContent(String name , String json_str )
	{
		// One preferences file per content name, e.g. name "ORDER" gives "BARCODE_SP_ORDER".
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_SP_%s","BARCODE", name ), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		// The clear only takes effect if commit() below is reached; on a parse error or an empty
		// array the old row stays as it was.
		editor.clear();
		
		try {
			JSONObject json_content = StringUtil.getInstance().toJSONObject(json_str);
			// Throws JSONException when the object has no array under name, which is caught below
			// and leaves stored data untouched.
			JSONArray  json_arr = json_content.getJSONArray(name);
			
			// Only the first element of the array is stored, because one file holds one row; any
			// further elements are dropped.
			if( json_arr != null && json_arr.length() > 0 )
			{
				// 기 생성된 아이템명과 같은 키의 데이터를 담아 산입.
				JSONObject json_obj = json_arr.getJSONObject(0);
				Iterator<String> json_keys = json_obj.keys();
				
				while(json_keys.hasNext()){
			    	String key = json_keys.next();
			    	// Every value is stored as text. Numbers become their digits, and nested
			    	// arrays or objects become their JSON text.
			    	editor.putString(key,json_obj.get(key).toString());
			    }
				
				// Applies the clear and all new keys together, so the file is replaced in a single
				// write.
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/******************************************************
	* @category 하나의 Preperencess데 한 개의 아이템이므로 
	* 			한 Row 단위도 선언된 아이템명으로.
	* @method Content객체에 Row를 불러와 JSONString형태로 반환
	* @param String name	: 값의 이름(아이템이름)
	********************************************************/
	@JavascriptInterface
	public String andrSPGetContent(String name)
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_SP_%s","BARCODE", name ), android.content.Context.MODE_PRIVATE );
		
		StringBuilder strContent = new StringBuilder();
		strContent.append("{");
		// Output has the form {"ORDER":[{"k1":"v1","k2":"v2"}]}, always one row wrapped in an
		// array under name.
		strContent.append(String.format("\"%s\":[{",name));
		
		// 담겨져있는 한 row
		Map<String , ?> mapItem = shared.getAll();
		// An empty or missing file yields {"ORDER":[{}]}, not an empty array.
		if( mapItem.size() > 0 )
		{
			for(Map.Entry<String, ?> entry : mapItem.entrySet() )
			{			
				// Every value is written quoted as a string, whatever type it had when added.
				strContent.append(String.format("%s:%s,",JSONObject.quote(entry.getKey()),JSONObject.quote(entry.getValue().toString())));
			}
			
			// 마지막 ',' 문자삭제
			int deleIdx = strContent.lastIndexOf(",");
			// The map was non-empty, so a trailing comma always exists here.
			strContent.delete(deleIdx,deleIdx+1);
		}
		
		strContent.append("}]").append("}");
		return strContent.toString();
	}
	
	
	
	/******************************************************
	* @category 하나의 Preperencess데 한 개의 아이템이므로 
	* 			한 Row 단위도 선언된 아이템명으로.
	* @method Content객체에 아이템을 추가
	* @param String item_name		: 값의 이름(아이템명)
	* @param String key 	: 데이터의 키
	* @param String value 	: 데이터의 값
	********************************************************/
	@JavascriptInterface
	public void andrSPAddItem(String item_name, String key, String value)
	{
		// Writes into the same file as andrSPAddContent without clearing it, so the other keys of
		// the row are kept.
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_SP_%s","BARCODE", item_name ), android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		
		editor.putString(key, value);
		editor.commit();
	}
	
	
	
	/******************************************************
	* @category 하나의 Preperencess데 한 개의 아이템이므로 
	* 			한 Row 단위도 선언된 아이템명으로.
	* @method Content객체의 아이템 값을 반환
	* @param String item_name		: 값의 이름(아이템명)
	* @param String key 	: 데이터의 키
	* @return String	: 데이터의 값
	********************************************************/
	@JavascriptInterface
	public String andrSPGetItem(String item_name, String key)
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_SP_%s","BARCODE", item_name ), android.content.Context.MODE_PRIVATE );
		return shared.getString(key, "");
	}
	
	
	/******************************************************
	* @category 하나의 Preperencess데 한 개의 아이템이므로 
	* 			한 Row 단위도 선언된 아이템명으로.
	* @method Content객체에 Row를 초기화
	********************************************************/
	@JavascriptInterface
	public void andrSPClearContent(String name)
	{
		SharedPreferences shared = act.getSharedPreferences(String.format("%s_SP_%s","BARCODE", name ),android.content.Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = shared.edit();
		editor.clear();
		editor.commit();
	}
	
	
	
	// 빈 컨텐츠 생성하여 해시맵에 추가
	private void newHashEmptyContent(String item_name)
	{
		ArrayList<HashMap<String, String>> arrlist = new ArrayList<HashMap<String,String>>();
		// Replaces any list already stored under this key.
		sharedMap.put(item_name, arrlist);
	}
	
	// 빈 row를 추가
	private void newHashEmptyRow(String item_name)
	{
		ArrayList<HashMap<String, String>> arrList = sharedMap.get(item_name);
		if( arrList != null && arrList.size() == 0 )
		{
			// Placeholder row, so index 0 exists for a following andrHashAddItem; it is added only
			// while the list is empty.
			andrHashAddRow(item_name, "{'':''}");			
		}
	}
	
	
	/******************************************************
	* @category 해시맵
	* @method 해시맵의 해당키로 저장된 컨텐츠를 카운트하여 반환.
	* @param String item_name	: 값의 이름(아이템이름)
	* @return int	: 개수
	********************************************************/
	@JavascriptInterface
	public int andrHashGetCount( String item_name )
	{
		ArrayList<HashMap<String, String>>  arrlist = sharedMap.get(item_name);
		// A missing key and an empty list both count as 0.
		if( arrlist != null && arrlist.size() > 0 )
		{
			return arrlist.size();
		}
		
		return 0;
	}
	
	/******************************************************
	* @category 해시맵
	* @method Content객체에 Row를 추가
	* @param String item_name	: 값의 이름(아이템이름)
	* @param String json_str 	: JSON형식 String
	********************************************************/
	@JavascriptInterface
	public void andrHashAddContent(String item_name , String json_str )
	{
		// 기 생성된 기존 Row들을 삭제
		andrHashClearContent(item_name);
		
		// Old rows were removed first, so a parse error or an empty array leaves the key absent
		// and its count at 0.
		try {
			JSONArray  json_arr_Item = StringUtil.getInstance().toJSONArray(json_str);
			
			if( json_arr_Item.length() > 0 )
			{
       			// The list is built in full before it is stored, so a failure partway leaves
       			// nothing under the key.
       			ArrayList<HashMap<String, String>> arrItem = new ArrayList<HashMap<String,String>>(json_arr_Item.length());
       			
       			for( int i = 0; i < json_arr_Item.length(); ++i)
				{
					// 기 생성된 아이템명과 같은 키의 데이터를 담아 산입.
	       			HashMap<String, String> hmItem = new HashMap<String, String>();
					// Throws if an element is not an object, which abandons the whole call.
					JSONObject json_obj = json_arr_Item.getJSONObject(i);
					Iterator<String> json_keys = json_obj.keys();
					
					while(json_keys.hasNext()){
				    	String key = json_keys.next();
				    	hmItem.put(key,json_obj.get(key).toString());
				    }
					
					arrItem.add(hmItem);
				}
				
				sharedMap.put(item_name,arrItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/******************************************************
	* @category 해시맵
	* @method Content객체에 Row를 불러와 JSONString형태로 반환
	* @param String item_name	: 값의 이름(아이템이름)
	********************************************************/
	@JavascriptInterface
	public String andrHashGetContent(String item_name)
	{
		ArrayList<HashMap<String, String>> arrlist = sharedMap.get(item_name);
		
		StringBuilder strContent = new StringBuilder();
		strContent.append("[");
		
		if( arrlist != null && arrlist.size() > 0 )
		{
			for( int index = 0; index < arrlist.size(); ++index )
			{
				// 담겨져있는 한 row
				Map<String , String> mapItem = arrlist.get(index);
				// Empty rows are skipped, so the output can have fewer elements than
				// andrHashGetCount reports.
				if( mapItem.size() > 0 )
				{
					strContent.append("{");
					
					for(Map.Entry<String, String> entry : mapItem.entrySet() )
					{		
						// Values that start with "[" or "{" are written unquoted so nested JSON
						// stays structured; all other values are quoted.
						String chk_val = entry.getValue().toString();
						
						//배열, Json 처리
						if( chk_val.startsWith("[") || chk_val.startsWith("{") )
						{
							strContent.append(String.format("\"%s\":%s,",entry.getKey(),entry.getValue().toString()));
						}
						else
						{
							strContent.append(String.format("%s:%s,",JSONObject.quote(entry.getKey()),JSONObject.quote(entry.getValue().toString())));							
						}
					}
					
					// 마지막 ',' 문자삭제
					int deleIdx = strContent.lastIndexOf(",");
					// This row was non-empty, so it ended with a comma.
					strContent.delete(deleIdx,deleIdx+1);
					strContent.append("},");
				}
			}
			
			// 마지막 ',' 문자삭제 (모든 row가 비어 있으면 ','가 없음)
			int deleIdx = strContent.lastIndexOf(",");
			// Guards the case where every row was empty and no comma was written.
			if( deleIdx >= 0 )
				strContent.delete(deleIdx,deleIdx+1);
		}
		
		strContent.append("]");
		return strContent.toString();
	}
	
	
	/******************************************************
	* @category 해시맵
	* @method Content객체에 Row를 추가
	* @param String item_name	: 값의 이름(아이템이름)
	* @param String json_str 	: JSON형식 String
	********************************************************/
	@JavascriptInterface
	public int andrHashAddRow(String item_name , String json_str )
	{
		ArrayList<HashMap<String, String>> arrItem = sharedMap.get(item_name);
		if( arrItem == null )
		{
			newHashEmptyContent(item_name);
			// The list is created on demand, so adding a row never needs an earlier
			// andrHashAddContent.
			arrItem = sharedMap.get(item_name);
		}
		
		if( arrItem != null )
		{
			try {
				JSONObject  json_obj  = StringUtil.getInstance().toJSONObject(json_str);
				HashMap<String, String> hmItem = new HashMap<String, String>();
				
				Iterator<String> json_keys = json_obj.keys();
				while(json_keys.hasNext()){
			    	String key = json_keys.next();
			    	hmItem.put(key,json_obj.get(key).toString());
			    }
				
				arrItem.add(hmItem);
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		// Index of the new row; with 3 rows before the call it returns 3. A parse error returns -1
		// instead.
		return arrItem.size()-1;
	}
	
	
	/******************************************************
	* @category 해시맵
	* @method 해당 ROW를 업데이트(삽입)
	* @param String item_name	: 값의 이름(아이템이름)
	* @param int indexRow : 행(Row)
	* @param String json_str : 추가할 데이터 Value
	* @return boolean : Row업데이트 성공유무
	********************************************************/
	@JavascriptInterface
	public boolean andrHashUpdateRow(String item_name , int indexRow, String json_str )
	{
		ArrayList<HashMap<String, String>> arrItem = sharedMap.get(item_name);
		if( arrItem == null )
		{
			newHashEmptyContent(item_name);
			arrItem = sharedMap.get(item_name);
		}
		
		if( arrItem != null )
		{
			try {
				JSONObject  json_obj  = StringUtil.getInstance().toJSONObject(json_str);
				HashMap<String, String> hmItem = new HashMap<String, String>();
				
				Iterator<String> json_keys = json_obj.keys();
				while(json_keys.hasNext()){
			    	String key = json_keys.next();
			    	hmItem.put(key,json_obj.get(key).toString());
			    }
				
				// indexRow must be below the current size. The row is inserted before the existing
				// row at that index, shifting later rows, so the size grows by one.
				if( arrItem != null && arrItem.size() > 0 && arrItem.size() > indexRow )
				{
					arrItem.add(indexRow,hmItem);
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return false;
	}
	
	
	/******************************************************
	* @category 해시맵
	* @method 해당 ROW를 가져옴
	* @param String item_name	: 값의 이름(아이템이름)
	* @param int indexRow : 행(Row)
	* @return String : Row의 Json String
	********************************************************/
	@JavascriptInterface
	public String andrHashGetRow(String item_name ,int indexRow)
	{
		JSONObject json_obj = null;
		
		ArrayList<HashMap<String, String>> arrItem = sharedMap.get(item_name);
		// An unknown key or an index at or past the size returns "".
		if( arrItem != null && arrItem.size() > 0 && arrItem.size() > indexRow )
		{
			HashMap<String, String> itemRow = arrItem.get(indexRow);
			json_obj = new JSONObject(itemRow);
		}
		
		if( json_obj == null )
			return "";
		
		
		return json_obj.toString();
	}
	
	
	
	/******************************************************
	* @category 해시맵
	* @method 해당 ROW의 아이템 추가.
	* @param String item_name	: 값의 이름(아이템이름)
	* @param int indexRow : 행(Row)
	* @param String itemkey : 추가할 데이터 Key
	* @param String itemValue : 추가할 데이터 Value
	* @return boolean : 아이템 추가 완료유무
	********************************************************/
	@JavascriptInterface
	public boolean andrHashAddItem(String item_name , int indexRow, String itemkey, String itemValue)
	{
		ArrayList<HashMap<String, String>> arrItem = sharedMap.get(item_name);
		if( arrItem == null )
		{
			// A new key gets one placeholder row here, so index 0 can take the item at once.
			newHashEmptyContent(item_name);
			newHashEmptyRow(item_name);
			arrItem = sharedMap.get(item_name);
		}
		
		if( arrItem != null && arrItem.size() > 0 && arrItem.size() > indexRow )
		{
			HashMap<String, String> itemRow = arrItem.get(indexRow);
			// An existing key in the row is overwritten.
			itemRow.put(itemkey, itemValue);
			return true;
		}
		
		return false;
	}
	
	
	
	/******************************************************
	* @category 해시맵
	* @method 해당 ROW의 해단 아이템 명의 데이터 값
	* @param String item_name	: 값의 이름(아이템이름)
	* @param int indexRow : 행(Row)
	* @param String itemkey : 데이터 Key
	* @return String : 가져온 데이터 값
	********************************************************/
	@JavascriptInterface
	public String andrHashGetItem(String item_name , int indexRow, String itemkey)
	{
		String strVal = "";
		
		ArrayList<HashMap<String, String>> arrItem = sharedMap.get(item_name);
		if( arrItem != null && arrItem.size() > 0 && arrItem.size() > indexRow )
		{
			HashMap<String, String> itemRow = arrItem.get(indexRow);
			String chkValue = itemRow.get(itemkey);
			
			// A missing key returns "", the same result as a missing row.
			if( chkValue == null )
				chkValue = "";
			else
				strVal = chkValue;
		}
		
		return strVal;
	}
	
	
	/******************************************************
	* @category 해시맵
	* @method 해당 ROW에 아이템 값이 있으면 아이템 키를, 없으면 빈 문자열을 반환
	* @param String item_name	: 값의 이름(아이템이름)
	* @param int indexRow : 행(Row)
	* @param String itemkey : 데이터 Key
	* @return String : 
	*********************************************************/
	@JavascriptInterface
	public String andrHashGetItemName(String item_name , int indexRow, String itemkey)
	{
		// Returns itemkey itself when the row holds a value for it, otherwise "".
		String strVal = "";
		
		ArrayList<HashMap<String, String>> arrItem = sharedMap.get(item_name);
		if( arrItem != null && arrItem.size() > 0 && arrItem.size() > indexRow )
		{
			HashMap<String, String> itemRow = arrItem.get(indexRow);
			String chkValue = itemRow.get(itemkey);
			
			if( chkValue == null )
				chkValue = "";
			else
				strVal = chkValue;
		}
		
		if( "".equals(strVal) )
			return strVal;
		
		return itemkey;
	}
	
	
	
	/******************************************************
	* @category 해시맵
	* @method 해시맵에서 해당 키의 컨텐츠를 삭제
	* @param String item_name	: 값의 이름(아이템이름)
	********************************************************/
	@JavascriptInterface
	public void andrHashClearContent(String item_name)
	{
		sharedMap.remove(item_name);
	}
	
	@JavascriptInterface
	public void andrHashClearAllContent()
	{
		// After this, sharedMap is a new empty map; lists obtained earlier are no longer part of
		// it.
		sharedMap.clear();
		sharedMap = null;
		sharedMap = new HashMap<String, ArrayList<HashMap<String,String>>>();
	}
}
