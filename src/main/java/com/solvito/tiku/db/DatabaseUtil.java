package com.solvito.tiku.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database. live_vod holds the user's recordings: id, download status and saved path.
 */
public class DatabaseUtil {

	private final SQLiteDatabase db;

	public DatabaseUtil(Context context) {
		db = new SQLiteOpenHelper(context, "tiku.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE live_vod (vod_id TEXT PRIMARY KEY, status TEXT, local_path TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/** The recording's row, or a LiveVod of empty strings when there is none. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = db.rawQuery("SELECT status, local_path FROM live_vod WHERE vod_id = ?",
				new String[] { vodId });
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		db.execSQL("UPDATE live_vod SET status = ?, local_path = ? WHERE vod_id = ?",
				new Object[] { vod.status, vod.localPath, vodId });
	}
}
