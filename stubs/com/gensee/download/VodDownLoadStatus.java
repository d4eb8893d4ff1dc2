/*
 * Stand-in for the recording SDK's download states (com.gensee, not served anywhere).
 */
package com.gensee.download;

public enum VodDownLoadStatus {
	/** Queued, waiting for the transfer. */
	WAIT(0),
	/** Prepared, about to transfer. */
	BEGIN(1),
	/** Transferring. */
	START(2),
	/** Refused for now; downloaded again when asked. */
	DENY(3),
	FAILED(4),
	STOP(5),
	FINISH(6);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
