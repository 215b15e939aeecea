/*
 * Draws the shared SMB entry list as a grid and keeps one instance per process: Instance creates
 * it once and afterwards only swaps in the new context. getView binds each entry to a recycled
 * cell. A cell shows a file-type icon or the folder icon, and shows a selection mark only while
 * the host activity is in action mode.
 */
package com.quavevel.mhswatcher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.activities.MyMediaAbstractBrowserActivity;
import com.quavevel.mhswatcher.utils.SimpleUtils;

public class SmbBrowserGridAdapter extends SmbBrowserAbstractAdapter {
    private static SmbBrowserGridAdapter mInstance = null;

    private SmbBrowserGridAdapter(Context context) {
        super(context);
    }

    /**
     * On reuse this sets the context field shared with the list adapter. getView casts it to
     * MyMediaAbstractBrowserActivity, so the context passed here must be one.
     */
    public static SmbBrowserAbstractAdapter Instance(Context context) {
        if (mInstance == null) {
            mInstance = new SmbBrowserGridAdapter(context);
        } else {
            mContext = context;
        }
        return mInstance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        SmbFileDetails content = getItem(position);
        // A cell is inflated only when no recycled view is offered, and the holder kept in its tag
        // avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_mymedia_browser_grid, parent, false);
            mViewHolder = new ViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();

        }
        if (content.isFile()) {
            mViewHolder.icon.setImageDrawable(mResources.getDrawable(SimpleUtils.getIconForExt(content.getName())));
        } else {
            mViewHolder.icon.setImageDrawable(mResources.getDrawable(R.drawable.mymedia_folder));
        }
        // If Action mode is enable
        if ((((MyMediaAbstractBrowserActivity) mContext)).isActionMode()) {
            mViewHolder.select.setVisibility(View.VISIBLE);
            mViewHolder.select.setImageDrawable(mResources.getDrawable(
                    content.isSelected() ? R.drawable.mymedia_selected_on : R.drawable.mymedia_selected_off));
        } else {
            mViewHolder.select.setVisibility(View.GONE);
        }
        mViewHolder.nameView.setText(content.getName());
        return convertView;
    }

    private static class ViewHolder {
        final TextView nameView;
        final ImageView icon;
        final ImageView select;

        ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.row_image);
            nameView = (TextView) view.findViewById(R.id.name_view);
            select = (ImageView) view.findViewById(R.id.select_image);
        }
    }
}
