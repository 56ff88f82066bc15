package com.galsaza.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galsaza.model.ContentItem;

/**
 * Folders and tracks of a media server on the network, one row each with the entry's name.
 */
public class DeviceServerDetailsAdapter extends ArrayAdapter<ContentItem> {

    public DeviceServerDetailsAdapter(Context context, int resource) {
        super(context, resource);
    }
}
