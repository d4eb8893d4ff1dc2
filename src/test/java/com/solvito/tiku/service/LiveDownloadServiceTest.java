/*
 * Robolectric tests of LiveDownloadService, driven by broadcasts under the vod prefix. Setup puts
 * recordings a and b in the vod folder of the app's files, creates the service and inserts their
 * rows into tiku.db. Tests send add, stop, begin, delete or notifylist.service and check three
 * things: the rows, the files saved under download, and the notifyWTKlist broadcasts the lists
 * receiver collects. idleUntil lets the transfer thread and its main-thread callbacks take turns.
 */
package com.solvito.tiku.service;

import static com.solvito.tiku.Broadcasts.idleUntil;
import static com.solvito.tiku.Broadcasts.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.Broadcasts;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	private static final String VOD = "com.solvito.twojian.tiku.live.vod.";
	/**
	 * The status column is TEXT, so the expected status is the enum's number written as a string.
	 */
	private static final String FINISH = VodDownLoadStatus.FINISH.getStatus() + "";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built as a field, so it is registered before the service is created and hears every list
	 * broadcast.
	 */
	private final Broadcasts lists = new Broadcasts(VOD + "notifyWTKlist");
	private ServiceController<LiveDownloadService> service;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// The recordings on the server: the folder vod in the app's files.
		File server = new File(app.getFilesDir(), "vod");
		server.mkdirs();
		Files.write(new File(server, "a").toPath(), "lesson a".getBytes());
		// 20000 bytes take three reads of the 8192-byte buffer (8192, 8192, 3616), so b reports
		// 40, 81 and then 100 percent.
		Files.write(new File(server, "b").toPath(), new byte[20000]);
		service = Robolectric.buildService(LiveDownloadService.class).create();
		// The rows other screens make for the user's recordings.
		db = app.openOrCreateDatabase("tiku.db", 0, null);
		db.execSQL("INSERT INTO live_vod (vod_id, status, local_path) VALUES ('a', '', ''), ('b', '', '')");
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	private String[] row(String vodId) {
		try (Cursor cursor = db.rawQuery("SELECT status, local_path FROM live_vod WHERE vod_id = ?",
				new String[] { vodId })) {
			// Expects the row to exist; setUp inserts rows for both a and b.
			cursor.moveToFirst();
			return new String[] { cursor.getString(0), cursor.getString(1) };
		}
	}

	private static void vod(String action, String vodId) {
		send(new Intent(VOD + action).putExtra("vodId", vodId));
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		// The newest list broadcast; this throws if none has arrived yet.
		Intent last = lists.received.get(lists.received.size() - 1);
		return (List<VodDownEntity>) last.getSerializableExtra("vodentity");
	}

	private File saved(String vodId) {
		return new File(app.getFilesDir(), "download/" + vodId);
	}

	@Test
	public void addedRecordingsDownloadOneAfterTheOther() throws Exception {
		vod("add", "a");
		vod("add", "b");
		// Both rows reach FINISH even though b was added while a was still downloading.
		idleUntil(() -> FINISH.equals(row("a")[0]) && FINISH.equals(row("b")[0]));
		assertArrayEquals(new String[] { FINISH, saved("a").getPath() }, row("a"));
		assertEquals("lesson a", new String(Files.readAllBytes(saved("a").toPath())));
		assertEquals(20000, saved("b").length());
		List<VodDownEntity> list = lastList();
		assertEquals(2, list.size());
		for (VodDownEntity entity : list) {
			assertEquals(100, entity.getnPercent);
			assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
		}
		int index = lists.received.get(0).getIntExtra("index", -1);
		// The index extra of the last list broadcast must be greater than that of the first.
		assertTrue(lists.received.get(lists.received.size() - 1).getIntExtra("index", -1) > index);
	}

	@Test
	public void stoppedRecordingWaitsUntilBegunAgain() throws Exception {
		// All three arrive before the downloader has told of any step of a.
		app.sendBroadcast(new Intent(VOD + "add").putExtra("vodId", "a"));
		// Plain sendBroadcast does not idle the looper, so the three receivers run back to back in
		// the next idle, before any callback the transfer thread posts.
		app.sendBroadcast(new Intent(VOD + "add").putExtra("vodId", "b"));
		app.sendBroadcast(new Intent(VOD + "stop").putExtra("vodId", "a"));
		idleUntil(() -> FINISH.equals(row("b")[0]));
		// The stop lands before the first read of a, so its copy ends at once with STOP status.
		assertEquals(VodDownLoadStatus.STOP.getStatus() + "", row("a")[0]);
		// The stopped copy deletes the target file it had opened.
		assertFalse(saved("a").exists());

		// Begin queues a again, and this time it runs to the end.
		vod("begin", "a");
		idleUntil(() -> FINISH.equals(row("a")[0]));
		assertTrue(saved("a").exists());
	}

	@Test
	public void deleteRemovesTheTaskAndItsFile() throws Exception {
		vod("add", "a");
		idleUntil(() -> FINISH.equals(row("a")[0]));
		ArrayList<String> ids = new ArrayList<String>(List.of("a"));
		// Delete takes its ids as a string list in the vodlist extra; send idles, so the file is
		// gone when it returns.
		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", ids));
		assertFalse(saved("a").exists());
		// The list broadcast sent after the delete no longer holds a.
		assertTrue(lastList().isEmpty());
	}

	@Test
	public void notifyListRebroadcastsTheList() throws Exception {
		vod("add", "a");
		idleUntil(() -> FINISH.equals(row("a")[0]));
		int sent = lists.received.size();
		send(new Intent(VOD + "notifylist.service"));
		// notifylist.service must cause exactly one more list broadcast.
		assertEquals(sent + 1, lists.received.size());
		assertEquals("a", lastList().get(0).getDownloadId);
	}

	@Test
	public void restartedServiceResumesUnfinishedTask() throws Exception {
		app.sendBroadcast(new Intent(VOD + "add").putExtra("vodId", "a"));
		// Only the add runs: the download is under way, not done, when the service goes.
		shadowOf(Looper.getMainLooper()).runOneTask();
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Whatever the transfer thread posted has run by now, and row a still holds its empty
		// status.
		assertEquals("", row("a")[0]);

		service = Robolectric.buildService(LiveDownloadService.class).create();
		// A new service created with no further add must still download a to the end.
		idleUntil(() -> FINISH.equals(row("a")[0]));
	}

	@Test
	public void addShowsTheToastOfEachRefusal() throws Exception {
		vod("add", "nothing-such");
		// An id with no file on the server shows the first refusal toast.
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		vod("add", "");
		// An empty id shows its own toast.
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		app.sendBroadcast(new Intent(VOD + "add").putExtra("vodId", "a"));
		vod("add", "a");
		// The unidled first add is run by the second add's send, so the second add finds a already
		// taken and shows the queue toast.
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
	}
}
