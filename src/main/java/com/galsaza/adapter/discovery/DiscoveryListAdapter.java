package com.galsaza.adapter.discovery;

import android.widget.BaseAdapter;

/**
 * Base of the radio discovery lists (stations, podcasts, cities); subclasses supply the rows and
 * the pages refresh them through notifyDataSetChanged.
 */
public abstract class DiscoveryListAdapter extends BaseAdapter {
}
