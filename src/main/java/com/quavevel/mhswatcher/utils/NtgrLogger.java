/*
 * ntgrLog writes tagged log entries with Java-style escaping, but first asks sanitizeLog and
 * writes nothing when the message contains any listed keyword as a case-sensitive substring, such
 * as "Bad password" or "monkey".
 */
package com.quavevel.mhswatcher.utils;

import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;

public class NtgrLogger {

	private static final String blackListedKeywords[] =
		{"passphrase", "password","SerialNumber","key","email"} ;
	
	public static boolean sanitizeLog(String msg){
		for (int i = 0; i < blackListedKeywords.length; i++) {
	      if (msg.contains(blackListedKeywords[i])) return false;
	    }
	    return true;
	}
	
	public static void ntgrLog(String tag, String logEntryType, String msg){
	    if(sanitizeLog(msg)){
	      	if(logEntryType == "e") Log.e(tag, StringEscapeUtils.escapeJava(msg));
	      	if(logEntryType == "d") Log.d(tag, StringEscapeUtils.escapeJava(msg));
	    }
	}
	
}
