/*
 * Callback contract that returns a value for a given integer stage.
 */
package com.ximalaya.ting.android.xmtrace.callback;

public interface ValueProvider
{
	Object get(int stage);
}
