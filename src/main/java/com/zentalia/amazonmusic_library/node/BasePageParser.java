/*
 * Parses one JSON response into lookup tables and paging state that subclasses then query by
 * reference key. parseResult must run first. It picks the current node from
 * navigationNodeDescriptions, or from trackContainerChunkDescriptions when that table is absent,
 * and takes the node's item keys and paging links. It also keeps the response's item descriptions,
 * playables, track definitions, track instances, navigation summaries and error reports in fields.
 * Each get method resolves a reference such as '#abc', strips the '#', and maps the matching entry
 * with JsonUtils, returning null on any failure. State lives in fields, so lookups read whatever
 * the latest parse stored.
 */
package com.zentalia.amazonmusic_library.node;

import android.text.TextUtils;
import android.util.Log;

import com.zentalia.amazonmusic_library.bean.ItemDescription;
import com.zentalia.amazonmusic_library.bean.NavigationNodeSummary;
import com.zentalia.amazonmusic_library.bean.PlayableBean;
import com.zentalia.amazonmusic_library.bean.TrackContainerChunkDescriptions;
import com.zentalia.amazonmusic_library.bean.TrackDefintionInfo;
import com.zentalia.amazonmusic_library.bean.TrackInstances;
import com.zentalia.amazonmusic_library.utils.JsonUtils;
import com.zentalia.amazonmusic_library.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础页面解析器
 */
public class BasePageParser {
    /**
     * Paging state for subclasses: nextPage is the following page path with any '#' fragment cut
     * off, hasNextPage says whether it can be used, and totalPages is the page count as text,
     * defaulting to "1".
     */
    protected  String nextPage="";
    protected  boolean hasNextPage;
    protected  String totalPages="1";
    /**
     * Ordered reference keys of the current node's entries; null when the node has neither items
     * nor trackInstances.
     */
    protected JSONArray items;
    /**
     * Set only when the current node's summary leads through a playable to a natural track chunk;
     * subclasses use it as a fallback source of track instance keys.
     */
    protected TrackContainerChunkDescriptions trackContainerChunk;
    /**
     * json节点
     */
    protected JSONObject trackDefinitions;
    protected JSONObject trackInstances;
    protected JSONObject generalErrorReports;
    private JSONObject navigationNodeSummaries;
    private JSONObject itemDescriptions;
    /**
     * The node selected by label in the last parse; it is read again after the paging block to
     * follow the summary chain.
     */
    private JSONObject currentNode;
    protected JSONObject playables;

    /**
     * Package-private, so only classes in this package can create or extend the parser.
     */
    BasePageParser() {
    }

    /**
     * Fills the fields from one response. A null label falls back to the response's top-level
     * result key with '#' removed. When a node table exists, the label must name one of its
     * entries, or getJSONObject throws JSONException to the caller.
     */
    void parseResult(String result, String label) throws JSONException {
        LogUtils.log("getPrimeBaseData", "result=" + result);
        JSONObject jsonObject = new JSONObject(result);
        if (label == null) {
            label = jsonObject.isNull("result") ? "" : jsonObject.getString("result").replace("#", "");
        }
        JSONObject primeCurrNodes = jsonObject.isNull("navigationNodeDescriptions") ? null : jsonObject.getJSONObject("navigationNodeDescriptions");
        JSONObject source = jsonObject.isNull("trackContainerChunkDescriptions") ? null : jsonObject.getJSONObject("trackContainerChunkDescriptions");
        // Track container chunks stand in for navigation nodes when the navigation table is
        // absent, so the same node logic reads either shape.
        if(primeCurrNodes==null) primeCurrNodes=source;

        if (primeCurrNodes != null) {
            currentNode = primeCurrNodes.getJSONObject(label);

            items = currentNode.isNull("items") ? null : currentNode.getJSONArray("items");
            // Track lists carry their keys under trackInstances instead of items.
            if (items == null)
                items = currentNode.isNull("trackInstances") ? null : currentNode.getJSONArray("trackInstances");
            try {
                // A nextPage link wins; otherwise lastPage is used as the next path, and an empty
                // lastPage means there is no further page. For example, 'page/2#x' becomes
                // 'page/2'.
                if (!currentNode.isNull("nextPage") && currentNode.getString("nextPage") != null) {
                    nextPage = currentNode.getString("nextPage");
                    nextPage= nextPage.indexOf("#") < 0 ? nextPage : nextPage.substring(0, nextPage.indexOf("#"));
                    hasNextPage = true;
                } else if (!currentNode.isNull("lastPage") && currentNode.getString("lastPage") != null) {
                    nextPage = currentNode.getString("lastPage");
                    nextPage= nextPage.indexOf("#") < 0 ? nextPage : nextPage.substring(0, nextPage.indexOf("#"));
                    Log.d("Mynextpage","nexpage="+nextPage);
                    if (nextPage.equals(""))
                        hasNextPage = false;
                    else
                    hasNextPage = true;
                } else {
                    hasNextPage = false;
                }

            }
            catch (JSONException e){
                e.printStackTrace();
                hasNextPage =false;

            }
            try {
                // Derives the page count from lastPage: slashes are dropped, then the text between
                // the first '=' and the first '#' is kept. For example, '/?page=5#f' becomes
                // '?page=5#f' and then '5'. With no '=', the start index is 0. If '#' comes before
                // '=', substring throws and the count falls back to "1".
                if (!currentNode.isNull("lastPage") && currentNode.getString("lastPage") != null) {
                    totalPages = currentNode.getString("lastPage").replace("/", "");
                    int cut = totalPages.indexOf("#");
                    totalPages= totalPages.substring(totalPages.indexOf("=")+1, cut < 0 ? totalPages.length() : cut);
                } else {
                    totalPages = "1";
                }

            }
            catch (JSONException | IndexOutOfBoundsException e){
                e.printStackTrace();
                totalPages = "1";
            }
        }

        itemDescriptions = jsonObject.isNull("itemDescriptions") ? null : jsonObject.getJSONObject("itemDescriptions");
        navigationNodeSummaries = jsonObject.isNull("navigationNodeSummaries") ? null : jsonObject.getJSONObject("navigationNodeSummaries");
        playables = jsonObject.isNull("playables") ? null : jsonObject.getJSONObject("playables");

        try {
            // Follows the chain from the current node summary to the navigation summary, then the
            // playable, then the natural track pointer chunk, and maps that chunk from the track
            // container table. Any exception along the chain is caught and leaves
            // trackContainerChunk unchanged.
            if(!currentNode.isNull("summary") &&
                    !TextUtils.isEmpty(currentNode.getString("summary")) &&
                    navigationNodeSummaries != null && playables != null && source != null){
                NavigationNodeSummary navigationNodeSummary=getNavigationNodeSummary(currentNode.getString("summary"));
                if(navigationNodeSummary != null && !TextUtils.isEmpty(navigationNodeSummary.getPlayable().toString())){
                    PlayableBean playableBean= getPlayableBean(navigationNodeSummary.getPlayable().toString());
                    if(playableBean != null&&
                            playableBean.getNaturalTrackPointer() != null &&
                            !TextUtils.isEmpty(playableBean.getNaturalTrackPointer().getChunk())){
                        trackContainerChunk= JsonUtils.fromJson(source.getJSONObject(playableBean.getNaturalTrackPointer().getChunk().replace("#","")).toString(),TrackContainerChunkDescriptions.class);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        trackDefinitions = jsonObject.isNull("trackDefinitions") ? null : jsonObject.getJSONObject("trackDefinitions");
        trackInstances = jsonObject.isNull("trackInstances") ? null : jsonObject.getJSONObject("trackInstances");
        generalErrorReports=jsonObject.isNull("generalErrorReports")? null :jsonObject.getJSONObject("generalErrorReports");
    }
    /**
     * Resolves an item key against itemDescriptions. A null table, a missing key or a mapping
     * failure all return null, so callers must null-check.
     */
    ItemDescription getItemDescription(String code){
        try {
            if(code.contains("#"))
                code=code.replace("#","");
            return JsonUtils.fromJson(itemDescriptions.getJSONObject(code).toString(),ItemDescription.class);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Unlike the other lookups, an absent key is checked explicitly and returns null. A null table
     * or null code still ends in the catch and also returns null.
     */
    TrackInstances getTrackInstances(String code){
        try {
            if(code.contains("#"))
                code=code.replace("#","");
            if(!trackInstances.isNull(code))
                return JsonUtils.fromJson(trackInstances.getJSONObject(code).toString(), TrackInstances.class);
            else
                return null;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Uses the same strip-and-map pattern against navigationNodeSummaries, returning null on any
     * failure.
     */
    NavigationNodeSummary  getNavigationNodeSummary(String code){
        try {
            if(code.contains("#"))
                code=code.replace("#","");
            return JsonUtils.fromJson(navigationNodeSummaries.getJSONObject(code).toString(),NavigationNodeSummary.class);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Uses the same pattern against playables; the key usually comes from a playable reference's
     * toString.
     */
    PlayableBean getPlayableBean(String code){
        try {
            if(code.contains("#"))
                code=code.replace("#","");
            return JsonUtils.fromJson(playables.getJSONObject(code).toString(),PlayableBean.class);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Uses the same pattern against trackDefinitions, returning null on any failure.
     */
    TrackDefintionInfo getTrackDefinition(String code){
        try {
            if(code.contains("#"))
                code=code.replace("#","");
            return JsonUtils.fromJson(trackDefinitions.getJSONObject(code).toString(),TrackDefintionInfo.class);
        }catch (Exception e){
            return null;
        }
    }
    /**
     * Returns the raw JSON text of the report rather than a bean, so callers can store it directly
     * as an explanation. Returns null when the table or key is missing.
     */
    String getErrorReport(String code){
        Log.d("generalErrorReports","error_lab="+code);
        try {
            if(code.contains("#"))
                code=code.replace("#","");
            return generalErrorReports.getJSONObject(code).toString();
        }catch (Exception e){
            return null;
        }
    }

}
