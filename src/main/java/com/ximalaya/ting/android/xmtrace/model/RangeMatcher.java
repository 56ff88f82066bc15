/*
 * Decides whether a hash falls in a configured bucket: the hash is reduced modulo a base and
 * checked against inclusive "low,high" ranges read from JSON.
 */
package com.ximalaya.ting.android.xmtrace.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RangeMatcher
{
	public int base;
	public ArrayList<String> ranges;
	public boolean matched;

	public RangeMatcher(JSONObject obj, int hash)
	{
		if (obj == null) {
			this.matched = false;
			return;
		}
		this.matched = false;
		this.base = obj.optInt("base");
		// Example: base 100 and hash -1234 give key 34, which matches "0,49". A missing base reads
		// as 0, and the modulo then throws.
		int key = Math.abs(hash) % this.base;
		JSONArray arr = obj.optJSONArray("range");
		if (arr == null) return;
		if (this.ranges == null) {
			this.ranges = new ArrayList<>(arr.length());
		}
		for (int i = 0; i < arr.length(); i++) {
			try {
				String rangeStr = arr.optString(i);
				this.ranges.add(rangeStr);
				String[] rs = rangeStr.split(",");
				// A malformed entry is still stored in ranges before its parse fails and it is
				// skipped.
				if (!this.matched && key >= Integer.valueOf(rs[0]) && key <= Integer.valueOf(rs[1])) {
					this.matched = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
