/*
 * Untyped holder for two values; they are set at construction and can be reassigned later.
 */
package com.ximalaya.ting.android.xmtrace.model;

public class Pair
{
	public Object first;
	public Object second;

	public Pair(Object first, Object second)
	{
		this.first = first;
		this.second = second;
	}
}
