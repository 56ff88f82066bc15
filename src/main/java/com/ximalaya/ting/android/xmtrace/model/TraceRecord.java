/*
 * Collects default per-page statistics: timing, session and device ids, app and OS details,
 * network, locale, location, paging and referral fields. The class has setters but no getters, so
 * other code cannot read the values through it.
 */
package com.ximalaya.ting.android.xmtrace.model;

/**
 * 默认提供的统计数据项
 */
public class TraceRecord
{
	//页面基本信息
	private long timestamp;
	/**
	 * The unit of duration is not fixed here; it is whatever the caller passes.
	 */
	private long duration;
	private String sessionId;
	private String deviceId;

	//公共参数
	private String appVersion;
	private String osVersion;
	private String networkType;
	private String carrier;
	private String city;
	private String province;
	private String country;
	private String language;
	private String channel;
	private String model;


	/**
	 * Numbers start at 0 or 0.0 and strings at null until set, so an unset location reads as 0,0.
	 */
	private int pageIndex;
	private int pageCount;

	private double latitude;
	private double longitude;

	private String productId;
	private String pageType;
	private String refererId;

	/**
	 * Each setter stores the given value without any check on range or null.
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	public void setOsVersion(String osVersion)
	{
		this.osVersion = osVersion;
	}

	public void setNetworkType(String networkType)
	{
		this.networkType = networkType;
	}

	public void setCarrier(String carrier)
	{
		this.carrier = carrier;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setProvince(String province)
	{
		this.province = province;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}

	public void setPageCount(int pageCount)
	{
		this.pageCount = pageCount;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	public void setPageType(String pageType)
	{
		this.pageType = pageType;
	}

	public void setRefererId(String refererId)
	{
		this.refererId = refererId;
	}
}
