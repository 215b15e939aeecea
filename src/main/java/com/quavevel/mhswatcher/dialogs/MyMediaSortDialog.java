package com.quavevel.mhswatcher.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.utils.SortUtils;

public class MyMediaSortDialog extends DialogFragment {

    public interface SortDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    SortDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the SortDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SortDialogListener so we can send events to the host
            mListener = (SortDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SortDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The saved index marks the checked entry. SORT_ALPHA matches the default read in
        // SmbBrowserAbstractAdapter.refreshContent, so both agree before any save.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String[] sortEntries = getResources().getStringArray(R.array.sortEntries);
        builder.setTitle(R.string.mymedia_sort)
                .setSingleChoiceItems(sortEntries,
                        preferences.getInt(getString(R.string.mymedia_sort), SortUtils.SORT_ALPHA),
                        new DialogInterface.OnClickListener() {
                            // Picking an entry applies it at once; there is no confirm button.
                            // apply() updates the in-memory preferences before returning, so the
                            // listener's re-sort reads the new index.
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                SharedPreferences.Editor editor = preferences.edit();
                                // Saves the entry's index in sortEntries, not its text, under the
                                // key refreshContent reads. Reordering the array changes what
                                // saved values mean.
                                editor.putInt(getString(R.string.mymedia_sort), which);
                                editor.apply();
                                dialog.dismiss();
                                // Send the positive button event back to the host activity
                                mListener.onDialogPositiveClick(MyMediaSortDialog.this);
                            }
                        }
                );

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Set in onCreateDialog, which runs before any click can use it.
     */
    private SharedPreferences preferences;
}
