/*
 * Gates Android log calls behind one static minimum level shared by all callers; a call logs only
 * when its priority is at or above that level.
 */
package com.ximalaya.ting.android.xmtrace.log;

import android.util.Log;

public class Logger2
{
	/**
	 * Starts above every Log priority, so nothing is logged until setLevel lowers it.
	 */
	private static int level = Integer.MAX_VALUE;
	
	public static void setLevel(final int level)
	{
		Logger2.level = level;
	}

	public static void verbose(final String tag, final String message)
	{
		if(isLoggable(Log.VERBOSE)) Log.v(tag, message);
	}

	public static void debug(final String tag, final String message)
	{
		// Appending "" turns a null message into the text "null"; verbose passes its message as
		// given.
		if(isLoggable(Log.DEBUG)) Log.d(tag, message+"");
	}

	public static void warn(final String tag, final String message)
	{
		if(isLoggable(Log.WARN)) Log.w(tag, message+"");
	}

	public static void error(final String tag, final String message)
	{
		if(isLoggable(Log.ERROR)) Log.e(tag, message+"");
	}

	private static boolean isLoggable(final int level)
	{
		// Example: after setLevel(Log.WARN), warn and error log, while debug does not.
		if(Logger2.level <= level)
			return true;
		return false;
	}
}
