package com.quavevel.mhswatcher.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.adapters.SmbBrowserAbstractAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbUtils {
	/**
	 * NEWFILE, NEWFOLDER, COPY and DELETE are read as the first task parameter by SmbAddTask and
	 * SmbUpdateTask to pick the operation.
	 */
	public static final String NEWFILE = "NEWFILE";
	public static final String NEWFOLDER = "NEWFOLDER";
	public static final String RENAME = "RENAME";
	public static final String DELETE = "DELETE";
	public static final String DOWNLOAD = "DOWNLOAD";
	public static final String UPLOAD = "UPLOAD";
	public static final String COPY = "COPY";

	/**
	 * Set by the public constructor, so it holds the most recently built instance.
	 */
	private static SmbUtils singleInstance = null;
	private Context mContext = null;
	private String mUsername;
	private String mPassword;
	/**
	 * Built once from domain, login and password and passed to every SmbFile the tasks open.
	 */
	private NtlmPasswordAuthentication auth;

	private static final String ReservedChars = "|\\?*<\":>+[]/'";
	
	private SmbUtils() { }
	/**
	 * Strips the characters | ? * < " : > + / ' [ ] from a name; for example "a:b*c.txt" becomes
	 * "abc.txt". The matches check only skips the replace when there is nothing to remove.
	 */
	public String filter(String arg) {
		String str = arg;
		
        if (arg.matches(".*[|?*<\":>+/'\\[\\]].*")) {
        	str = arg.replaceAll("[|?*<\":>+/'\\[\\]]", "");
        }
        
        return str;
    }
	/**
	 * Stores the Context that the tasks use for toasts, preferences and resource strings, and
	 * registers this object as the shared instance.
	 */
	public SmbUtils(Context context, String login, String passwd, String domain) {
		mContext = context;
		mUsername = login;
		mPassword = passwd;
		auth = new NtlmPasswordAuthentication(domain, login, passwd);
        singleInstance = this;
	}
	
	/**
	 * Returns the last constructed instance; if there is none yet, it builds a guest one with an
	 * empty password and domain and no Context, and the constructor stores that one as the shared
	 * instance.
	 */
	public static SmbUtils instance() {
		SmbUtils instance = singleInstance;
		
        if(instance == null) {
        	instance = new SmbUtils(null, "guest", "", "");
        }

        return instance;
	}
	
	public NtlmPasswordAuthentication getAuth() {
		return auth;
	}
	
	public void createFile(SmbBrowserAbstractAdapter adapter, String path, String name) {
		String[] strings = { SmbUtils.NEWFILE, "smb://" + path + "/" + filter(name) };
		new SmbUtils.SmbAddTask(adapter).execute(strings);
	}
	public void createFolder(SmbBrowserAbstractAdapter adapter, String path, String name) {
        String[] strings = { SmbUtils.NEWFOLDER, "smb://" + path + "/" + filter(name) };
		new SmbAddTask(adapter).execute(strings);
	}
	public void delete(SmbBrowserAbstractAdapter adapter, String path, String name) {
        // Unlike the create methods, the name is used unfiltered so the URL addresses the existing
        // entry.
        String[] strings = { SmbUtils.DELETE, "smb://" + path + "/" + name };
		new SmbUpdateTask(adapter).execute(strings);
	}
	public void rename(SmbBrowserAbstractAdapter adapter, String path, String oldName, String newName) {
        // Only the new name is filtered; the old name must address the existing entry exactly as
        // given.
        String[] strings = { "smb://" + path + "/" + oldName, "smb://" + path + "/" + filter(newName) };
		new SmbRenameTask(adapter).execute(strings);
	}
	public void duplicate(SmbBrowserAbstractAdapter adapter, String path, String name) {
		// Splits name into a base and the extension returned by SimpleUtils.getExtension, so
		// SmbDuplicateTask can insert " - Copy" between them. The directory URL keeps its trailing
		// slash because the task joins the three parts directly.
		String ext = SimpleUtils.getExtension(name, true);
		name = name.substring(0, name.length() - ext.length());
		String[] strings = { "smb://" + path + "/", name, ext };
		new SmbDuplicateTask(adapter).execute(strings);
	}
	public void copy(SmbBrowserAbstractAdapter adapter, String path, String oldName, String newName) {
        // Copies within one directory; neither name is filtered.
        String[] strings = { SmbUtils.COPY, "smb://" + path + "/" + oldName, "smb://" + path + "/" + newName };
		new SmbAddTask(adapter).execute(strings);
	}
	
	public void download(Activity activity, String srcPath, SmbFileDetails file) {
        // The destination is the public Downloads directory under the same file name, so
        // FileOutputStream overwrites any local file of that name.
        String[] strings = { "smb://" + srcPath + "/" + file.getName(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file.getName() };
		new SmbDownloadTask(activity, file).execute(strings);
	}
	
	public void upload(SmbBrowserAbstractAdapter adapter, String srcPath, String desPath, String name) {
        String[] strings = { srcPath, "smb://" + desPath + "/" + filter(name) };
		new SmbUploadTask(adapter).execute(strings);
	}
	
	public void list(SmbBrowserAbstractAdapter adapter, String path) {
		String[] strings = { path } ;
		new SmbListFileTask(adapter).execute(strings);
	}
	
	public void search(SmbBrowserAbstractAdapter adapter, String path, String wildcard) {
		String[] strings = { path + "/" } ;
		// The search tests each name for the filtered wildcard as a plain substring, not as a
		// pattern.
		new SmbSearchTask(adapter, -1, filter(wildcard)).execute(strings);
	}
	
	/**
	 * Renames on the server and returns the entry's details before and after, so the adapter can
	 * replace the old row with the new one.
	 */
	public class SmbRenameTask extends AsyncTask<String, String, SmbFileDetails[]> {
		private final SmbBrowserAbstractAdapter mAdapter;
		private String mErrorMsg = "";
		
		public SmbRenameTask (SmbBrowserAbstractAdapter adapter) {
			mAdapter  = adapter;
		}
		
		@Override
		protected SmbFileDetails[] doInBackground(String... params) {
			SmbFileDetails[] fileDetails = new SmbFileDetails[2];
			try {
				SmbFile src = new SmbFile(params[0], auth);
				SmbFile des = new SmbFile(params[1], auth);
				
				if (src.exists()) {
	        		// The source's details are read before renameTo, because afterwards the old
	        		// URL no longer names an entry.
	        		fileDetails[0] = new SmbFileDetails(src.getURL().toString(), src.getName(), src.isFile(), src.isFile() ? src.length() : 0, src.lastModified());
					src.renameTo(des);
		        	fileDetails[1] = new SmbFileDetails(des.getURL().toString(), des.getName(), des.isFile(), des.isFile() ? des.length() : 0, des.lastModified());
				}
			} catch (Exception ex) {
				// Any failure is kept as a message; onPostExecute checks it to choose between a
				// toast and an adapter update.
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbRenameTask", "e", mErrorMsg);
				ex.printStackTrace();
			}
	
			return fileDetails;
		}
		
		@Override
		protected void onPostExecute(SmbFileDetails[] fileDetails){
			// onPostExecute runs on the UI thread, which is where the toast and the adapter
			// changes are made.
			if (!mErrorMsg.isEmpty()) {
				Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
			} else {
				mAdapter.delContent(fileDetails[0]);
				mAdapter.addContent(fileDetails[1]);
				mAdapter.refreshContent();
			}
		}		
	}
	/**
	 * Handles only the DELETE tag; any other tag leaves the result null.
	 */
	public class SmbUpdateTask extends AsyncTask<String, String, SmbFileDetails> {
		private final SmbBrowserAbstractAdapter mAdapter;
		private String mErrorMsg = "";
		
		public SmbUpdateTask (SmbBrowserAbstractAdapter adapter) {
			mAdapter  = adapter;
		}
		
		@Override
		protected SmbFileDetails doInBackground(String... params) {
			SmbFileDetails fileDetails = null;
			
			try {
				switch (params[0]) {
	        		case DELETE:
						SmbFile src = new SmbFile(params[1], auth);
						
						if (src.exists()) {
			        		// Details are captured before delete so the adapter can find and
			        		// remove the matching row.
			        		fileDetails = new SmbFileDetails(src.getURL().toString(), src.getName(), src.isFile(), src.isFile() ? src.length() : 0, src.lastModified());
							src.delete();
			        	}
	        			break;

	        	}
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbUpdateTask-" + params[0], "e", mErrorMsg);
				ex.printStackTrace();
			}
			
			return fileDetails;
		}
		
		@Override
		protected void onPostExecute(SmbFileDetails fileDetails){
			if (!mErrorMsg.isEmpty()) {
				Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
			} else {
				mAdapter.delContent(fileDetails);
			}
		}
	}
	/**
	 * Copies an SMB file to local storage while a progress dialog shows the bytes done; each Long
	 * progress value is the running byte count.
	 */
	public class SmbDownloadTask extends AsyncTask<String, Long, Boolean> {
		private ProgressDialog mProgressDlg;
		private boolean mCancelled;
		private SmbFileDetails mDownloadFile;
		private String mProgressMsg;
		private Activity mCurrentActivity;
		private String mErrorMsg = "";

		public SmbDownloadTask(Activity activity, SmbFileDetails file) {
			mCurrentActivity = activity;
			mDownloadFile = file;
			// The %d slot is filled with the running byte count, both when the dialog opens (0)
			// and in onProgressUpdate.
			mProgressMsg = "Downloading file - %d of " + mDownloadFile.getSizeText() + " finished";
		}
		
		@Override
		protected void onPreExecute()  {
			super.onPreExecute();

			mProgressDlg = new ProgressDialog(mCurrentActivity);
		    mProgressDlg.setTitle(String.format(mProgressMsg, 0));
		    // setCancelable(false) keeps the back key and outside touches from dismissing the
		    // dialog.
		    mProgressDlg.setCancelable(false);
		    mProgressDlg.setButton (DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which)
		                        {
		                        }});
		    mProgressDlg.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			int num;

			try {
				SmbFile src = new SmbFile(params[0], auth);
				
				if (src.exists()) {
					SmbFileInputStream in = new SmbFileInputStream(src);
					FileOutputStream out = new FileOutputStream(params[1]);
					
					byte buff[] = new byte[8192];
					long total = 0;
					
	        		long t = System.currentTimeMillis();
	        		
					// read returns -1 at the end of the stream, which ends the loop; the running
					// total is published after every chunk to update the dialog.
					while ((num = in.read(buff)) > 0) {
			        	out.write(buff, 0, num);
						total += num;
			        	publishProgress(total);
					}
					
					t = System.currentTimeMillis() - t;
					// The rate is kilobytes over whole seconds, and Math.max avoids dividing by
					// zero when the copy takes under a second. For example, 5,000,000 bytes in
					// 2,500 ms logs 2 seconds and 5000 / 2 = 2500 Kbytes/sec.
					NtgrLogger.ntgrLog("SmbDownloadTask", "d", total + " bytes transferred" + " to " + params[1] + "/" + src.getName() + " in " + (t / 1000) + " seconds at " + (total / 1000) / Math.max(1, (t / 1000)) +"Kbytes/sec");
					
					in.close();
					out.flush();
					out.close();
	        	}
				
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbDownloadTask", "e", params[0] + " - " + mErrorMsg);
				ex.printStackTrace();
			}
			
			// The result is true in every case; failures are reported only through mErrorMsg.
			return true;
		}

		@Override
		protected void onProgressUpdate(Long... values){
			// The percentage is bytes done over the expected size; for example, 4096 of 16384
			// bytes gives 25.
			mProgressDlg.setProgress((int)(values[0] * 100 / mDownloadFile.getSize()));
			mProgressDlg.setMessage(String.format(mProgressMsg, values[0]));
		}
		
		protected void onPostExecute(Boolean result){
		    super.onPostExecute(result);

		    // The dialog is dismissed before any error toast, so it closes on both success and
		    // failure.
		    if (mProgressDlg.isShowing()) {
		        mProgressDlg.dismiss();
		    }
		    if (!mErrorMsg.isEmpty()) {
		        Toast.makeText(mCurrentActivity, mErrorMsg, Toast.LENGTH_LONG).show();
		    }
		}
	}
	/**
	 * Uploads a local file to an SMB URL and then returns the file's details so the adapter can
	 * add a row.
	 */
	public class SmbUploadTask extends AsyncTask<String, String, SmbFileDetails> {
		private final SmbBrowserAbstractAdapter mAdapter;
		private String mErrorMsg = "";
		
		public SmbUploadTask (SmbBrowserAbstractAdapter adapter) {
			mAdapter  = adapter;
		}
		
		@Override
		protected SmbFileDetails doInBackground(String... params) {
			int num;
			SmbFileDetails fileDetails = null;
			
			try {
				FileInputStream input = new FileInputStream(params[0]);
				SmbFile src = new SmbFile(params[1], auth);
				SmbFileOutputStream output = new SmbFileOutputStream(src);
				
				byte buff[] = new byte[8192];
				int total = 0;
				
				while ((num = input.read(buff)) > 0) {
					output.write(buff, 0, num);
					total += num;
				}
				
				NtgrLogger.ntgrLog("SmbUploadTask", "d", total + " bytes transferred" + " to " + params[1]);
				
				input.close();
				output.flush();
				output.close();
				
        		// Details are read after the stream is closed, so the length reflects the written
        		// file.
        		fileDetails = new SmbFileDetails(src.getURL().toString(), src.getName(), src.isFile(), src.isFile() ? src.length() : 0, src.lastModified());
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbUploadTask", "e", params[0] + " - " + mErrorMsg);
				ex.printStackTrace();
			}
			
			return fileDetails;
		}
		
		@Override
		protected void onPostExecute(SmbFileDetails fileDetails){
			if (!mErrorMsg.isEmpty()) {
				Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
			} else {
				mAdapter.addContent(fileDetails);
				mAdapter.refreshContent();
			}
		}
	}
	/**
	 * Copies a file to a free name in the same directory, using the base name and extension that
	 * duplicate() split apart.
	 */
	public class SmbDuplicateTask extends AsyncTask<String, String, SmbFileDetails> {
		private final SmbBrowserAbstractAdapter mAdapter;
		private String mErrorMsg = "";
		
		public SmbDuplicateTask (SmbBrowserAbstractAdapter adapter) {
			mAdapter  = adapter;
		}
		
		@Override
		protected SmbFileDetails doInBackground(String... params) {
			SmbFileDetails fileDetails = null;
			
			try {
				int i = 2;
				String newName = params[1] + " - Copy";
				String srcUrl = params[0] + params[1] + params[2];
				SmbFile src = new SmbFile(srcUrl, auth);
				// The first candidate is base + " - Copy" + extension; for example, base "report"
				// with extension ".pdf" gives "report - Copy.pdf".
				String desUrl = params[0] + newName + params[2];
				SmbFile des = new SmbFile(desUrl, auth);
				
				if (src.exists()) {
					// Each taken candidate moves on to the next number, starting at 2: "report -
					// Copy (2).pdf", then "(3)", until no entry of that name exists.
					while (des.exists()) {
						String np = String.format("%s%s (%d)%s", params[0], newName, i++, params[2]);
						des = new SmbFile(np, auth);
					}
					
					src.copyTo(des);

					fileDetails = new SmbFileDetails(des.getURL().toString(), des.getName(), des.isFile(), des.isFile() ? des.length() : 0, des.lastModified());
				}
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbDuplicateTask", "e", mErrorMsg);
				ex.printStackTrace();
			}
	
			return fileDetails;
		}
		
		@Override
		protected void onPostExecute(SmbFileDetails fileDetails){
			if (!mErrorMsg.isEmpty()) {
				Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
			} else {
				mAdapter.addContent(fileDetails);
				mAdapter.refreshContent();
			}
		}
	}
	/**
	 * Creates a file or folder, or copies a file, depending on the tag in params[0]; the result is
	 * the new entry's details for the adapter.
	 */
	public class SmbAddTask extends AsyncTask<String, String, SmbFileDetails> {
		private final SmbBrowserAbstractAdapter mAdapter;
		private String mErrorMsg = "";
		
		public SmbAddTask (SmbBrowserAbstractAdapter adapter) {
			mAdapter  = adapter;
		}
		
		@Override
		protected SmbFileDetails doInBackground(String... params) {
			SmbFile src;
			SmbFile des;
			SmbFileDetails fileDetails = null;
			
			try {
				int flag;
				
				// The tag is mapped to a number first; an unknown tag gets -1, which matches no
				// case below, so nothing is done and the result stays null.
				switch (params[0]) {
                	case (NEWFILE):
                		flag = 0;
                		break;
                	case (NEWFOLDER):
                		flag = 1;
                		break;
                	case (COPY):
                		flag = 2;
                		break;
                	default:
                		flag = -1;
                		break;
                }
				
                switch (flag) {
	        		case 0:
						src = new SmbFile(params[1], auth);
						
						if (!src.exists()) {
							// createNewFile makes an empty file only after exists() has confirmed
							// that the name is free.
							src.createNewFile();
				        	fileDetails = new SmbFileDetails(src.getURL().toString(), src.getName(), src.isFile(), src.isFile() ? src.length() : 0, src.lastModified());
						} else {
							// As for a folder: the message reaches mErrorMsg through the catch, so
							// onPostExecute shows it as a toast instead of adding a row.
							NtgrLogger.ntgrLog("SmbAddTask", "d", params[1] + " already exists at the specified location");
							throw new RuntimeException(mContext.getResources().getString(R.string.mymedia_err_file_exists));
						}
	        			break;
	        			
	        		case 1:
	        			src = new SmbFile(params[1], auth);
	        			
						if (!src.exists()) {
							src.mkdir();
				        	fileDetails = new SmbFileDetails(src.getURL().toString(), src.getName(), src.isFile(), src.isFile() ? src.length() : 0, src.lastModified());
						} else {
							throw new RuntimeException(mContext.getResources().getString(R.string.mymedia_err_folder_exits));
						}
	        			
	        			break;
	        			
	        		case 2:
	        			src = new SmbFile(params[1], auth);
						des = new SmbFile(params[2], auth);
						
						if (src.exists()) {
							// copyTo is attempted only when the source exists, and the destination
							// name is not probed first as it is in SmbDuplicateTask.
							src.copyTo(des);
							
				        	fileDetails = new SmbFileDetails(des.getURL().toString(), des.getName(), des.isFile(), des.isFile() ? des.length() : 0, des.lastModified());
			        	}
	        			
	        			break;
	        	}
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbAddTask", "e", mErrorMsg);
				ex.printStackTrace();
			}
			
			return fileDetails;
		}
		
		@Override
		protected void onPostExecute(SmbFileDetails fileDetails){
			if (!mErrorMsg.isEmpty()) {
				Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
			} else {
				mAdapter.addContent(fileDetails);
				mAdapter.refreshContent();
			}
		}
	}
	/**
	 * Searches a share recursively for names containing the wildcard, publishing each hit as it is
	 * found and returning all hits sorted by the saved sort order.
	 */
	private class SmbSearchTask extends AsyncTask<String, SmbFileDetails, ArrayList<SmbFileDetails>> {
		private final SmbBrowserAbstractAdapter mAdapter;
		private int mMaxDepth;
		private String mWildcard;
		private ArrayList<SmbFileDetails> fileList = new ArrayList<SmbFileDetails>();
		private String mErrorMsg = "";
		private int sortBy;
		
		SmbSearchTask(SmbBrowserAbstractAdapter adapter, int depth, String wildcard) {
			mAdapter = adapter;
			mMaxDepth = depth;
			mWildcard = wildcard;
			// The sort order is read from the default shared preferences when the task is
			// constructed, falling back to alphabetical.
			sortBy = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(mContext.getString(R.string.mymedia_sort), SortUtils.SORT_ALPHA);
		}
		
	    /**
	     * Hidden entries are neither matched nor entered. Each recursive call has its own try, so
	     * a failure in one subdirectory records its message in mErrorMsg and the walk goes on with
	     * that directory's siblings.
	     */
	    void traverse (SmbFile dir, int depth) throws Exception {
	        try {
                int pos;
                String plain;
	        	SmbFile[] children = dir.listFiles();
	    	    for (SmbFile child : children) {
	    	    	if (child.isHidden())
	    	    		continue;
	    	    	
	    	    	plain = child.getName();
	    	    	// Matching is a case-sensitive substring test: the wildcard "log" matches
	    	    	// "catalog.txt" but not "Log.txt".
	    	    	pos = plain.indexOf(mWildcard);
	    	    	if (pos != -1) {
		        		SmbFileDetails fileDetails = new SmbFileDetails(child.getURL().toString(), child.getName(), child.isFile(), child.isFile() ? child.length() : 0, child.lastModified());
		        	    
		        	    fileList.add(fileDetails);
		        	    // Each hit goes to onProgressUpdate, which adds it to the adapter on the
		        	    // UI thread before the full sorted list arrives.
		        	    publishProgress(fileDetails);
	    	    	}
	    	    	
	        	    if (child.isDirectory()) {
	        	    	traverse (child, -1);
	        	    }
	    	    }
	        } catch (Exception e) {
				mErrorMsg = e.getMessage().toString();
				NtgrLogger.ntgrLog("SmbSearchTask", "e", mErrorMsg);
	        }
	    }

		@Override
		protected ArrayList<SmbFileDetails> doInBackground(String... params) {
			try {
				SmbFile file = new SmbFile("smb://" + params[0], auth);

				traverse(file, mMaxDepth);
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbSearchTask", "e", mErrorMsg);
				ex.printStackTrace();
			}
			

			// Sorting happens even after an error, so whatever was found is still returned.
			SortUtils.sortList (fileList, sortBy);	        	    
			
			return fileList;
		}
		
		@Override
		protected void onProgressUpdate(SmbFileDetails... file) {
			mAdapter.addContent(file[0]);
		}
		
		@Override
		protected void onPostExecute(ArrayList<SmbFileDetails> result) {
			if (!mErrorMsg.isEmpty()) {
				Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
			}

			// The sorted list replaces the rows that were added one by one, and it is passed on
			// even when an error toast was shown.
			mAdapter.updateFileList(result);
		}
	}
	/**
	 * Lists the non-hidden entries of one directory, streaming each to the adapter and then
	 * handing over the sorted list.
	 */
	public class SmbListFileTask extends AsyncTask<String, SmbFileDetails, ArrayList<SmbFileDetails>> {
		private final SmbBrowserAbstractAdapter mAdapter;
		private String mErrorMsg = "";
		private int sortBy;
		
		public SmbListFileTask (SmbBrowserAbstractAdapter adapter) {
			mAdapter  = adapter;
			sortBy = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(mContext.getString(R.string.mymedia_sort), SortUtils.SORT_ALPHA);
		}
		
		@Override
		protected ArrayList<SmbFileDetails> doInBackground(String... params) {
			ArrayList<SmbFileDetails> fileList = new ArrayList<SmbFileDetails>();
			
			try {
				SmbFile file = new SmbFile("smb://" + params[0], auth);
				SmbFile[] files = file.listFiles();
		        
				for (SmbFile child : files) {
					if (child.isHidden())
						continue;
					
	        		SmbFileDetails fileDetails = new SmbFileDetails(child.getURL().toString(), child.getName(), child.isFile(), child.isFile() ? child.length() : 0, child.lastModified());
	        	    
	        	    fileList.add(fileDetails);
	        	    publishProgress(fileDetails);
		    	}
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage().toString();
				NtgrLogger.ntgrLog("SmbListFileTask", "e", mErrorMsg);
				ex.printStackTrace();
			}

			// Sorted off the UI thread; after a failure the list holds the entries gathered before
			// the exception.
			SortUtils.sortList (fileList, sortBy);	        	    
			
			return fileList;
		}
		
		@Override
		protected void onProgressUpdate(SmbFileDetails... file) {
			mAdapter.addContent(file[0]);
		}
		
		@Override
		protected void onPostExecute(ArrayList<SmbFileDetails> result) {
			if (!mErrorMsg.isEmpty()) {
				Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
			}
			
			mAdapter.updateFileList(result);
		}
	}
}
