/*
 * Holds one status reply from the device: a numeric status code, a progress value, and file counts
 * and byte sizes. It also carries download, write and reboot percentages and a remaining time,
 * which the caller fills in afterwards. parse copies only the keys present in the reply's JSON, so
 * absent ones keep their defaults.
 */
package com.zentalia.ota.config;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaStatus {
	/**
	 * parse keeps this default when the reply has no status key, and the presenter treats 8 as the
	 * device no longer being in an update.
	 */
	private int status = 8;
	private int progress = 0;
	private int downloadPercent = 0;
	private int updatePercent = 0;
	private int rebootPercent = 0;
	/**
	 * -1 means no estimate has been set yet. The presenter overwrites it during the download,
	 * write and reboot phases.
	 */
	public long remainTime = -1L; // in ms;

	public int fileCount = 0;
	public int downloadCount = 0;
	public int writeCount = 0;
	public int totalSize = 0;
	public int downloadSize = 0;
	public int writeSize = 0;

	public int checkSize = 0;
	public int checkDownloadSize = 0;
	public int checkWriteSize = 0;

	private OtaStatus() {}
	
	public OtaStatus(int status, int progress) {
		this.status = status;
		this.progress = progress;
	}
	
	public long getRemainTime() {
		return remainTime;
	}
	
	public void setRemainTime(long remainTime) {
		this.remainTime = remainTime;
	}

	public int getDownloadPercent() {
		return downloadPercent;
	}

	public int getUpdatePercent() {
		return updatePercent;
	}

	public int getRebootPercent() {
		return rebootPercent;
	}

	public void setDownloadPercent(int downloadPercent) {
		this.downloadPercent = downloadPercent;
	}

	public void setUpdatePercent(int updatePercent) {
		this.updatePercent = updatePercent;
	}

	public void setRebootPercent(int rebootPercent) {
		this.rebootPercent = rebootPercent;
	}

	public int getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns null when s is not a JSON object, or when a present key holds a value that cannot be
	 * read as an int. The three percentages are never parsed and stay 0.
	 */
	public static OtaStatus parse(String s) {
		OtaStatus ret = new OtaStatus();
		try {
			JSONObject jobj = new JSONObject(s);
			if (jobj.has("status")) {
				ret.setStatus(jobj.getInt("status"));
			}
			if (jobj.has("count")) {
				ret.fileCount = jobj.getInt("count");
			}
			if (jobj.has("dcount")) {
				ret.downloadCount = jobj.getInt("dcount");
			}
			if (jobj.has("wcount")) {
				ret.writeCount = jobj.getInt("wcount");
			}
			if (jobj.has("tsize")) {
				ret.totalSize = jobj.getInt("tsize");
			}
			if (jobj.has("dsize")) {
				ret.downloadSize = jobj.getInt("dsize");
			}
			if (jobj.has("wsize")) {
				ret.writeSize = jobj.getInt("wsize");
			}
			if (jobj.has("csize")) {
				ret.checkSize = jobj.getInt("csize");
			}
			if (jobj.has("cdsize")) {
				ret.checkDownloadSize = jobj.getInt("cdsize");
			}
			if (jobj.has("cwsize")) {
				ret.checkWriteSize = jobj.getInt("cwsize");
			}
			if (jobj.has("progress")) {
				ret.progress = jobj.getInt("progress");
			}


		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	@Override
	public String toString() {
		// Leaves out remainTime, the counts and the sizes, so log lines show only the code and the
		// percentages.
		return "OTAStatus{" +
				"status=" + status +
				", progress=" + progress +
				", downloadPercent=" + downloadPercent +
				", updatePercent=" + updatePercent +
				", rebootPercent=" + rebootPercent +
				'}';
	}
}
