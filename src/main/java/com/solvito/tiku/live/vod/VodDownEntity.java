package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One download task, as LiveDownloadService broadcasts the download list.
 */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
