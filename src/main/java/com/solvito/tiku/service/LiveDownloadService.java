/*
 * Runs downloads of recorded live sessions through the Gensee VodDownLoader and keeps each
 * session's status in the local database in step with it. On creation it restarts tasks that were
 * queued or under way, then registers LiveReceiver for add, delete, begin, stop and list-refresh
 * broadcasts. Downloader callbacks (prepare, start, stop, finish, error, position) update the
 * matching database row, then notifyData broadcasts a snapshot of the whole download list to the
 * screens. The downloader exists only between onCreate and onDestroy, and onBind returns null, so
 * the service is started rather than bound.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

	private VodDownLoader mVodDownLoader;
	private DatabaseUtil baseUtil;
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	private String currentVodId;
	
	/**
	 * Static, so the counter carries on across service instances within one process; each list
	 * broadcast carries the next value, letting receivers tell broadcasts apart.
	 */
	private static int index = 0;

	private IntentFilter filter;

	private LiveReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// The service passes itself as the listener, so every onDL* callback below comes from this
		// downloader; auto-next makes it move on to the next queued task after one ends.
		this.mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);

		// reset任务
		List<VodDownLoadEntity> list = mVodDownLoader.getDownloadList();
		// Tasks in START, BEGIN, WAIT or DENY status are handed back to the downloader; stopped,
		// finished and failed tasks stay as they are.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
					|| list.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
					|| list.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
					|| list.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
				// 开始任务
				mVodDownLoader.download(list.get(i).getDownLoadId());
			}
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		// ================== 开始 ===================
		filter.addAction("com.solvito.twojian.tiku.live.vod.add");
		filter.addAction("com.solvito.twojian.tiku.live.vod.delete");
		filter.addAction("com.solvito.twojian.tiku.live.vod.begin");
		filter.addAction("com.solvito.twojian.tiku.live.vod.stop");
		filter.addAction("com.solvito.twojian.tiku.live.vod.notifylist.service");
		// ================== 结束 ===================

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
			// limits it to this app's broadcasts, and older versions instead require senders to
			// hold the custom permission.
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
		}
	}

	@Override
	public void onDLError(String vodId, int error) {
		// Each callback reads the database row for the id and uses it directly, so every id the
		// downloader reports must already have a row.
		LiveVod vod = baseUtil.queryByVodId(vodId);
		// Status is stored as the decimal string of the downloader's status code, e.g. FAILED's
		// code turned into text.
		vod.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vod, vodId);
		// Each callback passes its own flag number, but notifyData only uses 5 to add logging, and
		// the broadcast always carries flag 0.
		notifyData(10);
	}

	@Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare" + " " + "downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vod = baseUtil.queryByVodId(downLoadId);
        vod.status="100";
        baseUtil.UpdateVodId(vod,downLoadId);
        notifyData(7);
    }

	@Override
	public void onDLStart(String vodId) {
		GenseeLog.i(TAG, "onDLStart" + " " + "downLoadId = " + vodId);
		LiveVod vod = baseUtil.queryByVodId(vodId);
		vod.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vod, vodId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String vodId) {
		LiveVod vod = baseUtil.queryByVodId(vodId);
		// A row whose status is the empty string is left as it is, with no update and no
		// broadcast.
		if (!"".equals(vod.status)) {
			vod.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vod, vodId);
			notifyData(9);
		}
	}

	@Override
	public void onDLFinish(String vodId, String savePath) {
		LiveVod vod = baseUtil.queryByVodId(vodId);
		vod.status = VodDownLoadStatus.FINISH.getStatus() + "";
		// The saved file path is stored with the finished status so playback can use the local
		// copy.
		vod.localPath = savePath;
		baseUtil.UpdateVodId(vod, vodId);
		notifyData(5);
		Log.v("LiveLoad","vodBean.status -- " +vod.status + ", localPath= " + savePath);
	}

	@Override
	public void onDLPosition(String vodId, int position) {
		// Progress ticks do not touch the database; the refreshed list carries the current percent
		// straight from the downloader.
		notifyData(6);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * 下载任务
	 * 
	 * @param downLoadId
	 */
	private void download(String downLoadId) {
		mVodDownLoader.setAutoDownloadNext(true);
		// Locks on the service so two add requests don't interleave their queueing and toasts.
		synchronized (this) {
			int i = mVodDownLoader.download(downLoadId);
			if (i != 1) {
				if(i == 3){
					Toast.makeText(this, "SD卡异常", DURTIME).show();
				}else if(i == 4){
					Toast.makeText(this, "目标不存在", DURTIME).show();
				}else if(i == 5){
					Toast.makeText(this, "传入参数为空", DURTIME).show();
				}else if(i == 6){
					Toast.makeText(this, "下载地址为空", DURTIME).show();
				}
			} else {
					Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
			}

		}
	}


	private void notifyData(int flag) {
		// Each downloader entity is copied field by field (status, subject, percent, id, length)
		// into a VodDownEntity, so the broadcast carries plain values and not the downloader's own
		// objects.
		List<VodDownLoadEntity> list = mVodDownLoader.getDownloadList();
		List<VodDownEntity> entityList = new ArrayList<VodDownEntity>();

		if(flag == 5){
			Log.v("LiveLoad","downloadList : " + list.size());
			for (int i = 0; i < list.size(); i++) {
				Log.e("LiveLoadDownload","downloadList : " + list.get(i).getNickName());
			}
		}
		for (int i = 0; i < list.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload","downloadList : " + list.get(i).getNickName());
				entity.getnStatus = (list.get(i).getnStatus());
				entity.getVodSubject = list.get(i).getVodSubject();
				entity.getnPercent = list.get(i).getnPercent();
				entity.getDownloadId = list.get(i).getDownLoadId();
				entity.getnLength = list.get(i).getnLength();
				entityList.add(entity);
		}
		Intent intent = new Intent("com.solvito.twojian.tiku.live.vod.notifyWTKlist");
		// The ArrayList is put in as a Serializable extra; receivers read it back under the
		// "vodentity" key.
		intent.putExtra("vodentity", (Serializable) entityList);
		intent.putExtra("flag", 0);
		// Post-increment, so the first broadcast in a process carries index 0.
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}

	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
			String action = intent.getAction();
			Log.v("LiveLoad","action: " + action);
			if ("com.solvito.twojian.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				// Adds go through download(), which shows toasts; the begin action below calls the
				// downloader directly and gives no feedback.
				download(vodId);
			} else if ("com.solvito.twojian.tiku.live.vod.delete".equals(action)) {
				ArrayList<String> vodList = intent
						.getStringArrayListExtra("vodlist");
				// Deletion takes a list of download ids from the "vodlist" extra and then
				// rebroadcasts the list.
				mVodDownLoader.delete(vodList);
				notifyData(1);
			} else if ("com.solvito.twojian.tiku.live.vod.begin".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.download(vodId);
				notifyData(2);
			} else if ("com.solvito.twojian.tiku.live.vod.stop".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.stop(vodId);
				notifyData(3);
			} else if ("com.solvito.twojian.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}

		}

	}
}
