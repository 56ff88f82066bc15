package com.ximalaya.ting.android.xmtrace.model;

public class RnInfo extends BaseModel
{
	private String rnVersion;//现有版本：rn版本，记录当前页面共用的版本号，一个hybrid页面有多个rn实例时，共用一个该版本（首实例加载的rn版本）
	/**
	 * Null until setVersionInfo is called; toString prints only rnVersion and leaves this out.
	 */
	private ConfigInfo.VersionInfo versionInfo;

	public String getRnVersion()
	{
		return rnVersion;
	}

	/** The React Native app the config belongs to; null until a version is set. */
	public String getAppName()
	{
		return versionInfo == null ? null : versionInfo.getAppName();
	}

	public void setVersionInfo(ConfigInfo.VersionInfo versionInfo)
	{
		this.versionInfo = versionInfo;
	}

	public ConfigInfo.VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	@Override
	public String toString()
	{
		return "rnVersion=" + rnVersion + " rnVersion=" + rnVersion;
	}
}
