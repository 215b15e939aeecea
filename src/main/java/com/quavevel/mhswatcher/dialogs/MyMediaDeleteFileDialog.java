/*
 * Confirms deletion of one or more SMB entries. On confirm it asks SmbUtils to delete each one,
 * then ends the action mode that selected them. The entries go in the fragment arguments as a
 * Parcelable array, while the adapter and action mode sit in static fields set by newInstance. The
 * title and message depend on how many entries were passed.
 */
package com.quavevel.mhswatcher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ActionMode;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.adapters.SmbBrowserAbstractAdapter;
import com.quavevel.mhswatcher.utils.SmbUtils;

import java.util.Arrays;

public final class MyMediaDeleteFileDialog extends DialogFragment {
    private static final String TAG = "MyMediaDeleteFileDialog";
    /**
     * Static, so the most recent newInstance call sets the adapter and action mode for any open
     * instance.
     */
    private static SmbBrowserAbstractAdapter mAdapter = null;
    private static ActionMode mMode = null;

    public static MyMediaDeleteFileDialog newInstance(SmbBrowserAbstractAdapter adapter, ActionMode mode, SmbFileDetails[] files) {
        MyMediaDeleteFileDialog frag = new MyMediaDeleteFileDialog();
        mAdapter = adapter;
        mMode = mode;
        Bundle args = new Bundle();
        args.putParcelableArray("files", files);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes newInstance stored a non-null array, since its length is read right away.
        // Arguments restored after the process was killed hold a plain Parcelable[], so the
        // entries are copied into an array of the right type.
        Parcelable[] files = getArguments().getParcelableArray("files");
        final SmbFileDetails[] array = Arrays.copyOf(files, files.length, SmbFileDetails[].class);
        final int count = array.length;

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        String msg = "";
        String title = "";

        // A single entry uses its name as the title. Any other count, zero included, uses the
        // plural message filled with the count, so 3 entries give the delete-multiple text
        // formatted with 3.
        if (count == 1) {
            msg = getString(R.string.mymedia_warning_delete);
            title = array[0].getName();
        } else {
            msg = String.format(getString(R.string.mymedia_warning_delete_multiple), count);
            title = getString(R.string.mymedia_delete);
        }

        TextView message = new TextView(getActivity());
        message.setText(msg);

        // The message sits in a FrameLayout so the margins on both sides, taken from one
        // dimension, take effect.
        FrameLayout layoutView = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.mymedia_dialog_input_margin);
        params.rightMargin = params.leftMargin;
        message.setLayoutParams(params);

        layoutView.addView(message);
        alert
                .setTitle(title)
                .setView(layoutView)
                .setPositiveButton(R.string.mymedia_delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Each entry is sent as its own request, in array order.
                                // Directories get a trailing slash on their name, so folder "docs"
                                // is sent as "docs/".
                                for (SmbFileDetails c : array) {
                                    Log.d(TAG, c.toString());

                                    // file is a directory or a file

                                    if (c.isDirectory())
                                        SmbUtils.instance().delete(mAdapter, c.getPath(), c.getName()+"/");
                                    else
                                        SmbUtils.instance().delete(mAdapter, c.getPath(), c.getName());
                                }
                                // The action mode ends only after a confirmed delete, and mMode
                                // must be non-null here. Cancel closes the dialog but leaves the
                                // selection in place.
                                dialog.dismiss();
                                mMode.finish();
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
