/*
 * Static helpers that pick a drawable for a file name from its MIME type, build a human-readable
 * size string, look up extensions and MIME types, and set an activity's orientation rule.
 * getIconForExt relies on getMimeType, which in turn relies on getExtension.
 */
package com.quavevel.mhswatcher.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.MimeTypeMap;

import com.quavevel.mhswatcher.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class SimpleUtils {
	
	/**
	 * Units are binary, so MB_BI is 1,048,576 and GB_BI is 1,073,741,824. Exact division by these
	 * powers of two always terminates, so divide needs no scale.
	 */
	private final static double ONE_KB = 1024.0;
	private final static BigDecimal KB_BI = BigDecimal.valueOf(ONE_KB);
	private final static BigDecimal MB_BI = KB_BI.multiply(KB_BI);
	private final static BigDecimal GB_BI = KB_BI.multiply(MB_BI);

	
	private SimpleUtils() {
		// unused
	}
	
	public static int getIconForExt(String filename) {
		int resourceId = R.drawable.mymedia_file;
		String mimeType = getMimeType(filename);
        if (mimeType != null) {
        	// indexOf(...) == 0 works as a prefix test, so "video/mp4" picks the video icon. An
        	// unknown extension gives a null type and the generic file icon.
        	if (mimeType.indexOf("video") == 0) {
                resourceId = R.drawable.mymedia_video;
            } else if(mimeType.indexOf("audio") == 0) {
                resourceId = R.drawable.mymedia_music;
            } else if (mimeType.indexOf("image") == 0) {
                resourceId = R.drawable.mymedia_photo;
            }
        }
		return resourceId;
	}
	
	public static String formatCalculatedSize(long sizeI) {
		String displaySize = "";
	    BigDecimal size = BigDecimal.valueOf(sizeI);
	    
		DecimalFormat format = new DecimalFormat("#.0");
		
	    // compareTo(...) == 1 means strictly greater, so exactly 1024 prints "1024 bytes". By
	    // contrast, 1500 becomes 1.46484375 and rounds half-up to "1.5 KB".
	    if (size.compareTo(GB_BI) == 1) {
	    	displaySize = size.divide(GB_BI).setScale(1, BigDecimal.ROUND_HALF_UP) + " GB"; 
	    } else if (size.compareTo(MB_BI) == 1) {
	    	displaySize = size.divide(MB_BI).setScale(1, BigDecimal.ROUND_HALF_UP) + " MB";
	    } else if (size.compareTo(KB_BI) == 1) {
	    	displaySize = size.divide(KB_BI).setScale(1, BigDecimal.ROUND_HALF_UP) + " KB";
	    } else {
	    	displaySize = String.valueOf(sizeI) + " bytes";
	    }
	    return displaySize;
	}
	
	public static String getExtension(String uri, boolean with_dot) {
	    int dot = uri.lastIndexOf(".");
	    // Uses the last dot anywhere in the string, so "a.tar.gz" gives "gz" or ".gz"; a string
	    // with no dot gives an empty string.
	    return dot == -1 ? "" : uri.substring(with_dot ? dot : dot + 1, uri.length());
	}
	
	public static String getMimeType(String url) {
	    String type = null;
	    String extension = getExtension(url, false);
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension.toLowerCase());
	    }
	    return type;
	}
	
	public static void rotateScreen(Activity activity) {
		// Large screens follow the sensor; smaller ones stay in portrait.
		int screenSize = activity.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
		// The masked size constants are ordered, so this check also covers the extra-large class.
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    } else {
	        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	}
}
