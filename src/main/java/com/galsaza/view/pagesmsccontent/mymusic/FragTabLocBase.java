package com.galsaza.view.pagesmsccontent.mymusic;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ContentItem;
import com.galsaza.model.CusDialogProgItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab base that can left-align the title bar and builds its song option menu from the skin's
 * "song_options" key list. It also gives the local music pages their shared helpers: the empty
 * box (emtpy_layout with its text emtpy_textview), the list styling, the loading dialog and the
 * now playing panel, and the hooks the pages override.
 */
public class FragTabLocBase extends FragTabBackBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public void initPageView(View v) {
        super.initPageView(v);
        if (AppConfig.titleAlignLeft){
            RelativeLayout.LayoutParams rl = null;
            View vv = v.findViewById(R.id.rl_back);
            if (vv != null) {
                // New params replace the ones from the layout file, so any rules set there are
                // dropped. The back button is pinned to the left edge and centred vertically.
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                vv.setLayoutParams(rl);
            }

            View vvTitle = v.findViewById(R.id.vtitle);
            vv = vvTitle;
            if (vv != null) {
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                // The title sits right after the back button, with a width_10 gap. The button
                // itself keeps a width_5 left margin.
                rl.addRule(RelativeLayout.RIGHT_OF, R.id.rl_back);
                vv.setLayoutParams(rl);
            }
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initViews() {
        super.initViews();
    }

    /**
     * Pages that name their layout in getLayoutId() get it inflated here (once, then reused) as
     * rootView and contentView, then their views found, their listeners bound and their data
     * loaded. Other pages inflate their own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getLayoutId() == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        contentView = rootView;
        initViews();
        bindListeners();
        loadData();
        return rootView;
    }

    /**
     * Finds the pull-to-refresh layout (refresh_view) and its list (content_view) under root.
     */
    protected void initRefreshLayout(View root) {
        pullRefreshLayout = (PullToRefreshLayout) root.findViewById(R.id.refresh_view);
        View list = root.findViewById(R.id.content_view);
        if (list instanceof PullableListView) {
            listView = (PullableListView) list;
        }
    }

    /**
     * The tracks of a media server's rows, one for each row; a folder row gives null, so that a
     * position still points at the same row.
     */
    protected static List<AlbumInfo> toAlbumInfos(List<ContentItem> items) {
        List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
        for (ContentItem item : items) {
            albums.add(AlbumInfo.convertFromItem(item.getItemData()));
        }
        return albums;
    }

    /**
     * Loads the page's content; pages that show data override it and call it once their views
     * are found.
     */
    public void loadData() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadSongOptions() {
        String keyArray[] = SkinStrings.getStringArray("song_options");
        optionTitles = keyArray;
        // A missing key list returns before the clear, so the previous option items are left as
        // they were.
        if(optionTitles == null)
            return;

        if (songOptionItems != null) {
            songOptionItems.clear();
        }
        // The option type equals the index in the skin's option list; unlisted indices stay hidden and disabled.
        for (int i = 0; i < keyArray.length; i++) {
            SongOptionItem item = new SongOptionItem();
            String key = keyArray[i];
            item.strTitle = SkinStrings.getString(key);
            switch (i) {
            case 0:
            	item.bVisible = false;
            	item.bEnable = true;
            	item.option_Type = 0;
            	item.icon_ID = R.drawable.icon_option0;
            	break;
            case 3:
            	item.bVisible = true;
            	item.bEnable = true;
            	item.option_Type = 3;
            	item.icon_ID = R.drawable.icon_option1;
            	break;
            case 4:
            	item.bVisible = true;
            	item.bEnable = true;
            	item.option_Type = 4;
            	item.icon_ID = R.drawable.icon_option2;
            	break;
            case 5:
            	item.bVisible = true;
            	item.bEnable = true;
            	item.option_Type = 5;
            	item.icon_ID = R.drawable.icon_option3;
            	break;
            case 6:
            	item.bVisible = true;
            	item.bEnable = true;
            	// This flag only hides options 6 and 7; they stay enabled.
            	if (AppConfig.hideLocalExtraOptions) {
                    item.bVisible = false;
                }
            	item.option_Type = 6;
            	item.icon_ID = R.drawable.icon_option4; 
            	break;
            case 7:
            	item.bVisible = true;
            	item.bEnable = true;
            	if (AppConfig.hideLocalExtraOptions) {
            		item.bVisible = false;
            		}
            	item.option_Type = 7;
            	item.icon_ID = R.drawable.icon_option5;
            	break;
            case 8:
            	// Like option 0, options 8 and 9 are hidden but still enabled.
            	item.bVisible = false;
            	item.bEnable = true;
            	item.option_Type = 8;
            	item.icon_ID = R.drawable.icon_option7_an;
            	break;
            case 9:
            	item.bVisible = false;
            	item.bEnable = true;
            	item.option_Type = 9;
            	item.icon_ID = R.drawable.icon_option6_an;
            	break;
            default:
            	item.bVisible = false;
            	item.bEnable = false;
            	item.option_Type = -1;
            	item.icon_ID = 0;
            	break;
            }

            // Every key adds one item, hidden or disabled ones included, so an item's position
            // always matches its key's index. For example, key 3 becomes item 3.
            songOptionItems.add(item);
        }
    }
    
   
    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgItemSelected(CusDialogProgItem item) {
        super.onProgItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    

    /**
     * The page's root: the fragment's view, or rootView while the view is being created.
     */
    private View pageRoot() {
        return getView() != null ? getView() : rootView;
    }

    /**
     * Shows the page's empty box when empty is true and hides it otherwise.
     */
    public void updateEmptyState(boolean empty) {
        setEmptyVisibility(pageRoot(), empty);
    }

    /**
     * Shows or hides the empty box (emtpy_layout) under root.
     */
    public void setEmptyVisibility(View root, boolean show) {
        if (root == null) {
            return;
        }
        View box = root.findViewById(R.id.emtpy_layout);
        if (box != null) {
            box.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the text of the empty box (emtpy_textview) under root.
     */
    public void setEmptyText(View root, String text) {
        if (root == null) {
            return;
        }
        View v = root.findViewById(R.id.emtpy_textview);
        if (v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    /**
     * Sets the text colour of the empty box (emtpy_textview) under root.
     */
    public void setEmptyColor(View root, int color) {
        if (root == null) {
            return;
        }
        View v = root.findViewById(R.id.emtpy_textview);
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(color);
        }
    }

    /**
     * Gives a list the theme's content background, with no dividers and no selection colour.
     */
    public void registerListView(ListView listView) {
        if (listView == null) {
            return;
        }
        listView.setBackgroundColor(ThemeColors.colorContentBg);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(null);
    }

    /**
     * Colours the background of view.
     */
    public void applyThemeColor(View view, int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Shows the loading dialog until complete is true.
     */
    public void setLoadComplete(boolean complete) {
        if (getActivity() == null) {
            return;
        }
        WAApplication.instance.toggleLoadingDialog(getActivity(), !complete,
                SkinStrings.getString("mymusic_Loading____"));
    }

    /**
     * Opens the now playing panel, once a list was handed to the speaker.
     */
    public void showPlayView() {
        if (getActivity() != null) {
            FragMenuContentCT.switchPanel(getActivity(), true);
        }
    }

    /** Hook: lay out the page once its views are found. */
    public void initLayout() {
    }

    /** Hook: refresh the header's icons. */
    public void refreshIcons() {
    }

    /** Hook: load the page's list. */
    public void loadContent() {
    }

    /** Hook: fill the page once its view is created. */
    public void setupContent() {
    }

    /** Hook: refresh the page's content. */
    public void refreshContent() {
    }

    /** Hook: set the page up once its view is created. */
    public void setupPage() {
    }

    /** Hook: the page's data changed. */
    public void onDataChanged() {
    }

    /** Hook: the track the menu was opened on is to be removed from the list. */
    public void removeFolderItem() {
    }
}
