package com.solvito.tiku.json;

/**
 * A recording of the user's, as its database row holds it.
 */
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
