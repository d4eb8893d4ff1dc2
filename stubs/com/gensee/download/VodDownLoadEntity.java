/*
 * Stand-in for the recording SDK's download task (com.gensee, not served anywhere): one recording
 * of VodDownLoader's list.
 */
package com.gensee.download;

public class VodDownLoadEntity {

	final String downLoadId;
	int status;
	int percent;
	long length;
	/** Set by stop and delete; the transfer ends at its next step. */
	volatile boolean stopped;

	VodDownLoadEntity(String downLoadId, int status, int percent, long length) {
		this.downLoadId = downLoadId;
		this.status = status;
		this.percent = percent;
		this.length = length;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return status;
	}

	public int getnPercent() {
		return percent;
	}

	public long getnLength() {
		return length;
	}

	/** The server names a recording by its file, so its subject is its id. */
	public String getVodSubject() {
		return downLoadId;
	}

	/** The server keeps no presenters' names. */
	public String getNickName() {
		return "";
	}
}
