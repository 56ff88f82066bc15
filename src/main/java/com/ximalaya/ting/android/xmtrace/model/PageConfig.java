/*
 * Describes one page's tracking setup as parsed by Gson: its id and name, exposure and departure
 * events, view tracks and scroll tracks, and the nested attribute and resource descriptions they
 * carry. Alongside the parsed fields, a page keeps a runtime status map that initTrackStatus fills
 * with "0" for each view-id prefix. TraceConfig.prepare calls initTrackStatus for every page after
 * loading.
 */
package com.ximalaya.ting.android.xmtrace.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageConfig extends BaseModel
{
	public static class PageSummary extends BaseModel
	{
		@SerializedName("pageId")
		public String pageId;//全路径ID path

		@SerializedName(value = "tracks")
		public List<TrackConfig> tracks;

		@SerializedName(value = "exposure")
		public ExposureConfig exposure;

	}
	public static class ExposureConfig extends BaseModel
	{
		public String name;

		@Expose
		@SerializedName(value = "attrs")
		List<AttributeInfo> attrs;

		public int minRatio;

		public int minDuration;
	}

	public static class ScrollTrack extends TrackConfig {
		/**
		 * Integer keys that TraceConfig.buildTraceMap resolves through idNames into page ids.
		 */
		@SerializedName(value = "scrollPaths")
		List<Integer> scrollPaths;
	}

	//track config
	public static class TrackConfig extends BaseModel
	{
		@Expose
		public String viewId;

		@Expose
		public int type;

		@Expose
		public String name;

		@Expose
		public String description;

		@Expose
		@SerializedName(alternate = "trackId", value = "dataId")
		public int dataId;

		@Expose
		@SerializedName("metaId")
		public int metaId;

		@Expose
		@SerializedName("attrs")
		public List<AttributeInfo> attrs;


		@SerializedName("gres")
		public List<ResourceInfo> gres;

		@Override
		public String toString()
		{
			return " viewId: " + viewId + "\n type: " + type + "\nname: " + name + "\ndesc: " + description + "\ndataId" + dataId + "\natrrs: " + attrs;
		}
	}

	public String pageId;

	public String pageName;

	@SerializedName("exposure")
	public EventConfig exposure;

	@SerializedName("departure")
	public EventConfig departure;

	@SerializedName("tracks")
	public List<TrackConfig> tracks;

	@SerializedName("scrolls")
	public List<ScrollTrack> scrolls;

	//运行时数据
	public ConcurrentHashMap<String, Object> trackStatus;

	/**
	 * Creates the map only once; a later call keeps existing entries and resets each configured
	 * prefix to "0".
	 */
	public void initTrackStatus()
	{
		if(trackStatus == null) trackStatus = new ConcurrentHashMap<>();

		// With no tracks, the map stays empty but not null.
		if(this.tracks == null) return;
		for(TrackConfig tc : this.tracks)
		{
			// A null viewId throws inside the try, so that track is skipped and later tracks still
			// get entries.
			try {
				// Keeps the text up to and including the first '#', or else the text before the
				// first '-'. For example, "list#item" gives "list#", "tab-3-row" gives "tab", and
				// an id with neither character is used whole.
				String vid = tc.viewId.contains("#")?tc.viewId.split("#")[0]+"#":tc.viewId.split("-")[0];
				trackStatus.put(vid, "0");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static class AttributeInfo extends BaseModel
	{
		public String type;

		@SerializedName("expression")
		public String expression;

		public String name;

		@Override
		public String toString()
		{
			return " name: " + name + "\ntype: " + type + "\nexpress: " + expression;
		}
	}


	public static class EventConfig extends BaseModel
	{
		public boolean isExposure()
		{
			// An eventType of 0 marks an exposure event; any other value does not.
			return eventType == 0;
		}

		@Expose
		public int eventType;

		@Expose
		public String name;

		@Expose
		public String description;

		@Expose
		@SerializedName(alternate = "id", value = "dataId")
		public int dataId;

		@Expose
		@SerializedName("metaId")
		public int metaId;

		@Expose
		@SerializedName("attrs")
		public List<AttributeInfo> attrs;

		@Override
		public String toString()
		{
			return " name: " + name + "\n desc: " + description + "\n eventType：" + eventType + "\ndataId" + dataId + "\nattrs: " + attrs;
		}

		@SerializedName("gres")
		public List<ResourceInfo> gres;

		/**
		 * Being transient keeps this runtime flag out of Gson parsing and output, so every parsed
		 * event starts unreported.
		 */
		private transient boolean reported;

		public void setReported(boolean isReported)
		{
			reported = isReported;
		}

		public boolean isReported(){
			return reported;
		}

	}

	public static class ResourceInfo extends BaseModel
	{
		public String name;

		@SerializedName("attrs")
		public List<AttributeInfo> attrs;

		@Override
		public String toString()
		{
			return " name: " + name + "\nattrs: " + attrs + "\n";
		}

		public Map<String, String> extras;

		/**
		 * Static, so one list is shared by all instances, and Gson neither reads nor writes it.
		 */
		public static List<ResourceInfo> allResources;

	}

	@Override
	public String toString()
	{
		return  " pageId: " + pageId +
				"\npageName: " + pageName + "\n";
	}
}
