/*
 * Lists the devices held by DeviceModelStore's adapter, and tapping one opens a
 * FragTabMusicRemoteDetailsMultiX for that device while this fragment is hidden. onCreateView
 * keeps one inflated root view and runs initViews, bindListeners and loadContent on it in that
 * order. The title is saved under "detailTitle" in onSaveInstanceState and restored in onCreate.
 * Back either finishes an AlarmMusicSelectActivity host or pops the fragment back stack.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.DeviceListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ContentItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Device;

public class FragTabMusicRemote extends FragTabLocBase {

    private View rootView;
    ListView listView;
    String detailTitle = "";
    DeviceListAdapter adapter;
    private ImageView selectLine = null;
    Button moreButton;
    Button backButton;
    TextView titleView = null;
    View headerView;
    Handler handler = new Handler();
    private boolean titlePending;
    private Resources resources = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set to true here and never cleared in this class, so initViews writes the title on every
        // view creation.
        titlePending = true;
        if (savedInstanceState != null) {
            // Restores the title written by onSaveInstanceState under the same key.
            detailTitle = savedInstanceState.getString("detailTitle");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is reused across view recreation and detached from any old parent, because
        // a view that already has a parent cannot be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_music_folder_playing_details, null);
        } else if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

        initViews();
        bindListeners();

        loadContent();

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("detailTitle", detailTitle);
    }

    private void updateTitle(boolean first) {
        // The title is always shown upper-cased.
        titleView.setText(detailTitle.toUpperCase());
    }

    @Override
    public void initViews() {

        resources = WAApplication.instance.getResources();

        selectLine = (ImageView) rootView.findViewById(R.id.tv_select_line);

        listView = (ListView) rootView.findViewById(R.id.vlist);
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE hides the more button but keeps its layout space, so the header layout does
        // not shift.
        moreButton.setVisibility(View.INVISIBLE);

        ViewUtils.styleViews((ViewGroup) rootView);

        if (titlePending) {
            updateTitle(true);
        }
        initPageView(rootView);

        selectLine.setVisibility(View.VISIBLE);

        adapter = new DeviceListAdapter(getActivity());
        listView.setAdapter(adapter);


        // Copies the store's current items into a new list, so devices added to the store later
        // appear only after initViews runs again.
        ArrayAdapter ds = DeviceModelStore.getInstance().getAdapter();
        List ld = new ArrayList();
        for (int i = 0; i < ds.getCount(); i++) {
            ld.add(ds.getItem(i));
        }
        adapter.setDevices(ld);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void bindListeners() {
        listView.setLongClickable(false);
        registerListView(listView);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() instanceof AlarmMusicSelectActivity) {
                    getActivity().finish();
                } else {
                    FragmentSwitcher.popBackStack(FragTabMusicRemote.this.getActivity());
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the list given to setDevices in initViews.
                Device d = adapter.getDevices().get(position);

                FragTabMusicRemoteDetailsMultiX fx = new FragTabMusicRemoteDetailsMultiX();
                fx.setDevice(d);
                fx.setParentItem((ContentItem) null);
                // The details screen gets the device, a null parent item and the device's friendly
                // name as its title.
                fx.setTitle(d.getDetails().getFriendlyName());
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fx, true);


                // The details fragment is added to R.id.vfrag first, and only then is this
                // fragment hidden.
                FragmentSwitcher.hideFragment(getActivity(), FragTabMusicRemote.this);
            }
        });

    }

    @Override
    public void loadContent() {
        loadFolderItems();
    }

    private void loadFolderItems() {
        // Loading here only applies the overlay theme colour to the root view; the device list
        // itself is filled in initViews.
        applyThemeColor(rootView, ThemeColors.colorOverlay);
    }

    public void setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
    }

    @Override
    public void onSkinChanged() {

    }

}
