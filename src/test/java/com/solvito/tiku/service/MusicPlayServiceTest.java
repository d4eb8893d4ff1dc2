/*
 * Robolectric tests of MusicPlayService, controlled by broadcasts under the action prefix. Setup
 * makes every media source ten seconds long and captures each MediaPlayer the service creates,
 * together with its shadow. The tests play local and remote paths, then pause, resume, seek and
 * stop. They read the PLAY_STATE, PLAY_UPDATE_PROGRESS and CURRENT_MUSIC_CHANGED broadcasts.
 * Playback position follows the main looper's clock, which idleFor advances.
 */
package com.solvito.tiku.service;

import static com.solvito.tiku.Broadcasts.idleUntil;
import static com.solvito.tiku.Broadcasts.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.tiku.Broadcasts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.twojian.tiku.action.";
	private static final String LOCAL = "/sdcard/listen/a.mp3";
	private static final String REMOTE = "http://media.example/a.mp3";

	private MediaPlayer player;
	private ShadowMediaPlayer shadowPlayer;
	private ServiceController<MusicPlayService> service;
	/**
	 * Built as a field, so it listens before setUp creates the service.
	 */
	private final Broadcasts broadcasts = new Broadcasts(ACTION + "PLAY_STATE", ACTION + "PLAY_UPDATE_PROGRESS",
			ACTION + "CURRENT_MUSIC_CHANGED");

	@Before
	public void setUp() {
		// The device's decoder: every path plays for ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		// Each new player replaces the last, so the fields always hold the player made most
		// recently.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			player = created;
			shadowPlayer = shadow;
		});
		service = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		// One test destroys the service itself and leaves this null.
		if (service != null) {
			service.destroy();
		}
	}

	private static void play(String path) {
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
	}

	private static void action(String name) {
		send(new Intent(ACTION + name));
	}

	private static void seek(int position) {
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", position));
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent lastState() {
		// The newest PLAY_STATE broadcast; this throws if none was sent.
		return broadcasts.of(ACTION + "PLAY_STATE").get(broadcasts.of(ACTION + "PLAY_STATE").size() - 1);
	}

	@Test
	public void playsLocalFileAtOnceAndReportsProgressEverySecond() throws Exception {
		play("");
		// An empty path leaves the player idle, never prepared.
		assertEquals(State.IDLE, shadowPlayer.getState());

		play(LOCAL);
		// A local path plays at once, with no wait for preparation.
		assertTrue(player.isPlaying());
		long started = System.currentTimeMillis();
		idleUntil(() -> broadcasts.of(ACTION + "PLAY_UPDATE_PROGRESS").size() >= 2);
		// Checked on the wall clock, since the progress ticks keep real time rather than looper
		// time: two ticks about a second apart take at least 900 ms.
		assertTrue(System.currentTimeMillis() - started >= 900);
		assertTrue(broadcasts.of(ACTION + "PLAY_UPDATE_PROGRESS").get(0).hasExtra("currentProgress"));
	}

	@Test
	public void remoteMediaPlaysOncePreparedAndAnalysisStartsAtItsOffset() {
		play(REMOTE);
		// With no preparation delay, the idle inside send completes the remote prepare, so state 1
		// arrives with the 10000 ms duration.
		assertEquals(1, lastState().getIntExtra("playState", 0));
		assertEquals(10000, lastState().getIntExtra("playduration", 0));
		assertTrue(player.isPlaying());

		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", REMOTE).putExtra("fromanaly", true)
				.putExtra("playduration", 8000).putExtra("playstartmills", 2000));
		// From analysis, playback starts at the playstartmills offset of 2000 ms.
		assertEquals(2000, player.getCurrentPosition());
		assertEquals(1, lastState().getIntExtra("playState", 0));
		// This start reports state 1 without a duration extra.
		assertFalse(lastState().hasExtra("playduration"));

		// A secure address prepares on the network too, not in the receiver on the main thread.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 500));
		play("https://media.example/b.mp3");
		// A 500 ms preparation delay keeps the player waiting until 500 ms of looper time has
		// passed.
		assertFalse(player.isPlaying());
		idleFor(500);
		assertTrue(player.isPlaying());
	}

	@Test
	public void pauseThenResumeWhereItWas() {
		play(LOCAL);
		idleFor(3000);
		action("PAUSE");
		idleFor(2000);
		assertFalse(player.isPlaying());
		// Three seconds played; the two seconds spent paused did not move the position.
		assertEquals(3000, player.getCurrentPosition());

		// With newmedia false, the current media resumes instead of a new path being loaded.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());
	}

	@Test
	public void seeksOnlyInsideTheBufferedPart() {
		play(REMOTE);
		// Fires the service's buffering listener by hand with 40 percent.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player,
				"mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player, 40);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, broadcasts.of(ACTION + "CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));

		// 40 percent of 10000 ms is 4000 ms buffered, so a seek to 3000 is taken and a seek to
		// 5000 is ignored.
		seek(3000);
		assertEquals(3000, player.getCurrentPosition());
		seek(5000);
		assertEquals(3000, player.getCurrentPosition());
		action("PAUSE");
		seek(1000);
		// A seek while paused also restarts playback.
		assertTrue(player.isPlaying());
		assertEquals(1000, player.getCurrentPosition());

		play(LOCAL);
		// A local file counts as fully buffered, so 9000 is taken, while 10000, equal to the
		// duration, is ignored.
		seek(9000);
		assertEquals(9000, player.getCurrentPosition());
		seek(10000);
		assertEquals(9000, player.getCurrentPosition());
	}

	@Test
	public void completionAndErrorReportState4() {
		play(LOCAL);
		idleFor(10000);
		// Ten seconds of looper time reaches the end of the media, and completion reports state 4.
		assertEquals(4, lastState().getIntExtra("playState", 0));

		play(LOCAL);
		assertEquals(1, lastState().getIntExtra("playState", 0));
		// An error reports the same state 4 as completion.
		shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, lastState().getIntExtra("playState", 0));
	}

	@Test
	public void stopThenStopServiceEndsWorkerAndReleasesPlayer() throws Exception {
		play(LOCAL);
		action("STOP");
		assertEquals(State.STOPPED, shadowPlayer.getState());
		play(LOCAL);
		action("PLAY_STOP_SERVICE");
		// PLAY_STOP_SERVICE makes the service stop itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		service.destroy();
		service = null;
		// Destroying the service releases the player.
		assertEquals(State.END, shadowPlayer.getState());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads of classes nested in the service must end within three seconds of destroy.
			if (thread.getClass().getEnclosingClass() == MusicPlayService.class) {
				thread.join(3000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
