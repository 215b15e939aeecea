/*
 * Asks for a folder name and, on confirm, has SmbUtils create the folder under the given path,
 * passing along the adapter from newInstance. The path travels in the fragment arguments, while
 * the adapter is kept in a static field.
 */
package com.quavevel.mhswatcher.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.adapters.SmbBrowserAbstractAdapter;
import com.quavevel.mhswatcher.utils.SmbUtils;

public final class MyMediaCreateFolderDialog extends DialogFragment {
    private static SmbBrowserAbstractAdapter mAdapter = null;

    public static MyMediaCreateFolderDialog newInstance(SmbBrowserAbstractAdapter adapter, String path) {
        MyMediaCreateFolderDialog frag = new MyMediaCreateFolderDialog();
        // Static, so the latest newInstance call decides the adapter that every open dialog of
        // this class uses.
        mAdapter = adapter;
        Bundle args = new Bundle();
        args.putString("path", path);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The path is read from the arguments rather than kept in a field, since the framework
        // restores arguments when it rebuilds the fragment.
        final String path = getArguments().getString("path");

        Activity activity = getActivity();
        final EditText inputf = new EditText(activity);
        inputf.setHint(R.string.mymedia_enter_name);

        // The EditText is wrapped in a FrameLayout so its side margins take effect, with the same
        // dimension on the left and right.
        FrameLayout layoutView = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.mymedia_dialog_input_margin);
        params.rightMargin = params.leftMargin;
        inputf.setLayoutParams(params);

        layoutView.addView(inputf);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.mymedia_create_new_folder)
                .setView(layoutView)
                .setPositiveButton(R.string.mymedia_create,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String dirName = inputf.getText().toString();
                                // An empty name skips the request but still closes the dialog. Any
                                // single character, even a space, passes this check.
                                if (dirName.length() >= 1) {
                                    SmbUtils.instance().createFolder(mAdapter, path, dirName);
                                }
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.mymedia_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );
        return alert.create();
    }

}
