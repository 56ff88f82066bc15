/*
 * Shows one level of a TuneIn browse tree in a pull-to-refresh list. It gets its rows either by
 * fetching itemUrl through TuneActions.browse or by showing child items handed over by the page
 * that opened it. Tapping a row opens another instance of this fragment for links and sections, or
 * resolves and plays an audio item; in alarmMode the item goes to the alarm music picker instead.
 * The setters must be called before the fragment is shown, and onCreate restores the same fields
 * from saved state. Browse results reach the views through handler, while the adapter's per-row
 * more button resolves an item and opens a preset dialog.
 */
package com.galsaza.view.pagesmsccontent.radiotune;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.action.tune.TuneActions;
import com.galsaza.action.tune.model.TuneBrowseAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tunein.TuneInItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

public class FragTabRadioTuneLinks extends FragTabTuneInBase
{

    View headerView;
    PTRListView listView;
    TextView titleView;
    Button backButton;
    Button moreButton;

    TuneBrowseAdapter adapter;

    private String itemText;
    private String itemUrl;

    /**
     * Any value other than exactly "show sections" makes refreshContent fetch itemUrl over the
     * network.
     */
    private String displayType = "show links";
    /**
     * Must hold an ArrayList, because onSaveInstanceState casts it to ArrayList; openSectionPage
     * always builds one.
     */
    private List<TuneInItem> sectionItems = null;

    /**
     * Written by the more listener and read later inside the asynchronous resolve callback, so a
     * second more tap before resolution changes which item the preset dialog uses.
     */
    private TuneInItem selectedItem = null;


    /**
     * Becomes true only in onCreate; until then refreshContent skips all work.
     */
    private boolean initialized = false;
    private Resources resources = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; both browse callbacks post
     * their view updates through it.
     */
    Handler handler = new Handler();

    public void setItemText(String text) {
        this.itemText = text;
    }

    public void setItemUrl(String url) {
        this.itemUrl = url;
    }

    public void setDisplayType(String type) {
        this.displayType = type;
    }

    public void setSectionItems(List<TuneInItem> items) {
        this.sectionItems = items;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialized = true;

        // Keys must match the ones written in onSaveInstanceState, and the unchecked cast relies
        // on the ArrayList stored there.
        if (savedInstanceState != null) {
            itemText = savedInstanceState.getString("itemtext");
            itemUrl = savedInstanceState.getString("itemurl");
            displayType = savedInstanceState.getString("displaytype");
            sectionItems = (List<TuneInItem>) savedInstanceState.getSerializable("sectionitems");
        }

    }

    /**
     * Assumes rootView is already inflated from getLayoutId's layout. The title set here is a
     * placeholder that refreshContent replaces with the shortened item text.
     */
    @Override
    public void initViews() {

        resources = WAApplication.instance.getResources();


        headerView =
                rootView.findViewById(R.id.vheader);
        listView = (PTRListView)
                rootView.findViewById(R.id.vlist);
        titleView = (TextView)
                rootView.findViewById(R.id.vtitle);

        backButton = (Button)
                rootView.findViewById(R.id.vback);
        moreButton = (Button)
                rootView.findViewById(R.id.vmore);

        adapter = new TuneBrowseAdapter(getActivity());
        // In alarm mode the per-row more buttons are hidden, so presets cannot be made from the
        // alarm picker.
        adapter.setMoreHidden(alarmMode);

        listView.setAdapter(adapter);

        titleView.setText(SkinStrings.getString("content_TuneIn").toUpperCase());
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setJustScrolling(true);

        setEmptyText(rootView, SkinStrings.getString("tunein_Nothing"));

        // The empty view stays hidden until a browse callback decides whether the result is empty
        // or failed.
        setEmptyVisible(rootView, false);
    }

    @Override
    public void bindListeners() {

        // The search page is pushed on top and this page is only hidden, so going back returns
        // here with its list intact.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragTabRadioTunePageSearchMain frag = new FragTabRadioTunePageSearchMain();
                FragmentSwitcher.addFragment(getActivity(),
                        R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(),
                        FragTabRadioTuneLinks.this);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // List positions run one row ahead of the adapter items, so a tap on position 1
                // reads index 0.
                TuneInItem item = adapter.getItems().get(position - 1);
                // A "link" row opens a new page that fetches its url, an "audio" row is resolved
                // and played, and any other or missing type is treated as a section whose children
                // are already loaded.
                if (item.type != null) {
                    if (item.type.equals("link")) {
                        openLinkPage(item);

                    }
                    else if (item.type.equals("audio")) {
                        playAudioItem(item);
                    }
                    else {
                        openSectionPage(item);
                    }
                }
                else {
                    openSectionPage(item);
                }



            }
        });

        adapter.setMoreListener(new TuneBrowseAdapter.MoreClickListener() {
            @Override
            public void onMoreClick(int index, List<TuneInItem> items) {
                selectedItem = items.get(index);
                playSelectedItem();
            }
        });
    }

    /**
     * Resolves selectedItem to a stream, then builds album metadata and a radio PresetModeItem
     * from the resolved playUri and album art and hands it to showPresetDialog. Both callbacks
     * return early if the fragment is no longer attached to an activity.
     */
    private void playSelectedItem() {


        TuneActions.resolveItem(selectedItem, new TuneActions.TuneInResolveCallback() {
            @Override
            public void onResolved(String itemKey, AlbumInfo album) {

                if (getActivity() == null) {
                    return;
                }

                AlbumInfo info1 = TuneActions.toAlbumInfo(selectedItem);
                // Each of the next lines copies the field before it, so creator, artist and album
                // all end up as "TuneIn".
                info1.creator = "TuneIn";
                info1.artist = info1.creator;
                info1.album = info1.artist;
                info1.playUri = album.playUri;
                info1.sourceType = "TuneIn";

                String meta = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(info1, true);



                PresetModeItem item = new PresetModeItem();
                item.activity = getActivity();
                item.parent = rootView;
                item.search_id = 0;
                item.searchUrl = "";
                item.title = selectedItem.text;
                item.search_page = 0;
                item.page_count = 0;
                item.strImgUrl = album.albumArtURI;
                item.albumlist = null;
                // The queue name and the play URL are XML-escaped before being stored on the
                // preset item.
                item.queueName = XmlTextUtils.escape(selectedItem.text);
                item.sourceType = "TuneIn";

                item.Url = PlayListXmlBuilder.XmlEscaper.escape(album.playUri);
                item.Metadata = meta;
                item.isRadio = true;

                showPresetDialog(item);
            }

            @Override
            public void onFailure(Throwable error) {

                if (getActivity() == null) {
                    return;
                }

                // Hides the loading dialog and reports the preset failure in a toast.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("preset_Fail"));
            }
        });



    }


    /**
     * In sections mode the children passed in are shown without any network call; otherwise the
     * page is marked not loaded and a browse starts, and tuneListener marks it loaded again.
     * onRefreshDone does nothing, so returning early only skips the work.
     */
    @Override
    public void refreshContent() {

        if (!initialized) {
            onRefreshDone();
            return;
        }
        // itemText must be non-null here, since shortenTitle calls length on it.
        titleView.setText(shortenTitle(itemText).toUpperCase());

        if (displayType.equals("show sections")) {
            if (sectionItems != null) {
                adapter.setItems(sectionItems);
            }
        }
        else {
            setPageLoaded(false);
            TuneActions.browse(itemUrl, tuneListener);
        }

        onRefreshDone();

        return;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("itemtext", itemText);
        savedInstanceState.putString("itemurl",itemUrl);
        savedInstanceState.putString("displaytype", displayType);
        // The cast fails with ClassCastException if a caller passed a List that is not an
        // ArrayList.
        savedInstanceState.putSerializable("sectionitems", (ArrayList<TuneInItem>) sectionItems);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * onResult copies the fetched node's children and posts a runnable that swaps the adapter
     * contents, shows the empty view when there are none, and marks the page loaded. onFailure
     * posts only the failure text and the empty view.
     */
    final TuneActions.TuneInSearchCallback tuneListener = new TuneActions.TuneInSearchCallback() {
        @Override
        public void onResult(String itemKey, final TuneInItem item) {

            if ((FragTabRadioTuneLinks.this.handler) == null) {
                return;
            }

            if (adapter == null) {
                return;
            }
            FragTabRadioTuneLinks.this.handler.post(new Runnable() {
                @Override
                public void run() {

                    List<TuneInItem> list = new ArrayList<TuneInItem>();
                    // item.children must be non-null, or addAll throws NullPointerException.
                    list.addAll(item.children);

                    if (list.size() <= 0) {
                        FragTabRadioTuneLinks.this.setEmptyText(rootView, SkinStrings.getString("tunein_Nothing"));
                        FragTabRadioTuneLinks.this.showEmptyView(true);
                    }
                    else {
                        FragTabRadioTuneLinks.this.showEmptyView(false);
                    }

                    adapter.setItems(list);


                    FragTabRadioTuneLinks.this.setPageLoaded(true);

                }
            });

        }

        @Override
        public void onFailure(Throwable error) {

            if ((FragTabRadioTuneLinks.this.handler) == null) {
                return;
            }

            FragTabRadioTuneLinks
                    .this
                    .handler
                    .post(new Runnable() {
                        @Override
                        public void run() {

                            FragTabRadioTuneLinks.this.setEmptyText(rootView, SkinStrings.getString("tunein_Fail"));
                            FragTabRadioTuneLinks.this.showEmptyView(true);

                        }
                    });
        }
    };

    private void onRefreshDone() {
    }

    @Override
    public void onSkinChanged() {

    }

    // Shortens long titles; text with multibyte characters is cut earlier.
    private String shortenTitle(String title) {
        // Compares the character count with the byte count in the platform charset. For example, a
        // 20-character ASCII title gives equal counts and becomes its first 10 characters plus
        // "...", which is 13 characters, while a 15-character one is kept whole. A 7-character
        // title with multibyte characters has more bytes than characters and is cut to 5
        // characters plus "...".
        int length1 = title.length();
        int length2 = title.getBytes().length;

        if (length1 == length2) {
            if (title.length() > 15) {
                title = title.substring(0, 10) + "...";
            }
        }
        else {
            if (title.length() < length2) {
                if (title.length() > 5) {
                    title = title.substring(0, 5) + "...";
                }
            }
        }

        return title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_menu_netradio;
    }

    /**
     * The new page uses the default "show links" mode, so it fetches item.url when it refreshes.
     */
    private void openLinkPage(TuneInItem item) {
        FragTabRadioTuneLinks frag = new FragTabRadioTuneLinks();
        frag.setItemText(item.text);
        frag.setItemUrl(item.url);
        FragmentSwitcher.addFragment(getActivity(),
                R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * In sections mode itemUrl is never fetched, so falling back to the item text only affects the
     * value that is stored and saved. The children are copied into a fresh ArrayList, which the
     * saved-state cast needs and which keeps the two pages from sharing one list.
     */
    private void openSectionPage(TuneInItem item) {
        String sectionUrl = item.url;
        if (sectionUrl == null || sectionUrl.length() == 0) {
            sectionUrl = item.text;
        }

        FragTabRadioTuneLinks frag = new FragTabRadioTuneLinks();
        frag.setDisplayType("show sections");
        List<TuneInItem> sectionItems = new ArrayList<>();
        sectionItems.addAll(item.children);
        frag.setSectionItems(sectionItems);
        frag.setItemText(item.text);
        frag.setItemUrl(sectionUrl);
        FragmentSwitcher.addFragment(getActivity(),
                R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * Resolves the item to an AlbumInfo, tags it as TuneIn, fills in a blank artist, and wraps it
     * as the only track of a radio SourceItemBase. In alarm mode that source goes to the picker;
     * otherwise playback starts at index 0 and the play view is shown. A resolve failure is
     * ignored.
     */
    private void playAudioItem(TuneInItem item) {

         TuneActions.resolveItem(item, new TuneActions.TuneInResolveCallback() {
             @Override
             public void onResolved(String itemKey, AlbumInfo album) {
                 List<AlbumInfo> list = new ArrayList<>();
                 album.sourceType = "TuneIn";
                 if (album.artist.trim().length() == 0) {
                     album.artist = "TuneIn";
                     album.creator = "TuneIn";
                 }
                 list.add(album);
                 SourceItemBase si = new SourceItemBase();
                 si.Name = album.title;
                 si.Source = "TuneIn";
                 si.SearchUrl = album.playUri;
                 si.isRadio = true;
                 if (alarmMode) {
                     queueItems(si, list);
                     return;
                 }

                 PlaybackService.play(si, list, 0);
                 refreshPlayState();
                 showPlayView();
             }

             @Override
             public void onFailure(Throwable error) {

             }
         });
    }

    /**
     * The empty name given to the constructor is replaced by the source's name and URL when si is
     * present. The cast requires that the host activity be AlarmMusicSelectActivity, which holds
     * when alarmMode is set.
     */
    private void queueItems(SourceItemBase si, List<AlbumInfo> tracks) {
        AlarmMusicItem item = new AlarmMusicItem("", tracks);
        if (si != null) {
            item.setName(si.Name);
            item.setSearchUrl(si.SearchUrl);
        }

        if (getActivity() != null) {
            ((AlarmMusicSelectActivity)getActivity()).selectAlbum(item);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {

            MessageMenuObject menuObj = (MessageMenuObject)data;
            if (menuObj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                // The two nested posts run the adapter reset only after every message already
                // queued, plus any message those messages queue, has been handled; resetting the
                // adapter to its own items redraws the rows.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null && adapter != null) {
                                    adapter.setItems(adapter.getItems());
                                }
                            }
                        });

                    }
                });



            }
        }
        else if (data instanceof SkinInstaller.SkinChangedEvent) {
            // onSkinChanged is empty in this class, so a skin change has no visible effect here.
            onSkinChanged();
        }
    }

}
