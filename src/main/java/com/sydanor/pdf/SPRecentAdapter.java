/*
 * Adapts a list of URIs for a list view, showing each as its last path segment beside a fixed file
 * icon. setUris swaps the whole list and notifies the view; rows reuse recycled views through a
 * ViewHolder stored as the view's tag.
 */
package com.sydanor.pdf;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class SPRecentAdapter extends BaseAdapter {
    /**
     * Starts as an empty immutable list, so getCount is 0 before setUris is called.
     */
    private List<Uri> mUris = Collections.emptyList();
    private Context mContext;
    private LayoutInflater mInflater;

    public SPRecentAdapter(Context c)   {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return mUris.size();
    }

    public Uri getItem(int item) {
        return mUris.get(item);
    }

    /**
     * The position itself serves as the id.
     */
    public long getItemId(int itemID) {
        return itemID;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        Uri uri = mUris.get(i);
        // A recycled row already carries its ViewHolder tag, so the id lookups run only when a row
        // is first inflated.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(SPResource.getIdByName(mContext, "layout", "sp_file_browseritem"), viewGroup, false);
            viewHolder.img = (ImageView) view.findViewById(SPResource.getIdByName(mContext, "id", "browserItemIcon"));
            viewHolder.title = (TextView) view.findViewById(SPResource.getIdByName(mContext, "id", "browserItemText"));
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A URI with no path segments gives null, which TextView shows as empty text.
        viewHolder.title.setText(uri.getLastPathSegment());
        viewHolder.img.setImageResource(SPResource.getIdByName(mContext, "drawable", "file"));

        return view;
    }

    public final class ViewHolder {
        public ImageView img;
        public TextView title;
    }

    /**
     * Keeps the given list itself rather than a copy; it must not be null, since getCount calls
     * size on it.
     */
    public void setUris(List<Uri> uris){
        mUris= uris;
        notifyDataSetInvalidated();
    }



}
