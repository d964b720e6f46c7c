/*
 * File-system helpers: creating, testing, clearing and deleting files and directories, writing and
 * reading small text files, and copying an APK out of the assets to launch the system installer.
 * The static helpers take string paths and print or swallow exceptions rather than report them.
 * The instance methods need an NWFileUtil object and signal failure through a boolean result or an
 * empty string.
 */
package com.jalvetor.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class NWFileUtil {
	/**
	 * mkdirs also creates every missing parent; its result is not checked, so a failure goes
	 * unnoticed.
	 */
	public static void makeDirectory(String localPath){
		//Generate Local Folder
		File localDir = new File(localPath);
		if (!localDir.exists()){
			localDir.mkdirs();
		}
	}
	
	public static boolean checkFile(String localPath){
		return new File(localPath).exists();
	}
	
	/**
	 * Same test as checkFile; both return true for directories as well as files.
	 */
	public static boolean checkDBFile(String localPath)
	{
		return new File(localPath).exists();
	}

	/**
	 * Names are joined to localPath by plain concatenation, so it must end with a separator. Only
	 * direct entries are deleted, not the directory itself. Exceptions are swallowed.
	 */
	public static void removeDirectory(String localPath){
		try{
        	String[] array = new File(localPath).list();
			if (array != null){
        		for(int i=0; i<array.length; i++){
        			String deleteFileNM = array[i];
        			File file = new File(localPath+deleteFileNM);
        			// File.delete fails on a non-empty subdirectory and its false result is
        			// ignored, so such entries remain.
        			if (file.exists()) file.delete();
        		}	
        	}
        }catch (Exception e){
        	
        }			
	}
	
	/**
	 * Copies the named asset into the app's private files directory under the same name, in 1 KB
	 * chunks. It then asks the system to install the copy with an ACTION_VIEW intent of the APK
	 * MIME type. If isExit is true the calling activity is finished right after the installer
	 * starts. Any exception, including a missing asset, is printed and the method returns
	 * normally.
	 */
	public static void asset_Apk_Install(Activity activity, String apkName, boolean isExit) {
        NWLog.d("zxing", "설치파일 : " + apkName);
    	try {
        	 
	        InputStream myInput = activity.getAssets().open(apkName);

	        // Android 7+ refuses world-readable files; there the installer reads it through the FileProvider
	        FileOutputStream myOutput = activity.openFileOutput(apkName, Build.VERSION.SDK_INT >= 24 ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);

	        byte [] buffer = new byte[1024];
	        int length;
	
	        while ((length = myInput.read(buffer)) != -1) {
	
	            myOutput.write(buffer, 0, length);
	
	        }
	
	        myOutput.close();
	        myInput.close();
	
	
	
	        File file = activity.getFileStreamPath(apkName);
	        // On API 24 and above the file is exposed as a content URI through this authority, and
	        // getUriForFile throws IllegalArgumentException unless a matching FileProvider is
	        // configured. Older versions use a plain file URI.
	        Uri fileUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(activity, "com.alrarex.barcode.fileprovider", file) : Uri.fromFile(file);
	        
	        Intent install = new Intent(Intent.ACTION_VIEW);
	        install.setDataAndType(fileUri, "application/vnd.android.package-archive");
	        // Lets the installer read the content URI.
	        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	
	        activity.startActivity(install);
	        if (isExit) activity.finish();
	        NWLog.d("zxing", "설치완료 : ");
	    } catch (Exception ex) {
	    	
	    	ex.printStackTrace();
	    }
	}
    
	/**
	 * Creates the file if missing; a failure there is only printed, and FileWriter then tries on
	 * its own. It writes sData in append mode when isAppend is true and overwrites otherwise.
	 * Returns false only when opening or writing fails, so a failed close still returns true.
	 */
	public boolean WriteFileStream(String sPath, String sFileName, String sData, boolean isAppend){
		File sFile = new File(sPath, sFileName);
		if(!sFile.exists()){
			try {
				sFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileWriter oWriter;
		try {
			oWriter = new FileWriter(sFile, isAppend);
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		BufferedWriter oBufWriter = new BufferedWriter(oWriter);
		try {
            oBufWriter.write(sData);
			oBufWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				oBufWriter.close();
			} catch (IOException e) {
				e.printStackTrace();				
			}
		}
		return true;
	}

	/**
	 * Returns only the first line, without its line terminator. It returns "" when the file is
	 * missing or cannot be opened or read, and null when the file exists but is empty, since
	 * readLine returns null at end of stream.
	 */
	public String ReadFileStream(String sPath, String sFileName){
		File sFile = new File(sPath, sFileName);
		if(!sFile.exists()){
			return "";
		}
		FileReader oReader;
		try {
			oReader = new FileReader(sFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return "";
		}
		BufferedReader oBufReader = new BufferedReader(oReader);
		String sLine;
		try {
			sLine = oBufReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}finally {
			try {
				oBufReader.close();
			} catch (IOException e) {
				e.printStackTrace();				
			}
		}
		return sLine;
	}
	
	/**
	 * Behaves like the two-argument form but takes one full path.
	 */
	public String ReadFileStream(String sFileName){
		File sFile = new File(sFileName);
		if(!sFile.exists()){
			return "";
		}
		FileReader oReader;
		try {
			oReader = new FileReader(sFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return "";
		}
		BufferedReader oBufReader = new BufferedReader(oReader);
		String sLine;
		try {
			sLine = oBufReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}finally {
			try {
				oBufReader.close();
			} catch (IOException e) {
				e.printStackTrace();				
			}
		}
		return sLine;
	}
	
	/**
	 * Returns false both when the file is absent and when deletion fails.
	 */
	public boolean DeleteFile(String sPath, String sFileName){
		File sFile = new File(sPath, sFileName);
		if(sFile.exists()){
			return sFile.delete();
		}
		return false;
	}
	
	/**
	 * A missing directory counts as success. Otherwise the direct entries are deleted in listFiles
	 * order, and the first failed deletion, such as a non-empty subdirectory, returns false and
	 * leaves later entries in place.
	 */
	public boolean DeleteAllFiles(String sPath){		
		File oDir = new File(sPath);
		if(!oDir.exists()){
			return true;
		}		
		File[] aFiles = new File(sPath).listFiles();
		if(aFiles.length>0){
			int nSize = aFiles.length;
			for(int i = 0;i<nSize;i++){
				if(!aFiles[i].delete())
					return false;
			}
		}		
		return true;
	}
}
