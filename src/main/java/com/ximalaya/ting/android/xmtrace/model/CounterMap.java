/*
 * Holds a map of counts keyed by name; the map is created on first use.
 */
package com.ximalaya.ting.android.xmtrace.model;

import java.util.HashMap;
import java.util.Map;

public class CounterMap
{
	public Map<String, Integer> counters;

	public void increment(String xxx, int currentCount)
	{
		if(counters == null) counters = new HashMap<>();
		// Replaces any earlier value for the key instead of adding to it.
		counters.put(xxx, currentCount);
	}
}
