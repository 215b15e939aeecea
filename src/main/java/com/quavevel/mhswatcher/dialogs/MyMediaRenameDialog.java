/*
 * Asks for a new base name for one SMB entry and, on confirm, has SmbUtils rename it within the
 * given path, keeping the old extension. The path and old name travel in the fragment arguments.
 * The adapter and action mode are static fields set by newInstance, and the action mode ends once
 * OK is pressed.
 */
package com.quavevel.mhswatcher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.adapters.SmbBrowserAbstractAdapter;
import com.quavevel.mhswatcher.utils.SimpleUtils;
import com.quavevel.mhswatcher.utils.SmbUtils;

public final class MyMediaRenameDialog extends DialogFragment {
    private static SmbBrowserAbstractAdapter mAdapter = null;
    /**
     * Static, so a later newInstance call replaces these for any dialog still showing.
     */
    private static ActionMode mMode = null;

    public static MyMediaRenameDialog newInstance(SmbBrowserAbstractAdapter adapter, ActionMode mode, String path, String name) {
        MyMediaRenameDialog frag = new MyMediaRenameDialog();
        mAdapter = adapter;
        mMode = mode;
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("name", name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String path = getArguments().getString("path");
        final String name = getArguments().getString("name");

        // The field starts empty rather than holding the old name, and shows only a hint.
        final EditText inputf = new EditText(getActivity());
        inputf.setHint(R.string.mymedia_enter_name);

        FrameLayout layoutView = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.mymedia_dialog_input_margin);
        params.rightMargin = params.leftMargin;
        inputf.setLayoutParams(params);

        layoutView.addView(inputf);

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert
                .setTitle(R.string.mymedia_rename)
                .setView(layoutView)
                .setPositiveButton(getString(R.string.mymedia_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // An empty field renames nothing, yet the OK path below still
                                // closes the action mode.
                                if (inputf.getText().length() >= 1) {
                                    final String baseName = inputf.getText().toString();
                                    // The extension comes from the old name and is appended to the
                                    // typed text, so the user edits only the base. If getExtension
                                    // returns ".mp4" for "clip.mp4", typing "holiday" sends
                                    // "holiday.mp4".
                                    final String ext = SimpleUtils.getExtension(name, true);
                                    final String newname = baseName + ext;
                                    SmbUtils.instance().rename(mAdapter, path, name, newname);
                                }
                                dialog.dismiss();
                                mMode.finish();
                            }
                        }
                )
                .setNegativeButton(R.string.mymedia_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog, so the action mode and its selection
                            // stay open.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );
        return alert.create();
    }
}
