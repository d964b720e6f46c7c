/*
 * Turns the current time, or given date and time parts, into display strings, and checks whether a
 * string is made only of ASCII digits. getDateType picks a SimpleDateFormat pattern from a
 * one-letter code and formats the current moment in the default time zone and locale. formatDate
 * and formatTime join their parts with the separator constants, and both rely on pad for two-digit
 * fields.
 */
package com.jalvetor.framework.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NWDateUtil {
	 public static final String SEPARATOR_DATE = "-";
     public static final String SEPARATOR_TIME = ":";
     
     /**
      * The code letter must not be null, since equals is called on it. Letters A to F each select
      * a pattern, and any other letter falls to an empty pattern. Only A uses 12-hour hours with
      * the am/pm marker; the others use 24-hour HH. A new formatter is built on every call.
      */
     @SuppressLint("SimpleDateFormat") 
     public static String getDateType(String type) {
          String toDateType  = "";
          if (type.equals("A")){
               toDateType = "yyyy-MM-dd aa hh:mm:ss";
          }else if (type.equals("B")){
               toDateType = "yyyyMMddHHmmss";
          }else if (type.equals("C")){
               toDateType = "yyyy-MM-dd HH:mm:ss";
          }else if (type.equals("D")){
               toDateType = "yyyyMMdd";          
          }else if (type.equals("E")){
               toDateType = "yyyy-MM-dd HH:mm";
          }else if (type.equals("F")){
               toDateType = "HH:mm";
          }else{
               toDateType = "";
          }
          SimpleDateFormat df = new SimpleDateFormat(toDateType);
          Date today = new Date();
          return df.format(today);
     }
     
     /**
      * The year is written unpadded and month and day go through pad. The month is written exactly
      * as passed, so a 0-based Calendar month would print one lower.
      */
     public static String formatDate(int year, int month, int day){
          StringBuilder date = new StringBuilder();
          return date.append(Integer.toString(year)).append(SEPARATOR_DATE).append(pad(month)).append(SEPARATOR_DATE).append(pad(day)).toString();
    }

    public static String formatTime(int hour, int minute){
        StringBuilder time = new StringBuilder();
        // formatTime(9, 5) gives "09:05".
        return time.append(pad(hour)).append(SEPARATOR_TIME).append(pad(minute)).toString();
    }

    /**
     * Adds one leading zero to values below 10: pad(7) gives "07", while pad(10) and pad(12) are
     * returned unchanged.
     */
    public static String pad(int number){
        String pad = String.valueOf(number);
        if(number>=10){
            return pad;
        }else{
            return "0"+pad;
        }
    }
    
    public static boolean isNumeric(String str) {
         if((str==null)||(str.length() == 0)) return false; 
         char[] sChar = str.toCharArray();

         for (int i=0; i < sChar.length; i++){
              // 0x30 to 0x39 are the characters '0' to '9', so signs, decimal points, spaces and
              // non-ASCII digits all fail. Nothing is parsed, so a digit string of any length
              // passes.
              if ((sChar[i] < 0x30) || (sChar[i] >= 0x3A)) return false;
         }
         return true;
    }
}
