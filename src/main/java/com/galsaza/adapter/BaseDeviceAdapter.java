package com.galsaza.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the adapters that list a speaker's things (the speakers, the play queue, the USB disk);
 * each subclass supplies its rows.
 */
public abstract class BaseDeviceAdapter extends BaseAdapter {
}
