/*
 * Uploads one local file to an SMB URL using credentials passed in the intent. It reports RUNNING,
 * then PROGRESS in whole percents, then either FINISHED with the remote file's details or ERROR,
 * all to the caller's ResultReceiver. onHandleIntent checks the two paths and hands the copy to
 * uploadData, which rethrows failures so they become the ERROR message.
 */
package com.quavevel.mhswatcher.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.quavevel.mhswatcher.SmbFileDetails;

import java.io.File;
import java.io.FileInputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class MyMediaUploadService extends IntentService {
	private static final String TAG = "MyMediaUploadService";
	public static final int UPLOAD_STATUS_RUNNING = 10;
	public static final int UPLOAD_STATUS_PROGRESS = 11;
	public static final int UPLOAD_STATUS_FINISHED = 12;
	public static final int UPLOAD_STATUS_ERROR = 13;
	
	/**
	 * Checked once per 8 KB chunk; the constructor clears it when the service instance is created.
	 */
	public volatile static boolean mCancelled = false;
	
	public MyMediaUploadService() {
		super(MyMediaUploadService.class.getName());
		mCancelled = false;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Upload service Started!");
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		String src = intent.getStringExtra("src");
		String desfile = intent.getStringExtra("des");
		NtlmPasswordAuthentication auth = (NtlmPasswordAuthentication) intent.getSerializableExtra("auth");

		Bundle resultData = new Bundle();
    	// If either path is empty, nothing at all is sent to the receiver.
    	if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(desfile)) {
	    	// report to UI about starting of file upload
	    	receiver.send(UPLOAD_STATUS_RUNNING, Bundle.EMPTY);
	    	try {
	    		// After a cancel uploadData returns null, so FINISHED is still sent, carrying a
	    		// null fileDetails.
	    		SmbFileDetails fileDetails = uploadData(src, desfile, auth, receiver);
	    		resultData.putParcelable("fileDetails", fileDetails);
	    		receiver.send(UPLOAD_STATUS_FINISHED, resultData);
	    	} catch (Exception e) {
	    		resultData.putString(Intent.EXTRA_TEXT, e.toString());
	    		receiver.send(UPLOAD_STATUS_ERROR, resultData);
	    	} // try
    	}
	  
	    Log.d(TAG, "Service Stopping!");
	}
	
	private SmbFileDetails uploadData(String src, String dest_path, NtlmPasswordAuthentication auth, ResultReceiver receiver) throws Exception {
		FileInputStream in;
		SmbFileOutputStream out;
		Bundle resultData = new Bundle();

		SmbFileDetails fileDetails = null;
		try {
			in = new FileInputStream(src);
			SmbFile dest = new SmbFile(dest_path, auth);
			out = new SmbFileOutputStream(dest);
			long file_size = 			new File(src).length();
            long startTime = System.currentTimeMillis();
            long uploaded_size=0;
            int nbytes;
            int lastprocent=0, procent=0;
            byte[] buf = new byte[8192];
            
            resultData.putInt("progress", 0);
            receiver.send(UPLOAD_STATUS_PROGRESS, resultData);
            while ((nbytes = in.read(buf)) > 0) {
	        	if (mCancelled == true)	break;
	            out.write(buf, 0, nbytes);
	            uploaded_size += nbytes;
	            // Progress is sent only when the whole percent changes. For a 1,000,000-byte file,
	            // the first 8,192-byte chunk gives 0 and is skipped, and the second gives 1 and is
	            // sent. An empty file never enters the loop, so only the initial 0 goes out.
	            procent = (int)((uploaded_size*100.0f)/file_size);
	            if (lastprocent != procent) {
	            	lastprocent = procent;
		            resultData.putInt("progress", procent);
		            receiver.send(UPLOAD_STATUS_PROGRESS, resultData);
	            }
            }
            long uploadTime = System.currentTimeMillis() - startTime;
            Log.d(TAG, uploaded_size + " bytes transferred to " + dest_path);
            in.close();
            out.flush();
            out.close();
            // On cancel the partly written remote file is removed; otherwise the size reported is
            // the local file's length.
            if (mCancelled) {
            	dest.delete();
            } else {
    			fileDetails = new SmbFileDetails(dest.getURL().toString(), dest.getName(),
    					dest.isFile(), (dest.isFile() ? file_size : 0), dest.lastModified());
            }
		} catch (Exception e) {
			
			Log.d(TAG, src + " - " + e.getMessage());
			e.printStackTrace();
    		// Rethrown after logging so that onHandleIntent turns it into UPLOAD_STATUS_ERROR.
    		throw e;
		}
		
		return fileDetails;
	}
}
