/*
 * Builds the help screen: a titled list holding one entry whose text comes from a skin format
 * string, and a tap on that entry opens a contact web page through an ACTION_VIEW intent.
 * onCreateView inflates the layout only once; it then runs initViews, setListeners and applyTheme
 * in that order on the same root view. initViews fills items and attaches a HelpMainAdapter.
 * setListeners then registers the item-click callback on that adapter, so it needs initViews to
 * have run first.
 */
package com.galsaza.view.pagesmsccontent.help;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragHelpMain extends FragTabBackBase
{
    Resources res = WAApplication.instance.getResources();

    TextView vtitle;
    Button vback, vmore;
    ListView vlst;

    HelpMainAdapter adapter;
    List<HelpMainItem> items = new ArrayList<HelpMainItem>();


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The setup steps run only when the view is first inflated; later calls return the same
        // rootView unchanged, so items are never appended twice.
        if (rootView == null)
        {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.frag_help_main, null);

            // init views
            initViews();
            // set listeners
            setListeners();
            // apply theme
            applyTheme();
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void initViews()
    {
        vtitle = (TextView) rootView.findViewById(R.id.vtitle);
        vback = (Button) rootView.findViewById(R.id.vback);
        vmore = (Button) rootView.findViewById(R.id.vmore);
        vlst = (ListView) rootView.findViewById(R.id.vlist);

        vtitle.setText(SkinStrings.getString("setting_Help"));
        vmore.setVisibility(View.GONE);

        // The list must be filled before the adapter is built, because setItems hands the adapter
        // this same list object.
        loadHelpItems();

        adapter = new HelpMainAdapter(getActivity());
        adapter.setItems(items);

        vlst.setAdapter(adapter);
    }

    /**
     * Index 0 matches item0, the first and only entry added by loadHelpItems, so a tap on it takes
     * the Help_Main_Home_Page branch.
     */
    private static final int Help_Main_Home_Page = 0;
    private void loadHelpItems()
    {
        // items is initialised at declaration, so this branch only matters if the field has been
        // set to null elsewhere.
        if (items == null)
        {
            items = new ArrayList<HelpMainItem>();
        }

        HelpMainItem item0 = new HelpMainItem();
        String moduleTitle = SkinStrings.getString("title_dev_add");
        // The skin format string receives the module title as its argument.
        item0.name = String.format(SkinStrings.getContextString(WAApplication.instance, 0, "Fabriq_Website"), moduleTitle);
        items.add(item0);
    }

    @Override
    public void setListeners()
    {
        vback.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        // The adapter reports only the tapped row's position, so the switch turns that index back
        // into an action; any index without a case does nothing.
        adapter.setOnItemClickListener(new HelpMainAdapter.OnItemClickListener2()
        {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case Help_Main_Home_Page:
                    {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        String contents = "https://www.vendor.example/contact-us";
                        Uri content_url = Uri.parse(contents);
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void applyTheme()
    {
        super.applyTheme();
        applyThemeColors();
    }

    private void applyThemeColors()
    {
        // The header, the page body and the back button each take a different colour from
        // ThemeColors.
        rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.colorBackdrop);
        rootView.setBackgroundColor(ThemeColors.colorSubtitle);

        // Builds a back-button drawable with a default and a highlighted state, each tinted with
        // its own theme colour. When no drawable is returned, the button keeps the background set
        // by the layout.
        Drawable drawable = SkinStrings.getStateDrawable(WAApplication.instance, "global_back_default_an", ThemeColors.colorTitle, "global_back_highlighted_an", ThemeColors.colorSecondary);
        if (drawable != null)
            vback.setBackground(drawable);
    }


}
