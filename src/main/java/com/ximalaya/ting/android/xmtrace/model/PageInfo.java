/*
 * Carries a page's id, title, URL, referrer and extra data; pageKey defaults to "currPage".
 */
package com.ximalaya.ting.android.xmtrace.model;

public class PageInfo
{
	public String pageId;
	public String pageTitle;
	public String pageUrl;
	public String refererUrl;
	public String pageExtra;

	public String pageKey = "currPage";
}
