/*
 * Drives a list screen. It fetches node pages, search results or a cached response through
 * PrimeMusicRepository, turns the parsed JSON into NodeInfo entries, and hands them to the
 * NodeView together with one list type and the paging state. Each load follows the same order:
 * showEmpty clears the view, data arrives in a repository callback, and populateNodes runs the
 * inherited parseResult and builds the list. refresh is called on every outcome. Parsing state is
 * inherited, so one presenter instance holds the state of its most recent response. refreshAndPlay
 * renews stream URLs that are about to expire before passing a play request to
 * GlobalCallbacks.listener.
 */
package com.zentalia.amazonmusic_library.node;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zentalia.amazonmusic_library.common.NodeInfoCallback;
import com.zentalia.amazonmusic_library.common.ResultCallback;
import com.zentalia.amazonmusic_library.common.SearchCallback;
import com.zentalia.amazonmusic_library.bean.ItemDescription;
import com.zentalia.amazonmusic_library.bean.NavigationNodeSummary;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.bean.PlayableBean;
import com.zentalia.amazonmusic_library.bean.TrackDefintionInfo;
import com.zentalia.amazonmusic_library.bean.TrackInstances;
import com.zentalia.amazonmusic_library.repository.PrimeMusicRepository;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.JsonUtils;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.utils.NodeType;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import com.zentalia.amazonmusic_library.view.NodeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * 节点展示页面逻辑
 */
public class NodePresenter extends BasePageParser {

    private NodeView view;
    private Context context;
    /**
     * Created per presenter from the given context; every network call here goes through it.
     */
    private PrimeMusicRepository dataLoader;

    /**
     * The context is cast to FragmentActivity when a token refresh fails, so it must be one for
     * that path.
     */
    public NodePresenter(Context context, NodeView view) {
        this.context = context;
        this.view = view;
        dataLoader = new PrimeMusicRepository(context);
    }


    /**
     * Makes sure the item to play, and the previous item, have stream URLs that will not expire
     * within five minutes, then forwards all arguments unchanged to GlobalCallbacks.listener.
     * Without an expiry, the request is forwarded at once. If no listener is set, nothing is
     * forwarded.
     */
    public void refreshAndPlay(final FragmentActivity activity,
                               final NodeInfo playNodeInfo,
                               final NodeInfo prevNodeInfo,
                               final int index,
                               final int playAll,
                               final String url,
                               final int page,
                               final String LoadType){
        if(playNodeInfo ==null || TextUtils.isEmpty(playNodeInfo.getExpires())){
            if(GlobalCallbacks.listener!=null)
                GlobalCallbacks.listener.refreshAndPlay(activity,playNodeInfo,prevNodeInfo,index,playAll,url,page,LoadType);
            return;
        }

        long time=0;
        try {
            // Replacing 'Z' with ' UTC' makes the text fit the pattern's ' Z' zone field, so the
            // parse yields an absolute time in milliseconds; subtracting the current time leaves
            // the time remaining.
            String end= playNodeInfo.getExpires().replace("Z"," UTC");
            Date dateEnd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z", Locale.US).parse(end);
            time= dateEnd.getTime();

            time -=System.currentTimeMillis();
        }catch (Exception e){
            e.printStackTrace();
        }
        // 播放地址即将过期（5分钟内）时先刷新
        if(time<=300000){
            // Refreshes the current item first. A null result keeps the old URL and expiry, and
            // playback still goes ahead.
            dataLoader.loadPlayUrl(playNodeInfo, new NodeInfoCallback() {
                @Override
                public void onNodeLoaded(NodeInfo nodeInfo) {
                    if(nodeInfo!=null){
                        playNodeInfo.setPlayUrl(nodeInfo.getPlayUrl());
                        playNodeInfo.setExpires(nodeInfo.getExpires());
                    }
                    // The previous item is reloaded only after the current one and without
                    // checking its own expiry, so the listener fires once, after both reloads.
                    if(prevNodeInfo ==null || TextUtils.isEmpty(prevNodeInfo.getExpires())){
                        if(GlobalCallbacks.listener!=null)
                            GlobalCallbacks.listener.refreshAndPlay(activity,playNodeInfo,prevNodeInfo,index,playAll,url,page,LoadType);
                    }
                    else{
                        dataLoader.loadPlayUrl(prevNodeInfo, new NodeInfoCallback() {
                            @Override
                            public void onNodeLoaded(NodeInfo nodeInfo) {
                                if(nodeInfo!=null){
                                    prevNodeInfo.setPlayUrl(nodeInfo.getPlayUrl());
                                    prevNodeInfo.setExpires(nodeInfo.getExpires());
                                }
                                if(GlobalCallbacks.listener!=null)
                                    GlobalCallbacks.listener.refreshAndPlay(activity,playNodeInfo,prevNodeInfo,index,playAll,url,page,LoadType);
                            }
                        });
                    }
                }
            });
        }
        else {
            if(GlobalCallbacks.listener!=null)
                GlobalCallbacks.listener.refreshAndPlay(activity,playNodeInfo,prevNodeInfo,index,playAll,url,page,LoadType);
        }

    }

    /**
     * Loads a node page, inserting the paging path in front of the query string so the query stays
     * last. For example, base 'a/b?x=1' with '/p2' gives 'a/b/p2?x=1'. Without '?', the path is
     * appended. A null or empty nextpage loads the base URL unchanged.
     */
    public void loadNodeUrl(String baseUrl, String nextpage) {
        if (nextpage != null && !nextpage.equals("")){
            if(baseUrl.contains("?")){
                StringBuffer sb=new StringBuffer(baseUrl);
                sb.insert(baseUrl.indexOf("?"),nextpage);
                baseUrl= new String(sb);
                Log.d("NodeFragment","   path_url11="+baseUrl);
            }
            else {
                baseUrl+=nextpage;
            }
        }

        view.showEmpty();

        Log.d("NodeFragment","   path_url_f="+baseUrl);
        // Final copy for the callback. It becomes each NodeInfo's currentUrl, which loadNodeInfo
        // later passes back in.
        String currentPath = baseUrl;
        dataLoader.loadPrimeBaseData(baseUrl, new SearchCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A null label makes parseResult select the node named by the response's
                    // result key. Passing nextpage lets populateNodes tell a paged load from a
                    // first load.
                    populateNodes(currentPath, result, null,nextpage);
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.showErrorView();
                } finally {
                    view.refresh();
                }
            }

            // Upsell and general errors show the server's message instead of the error view.
            @Override
            public void onUpsell(String upsell) {
                view.showMessage(upsell);
                view.refresh();
            }

            @Override
            public void onGeneralError(String errorMsg) {
                view.showError(errorMsg);
                view.refresh();
            }

            @Override
            public void onError(Exception ex, int code) {
                view.refresh();
                view.showErrorView();
            }
        });
    }

    /**
     * Works like loadNodeUrl, but the caller chooses which node of the response to display through
     * label instead of the response's result key.
     */
    public void loadNodeWithParams(String baseUrl, String label, String params) {
        Log.d("NodeFragment","   path_url="+baseUrl);
        if (params != null && !params.equals("")){
            if(baseUrl.contains("?")){
                StringBuffer sb=new StringBuffer(baseUrl);
                sb.insert(baseUrl.indexOf("?"),params);
                baseUrl= new String(sb);
                Log.d("NodeFragment","   path_url11="+baseUrl);
            }
            else {
                baseUrl+=params;
            }
        }

        view.showEmpty();

        Log.d("NodeFragment","   path_url_f="+baseUrl);
        String currentPath = baseUrl;
        dataLoader.loadPrimeBaseData(baseUrl, new SearchCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Log.d("TwoLevelActivity","   result="+result);
                    // params doubles as the paging path, so a non-empty value takes the paged
                    // branch of the list type decision.
                    populateNodes(currentPath, result, label,params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.showErrorView();
                } finally {
                    view.refresh();
                }
            }

            @Override
            public void onUpsell(String upsell) {
                view.showMessage(upsell);
                view.refresh();
            }

            @Override
            public void onGeneralError(String errorMsg) {
                view.showError(errorMsg);
                view.refresh();
            }

            @Override
            public void onError(Exception ex, int code) {
                view.refresh();
                view.showErrorView();
            }
        });
    }

    /**
     * Searches by keyword, shows the result list, and stores the encoded query in
     * UrlConfig.searchQuery.
     */
    public void search(String query) {
        view.showEmpty();
        dataLoader.searchNodes(query, new SearchCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // 'search/' is recorded as the current URL, and an empty paging path marks
                    // this as a first page.
                    populateNodes("search/", result, null,"");
                    // The query is stored only after parsing succeeds. If UTF-8 encoding fails,
                    // the raw text is kept. For example, 'a b' is stored as '?keywords=a+b'.
                    String param=query;
                    try {
                        param = URLEncoder.encode(query, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    UrlConfig.searchQuery="?keywords="+param;
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.showErrorView();
                } finally {
                    view.refresh();
                }
            }

            @Override
            public void onUpsell(String upsell) {
                view.showMessage(upsell);
                view.refresh();
            }

            @Override
            public void onGeneralError(String errorMsg) {
                view.showError(errorMsg);
                view.refresh();
            }

            @Override
            public void onError(Exception ex, int code) {
                view.refresh();
                view.showErrorView();
            }
        });
    }
    /**
     * Rebuilds a child list from the response cached on a local node, without a network call. The
     * node's description, minus '#', is the label of the node to select. This matches the
     * setLocalData branch in populateNodes.
     */
    public void loadNodeInfo(NodeInfo nodeInfo) {
        view.showEmpty();
        String navgation_lab=nodeInfo.getDescription().replace("#", "");
        Log.d("TwoLevelActivity","   navgation_lab="+navgation_lab+"localData="+nodeInfo.getLocalData());
        try {
            populateNodes(nodeInfo.getCurrentUrl(), nodeInfo.getLocalData(), navgation_lab,"");
        } catch (JSONException e) {
            e.printStackTrace();
            view.showErrorView();
        } finally {
            view.refresh();
        }
    }

    /**
     * Parses resultJson and maps each item key of the selected node to a NodeInfo, then picks one
     * type for the whole list and passes both to the view with the paging state. Every lookup
     * reads the fields that its first call, parseResult, has just filled.
     */
    private void populateNodes(String currentUrl, String resultJson, String navgationLab, String nextPagePath) throws JSONException {
        parseResult(resultJson, navgationLab);
        NodeType type = null;
        Log.d("TwoLevelActivity","   generalErrorReports="+generalErrorReports);

        List<NodeInfo> nodeInfos = new ArrayList<>();

        // A node without items is treated as an error response. The view shows the report text if
        // it can be read, and the method returns before building any list.
        if(items==null){
            try {
                String result = generalErrorReports.getJSONObject("generalErrorReports").toString();
                view.showError(result);
            }catch (Exception e){
                e.printStackTrace();
            }
            view.refresh();
            return;
        }

        for (int i = 0; i < items.length(); i++) {
            NodeInfo nodeInfo = new NodeInfo();
            String desc = "";
            ItemDescription itemDescription = getItemDescription(items.getString(i));
            // An item key may itself be a track instance. If not, the instance is taken from the
            // chunk's key list at the same position i; any failure leaves it null.
            TrackInstances trackInstances = getTrackInstances(items.getString(i));
            if(trackInstances==null)
                try {
                    trackInstances=getTrackInstances(trackContainerChunk.getTrackInstances().get(i));
                }catch (Exception e){

                }
             String imageUrl= null;
            if (itemDescription != null) {
                // A non-empty summary description marks an entry that opens a child list. A
                // description starting with '#' points to a node inside this same response, so the
                // whole JSON is kept on the entry for loadNodeInfo to reparse.
                if (itemDescription.getNavigationNodeSummary() != null && !itemDescription.getNavigationNodeSummary().equals("")) {
                    NavigationNodeSummary summary = getNavigationNodeSummary(itemDescription.getNavigationNodeSummary());
                    if (!TextUtils.isEmpty(summary.getDescription())) {
                        desc = summary.getDescription();
                        nodeInfo.setHavChild(true);
                        if (desc.startsWith("#")) {
                            nodeInfo.setLocalNode(true);
                            nodeInfo.setLocalData(resultJson);
                        }
                    }
                }
                // A playable makes the entry playable. Its track definition supplies the stream
                // URL, expiry, image, error text and track tag.
                if (itemDescription.getPlayable() != null) {
                    Log.d("TwoLevelActivity","   itemDescription.getPlayable().toString()="+itemDescription.getPlayable().toString());
                    PlayableBean playableBean = getPlayableBean(itemDescription.getPlayable().toString());
                    if (playableBean != null) {
                        Log.d("TwoLevelActivity","   playableBean.getSelf()="+playableBean.getSelf());
                        nodeInfo.setPlayableself(playableBean.getSelf());
                        nodeInfo.setIsExplicit(playableBean.getIsExplicit());
                        if (playableBean.getTrackDefinition() != null) {
                            TrackDefintionInfo trackDefintionInfo = getTrackDefinition(playableBean.getTrackDefinition().toString());
                            if (trackDefintionInfo != null) {
                                if (trackDefintionInfo.getError() != null) {
                                    Log.d("TwoLevelActivity","   getExplanation="+getErrorReport(""+trackDefintionInfo.getError()));
                                    nodeInfo.setExplanation(getErrorReport(""+trackDefintionInfo.getError()));
                                }
                                if (trackDefintionInfo.getImage() != null)
                                    imageUrl = trackDefintionInfo.getImage().getUri();
                                if (trackDefintionInfo.getAudio() != null) {
                                    nodeInfo.setExpires(trackDefintionInfo.getAudio().getExpires());
                                    nodeInfo.setPlayUrl(trackDefintionInfo.getAudio().getUri());
                                }
                                nodeInfo.setTrackId(trackDefintionInfo.getTrackTag());
                            }
                        }
                        // Without a track tag, the id falls back to the playable's self path with
                        // '/#chunk' removed.
                        if (TextUtils.isEmpty(nodeInfo.getTrackId())&&
                                !TextUtils.isEmpty(playableBean.getSelf()))
                            nodeInfo.setTrackId(playableBean.getSelf().replace("/#chunk",""));
                    }
                    nodeInfo.setPlayNode(true);
                }
                if(trackInstances != null)
                    nodeInfo.setPlaybackEventCollector(trackInstances.playbackEventCollector);
                // The item's own image overrides one taken from the track definition.
                if (itemDescription.getImage() != null) {
                    imageUrl = itemDescription.getImage().getUri();
                }
                if(itemDescription.getSubtitle()==null)
                    nodeInfo.setSubtitle("");
                else
                    nodeInfo.setSubtitle(itemDescription.getSubtitle().toString());
                Log.d("PrimeMusicTitle",""+itemDescription.getArtist());
                // The artist text is cut between the first '=' and the first '}'; for example,
                // '{name=Foo}' gives 'Foo'. Any other shape, or an error, gives an empty artist.
                if(itemDescription.getArtist()!=null){
                    try {
                        String artistStr=itemDescription.getArtist().toString();
                        if(artistStr.contains("=")&&artistStr.contains("}")) {
                            artistStr = artistStr.substring(artistStr.indexOf("=") + 1, artistStr.indexOf("}"));
                            nodeInfo.setArtist(artistStr);
                        }
                        else {
                            nodeInfo.setArtist("");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        nodeInfo.setArtist("");
                    }
                }
                else {
                    nodeInfo.setArtist("");
                }
                nodeInfo.setTitle(itemDescription.getItemLabel());
                // An entry with both a child list and a playable is a set. A playable alone is a
                // station when the response has no track definitions or the key contains
                // 'station_', and a song list otherwise. Anything else is a plain list node.
                if (nodeInfo.isHavChild()&&nodeInfo.isPlayNode()) {
                    type = NodeType.SongSet;
                    nodeInfo.setNodeType(type);
                } else if (!nodeInfo.isHavChild()&&nodeInfo.isPlayNode()) {
                    if(trackDefinitions==null) {
                        type = NodeType.SongStation;
                        nodeInfo.setNodeType(type);
                    }
                    else if(items.getString(i).contains("station_")) {
                        type = NodeType.SongStation;
                        nodeInfo.setNodeType(type);
                    }else {
                        type = NodeType.SongList;
                        nodeInfo.setNodeType(type);
                    }
                } else {
                    type = NodeType.ListNode;
                    nodeInfo.setNodeType(type);
                }

            } else if (trackInstances != null && !TextUtils.isEmpty(trackInstances.trackDefinition)) {
                TrackDefintionInfo trackDefintionInfo = getTrackDefinition(trackInstances.trackDefinition);
                if (trackDefintionInfo != null) {
                    String curNavigationDesc = trackDefintionInfo.getTitle();
                    if(TextUtils.isEmpty(curNavigationDesc)){
                        curNavigationDesc="";
                    }
                    nodeInfo.setTitle(curNavigationDesc);
                    nodeInfo.setPlayNode(trackDefintionInfo.getAudio()==null?false:true);
                    nodeInfo.setIsExplicit(trackDefintionInfo.getIsExplicit());
                    if(trackDefintionInfo.getError()!=null)
                    nodeInfo.setExplanation(getErrorReport(""+trackDefintionInfo.getError()));
                    if (trackDefintionInfo.getImage() != null) {
                        imageUrl = trackDefintionInfo.getImage().getUri();
                    }
                    nodeInfo.setArtist("");
                    if(trackDefintionInfo.getArtist()!=null&&! TextUtils.isEmpty(trackDefintionInfo.getArtist().getName()))
                        nodeInfo.setArtist(trackDefintionInfo.getArtist().getName());

                    type = NodeType.SongList;
                    nodeInfo.setNodeType(type);
                }
            }
            // An image from either branch is kept; otherwise the entry's image stays unset.
            if(imageUrl != null ){
                nodeInfo.setImgUrl(imageUrl);
            }
            // Key substrings override the type chosen above. The checks run in order, and the
            // 'see_more' check runs last, so it wins for any key containing that text.
            if(items.getString(i).contains("tracks_search_item")){
                nodeInfo.setNodeType(NodeType.Songs);
            }
            if(items.getString(i).contains("library_track_")&&
                    !items.getString(i).contains("tracks_see_more_label")){
                nodeInfo.setNodeType(NodeType.library_tracks_search);
            }
            else if(items.getString(i).contains("catalog_track_")&&
                    !items.getString(i).contains("tracks_see_more_label")){
                nodeInfo.setNodeType(NodeType.catalog_tracks_search);
            }
            else if(items.getString(i).contains("stations_search_")&&
                    !items.getString(i).contains("stations_search_item")){
                if(items.getString(i).contains("stations_search_see_more_item"))
                    nodeInfo.setNodeType(NodeType.stations_seemore);
                else
                nodeInfo.setNodeType(NodeType.stations_search);
            }
            else if(items.getString(i).contains("tracks_see_more_label")){
                nodeInfo.setNodeType(NodeType.tracks_see_more);
            }
            if(items.getString(i).contains("see_more")){
                nodeInfo.setNodeType(NodeType.see_more);
            }
            // Every entry records the URL it came from, its node description and the page count
            // shared by the whole page.
            nodeInfo.setCurrentUrl(currentUrl);
            nodeInfo.setDescription(desc);

            nodeInfo.setTotlePage(totalPages);
            nodeInfos.add(nodeInfo);
        }

        Log.d("PrimeNodeType","   nextpagepath="+nextPagePath);
        // For a paged load, the list type is LastNode only for a single entry with no child list
        // when the response has no playables; otherwise it is null.
        if(nextPagePath!=null&&!nextPagePath.equals("")) {
            if(nodeInfos.size()>0&&nodeInfos.size()==1&&playables==null&&!nodeInfos.get(0).isHavChild()){
                type = NodeType.LastNode;
            }
            else
                type=null;
        } else{
            Log.d("PrimeNodeType","   nodeInfos.size()="+nodeInfos.size());
            // On a first load, the list type follows the first entry, corrected by the response. A
            // single entry that neither plays nor opens is LastNode, song lists without track
            // definitions become stations, and sets without playables become list nodes. With no
            // entries, type stays null.
            if (nodeInfos.size() > 0){
                NodeInfo nodeInfo=nodeInfos.get(0);
                Log.d("PrimeNodeType","   playable="+playables+"   !nodeInfo.isHavChild()="+!nodeInfo.isHavChild());
                if (nodeInfos.size()==1&&!nodeInfo.isPlayNode()&&!nodeInfo.isHavChild()) {
                    type = NodeType.LastNode;
                } else if (nodeInfo.getNodeType() == NodeType.SongList && trackDefinitions == null) {
                    type = NodeType.SongStation;
                } else if (nodeInfo.getNodeType() == NodeType.SongSet && playables == null) {
                    type = NodeType.ListNode;
                } else {
                        type = nodeInfo.getNodeType();
                }
            }
        }


        LogUtils.log("TwoLevelActivity","   nodeInfos="+JsonUtils.toJson(nodeInfos));
        // An empty list shows the error view. Otherwise the view gets the entries with the
        // nextPage and hasNextPage values from parseResult.
        if (nodeInfos.isEmpty()) {
            view.showErrorView();
        } else {

            view.onNodesLoaded(nodeInfos, type,hasNextPage,nextPage);

        }
    }

    /**
     * Refreshes the access token first. On success, it either restores the view's kept list or,
     * when reload is true, loads the root page with an empty URL and no paging path. Errors while
     * restoring are printed, and the view is still refreshed.
     */
    public void reloadAll(final boolean reload){
        view.showEmpty();
        dataLoader.refreshToken(new ResultCallback(){
            @Override
            public void onSuccess(Object object) {
                if(!reload){
                    try {
                        view.restoreList();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    view.refresh();
                }
                else {
                    loadNodeUrl("", "");
                }
            }

            @Override
            public void onError(Exception ex) {
                // Requires the context to be a FragmentActivity; otherwise the cast throws.
                LogUtils.handleError((FragmentActivity)context);
                view.refresh();
            }
        });

    }

}
