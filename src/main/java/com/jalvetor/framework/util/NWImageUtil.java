/*
 * Saves bitmaps to files. Drawable resources and view snapshots are written as PNG under a save
 * directory given at construction, image files can be rescaled, and a bitmap can be packed into a
 * fixed-size one-bit layout written after a fixed header. Paths built from _savePath are plain
 * string concatenation, so the save path must end with a separator. SaveOneBitmapFile scales any
 * input to 192 × 96, packs eight pixels per byte with rows stored last to first, and writes the
 * header bytes followed by the packed data.
 */
package com.jalvetor.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NWImageUtil {
	/**
	 * _densityW is the packed width in pixels and _densityY the height. _byteSize is 192 × 96 / 8
	 * = 2304 packed bytes, and _dataBit is 192 / 8 = 24 bytes per row.
	 */
	private final int _densityW = 192;
	private final int _densityY = 96;	
	private final int _byteSize = 2304;
	private final int _dataBit  = 24;
	/**
	 * Written verbatim ahead of the packed pixels; none of its bytes are computed from the fields
	 * above.
	 */
	private final byte[] _bmpHeader = {0x42,0x4D,0x2e,0x09,0x00,0x00,0x00,0x00,0x00,0x00,0x3e,0x00,0x00,0x00,0x28,0x00,0x00,0x00,(byte)0xc0,0x00,0x00,0x00,0x60,0x00,0x00,0x00,0x01,0x00,0x01,0x00,0x00,0x00,0x00,0x00,0x00,
													   0x09,0x00,0x00,(byte)0xc4,0x0e,0x00,0x00,(byte)0xc4,0x0e,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
													   (byte)0xff,(byte)0xff,(byte)0xff,0x00};    
    
    private String _savePath;
    
    public NWImageUtil(String savePath){
    	_savePath = savePath;
    }

    public void dispose(){
    }
    
    /**
     * Decodes the resource and writes it as PNG to _savePath + fileName; the quality argument has
     * no effect for PNG. Only an IOException turns into a false result.
     */
    public boolean saveResourceToBitmapFile(Context context, int resid, String fileName) {
		 Bitmap logo = BitmapFactory.decodeResource(context.getResources(), resid);		 
 		try {  //파일 객체 생성
	             File file = new   File(_savePath+fileName);
	             FileOutputStream outStream = new FileOutputStream(file);  
	             logo.compress(Bitmap. CompressFormat.PNG, 100,   outStream );  
	             outStream.close();
 
	        } catch (IOException e) {             
	             return false;
	        }
 		
 		return true;
    }

    /**
     * Stretches to exactly awidth × aheight with filtering, so the aspect ratio is not kept.
     * Decode and write errors propagate to the caller.
     */
    public void ScaleBitmapFile(String asrcPath, String adstPath, int awidth, int aheight) throws IOException{
        Bitmap srcBitmap = BitmapFactory.decodeFile(asrcPath);
        Bitmap dstbitmap = Bitmap.createScaledBitmap(srcBitmap, awidth, aheight, true);
        FileOutputStream fOut = new FileOutputStream(adstPath);
        dstbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.close();
    }

    public void SaveOneBitmapFile(Bitmap aBitmap, String afileName) throws IOException{
    	// Any input is stretched to 192 × 96 and then copied as a mutable RGB_565 bitmap before
    	// its pixels are read as ARGB ints.
    	Bitmap dstBitmap = Bitmap.createScaledBitmap(aBitmap, _densityW, _densityY, true);
    	dstBitmap = dstBitmap.copy(Bitmap.Config.RGB_565, true);
    	
    	int [] pixels = new int [dstBitmap.getHeight() * dstBitmap.getWidth()];
    	dstBitmap.getPixels(pixels, 0, dstBitmap.getWidth(), 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());

        int _h = 0;
        byte _by;
        byte[] _data  = new byte[_byteSize];
        // Each pass fills one output byte. _h = _ii / 24 is the source row and _ii % 24 the byte
        // within that row. Because 24 bytes × 8 = 192 pixels, the pixels at _ii*8 to _ii*8+7 are
        // the next eight pixels of that row, left to right. The byte is stored in row
        // _densityY-_h-1, so source row 0 lands in the last 24 bytes and the bottom row comes
        // first. For example, _ii = 25 reads pixels 200 to 207 (row 1, columns 8 to 15) and stores
        // them at (96-1-1)*24 + 1 = 2257.
        for(int _ii = 0 ; _ii< _byteSize; _ii++){
        	_h = _ii/_dataBit;
        	// Casting the ARGB int to byte keeps its low 8 bits, the blue channel. A non-zero blue
        	// sets the bit and zero clears it, which just keeps the 0 of the freshly zeroed array.
        	// Pixel +7 goes to bit 0 and, in the following lines, pixel +0 to bit 7, so the
        	// leftmost pixel becomes the most significant bit.
        	_by = (byte) ((byte)pixels[(_ii*8)+7]&0xFF);
        	_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 0)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 0)));
	        _by = (byte) ((byte)pixels[(_ii*8)+6]&0xFF);
	        _data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 1)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 1)));
	        _by = (byte) ((byte)pixels[(_ii*8)+5]&0xFF);
	        _data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 2)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 2)));
	        _by = (byte) ((byte)pixels[(_ii*8)+4]&0xFF);
	        _data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 3)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 3)));
	        _by = (byte) ((byte)pixels[(_ii*8)+3]&0xFF);
	        _data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 4)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 4)));
	        _by = (byte) ((byte)pixels[(_ii*8)+2]&0xFF);
	        _data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 5)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 5)));
	        _by = (byte) ((byte)pixels[(_ii*8)+1]&0xFF);
	        _data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 6)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 6)));
	        _by = (byte) ((byte)pixels[(_ii*8)+0]&0xFF);
	        _data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] = (byte) ((_by == 0) ? (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] & ~(1 << 7)) : (_data[((_densityY-_h-1)*_dataBit) + (_ii%_dataBit)] | (1 << 7)));
        }
        
    	// The header is written first, then all 2304 packed bytes; write errors propagate to the
    	// caller.
    	FileOutputStream fos =  new FileOutputStream(afileName);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bos.write(_bmpHeader, 0, _bmpHeader.length);
        bos.write(_data, 0, _byteSize); 
        bos.close();
    }

    /**
     * Snapshots the view through its drawing cache, halves both dimensions (a 1080 × 1920 cache
     * becomes 540 × 960) and saves the result as PNG at _savePath + afileName, creating the
     * directory if needed. Returns false if enabling the cache or writing fails. When
     * getDrawingCache returns null, nothing is written and the earlier result, normally true, is
     * returned.
     */
    public boolean ScreenCapture (View view, String afileName){
		// invalidate only schedules a redraw; it does not draw the view before the cache is read.
		view.invalidate();
		Bitmap dstBitmap = null;
		boolean paramReturn = true;
		try {
			view.setDrawingCacheEnabled(true);
			dstBitmap = view.getDrawingCache();
			
		}catch (Exception e){
			e.printStackTrace();
			paramReturn = false;
		}
		
        if(dstBitmap!=null){
            try{
            	File file = new File(_savePath);
            	if(!file.isDirectory()) { 
            		file.mkdirs();
            	}
             
                String strFilePath = _savePath+afileName;
                dstBitmap = Bitmap.createScaledBitmap(dstBitmap, dstBitmap.getWidth() / 2, dstBitmap.getHeight() / 2, true);
                FileOutputStream fOut = new FileOutputStream(strFilePath);	               
                dstBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();
            }catch(FileNotFoundException ex) {
                Log.d("FileNotFoundException:", ex.getMessage());
                return false;
            }catch(Exception ex) {
                Log.d("Exception:", ex.getMessage());
                return false;
            }
        }
        return paramReturn;
	}

	/**
	 * Same as the View overload but without the invalidate call; a reference whose static type is
	 * LinearLayout selects this overload at compile time.
	 */
	public boolean ScreenCapture (LinearLayout view, String afileName){
		Bitmap dstBitmap = null;
		boolean paramReturn = true;
		try {
			view.setDrawingCacheEnabled(true);
			dstBitmap = view.getDrawingCache();
		}catch (Exception e){
			e.printStackTrace();
			paramReturn = false;
		}		
		
        // 풀경로 구하기
        if(dstBitmap!=null){
            try{
            	File file = new File(_savePath);
            	if(!file.isDirectory()) { 
            		file.mkdirs();
            	}
            	
                String strFilePath = _savePath+afileName;   
                dstBitmap = Bitmap.createScaledBitmap(dstBitmap, dstBitmap.getWidth() / 2, dstBitmap.getHeight() / 2, true);
                FileOutputStream fOut = new FileOutputStream(strFilePath);	               
                dstBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();
            }catch(FileNotFoundException ex) {
                Log.d("FileNotFoundException:", ex.getMessage());
                return false;
            }catch(Exception ex) {
                Log.d("Exception:", ex.getMessage());
                return false;
            }
        }
        return paramReturn;
	}
   
}
