/*
 * Downloads a list of SMB files one after another into the public Downloads directory and sends
 * status codes, a cumulative progress string and a percent to the caller's ResultReceiver.
 * onHandleIntent reads the entries, the total byte size of all files and a format string, then
 * reports RUNNING with the file count. For each entry it sends FILESTART with the entry's 1-based
 * number, checks the target path and calls downloadData. Progress state lives in instance fields
 * that both methods share, so byte counts add up across files. Errors are reported per file, and
 * FINISHED is always sent at the end.
 */
package com.quavevel.mhswatcher.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.utils.SimpleUtils;
import com.quavevel.mhswatcher.utils.SmbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class MyMediaDownloadService extends IntentService {
	private static final String TAG = "MyMediaDownloadService";
	public static final int DOWNLOAD_STATUS_RUNNING = 0;
	public static final int DOWNLOAD_STATUS_PROGRESS = 1;
	public static final int DOWNLOAD_STATUS_FINISHED = 2;
	public static final int DOWNLOAD_STATUS_FILESTART = 3;
	public static final int DOWNLOAD_STATUS_ERROR = 4;
	
	/**
	 * Checked only inside downloadData's read loop, so after a cancel each remaining entry still
	 * sends FILESTART and has its destination opened and then deleted.
	 */
	public volatile static boolean mCancelled = false;
	/**
	 * Counts bytes written across all entries and is compared against mTotalSize from the intent,
	 * not against each file's own length.
	 */
	private long mDownloaded = 0;
	private long mTotalSize = 0;
	private String mTotalSizeText = "";
	private String mProgressStringFormat = "%1$s of %2$s";
	
	public MyMediaDownloadService() {
		super(MyMediaDownloadService.class.getName());
		mCancelled = false;
		mDownloaded = 0;
		mTotalSize = 0;
		mTotalSizeText = "";
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Download service Started!");
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		ArrayList<SmbFileDetails> sources = intent.getParcelableArrayListExtra("src");
		mProgressStringFormat = intent.getStringExtra("progress_format");
		mTotalSize = intent.getLongExtra("size", 0);
		mTotalSizeText = SimpleUtils.formatCalculatedSize(mTotalSize);
		String destination = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		
		Bundle resultData = new Bundle();
		resultData.putInt("total", sources.size());
	    receiver.send(DOWNLOAD_STATUS_RUNNING, resultData);
	  
	    int file_no = 0;
	    for (file_no = 0; file_no < sources.size(); file_no++) {
	    	SmbFileDetails entry = sources.get(file_no);
	    	String src = "smb://" +entry.getPath()+entry.getName();
	    	String desfile = destination + "/" + entry.getName();
	    	resultData.putInt("fileno", file_no+1);
	    	receiver.send(DOWNLOAD_STATUS_FILESTART, resultData);
	    	if (TextUtils.isEmpty(src) || TextUtils.isEmpty(desfile)) {
	    		continue;
	    	}
	    	
	    	try {
	    		// The canonical-path check rejects names that resolve outside Downloads, such as
	    		// "../x", and reports them as an error for that entry.
	    		if (!isInsideDirectory(new File(destination), new File(desfile))) {
	    			throw new IOException("Invalid file name: " + entry.getName());
	    		}
	    		downloadData(src, desfile, receiver);
	    	} catch (Exception e) {
	    		resultData.putString(Intent.EXTRA_TEXT, e.toString());
	    		receiver.send(DOWNLOAD_STATUS_ERROR, resultData);
	    	} // try
	    } // for(...)
	    resultData = Bundle.EMPTY;
	    receiver.send(DOWNLOAD_STATUS_FINISHED, resultData);
	    Log.d(TAG, "Service Stopping!");
	}
	
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as "Download2" from matching the prefix
		// "Download". The base directory itself also fails, because its path lacks the trailing
		// separator.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	private void downloadData(String url, String dest_path, ResultReceiver receiver) {
		SmbFileInputStream in;
	    FileOutputStream out;
		Bundle resultData = new Bundle();
		
		try {
			SmbFile src = new SmbFile(url, SmbUtils.instance().getAuth());
	        in = new SmbFileInputStream(src);
	        if (src.exists()) {
	            Log.d(TAG, src.toString());
	            long total_bytes = 			src.length();
	            out = new FileOutputStream(dest_path);
	            byte[] buf = new byte[8192];
	            int	nbytes;
	            long startTime = System.currentTimeMillis();
	            while ((nbytes = in.read(buf)) > 0) {
		        	if (mCancelled == true)	break;
		            out.write(buf, 0, nbytes);
		            mDownloaded += nbytes;
		            // Example: with mTotalSize 2,097,152 and 524,288 bytes written so far, the
		            // ratio 0.25 gives a percent of 25. A message is sent for every chunk of up to
		            // 8 KB.
		            int progress = (int)(((float)mDownloaded/(float)mTotalSize)*100);
		            resultData.putString("progress", String.format(mProgressStringFormat, SimpleUtils.formatCalculatedSize(mDownloaded), mTotalSizeText));
		            resultData.putInt("percent", progress);
		            receiver.send(DOWNLOAD_STATUS_PROGRESS, resultData);
	            }
	            long downloadTime = System.currentTimeMillis() - startTime;
	            // The Math.max guard avoids dividing by zero for transfers under one second; the
	            // rate uses the overall size, not this file's size.
	            Log.d(TAG, mTotalSize + " bytes transferred to " + dest_path +"/"+src.getName()+ " in " + (downloadTime / 1000) +	" seconds at " +	(mTotalSize / 1000 /	Math.max(1, (downloadTime / 1000))) + "Kbytes/sec");
	            in.close();
	            out.flush();
	            out.close();            
	            // A cancelled transfer leaves a partial file, so it is deleted after the streams
	            // are closed.
	            if (mCancelled) {
	            	File file = new File(dest_path);
	            	file.delete();
	            }
	        }
		} catch(Exception e) {
			// Failures here are reported directly and not rethrown, so onHandleIntent moves on to
			// the next entry.
			resultData.putString(Intent.EXTRA_TEXT, e.toString());
			receiver.send(DOWNLOAD_STATUS_ERROR, resultData);
		}
		
	}
}
