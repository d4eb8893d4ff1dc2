/*
 * Stand-in for the recording SDK's downloader (com.gensee, not served anywhere). The recordings'
 * server is the folder "vod" under the app's files dir, where the recording with id X is the file
 * X. Tasks are copied to the save dir one at a time on a transfer thread, the listener is called
 * on the main thread, and the task list is kept in the app's files for the next instance.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLStop(String downLoadId);

		void onDLFinish(String downLoadId, String savePath);

		void onDLError(String downLoadId, int error);
	}

	private static final int ERR_IO = 1;

	private final OnDownloadListener listener;
	private final File server;
	private final File saveDir;
	private final File listFile;
	private final List<VodDownLoadEntity> tasks = new ArrayList<VodDownLoadEntity>();
	/** Ids queued in this downloader, in order. */
	private final List<String> waiting = new ArrayList<String>();
	private VodDownLoadEntity running;
	private boolean autoDownloadNext;
	private volatile boolean released;
	private final ExecutorService transfer = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());

	private VodDownLoader(Context context, OnDownloadListener listener, String saveDir) {
		File files = context.getFilesDir();
		this.listener = listener;
		this.server = new File(files, "vod");
		this.saveDir = saveDir == null ? new File(files, "download") : new File(saveDir);
		this.listFile = new File(files, "vod_download_list");
		try (BufferedReader reader = new BufferedReader(new FileReader(listFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split("\t");
				tasks.add(new VodDownLoadEntity(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
						Long.parseLong(f[3])));
			}
		} catch (IOException e) {
			// No list yet.
		}
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String saveDir) {
		return new VodDownLoader(context, listener, saveDir);
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(tasks);
	}

	/**
	 * Queues the recording: 0 queued, 1 already waiting or downloading here, 3 the save dir can't be
	 * made, 4 no such recording, 5 no id.
	 */
	public synchronized int download(String downLoadId) {
		if (downLoadId == null || downLoadId.isEmpty()) {
			return 5;
		}
		if (waiting.contains(downLoadId) || (running != null && running.downLoadId.equals(downLoadId))) {
			return 1;
		}
		if (!new File(server, downLoadId).isFile()) {
			return 4;
		}
		if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
			return 3;
		}
		VodDownLoadEntity task = find(downLoadId);
		if (task == null) {
			task = new VodDownLoadEntity(downLoadId, 0, 0, 0);
			tasks.add(task);
		}
		set(task, VodDownLoadStatus.WAIT, 0);
		waiting.add(downLoadId);
		if (running == null) {
			startNext();
		}
		return 0;
	}

	public synchronized void stop(final String downLoadId) {
		VodDownLoadEntity task = find(downLoadId);
		if (task != null && task == running) {
			task.stopped = true;
		} else if (waiting.remove(downLoadId)) {
			set(task, VodDownLoadStatus.STOP, 0);
			post(new Runnable() {
				public void run() {
					listener.onDLStop(downLoadId);
				}
			});
		}
	}

	public synchronized void delete(List<String> downLoadIds) {
		for (String id : downLoadIds) {
			VodDownLoadEntity task = find(id);
			if (task != null) {
				task.stopped = true;
				waiting.remove(id);
				tasks.remove(task);
				new File(saveDir, id).delete();
			}
		}
		save();
	}

	/** Ends the transfer thread; the listener hears nothing more. */
	public void release() {
		released = true;
		transfer.shutdownNow();
	}

	private VodDownLoadEntity find(String downLoadId) {
		for (VodDownLoadEntity task : tasks) {
			if (task.downLoadId.equals(downLoadId)) {
				return task;
			}
		}
		return null;
	}

	private void startNext() {
		if (waiting.isEmpty()) {
			return;
		}
		final VodDownLoadEntity task = find(waiting.remove(0));
		task.stopped = false;
		running = task;
		transfer.execute(new Runnable() {
			public void run() {
				copy(task);
			}
		});
	}

	private synchronized void set(VodDownLoadEntity task, VodDownLoadStatus status, int percent) {
		task.status = status.getStatus();
		task.percent = percent;
		save();
	}

	private void save() {
		try (Writer writer = new FileWriter(listFile)) {
			for (VodDownLoadEntity t : tasks) {
				writer.write(t.downLoadId + "\t" + t.status + "\t" + t.percent + "\t" + t.length + "\n");
			}
		} catch (IOException e) {
			// The list is kept again at the next change.
		}
	}

	/** Runs on the transfer thread; each step waits until the listener has heard of it. */
	private void copy(VodDownLoadEntity task) {
		final String id = task.downLoadId;
		final File source = new File(server, id);
		final File target = new File(saveDir, id);
		try {
			set(task, VodDownLoadStatus.BEGIN, 0);
			call(new Runnable() {
				public void run() {
					listener.onDLPrepare(id);
				}
			});
			task.length = source.length();
			try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
				set(task, VodDownLoadStatus.START, 0);
				call(new Runnable() {
					public void run() {
						listener.onDLStart(id);
					}
				});
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while (!task.stopped && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					final int percent = (int) (done * 100 / task.length);
					task.percent = percent; // not kept: a resumed task starts over
					call(new Runnable() {
						public void run() {
							listener.onDLPosition(id, percent);
						}
					});
				}
			}
			if (task.stopped) {
				target.delete();
				set(task, VodDownLoadStatus.STOP, 0);
				call(new Runnable() {
					public void run() {
						listener.onDLStop(id);
					}
				});
			} else {
				set(task, VodDownLoadStatus.FINISH, 100);
				call(new Runnable() {
					public void run() {
						listener.onDLFinish(id, target.getPath());
					}
				});
			}
		} catch (IOException e) {
			set(task, VodDownLoadStatus.FAILED, task.percent);
			post(new Runnable() {
				public void run() {
					listener.onDLError(id, ERR_IO);
				}
			});
		} catch (InterruptedException e) {
			return; // released
		}
		synchronized (this) {
			running = null;
			if (autoDownloadNext) {
				startNext();
			}
		}
	}

	private void call(final Runnable callback) throws InterruptedException {
		final CountDownLatch heard = new CountDownLatch(1);
		post(new Runnable() {
			public void run() {
				callback.run();
				heard.countDown();
			}
		});
		heard.await();
	}

	private void post(final Runnable callback) {
		main.post(new Runnable() {
			public void run() {
				if (!released) {
					callback.run();
				}
			}
		});
	}
}
