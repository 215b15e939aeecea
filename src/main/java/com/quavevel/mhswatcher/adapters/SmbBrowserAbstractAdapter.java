/*
 * Holds the folder entries shown by the SMB browser's grid and list views, plus their selection
 * state; subclasses supply getView. The entry list and the context are static, so every adapter
 * built from this class reads and replaces the same list. navigateTo empties the list and passes
 * the folder path to SmbUtils along with this adapter, while the other methods edit, sort or
 * replace the list and notify the view.
 */
package com.quavevel.mhswatcher.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.utils.SmbUtils;
import com.quavevel.mhswatcher.utils.SortUtils;

import java.util.ArrayList;

/**
 * Abstract adapter class for storing grid and list view data
 */
public abstract class SmbBrowserAbstractAdapter extends BaseAdapter {
    private static final int LIST_VIEW = 0;
    private static final int GRID_VIEW = 1;
    // Adapter Variable
    protected static Context mContext = null;
    /**
     * Static and shared by all subclasses, so reassigning it in updateFileList or addContents
     * changes what every adapter shows.
     */
    protected static ArrayList<SmbFileDetails> mDataSource = new ArrayList<>();

    protected final LayoutInflater mInflater;
    protected final Resources mResources;

    public SmbBrowserAbstractAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = context.getResources();
    }

    public void navigateTo(String path){

        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }
         // Old entries are dropped before the listing is requested, and a slash is appended to the
         // path, so "/share" is requested as "/share/".
         Log.i("navigateTo", path);

        // Ask SmbUtils to list the folder for this adapter
        SmbUtils.instance().list(this, path+"/");

    }

    public void updateFileList(ArrayList<SmbFileDetails> mSfd){

        // The copy is taken before the clear, so passing in the current list itself keeps its
        // entries. Any caller still holding the old list from getContents sees it emptied.
        ArrayList<SmbFileDetails> copy = new ArrayList<>(mSfd);
        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }
        mDataSource = copy;
        notifyDataSetChanged();
    }

    public void addContent(SmbFileDetails content) {
        if (content != null) {
            mDataSource.add(content);
            notifyDataSetChanged();
        }
    }

    public void delContent(SmbFileDetails content) {
        if (content != null) {
            mDataSource.remove(content);
            notifyDataSetChanged();
        }
    }

    /**
     * The preference holds the index picked in MyMediaSortDialog under the same key. SORT_ALPHA
     * is used until one is saved.
     */
    public void refreshContent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SortUtils.sortList(mDataSource, preferences.getInt(mContext.getString(R.string.mymedia_sort), SortUtils.SORT_ALPHA));
        notifyDataSetChanged();
    }

    /**
     * The position of the entry with this name, or -1.
     */
    public int getPosition(String content) {
        // The first entry with an equal name wins, so for names [a, b, b] and "b" the result is 1.
        for (int i = 0; i < mDataSource.size(); i++) {
            if (mDataSource.get(i).getName().equals(content)) {
                return i;
            }
        }
        return -1;
    }


    public void addContents(ArrayList<SmbFileDetails> data) {
        // The list is stored as given, with no copy and no notify, so later edits to it show up
        // here.
        mDataSource = data;
    }

    public void clearContent() {
        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }
    }

    public ArrayList<SmbFileDetails> getContents() {
        return mDataSource;
    }

    @Override
    public SmbFileDetails getItem(int pos) {
        return mDataSource.get(pos);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is sorted or edited.
        return position;
    }

    public void setSelection(int position, boolean state) {
        // position must lie in 0..getCount()-1, or ArrayList.get throws.
        SmbFileDetails content = mDataSource.get(position);
        content.selected(state);
        notifyDataSetChanged();

    }

    public void selectAll(boolean state) {
        int count = mDataSource.size();
        for (int i = 0; i < count; i++) {

            mDataSource.get(i).selected(state);
        }
        notifyDataSetChanged();
    }
}
