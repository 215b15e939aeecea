/*
 * Draws the shared SMB entry list as rows and is reached through Instance, which creates one
 * adapter and later only updates the context. Each row shows the name, the modified date and an
 * icon. Files also show their size, while folders show an indicator image instead. In action mode
 * the indicator slot becomes the selection mark for every row, files included.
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

public class SmbBrowserListAdapter extends SmbBrowserAbstractAdapter {

    private static SmbBrowserListAdapter mInstance = null;

    public SmbBrowserListAdapter(Context context) {
        super(context);
    }

    /**
     * Reuse changes the shared static context, which getView casts to
     * MyMediaAbstractBrowserActivity, so the caller must pass that kind of activity.
     */
    public static SmbBrowserAbstractAdapter Instance(Context context) {
        if (mInstance == null) {
            mInstance = new SmbBrowserListAdapter(context);
        } else {
            mContext = context;
        }
        return mInstance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        SmbFileDetails content = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_mymedia_browser_list, parent, false);
            mViewHolder = new ViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();

        }
        // Each branch sets the visibility of both the size and menu views, so a recycled row from
        // a file or a folder is fully reset.
        if (content.isFile()) {
            mViewHolder.icon.setImageDrawable(mResources.getDrawable(SimpleUtils
                    .getIconForExt(content.getName())));
            // The size text gets a trailing comma, so a size text of "2 MB" shows as "2 MB,".
            mViewHolder.sizeView.setText(content.getSizeText() + ",");
            mViewHolder.sizeView.setVisibility(View.VISIBLE);
            mViewHolder.menu.setVisibility(View.GONE);
        } else {
            mViewHolder.icon.setImageDrawable(mResources.getDrawable(R.drawable.mymedia_folder));
            mViewHolder.sizeView.setVisibility(View.GONE);
            mViewHolder.menu.setVisibility(View.VISIBLE);
            mViewHolder.menu.setImageDrawable(mResources.getDrawable(R.drawable.indicator));
        }
        mViewHolder.nameView.setText(content.getName());
        mViewHolder.dateView.setText(content.getLastModifiedText());

        // If Action Mode is enable
        if ((((MyMediaAbstractBrowserActivity) mContext)).isActionMode()) {
            mViewHolder.menu.setVisibility(View.VISIBLE);
            mViewHolder.menu.setImageDrawable(mResources.getDrawable(
                    content.isSelected() ? R.drawable.mymedia_selected_on : R.drawable.mymedia_selected_off));
        }
        return convertView;
    }

    private static class ViewHolder {
        final TextView nameView;
        final TextView dateView;
        final TextView sizeView;
        final ImageView icon;
        final ImageView menu;

        ViewHolder(android.view.View view) {

            icon = (ImageView) view
                    .findViewById(R.id.row_image);
            nameView = (TextView) view
                    .findViewById(R.id.name_view);
            dateView = (TextView) view
                    .findViewById(R.id.date_view);
            sizeView = (TextView) view
                    .findViewById(R.id.size_view);
            menu = (ImageView) view
                    .findViewById(R.id.menu_image);
        }
    }

}
