/*
 * Base screen for browsing an SMB share. Subclasses supply the layout and the list or grid view,
 * and this class wires that AbsListView for folder navigation and for a modal multi-select bar
 * whose actions copy, cut, download, rename or delete the checked entries. Uploads, downloads and
 * copy/move run in services started with a MyMediaOpsResultReceiver, and their status codes come
 * back to onReceiveResult, which drives one ProgressDialog and updates the adapter. The current
 * path, the root path and the paste selection are static, so every instance shares them. A RUNNING
 * status must arrive before the progress, finish and error codes that use the dialog it creates.
 */
package com.quavevel.mhswatcher.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.adapters.SmbBrowserAbstractAdapter;
import com.quavevel.mhswatcher.dialogs.MyMediaDeleteFileDialog;
import com.quavevel.mhswatcher.dialogs.MyMediaRenameDialog;
import com.quavevel.mhswatcher.services.MyMediaCopyMoveService;
import com.quavevel.mhswatcher.services.MyMediaDownloadService;
import com.quavevel.mhswatcher.services.MyMediaOpsResultReceiver;
import com.quavevel.mhswatcher.services.MyMediaUploadService;
import com.quavevel.mhswatcher.utils.SimpleUtils;
import com.quavevel.mhswatcher.utils.SmbUtils;
import com.quavevel.mhswatcher.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public abstract class MyMediaAbstractBrowserActivity extends AppCompatActivity
                                                  implements MyMediaOpsResultReceiver.Receiver {

    private final static String TAG = "AbstractBrowserActivity";

    /**
     * View modes read from the "view_mode" preference into mMode; LIST_VIEW is the default when
     * the preference is absent.
     */
    protected static final int LIST_VIEW = 0;
    protected static final int GRID_VIEW = 1;

    /**
     * Request codes matched in onActivityResult, which acts only on RESULT_UPLOAD_FILE; the other
     * two fall to its default branch here.
     */
    protected static final int RESULT_SEARCH_FILES   = 0;
    protected static final int RESULT_UPLOAD_FILE    = 1;
    protected static final int RESULT_STREAMING_FILE = 2;

    /**
     * Request code that ties the storage permission request to its branch in
     * onRequestPermissionsResult.
     */
    protected static final int REQUEST_EXTERNAL_STORAGE = 0;

    /**
     * States of mPaste: the selection bar sets copy or cut, and exitPasteMode sets it back to
     * PASTE_NONE when a copy/move finishes or fails.
     */
    protected static final int PASTE_NONE = 0;
    protected static final int PASTE_COPY = 1;
    protected static final int PASTE_CUT  = 2;

    /**
     * Result code handled together with download errors in onReceiveResult.
     */
    private static final int MSG_SMB_AUTHENTICATION_ERROR = 13;

    /**
     * These are static, so the pending paste and the browse position belong to the class rather
     * than to one activity instance, and every subclass screen reads and writes the same values.
     */
    protected static int mPaste = PASTE_NONE;
    protected static String mCurrentPath;
    protected static String mRootPath;
    /**
     * Entries captured by copy or cut; set back to null whenever the paste ends.
     */
    protected static SmbFileDetails[] mPasteArray;

    /**
     * Anchor view for the permission snackbars; this class reads it but never assigns it.
     */
    protected View mLayout;

    private SmbUtils mSmbUtils = null;
    /**
     * One dialog is shared by all operations: each RUNNING status replaces it, and the later
     * status codes act on whichever dialog was created last.
     */
    private ProgressDialog mProgressDlg;

    protected SmbBrowserAbstractAdapter mAdapter;

    /**
     * Totals for the pending download, fixed in download() before the service starts and read as
     * its status codes arrive: the file count picks the title format and the size text fills the
     * progress message.
     */
    private int mTotalDownloadFiles    = 0;
    private String mDownloadedSizeText = "";
    private long mDownloadedSize       = 0;

    protected ViewStub stubList;
    protected ViewStub stubGrid;

    /**
     * Password from the launching intent; stays empty when the intent has no extras.
     */
    protected String mSmbPassword = "";
    /**
     * Replaced by each new upload or download so that results route back to onReceiveResult.
     */
    protected MyMediaOpsResultReceiver mReceiver;

    /**
     * Selection counts and menu references live in this one listener for the life of the activity;
     * onDestroyActionMode resets the counts.
     */
    protected final MyMultiChoiceListener mMultiChoiceListener = new MyMultiChoiceListener();
    protected AbsListView mListView                            = null;
    protected int mMode                                        = LIST_VIEW; //List or Grid
    /**
     * Non-null only while the selection bar is open; see isActionMode.
     */
    protected ActionMode mActionMode                           = null;


    protected abstract void changeView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views created from then on.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Both values are read only when the intent carries extras; a missing key gives null from
        // getString.
        if( getIntent().getExtras() != null ) {
            mSmbPassword = getIntent().getExtras().getString("password");
            mRootPath = getIntent().getExtras().getString("path");
        }

        mMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("view_mode", LIST_VIEW);
        // The helper is built with the password taken from the intent just above.
        mSmbUtils = new SmbUtils(getApplicationContext(),"admin",mSmbPassword,"WORKGROUP");

        SimpleUtils.rotateScreen(this);
    }

    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_mymedia_title, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // The inflated title layout replaces the default title and is centred by the layout
        // params, while the up button stays shown.
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setHomeButtonEnabled(true);
    }

    /**
     * resId names the AbsListView in the subclass layout, list or grid, so this must run after
     * that layout is set for findViewById to find it.
     */
    protected void initAdapter(int resId) {
        mListView = (AbsListView) findViewById(resId);
        mListView.setEmptyView(findViewById(android.R.id.empty));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter is read back from the view, and a tap acts only on folders; other
                // entries are ignored.
                SmbBrowserAbstractAdapter adapter = (SmbBrowserAbstractAdapter) mListView.getAdapter();
                SmbFileDetails file  = adapter.getItem(position);

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if( file.isDirectory() ) {
                    navigateSubfolder(file);
                }
            }
        });

        /* Multi click */
        mListView.setLongClickable(true);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Modal choice is switched on only by a long press, which keeps normal taps for
                // navigation; onDestroyActionMode turns it back to CHOICE_MODE_NONE.
                mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                // Checking -1 first passes through the modal choice path before the real row is
                // checked; onItemCheckedStateChanged and generateSmbFilesArray both skip negative
                // positions, so that entry never counts as a file.
                mListView.setItemChecked(-1, true);
                mListView.setItemChecked(position, true);
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });
        mListView.setMultiChoiceModeListener(mMultiChoiceListener);
    }

    /**
     * The new path joins the entry's path directly with its name, and no separator is added here:
     * path "srv/media/" and name "photos" give "srv/media/photos". Scrolling to row 0 starts the
     * new folder from the top.
     */
    protected void navigateSubfolder( SmbFileDetails file ) {
        mCurrentPath = file.getPath() + file.getName();
        mAdapter.navigateTo(mCurrentPath);
        mListView.setSelection(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_UPLOAD_FILE:
                 // Only a successful pick is acted on; any other result code for this request is
                 // ignored.
                 if (resultCode == Activity.RESULT_OK) {
                     Uri uri = data.getData();
                     String path = UriUtils.getPath(getBaseContext(), uri);
                     startUploadService(path,"smb://"+mCurrentPath+"/"+new File(path).getName());
                }
                break;

            default:
                break;
        }
    }

    protected void requestPermission() {

        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the request has been denied previously.
            Snackbar.make(mLayout, R.string.mymedia_permission_external_storage_rationale,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.mymedia_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Request the permission again.
                            ActivityCompat.requestPermissions(MyMediaAbstractBrowserActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_EXTERNAL_STORAGE);
                        }
                    })
                    .show();

        } else {

            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // Received permission result for external storage permission.
                // Check if the only required permission has been granted
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // External storage permission has been granted.
                    Snackbar.make(mLayout, R.string.mymedia_permision_available_external_storage,
                            Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(mLayout, R.string.mymedia_permissions_not_granted,
                            Snackbar.LENGTH_SHORT)
                            .show();
                }
                break;

            default:
                // Request codes this class did not issue are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSmbUtils = null;
    }

    /**
     * Start MyMediaUploadService for upload file in background
     */
    private void startUploadService(String src, String des) {

        // The Handler binds to the calling thread, the UI thread here, so onReceiveResult runs
        // where it may touch the dialog and the adapter.
        mReceiver = new MyMediaOpsResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, MyMediaUploadService.class);
        intent.putExtra("src", src);
        intent.putExtra("des", des);
        // Credentials come from the SmbUtils singleton, not from mSmbUtils.
        intent.putExtra("auth", SmbUtils.instance().getAuth());
        intent.putExtra("receiver", mReceiver);
        startService(intent);
    }

    /**
     * Without write permission the request is started and this download is dropped; the user must
     * choose Download again after granting.
     */
    private void download(SmbFileDetails[] files) {

        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermission();
            return;
        }

        final LinkedList<SmbFileDetails> arrayDownload = new LinkedList<SmbFileDetails>();
        LinkedList<SmbFileDetails> arrayReplace  = new LinkedList<SmbFileDetails>();
        // Each file is saved under the public Downloads folder by its name alone, so only that
        // folder decides whether a name clashes.
        String desDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // mDownloadedSize sums only the files that will be fetched: new ones now, and replaced
        // ones as each Replace is tapped.
        mDownloadedSize = 0;
        for( final SmbFileDetails file : files ) {
            String desFileName = desDirectory+"/"+file.getName();
            File desFile = new File(desFileName);
            if( desFile.exists() ) {
                arrayReplace.add(file);
            } else {
                mDownloadedSize += file.getSize();
                arrayDownload.add(file);
            }
        }

        // Example: of three files, if none exist locally the service starts at once with all
        // three; if one exists, two are queued and the start waits for that file's dialog.
        if( arrayReplace.size() == 0 ) {
            mTotalDownloadFiles = arrayDownload.size();
            mDownloadedSizeText = SimpleUtils.formatCalculatedSize(mDownloadedSize);
            startDownloadService(arrayDownload);
        } else {
            // The clone counts unanswered dialogs: each answer removes one entry, and the answer
            // that empties it starts the service. Only its size matters, since remove() takes the
            // head whichever file was answered.
            final LinkedList<SmbFileDetails> arrayBackup = (LinkedList<SmbFileDetails>)arrayReplace.clone();
            // show() does not block, so all the overwrite dialogs open at once and can be answered
            // in any order.
            do {
                // Each pass takes one clashing file for its own dialog; this branch runs only when
                // there is at least one, so the do-while body always has a file.
                final SmbFileDetails file = arrayReplace.remove();
                // Cancel, and Back or a tap outside through the cancel listener, keep the existing
                // file.
                final DialogInterface.OnClickListener keep = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        arrayBackup.remove();
                        if( arrayBackup.size() == 0 ) {
                            mTotalDownloadFiles = arrayDownload.size();
                            mDownloadedSizeText = SimpleUtils.formatCalculatedSize(mDownloadedSize);
                            startDownloadService(arrayDownload);
                        }
                    }
                };

                new AlertDialog.Builder(this).
                        setTitle(String.format(getResources().getString(R.string.mymedia_overwrite),file.getName()))
                        .setPositiveButton(R.string.mymedia_replace, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Replace adds the file and its size before the countdown check,
                                // so the last answer sees the full batch and total.
                                mDownloadedSize += file.getSize();
                                arrayDownload.add(file);
                                dialog.dismiss();
                                arrayBackup.remove();

                                if( arrayBackup.size() == 0 ) {
                                    mTotalDownloadFiles = arrayDownload.size();
                                    mDownloadedSizeText = SimpleUtils.formatCalculatedSize(mDownloadedSize);
                                    startDownloadService(arrayDownload);
                                }
                            }
                        }).setNegativeButton(R.string.mymedia_cancel, keep).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        keep.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }).show();
            } while( arrayReplace.size() != 0 );
        }
    }

    private void startDownloadService(LinkedList<SmbFileDetails> arrayDownload) {

        mReceiver = new MyMediaOpsResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, MyMediaDownloadService.class);
        // The LinkedList is copied into an ArrayList for the parcelable extra, and the total size
        // and progress format go with it.
        intent.putParcelableArrayListExtra("src", new ArrayList<SmbFileDetails>(arrayDownload));
        intent.putExtra("size",mDownloadedSize);
        intent.putExtra("progress_format", getResources().getString(R.string.mymedia_progress));
        intent.putExtra("receiver", mReceiver);
        startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // Java rejects duplicate case labels, so the status codes of the three services and
        // MSG_SMB_AUTHENTICATION_ERROR are distinct values.
        switch( resultCode ) {

            /** Downloads **/
            case MyMediaDownloadService.DOWNLOAD_STATUS_RUNNING:
                mProgressDlg = new ProgressDialog(this);

                // A single file gets the plain title; a batch formats file 1 and the total into
                // the second title.
                if( mTotalDownloadFiles == 1 ) {
                    mProgressDlg.setTitle(String.format(getResources().getString(R.string.mymedia_download_title)));
                } else {
                    mProgressDlg.setTitle(String.format(getResources().getString(R.string.mymedia_download_title_2),1,mTotalDownloadFiles));
                }

                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                // The message starts with "0" downloaded against the total size text set in
                // download().
                mProgressDlg.setMessage(String.format(getResources().getString(R.string.mymedia_progress),"0",mDownloadedSizeText));
                mProgressDlg.setMax(100);
                mProgressDlg.setCancelable(false);
                // Clearing both formats hides the numbers under the bar, so only the message shows
                // sizes.
                mProgressDlg.setProgressNumberFormat(null);
                mProgressDlg.setProgressPercentFormat(null);
                // Cancel only sets the static flag on the service class; setCancelable(false)
                // keeps Back and outside taps from closing the dialog.
                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyMediaDownloadService.mCancelled = true;
                    }
                });
                mProgressDlg.show();
                break;

            // Every case below but the copy/move add and delete progress uses mProgressDlg, so the
            // matching RUNNING code must have arrived first.
            case MyMediaDownloadService.DOWNLOAD_STATUS_PROGRESS:
                // The service sends the formatted progress text and a percent that fits the range
                // set by setMax(100).
                mProgressDlg.setMessage(resultData.getString("progress"));
                mProgressDlg.setProgress(resultData.getInt("percent"));
                break;

            case MyMediaDownloadService.DOWNLOAD_STATUS_FINISHED:
                mProgressDlg.setProgress(100);
                mProgressDlg.setTitle("Done");
                // getButton relabels the button already shown, and setButton swaps its listener,
                // so that same button now just closes the dialog.
                mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setText("OK");
                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDlg.dismiss();
                    }
                });
                break;

            case MyMediaDownloadService.DOWNLOAD_STATUS_FILESTART:
                // A file start moves the title on to the next file number. It is only relevant for
                // batches of more than one file.
                if( mTotalDownloadFiles > 1 ) {
                    mProgressDlg.setTitle(String.format(getResources().getString(R.string.mymedia_download_title_2),
                            resultData.getInt("fileno"), mTotalDownloadFiles));
                }
                break;

            /** Uploads **/
            case MyMediaUploadService.UPLOAD_STATUS_RUNNING:
                mProgressDlg = new ProgressDialog(this);
                // Uploads show no size text; the title stays on the preparing text until FINISHED.
                mProgressDlg.setTitle(String.format(getResources().getString(R.string.mymedia_upload_preparing)));

                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDlg.setMax(100);
                mProgressDlg.setCancelable(false);
                mProgressDlg.setProgressNumberFormat(null);
                mProgressDlg.setProgressPercentFormat(null);
                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyMediaUploadService.mCancelled = true;
                    }
                });
                mProgressDlg.show();
                break;

            case MyMediaUploadService.UPLOAD_STATUS_PROGRESS:
                // Upload progress arrives as a bare percent under the key "progress", where for
                // downloads that key holds the text.
                mProgressDlg.setProgress(resultData.getInt("progress"));
                break;

            case MyMediaUploadService.UPLOAD_STATUS_FINISHED:
                // The uploaded entry is added to the adapter before the dialog is finished, so the
                // listing shows it without a reload.
                mAdapter.addContent((SmbFileDetails)resultData.getParcelable("fileDetails"));
                mAdapter.refreshContent();
                mProgressDlg.setProgress(100);
                mProgressDlg.setTitle("Done");
                mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setText("OK");
                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDlg.dismiss();
                    }
                });
                break;

            /** Copy / Cut **/
            case MyMediaCopyMoveService.COPY_MOVE_STATUS_RUNNING:
                mProgressDlg = new ProgressDialog(this);
                // Copy/move reports no percentage, so a spinner is used.
                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDlg.setCancelable(false);
                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyMediaCopyMoveService.mCancelled = true;
                    }
                });
                mProgressDlg.show();
                break;

            case MyMediaCopyMoveService.COPY_MOVE_STATUS_ADD_PROGRESS:
                // Entries are added or removed one at a time as the service reports them, with a
                // refresh each time; neither case touches mProgressDlg.
                mAdapter.addContent((SmbFileDetails)resultData.getParcelable("fileDetails"));
                mAdapter.refreshContent();
                break;

            case MyMediaCopyMoveService.COPY_MOVE_STATUS_DELETE_PROGRESS:
                mAdapter.delContent((SmbFileDetails)resultData.getParcelable("fileDetails"));
                mAdapter.refreshContent();
                break;

            case MyMediaCopyMoveService.COPY_MOVE_STATUS_FINISHED:
                // The paste ends before the dialog closes, so the options menu is invalidated with
                // mPaste already back at PASTE_NONE.
                exitPasteMode();
                mProgressDlg.dismiss();
                break;

            /** Copy / Cut errors also end the paste */
            case MyMediaCopyMoveService.COPY_MOVE_STATUS_ERROR:
                // No break: after ending the paste it falls through to dismiss the dialog and show
                // the error text.
                exitPasteMode();

            /** Errors **/
            case MyMediaDownloadService.DOWNLOAD_STATUS_ERROR:
            case MSG_SMB_AUTHENTICATION_ERROR:
                // Dismisses whichever dialog was created last, then toasts the message the service
                // put under Intent.EXTRA_TEXT.
                mProgressDlg.dismiss();
                String error = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(this,error,Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Clears the static paste state and invalidates the options menu so that it is rebuilt from
     * mPaste.
     */
    private void exitPasteMode() {
        mPaste = PASTE_NONE;
        mPasteArray = null;
        invalidateOptionsMenu();
    }

    private final class MyMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

        /**
         * Number of checked rows, held between 0 and the adapter count, and how many of them are
         * folders; both drive menu visibility.
         */
        private int mSelectedTotal = 0;
        private int mTotalSelectedFolders = 0;

        private boolean menuInvalidate = true;

        private MenuItem mSelectAll;
        private MenuItem mUnselectAll;
        private MenuItem mRenameMenu;
        private MenuItem mDownloadMenu;
        private MenuItem mCopyMenu;
        private MenuItem mCutMenu;

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here; visibility is set
            // in onItemCheckedStateChanged instead.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mActionMode = mode;

            mode.getMenuInflater().inflate(R.menu.menu_mymedia_file_ops, menu);

            mSelectAll = menu.findItem(R.id.action_select_all);
            mUnselectAll = menu.findItem(R.id.action_unselect_all);
            mRenameMenu = menu.findItem(R.id.action_rename);
            mDownloadMenu = menu.findItem(R.id.action_download);
            mCopyMenu     = menu.findItem(R.id.action_duplicate);
            mCutMenu      = menu.findItem(R.id.action_move);

            // The bar opens with nothing counted, so only Select all is shown;
            // notifyDataSetChanged redraws the rows.
            mUnselectAll.setVisible(false);
            mAdapter.notifyDataSetChanged();

            mode.setTitle(String.format(getResources().getString(R.string.mymedia_selected), 0));
            return true;
        }

        private SmbFileDetails[] generateSmbFilesArray() {

            // The array keeps an entry for each position ever toggled, false for unchecked ones,
            // so both the key and its value are tested.
            SparseBooleanArray     checked     = mListView.getCheckedItemPositions();
            int                    size        = checked.size(); // number of name-value pairs in the array
            SmbFileDetails file        = null;
            LinkedList<SmbFileDetails> files = new LinkedList<SmbFileDetails>();

            for( int i = 0; i < size; ++i ) {
                int key   = checked.keyAt(i);
                if( key >= 0 && checked.get(key) ) {
                    file = (SmbFileDetails)mListView.getItemAtPosition(key);
                    if( file != null ) {
                        Log.d(TAG,"generateSmbFilesArray: "+file.toString());
                        files.add(file);
                    }
                }
            }
            // Keys come in ascending order, so the array follows list order; it is empty when
            // nothing is checked.
            return files.toArray(new SmbFileDetails[files.size()]);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean result = true;
            int id = item.getItemId();

            if( id == R.id.action_select_all ) {
                int     total    = mAdapter.getCount();

                for( int i = 0; i < total; i++ ) {
                    if( !mListView.isItemChecked(i) ) mListView.setItemChecked(i, true);
                    mAdapter.setSelection(i,true);
                }
                // setItemChecked also fires onItemCheckedStateChanged, even for an item that was
                // already checked, so only unchecked items are checked (a folder is counted once)
                // and the count is set outright here rather than trusted from those callbacks.
                mSelectedTotal = total;
                mode.setTitle(String.format(getResources().getString(R.string.mymedia_selected), mSelectedTotal));

            } else if( id == R.id.action_unselect_all ) {
                // Unchecking fires the callback too, which lowers the folder count for each
                // checked folder; the total is then set to zero outright.
                int     total    = mAdapter.getCount();

                for( int i = 0; i < total; i++ ) {
                    if( mListView.isItemChecked(i) ) mListView.setItemChecked(i, false);
                    mAdapter.setSelection(i,false);
                }
                mSelectedTotal = 0;
                mode.setTitle(String.format(getResources().getString(R.string.mymedia_selected), mSelectedTotal));

            } else if( id == R.id.action_duplicate ) {
                mPaste = PASTE_COPY;
                mPasteArray = generateSmbFilesArray();
                // Finishing the bar clears the checks, so mPasteArray has to be captured before
                // it.
                mode.finish();
                invalidateOptionsMenu();

            } else if( id == R.id.action_move ) {
                mPaste = PASTE_CUT;
                mPasteArray = generateSmbFilesArray();
                mode.finish();
                invalidateOptionsMenu();

            } else if( id == R.id.action_download ) {
                SmbFileDetails[] downloadArray = generateSmbFilesArray();
                // download() handles the permission check and overwrite prompts itself, and the
                // bar closes at once either way.
                download(downloadArray);
                mode.finish();

            } else if( id == R.id.action_rename ) {
                SmbFileDetails[] renameArray = generateSmbFilesArray();
                // Rename is visible only with exactly one selection, so entry 0 is that item; the
                // mode is handed to the dialog and the bar is left open here.
                DialogFragment dialog = MyMediaRenameDialog.newInstance(mAdapter,mode,renameArray[0].getPath(),renameArray[0].getName());
                dialog.show(getSupportFragmentManager(),getString(R.string.mymedia_rename));

            } else if( id == R.id.action_remove ) {
                SmbFileDetails[] removeArray = generateSmbFilesArray();
                // The dialog gets the adapter, the mode and every selected entry, and the bar is
                // not finished here.
                MyMediaDeleteFileDialog deleteDlg = MyMediaDeleteFileDialog.newInstance(mAdapter,mode,removeArray);
                deleteDlg.show( getSupportFragmentManager(),getString(R.string.mymedia_delete));

            } else {
                result = false;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving modal choice ends the view's checks, and the counters and adapter selection
            // are cleared to match, so the next long press starts from zero.
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            mActionMode = null;
            mSelectedTotal = 0;
            mTotalSelectedFolders = 0;
            mAdapter.selectAll(false);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            if( position >= 0 ) {

                SmbFileDetails file  = mAdapter.getItem(position);
                int total = mAdapter.getCount();
                if ( checked ) {
                    // Clamping keeps the count between 0 and the adapter size even if a callback
                    // repeats: with 5 rows, a sixth check still leaves 5.
                    mSelectedTotal = Math.min(total,++mSelectedTotal);
                    if( file.isDirectory() ) mTotalSelectedFolders++;

                } else {
                    mSelectedTotal = Math.max(0,--mSelectedTotal);
                    if( file.isDirectory() ) mTotalSelectedFolders--;
                }

                mAdapter.setSelection(position, checked);

                mode.setTitle(String.format(getResources().getString(R.string.mymedia_selected), mSelectedTotal));
                // Example: with 4 rows and 4 checked, Unselect all shows and Select all hides;
                // with 3 checked it is the reverse.
                mUnselectAll.setVisible(mSelectedTotal == total);
                mSelectAll.setVisible(mSelectedTotal < total);
                // Rename works on a single item, so it is offered only while exactly one item is
                // selected.
                mRenameMenu.setVisible(mSelectedTotal == 1);
                // Download, copy and cut are offered only for plain files: a single checked folder
                // hides all three.
                mDownloadMenu.setVisible(mTotalSelectedFolders == 0);
                mCopyMenu.setVisible(mTotalSelectedFolders == 0);
                mCutMenu.setVisible(mTotalSelectedFolders == 0);
            }
        }
    }

    /**
     * True from the bar's creation until onDestroyActionMode clears mActionMode.
     */
    public boolean isActionMode() {
        return mActionMode != null;
    }
}
