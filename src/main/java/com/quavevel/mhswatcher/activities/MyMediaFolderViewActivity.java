/*
 * Browses an SMB share on the Wi-Fi gateway, keeping the location as a slash-separated string in
 * mCurrentPath that starts with the gateway address followed by mRootPath. onCreate shows the list
 * or the grid through changeView and then loads the path through the adapter that changeView
 * installed. Back and the up arrow cut off the last path segment until the path ends with
 * mRootPath, and then close the screen. The options menu switches between the normal menu and the
 * paste menu according to mPaste. A paste checks each pending file on the share off the main
 * thread, asks about the ones that already exist, and then hands the resulting list to
 * MyMediaCopyMoveService.
 */
package com.quavevel.mhswatcher.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Toast;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.adapters.SmbBrowserGridAdapter;
import com.quavevel.mhswatcher.adapters.SmbBrowserListAdapter;
import com.quavevel.mhswatcher.dialogs.MyMediaCreateFolderDialog;
import com.quavevel.mhswatcher.dialogs.MyMediaSortDialog;
import com.quavevel.mhswatcher.services.MyMediaCopyMoveService;
import com.quavevel.mhswatcher.services.MyMediaOpsResultReceiver;
import com.quavevel.mhswatcher.utils.SmbUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import jcifs.smb.SmbFile;

/**
 * The activity which lets the user browse the SMB share on the Wi-Fi gateway
 */
public class MyMediaFolderViewActivity extends MyMediaAbstractBrowserActivity
                                              implements MyMediaSortDialog.SortDialogListener {

    private SharedPreferences mPrefs;

    private String getGateway() {
        String sGateway = "192.168.0.1";
        try {
            WifiManager wManager = (WifiManager) getSystemService(WIFI_SERVICE);
            DhcpInfo info = wManager.getDhcpInfo();
            sGateway = Formatter.formatIpAddress(info.gateway);
        } catch (Exception ex) {
        }
        return sGateway;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymedia_main);

        mLayout = findViewById(R.id.activity_mymedia_main);

        // Both stubs are inflated once here. After that, setVisibility on a stub is forwarded to
        // the view it inflated, which is how changeView shows one view and hides the other.
        stubList = (ViewStub) findViewById(R.id.stub_list);
        stubGrid = (ViewStub) findViewById(R.id.stub_grid);
        stubList.inflate();
        stubGrid.inflate();

        initToolbar();

        // Restore the last browsed location
        if (savedInstanceState != null) {
            // The path saved under "location" by onSaveInstanceState, including any
            // "/searchresult" suffix.
            mCurrentPath = savedInstanceState.getString("location");
        } else {
            mCurrentPath = getGateway() + "/" + mRootPath;
        }
        // This must run before navigateTo because it assigns mAdapter for the current mMode.
        changeView();
        mAdapter.navigateTo(mCurrentPath);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any other mPaste means a copy or move is pending, so the paste menu is shown instead.
        if (mPaste == PASTE_NONE) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_mymedia, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_mymedia_paste, menu);
        }
        return true;
    }

    /**
     * Called when MyMediaSortDialog is confirmed; the current folder is listed again through the
     * adapter.
     */
    public void onDialogPositiveClick(DialogFragment dialog) {
        mAdapter.navigateTo(mCurrentPath);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press is consumed and tracked, so the real handling happens in onKeyUp.
        // Repeats and other keys go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected boolean backKeyPressed() {
        boolean result = false;
        if (isActionMode()) {
            mActionMode.finish();
            result = true;
        } else {
            if (mCurrentPath.endsWith(mRootPath)) {
                finish();
            } else {
                mCurrentPath = mCurrentPath.substring(0, mCurrentPath.lastIndexOf('/'));
                mAdapter.navigateTo(mCurrentPath);
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only a tracked Back release that was not canceled counts, which pairs it with the press
        // consumed in onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
            return backKeyPressed();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_SEARCH_FILES comes from the search screen. Every other code, including
        // RESULT_UPLOAD_FILE from the file picker, goes to the base class.
        switch (requestCode) {
            case RESULT_SEARCH_FILES:
                // changeView takes back the adapter of the current list or grid. If it now holds
                // results, "/searchresult" is appended so that one Back strips it and returns to
                // the folder. If it is empty, the folder is reloaded.
                changeView();
                if (resultCode == RESULT_OK) {
                    if (mAdapter.isEmpty()) {
                        mAdapter.navigateTo(mCurrentPath);
                    } else {
                        mCurrentPath = mCurrentPath + "/searchresult";
                    }
                }
                // Rebuilds the menu, so the normal or paste menu matches mPaste again after the
                // search screen returns.
                invalidateOptionsMenu();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow uses the same logic as Back; its return value is ignored and the item
            // is always reported as handled.
            backKeyPressed();
        } else if (id == R.id.action_icons) {
            // Toggles between list and grid and persists the choice under "view_mode"; commit
            // writes synchronously.
            mMode = (mMode == LIST_VIEW) ? GRID_VIEW : LIST_VIEW;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("view_mode", mMode);
            prefsEditor.commit();

            changeView();
        } else if (id == R.id.action_search) {
            // Copies this activity's launch extras, such as the "password" extra from
            // MyMediaActivity, into the search intent.
            Intent search = new Intent(this, MyMediaSearchActivity.class).putExtras(getIntent());
            startActivityForResult(search, RESULT_SEARCH_FILES);
        } else if (id == R.id.action_select) {
            // In CHOICE_MODE_MULTIPLE_MODAL, checking an item starts the selection action mode;
            // position -1 is not a row of the list.
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setItemChecked(-1, true);
        } else if (id == R.id.action_new) {
            // The dialog receives the adapter and the current path, so the new folder is made in
            // the folder being shown.
            DialogFragment newFolderDlg = MyMediaCreateFolderDialog.newInstance(mAdapter, mCurrentPath);
            newFolderDlg.show(getSupportFragmentManager(), getString(R.string.mymedia_new_folder));
        } else if (id == R.id.action_sort) {
            new MyMediaSortDialog().show(getSupportFragmentManager(), getString(R.string.mymedia_sort));
        } else if (id == R.id.action_refresh) {
            mAdapter.navigateTo(mCurrentPath);
        } else if (id == R.id.action_upload) {
            // Without WRITE_EXTERNAL_STORAGE, this tap only asks for the permission; the picker
            // opens on a later tap once the permission is granted.
            if (ActivityCompat.checkSelfPermission(getBaseContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                requestPermission();
            } else {
                Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                pickerIntent.setType("*/*");
                // The picked content returns with request code RESULT_UPLOAD_FILE.
                startActivityForResult(pickerIntent, RESULT_UPLOAD_FILE);
            }
        } else if (id == R.id.action_paste) {
            copy_or_move();
        } else if (id == R.id.action_cancel) {
            // Drops the pending copy or move. invalidateOptionsMenu then makes onCreateOptionsMenu
            // inflate the normal menu again.
            mPaste = PASTE_NONE;
            mPasteArray = null;
            invalidateOptionsMenu();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Only folders are opened; a tap on a file does nothing here.
     */
    public void selectionMenuClicked(SmbFileDetails file) {
        if (file.isDirectory()) {
            navigateSubfolder(file);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("location", mCurrentPath);
    }

    @Override
    protected void changeView() {
        // LIST_VIEW shows the list, GRID_VIEW the grid; any other value leaves the view and
        // adapter as they are.
        switch (mMode) {
            case LIST_VIEW:
                stubGrid.setVisibility(View.GONE);
                stubList.setVisibility(View.VISIBLE);
                // initAdapter gets the id of the view just made visible, before mListView receives
                // the new adapter.
                initAdapter(R.id.files_list);
                mAdapter = SmbBrowserListAdapter.Instance(this);
                mListView.setAdapter(mAdapter);
                break;
            case GRID_VIEW:
                stubList.setVisibility(View.GONE);
                stubGrid.setVisibility(View.VISIBLE);
                initAdapter(R.id.files_grid);
                mAdapter = SmbBrowserGridAdapter.Instance(this);
                mListView.setAdapter(mAdapter);
                break;
            default:
                break;
        }
    }


    /**
     * Splits mPasteArray by whether a file of the same name already exists in the current folder.
     * For example, if a, b and c are pasted and only b exists, then array holds [a, c] and one
     * dialog asks about b. Replace gives [a, c, b] and Cancel gives [a, c]. The service starts
     * once, after the last answer.
     */
    private void copy_or_move() {
        final LinkedList<SmbFileDetails> array = new LinkedList<SmbFileDetails>();
        final LinkedList<SmbFileDetails> arrayReplace = new LinkedList<SmbFileDetails>();
        // The existence checks reach the share, so they run off the main thread; the dialogs and
        // the service start back on it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // If any existence check throws, the error is shown and the paste does not
                    // start, so no file is left out unseen.
                    for (final SmbFileDetails file : mPasteArray) {
                        SmbFile desFile = new SmbFile("smb://" + mCurrentPath + "/" + file.getName(), SmbUtils.instance().getAuth());
                        if (desFile.exists()) {
                            arrayReplace.add(file);
                        } else {
                            array.add(file);
                        }
                    }
                } catch (final Exception ex) {
                    Log.e("MyMediaFolderViewActivity", ex.toString());
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MyMediaFolderViewActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (arrayReplace.size() == 0) {
                            startAddService(array);
                        } else {
                            // The clone is used only as a countdown. Each answered dialog removes
                            // one element, whichever it is, so startAddService runs exactly when
                            // the last dialog is answered, in any order.
                            final LinkedList<SmbFileDetails> arrayBackup = (LinkedList<SmbFileDetails>) arrayReplace.clone();
                            // show() does not block, so every dialog is created in this loop right
                            // away and they stack on the screen.
                            do {
                                final SmbFileDetails file = arrayReplace.remove();
                                // Cancel, and Back or a tap outside through the cancel listener,
                                // keep the existing file.
                                final DialogInterface.OnClickListener keep = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // keep the existing file
                                        dialog.dismiss();
                                        // call startAddService() in the last one dialog
                                        arrayBackup.remove();
                                        if (arrayBackup.size() == 0) {
                                            startAddService(array);
                                        }
                                    }
                                };
                                new AlertDialog.Builder(MyMediaFolderViewActivity.this)
                                    .setTitle(String.format(getResources().getString(R.string.mymedia_overwrite), file.getName()))
                                    .setPositiveButton(R.string.mymedia_replace, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // replace the existing file
                                            array.add(file);
                                            dialog.dismiss();
                                            // call startAddService() in the last one dialog
                                            arrayBackup.remove();
                                            if (arrayBackup.size() == 0) {
                                                startAddService(array);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.mymedia_cancel, keep)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            keep.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                        }
                                    })
                                    .show();
                            } while (arrayReplace.size() != 0);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each run gets a new receiver that reports back to this activity. PASTE_COPY sends "copy" and
     * PASTE_CUT sends "move"; any other value sends no op_type.
     */
    private void startAddService(LinkedList<SmbFileDetails> list) {
        mReceiver = new MyMediaOpsResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, MyMediaCopyMoveService.class);
        // putParcelableArrayListExtra takes an ArrayList, so the LinkedList is copied into one.
        intent.putParcelableArrayListExtra("src", new ArrayList<SmbFileDetails>(list));
        intent.putExtra("receiver", mReceiver);
        // Sent in the same scheme-less form as mCurrentPath.
        intent.putExtra("desDirectory", mCurrentPath);
        if (mPaste == PASTE_COPY) {
            intent.putExtra("op_type", "copy");
        } else if (mPaste == PASTE_CUT) {
            intent.putExtra("op_type", "move");
        }
        startService(intent);
    }
}
