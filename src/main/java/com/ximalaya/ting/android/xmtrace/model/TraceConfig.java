/*
 * Root of the parsed trace configuration: the page configs, plus an idNames table that turns
 * numeric scroll paths into page ids. prepare() runs after parsing. It indexes each page that has
 * scroll tracks into the static pageTraces map, with tracks grouped by resolved page id, and then
 * initializes each page's track status.
 */
package com.ximalaya.ting.android.xmtrace.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceConfig extends BaseModel
{
	@SerializedName(value = "configs")
	public List<PageConfig> configs;
	/**
	 * Keys are numbers in string form, matched against scrollPaths entries.
	 */
	public Map<String, String> idNames;

	public static class PageTraceInfo
	{
		public String pageName;
		public String pageId;
		public List<String> pageKeys;
		public Map<String, List<PageConfig.ScrollTrack>> trackMap;

		public PageTraceInfo(String pageName, String pageId)
		{
			this.pageName = pageName;
			this.pageId = pageId;
			pageKeys = new ArrayList<>();
			trackMap = new HashMap<>();
		}
	}

	/**
	 * Static and shared by all instances; a later build replaces the entry for the same pageId,
	 * and nothing here removes entries.
	 */
	public static Map<String, PageTraceInfo> pageTraces = new HashMap<>();

	public List<PageConfig.PageSummary> pageConfigs;

	public TraceConfig prepare()
	{
		//pageKeys为pathInfo list；trackMap为根据pathInfo key分组的配置项
		buildTraceMap();

		if(configs != null)
		{
			for(PageConfig pc : configs)
			{
				pc.initTrackStatus();
			}
		}

		return this;
	}

	/**
	 * 筛选出含scroll上报配置的config pc，pathInfo是view级联的pageId
	 * 按照pathInfo去重，同一pc不同scroll项若包含同样pathInfo，则二次放入。
	 */
	public void buildTraceMap()
	{
		// With no configs or no idNames nothing is indexed, but prepare still initializes track
		// status.
		if(this.configs == null || this.configs.size() <= 0 || this.idNames == null || this.idNames.size() <= 0) return;
		for(PageConfig pc : this.configs)
		{
			if(pc.scrolls == null || pc.scrolls.size()==0) continue;

			TraceConfig.PageTraceInfo pti = new TraceConfig.PageTraceInfo(pc.pageName, pc.pageId);
			for(PageConfig.ScrollTrack scrollTrack : pc.scrolls)
			{
				if(scrollTrack.scrollPaths == null) continue;
				for(Integer item : scrollTrack.scrollPaths)
				{
					// Example: path 7 looks up "7". If scrollPaths [7, 9] both name "Home",
					// pageKeys becomes ["Home"] and trackMap maps "Home" to [track, track].
					String pageId = this.idNames.get(item+"");
					if(!TextUtils.isEmpty(pageId) && !pti.pageKeys.contains(pageId))
					{
						pti.pageKeys.add(pageId);
					}

					// Unlike pageKeys, trackMap takes every path, so an unresolved path is stored
					// under a null key.
					List<PageConfig.ScrollTrack> trackList = pti.trackMap.get(pageId);
					if(trackList == null) trackList = new ArrayList<>();
					trackList.add(scrollTrack);
					pti.trackMap.put(pageId, trackList);
				}
			}

			pageTraces.put(pc.pageId, pti);
		}
	}
}
