/*
 * Copies or moves a list of SMB entries into one SMB directory on the IntentService worker thread
 * and reports each step to the caller's ResultReceiver. The intent supplies the receiver, the
 * entry list, the operation type and the destination. RUNNING is sent first, then an ADD, DELETE
 * or ERROR code for each entry, and FINISHED last, even after a cancel or errors.
 */
package com.quavevel.mhswatcher.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.utils.SmbUtils;

import java.util.ArrayList;

import jcifs.smb.SmbFile;

public class MyMediaCopyMoveService extends IntentService {
	private static final String TAG = "MyMediaCopyMoveService";
	public static final int COPY_MOVE_STATUS_RUNNING = 30;
	public static final int COPY_MOVE_STATUS_ADD_PROGRESS = 31;
	public static final int COPY_MOVE_STATUS_DELETE_PROGRESS = 32;
	public static final int COPY_MOVE_STATUS_FINISHED = 33;
	public static final int COPY_MOVE_STATUS_ERROR = 34;
	
	/**
	 * Polled only between entries, so a copy or rename that has already started runs to
	 * completion; the constructor resets it whenever a new service instance is created.
	 */
	public static volatile boolean mCancelled = false;
	
	public MyMediaCopyMoveService() {
		super(MyMediaDownloadService.class.getName());
		mCancelled = false;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Copy/Move Service Started!");
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		ArrayList<SmbFileDetails> sources = intent.getParcelableArrayListExtra("src");
		String copy_move_type = intent.getStringExtra("op_type");
		String destination = intent.getStringExtra("desDirectory");
		Bundle resultData = new Bundle();
		receiver.send(COPY_MOVE_STATUS_RUNNING, Bundle.EMPTY);
    	for(SmbFileDetails entry : sources) {
    		if (mCancelled) break;
    		try {
    			Log.d(TAG, entry.toString());
    			SmbFile src = new SmbFile("smb://" + entry.getPath()+entry.getName(), SmbUtils.instance().getAuth());
    			SmbFile desfile = new SmbFile("smb://" + destination+"/"+entry.getName(), SmbUtils.instance().getAuth());
                if (src.exists()) {
                    // Any op_type other than "copy" is treated as a move.
                    if (copy_move_type.equals("copy")) {
                        // Copy
                	    src.copyTo(desfile);
                    } else {
                        // An existing destination is deleted and reported with DELETE_PROGRESS
                        // before the rename.
                        if (desfile.exists()) {
                        	desfile.delete();
                			SmbFileDetails fileDetails = new SmbFileDetails(desfile.getURL().toString(), desfile.getName(),
                					desfile.isFile(), (desfile.isFile() ? desfile.length() : 0), desfile.lastModified());
                			resultData.putParcelable("fileDetails", fileDetails);
                			receiver.send(COPY_MOVE_STATUS_DELETE_PROGRESS, resultData);
                        }
                        // Move 
                	    src.renameTo(desfile);
                    }
                    SmbFileDetails fileDetails = new SmbFileDetails(desfile.getURL().toString(), desfile.getName(),
        					desfile.isFile(), (desfile.isFile() ? desfile.length() : 0), desfile.lastModified());
        			resultData.putParcelable("fileDetails", fileDetails);
        			receiver.send(COPY_MOVE_STATUS_ADD_PROGRESS, resultData);
        		       
                }
    		} catch(Exception e) {
				// A failure affects only the current entry: its error text is sent and the loop
				// goes on with the next entry.
				Log.e(TAG, e.toString());
				resultData.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(COPY_MOVE_STATUS_ERROR, resultData);
	  		}
	    }
    	receiver.send(COPY_MOVE_STATUS_FINISHED, Bundle.EMPTY);
    	Log.d(TAG, "Copy/Move Service Stopping!");
	}
	
}
