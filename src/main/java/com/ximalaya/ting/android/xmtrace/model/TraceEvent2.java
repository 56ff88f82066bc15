/*
 * A single tracked event with timing, count, duration, extra key-values, attached resources,
 * expiry and priority, all set through the constructor. Of its fields, only the flagged mark is
 * transient and kept out of Gson output.
 */
package com.ximalaya.ting.android.xmtrace.model;

import java.util.List;
import java.util.Map;

public class TraceEvent2 extends BaseModel
{
	public String eventName;
	public long startTime;
	public int count;
	public int duration;
	public Map<String, String> extras;
	public boolean enabled;
	public long endTime;
	public List<PageConfig.ResourceInfo> resources;
	public long expireTime;
	public int priority;
	public transient boolean flagged;

	public TraceEvent2(String eventName, long startTime, int count, int duration, Map<String, String> extras, boolean bid, long endTime, List<PageConfig.ResourceInfo> resources, long expire_time, int priority)
	{
		this.eventName = eventName;
		this.startTime = startTime;
		this.count = count;
		this.duration = duration;
		this.extras = extras;
		// The bid argument is stored as enabled.
		this.enabled = bid;
		this.endTime = endTime;
		this.resources = resources;
		this.expireTime = expire_time;
		this.priority = priority;
	}

	public int getCount()
	{
		return count;
	}

	public void setFlagged(boolean flagged){
		this.flagged = flagged;
	}

	public boolean isFlagged() {
		return flagged;
	}
}
