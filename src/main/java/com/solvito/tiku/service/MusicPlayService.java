/*
 * Plays one audio source at a time with a MediaPlayer, driven only by broadcasts to InnerReceiver
 * (play, pause, stop, seek, stop service), and reports back by broadcasts: play state, buffering
 * percent, and the current position about once a second. A worker thread started in onCreate sends
 * the position while the player is playing and otherwise waits on itself; play, seekTo, onPrepared
 * and onDestroy notify it. Paths containing "http" prepare asynchronously and start in onPrepared.
 * Sources flagged "fromanaly" take their duration and start offset from the intent instead of the
 * player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class MusicPlayService extends Service {
	
	/**
	 * Set only when pause() stopped a playing player, so play(false) can resume instead of
	 * reloading the source.
	 */
	private boolean isPause; // 是否处于暂停播放   
	
	private MediaPlayer player;
	private Thread workThread;
	private volatile boolean    needUpdate;
	private volatile boolean    isLooper;
	private InnerReceiver receiver;
	/**
	 * Buffering percent from 0 to 100, set by onBufferingUpdate and reset to 0 when a new source
	 * is loaded; seekTo uses it to limit seeks to the buffered part.
	 */
	private  int currentPrecent = 0;
	private String currentPath = "";//当前的播放路径
	private int    totalDuration = 0;
	private boolean isFromAnaly = false;
	/**
	 * Offset in milliseconds where an analysis source starts; it is added to totalDuration for
	 * seek limits and sought to in onPrepared.
	 */
	private int    startMills = 0;//从哪里开始播放
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void play(boolean reset) {
		if (isPause && !reset) {
			player.start();
		} else {
			try {
				player.reset();
				// With an empty path the player is left reset and the method returns before
				// isPause is cleared and the worker is notified.
				if(currentPath.equals("")) 
					return;
				else
					currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);  
				// http and https sources prepare asynchronously and start in onPrepared. Local files
				// prepare and start here.
				if(currentPath.contains("http")){
					player.prepareAsync();
				}else{
					player.prepare();
						player.start();
					}
	        } catch (Exception e) {
	            e.printStackTrace();
	            // A source that can't be opened ends like a playback error, with playState 4.
	            Intent intent = new Intent("com.solvito.twojian.tiku.action.PLAY_STATE");
	            intent.putExtra("playState", 4);
	            sendBroadcast(intent);
	        }  
		}
		// The worker is woken so position updates resume; notify needs the monitor, hence the
		// synchronized block.
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}
	
	public void stop() {
		// After stop() the player must be prepared again; with isPause false, a later play takes
		// the reset-and-reload branch.
		player.stop();
		isPause = false;
	}
	
	public void seekTo(int position) {
		int duration = totalDuration;
		// Only the buffered part can be sought: with totalDuration 200000 ms and 50 percent
		// buffered the limit is 100000, so a seek to 150000 is ignored and one to 80000 goes
		// through.
		int bufferedPosition = currentPrecent * duration / 100;
		if(isFromAnaly){
			// For analysis sources the start offset is added: with startMills 30000 the duration
			// becomes 230000 and 50 percent allows up to 115000.
			bufferedPosition = currentPrecent * (duration + startMills) / 100;
			duration += startMills;
		}
		if(!currentPath.contains("http"))
			bufferedPosition = duration;
		if (position >= 0 && position < duration && position < bufferedPosition) {
			player.seekTo(position);
			// A seek made while paused also resumes playback and wakes the worker.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		
		player = new MediaPlayer();  
		
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
			
	            @Override  
	            public void onCompletion(MediaPlayer mp) {  
	            	Intent intent = new Intent("com.solvito.twojian.tiku.action.PLAY_STATE");
	            	// Completion sends playState 4, the same state play() sends when a source
	            	// can't be opened.
	            	intent.putExtra("playState", 4);
	            	sendBroadcast(intent);
	            }  
	        }); 
		
	        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {  
	            @Override  
	            public boolean onError(MediaPlayer mp, int what, int extra) {  
	               // Returning false tells MediaPlayer the error was not handled, so it then calls
	               // the completion listener, and errors also end with playState 4.
	               return false;  
	            }  
	        }); 
	        
	        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
		            @Override  
		            public void onPrepared(MediaPlayer mp) {
		            	// Analysis sources keep the duration given in the intent and start from
		            	// their offset; other sources take the duration from the player.
		            	if(isFromAnaly){
		            		player.seekTo(startMills);
		            	}else{
		            		totalDuration = player.getDuration();
		            	}
		            	//考八的准备视频的时候，将音频暂停
		            	KaoBaPlayManager.pause();
		            	player.start();  
		            	synchronized (workThread) {
							try {
								workThread.notify();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
		            	Intent intent = new Intent("com.solvito.twojian.tiku.action.PLAY_STATE");
		            	// playState 1 marks playback started; the duration is added only when it
		            	// came from the player.
		            	intent.putExtra("playState", 1);
		            	if(!isFromAnaly)
		            		intent.putExtra("playduration", totalDuration);
		            	sendBroadcast(intent);
		            }  
	        });
	        
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// Stored before broadcasting so a seek right after sees the new buffered
						// limit.
						currentPrecent = percent;
						Intent intent = new Intent("com.solvito.twojian.tiku.action.CURRENT_MUSIC_CHANGED");
						intent.putExtra("secondaryProgress", percent);
						sendBroadcast(intent);
					}
				});
	        
		// Both flags are volatile because the worker thread reads them while receiver callbacks on
		// the main thread change them.
		needUpdate = true;
		isLooper = true;
		
		workThread = new Thread() {
			
			public void run() {
				while(isLooper) {
					
					// Sends the position about once a second for as long as playback continues; a
					// pause or stop ends this inner loop and the thread goes on to wait.
					while(needUpdate && player.isPlaying()) {
						
						Intent intent = new Intent("com.solvito.twojian.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress", player.getCurrentPosition());
						sendBroadcast(intent);
						
						try {
							sleep(1000);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// Inside the anonymous Thread, this is workThread itself, so the notify calls
					// on workThread in play, seekTo, onPrepared and onDestroy wake this wait. It
					// waits only while there is nothing to do, so a notify sent just before is not
					// lost and a destroyed service's worker ends.
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		
		receiver = new InnerReceiver();
		IntentFilter  filter = new IntentFilter();
		filter.addAction("com.solvito.twojian.tiku.action.PAUSE");
		filter.addAction("com.solvito.twojian.tiku.action.STOP");
		filter.addAction("com.solvito.twojian.tiku.action.PLAY");
		filter.addAction("com.solvito.twojian.tiku.action.SEEKTO");
		filter.addAction("com.solvito.twojian.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.twojian.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.twojian.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both flags are cleared before the notify, so the woken worker leaves its loops instead
		// of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}
	
	
	
	//接收广播 
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
			String action = intent.getAction();
			if("com.solvito.twojian.tiku.action.PLAY".equals(action)) {
				// "newmedia" defaults to true, so a PLAY broadcast without it loads a new source
				// from "newmediapath".
				boolean reset = intent.getBooleanExtra("newmedia", true);
				if(reset)
					player.reset();
				//重新播放了新的
					if(reset){
						currentPath = intent.getStringExtra("newmediapath");
						// The analysis flag is re-read for every new source, so a normal source
						// after an analysis one drops the start offset.
						isFromAnaly = intent.getBooleanExtra("fromanaly", false);
						if(isFromAnaly){
							currentPath = intent.getStringExtra("newmediapath");
							totalDuration = intent.getIntExtra("playduration",0);
							startMills    = intent.getIntExtra("playstartmills",0);
						}
					}
				play(reset);
			}
			else if("com.solvito.twojian.tiku.action.PAUSE".equals(action)) {
				pause();
			}
			else if("com.solvito.twojian.tiku.action.STOP".equals(action)) {
				stop();
			}
			else if("com.solvito.twojian.tiku.action.SEEKTO".equals(action)){
				int currentProgress = intent.getIntExtra("currentProgress", 0);
				seekTo(currentProgress);
			}
			else if("com.solvito.twojian.tiku.action.PLAY_STOP_SERVICE".equals(action)){
				// Progress updates are switched off before stopSelf, which leads to onDestroy
				// ending the worker and releasing the player.
				needUpdate = false;
				stopSelf();
			}
		}
		
	}

}
