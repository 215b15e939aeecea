/*
 * Lists DeviceDisplay entries by their text, with a check image visible only for selected devices.
 * The backing list is static and is also handed to ArrayAdapter, so ArrayAdapter's add and clear
 * edit the same list that getView reads.
 */
package com.quavevel.mhswatcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.activities.MyMediaUpnpBrowserActivity.DeviceDisplay;

import java.util.ArrayList;

public class UpnpBrowserListAdapter extends ArrayAdapter<DeviceDisplay> {
    private int mLayout;
    private Context mContext;
    protected static ArrayList<DeviceDisplay> mDataSource = new ArrayList<>();


    /**
     * The context must be an Activity, since getView reaches its layout inflater through it.
     */
    public UpnpBrowserListAdapter(Activity context, int layout) {
        super(context, layout, mDataSource);
        mContext = context;
        mLayout = layout;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceDisplay d = mDataSource.get(position);
        ViewHolder mViewHolder;
        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(mLayout, parent, false);
            mViewHolder = new ViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // The drawable is set on every call but shown only for selected devices. Setting
        // visibility both ways resets recycled rows.
        if (d.isSelected()) {
            mViewHolder.menu.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.menu.setVisibility(View.GONE);
        }
        mViewHolder.menu.setImageDrawable(mContext.getResources().getDrawable(R.drawable.common_selected));
        mViewHolder.nameView.setText(d.toString());
        return convertView;
    }

    private static class ViewHolder {
        final TextView nameView;
        final ImageView menu;

        ViewHolder(android.view.View view) {
            nameView = (TextView) view
                    .findViewById(R.id.name_view);
            menu = (ImageView) view
                    .findViewById(R.id.menu_image);
        }
    }
}
