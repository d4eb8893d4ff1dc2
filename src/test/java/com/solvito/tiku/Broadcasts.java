/*
 * Collects broadcasts in a Robolectric test and drives the main looper so receivers get to run.
 * Building an instance registers it at once for the given actions, and received intents pile up in
 * arrival order. The static send delivers an intent and runs the looper. idleUntil waits while
 * worker threads post back.
 */
package com.solvito.tiku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Takes a service's broadcasts on the main looper, as the app's screens do. */
public class Broadcasts extends BroadcastReceiver {

	public final List<Intent> received = new ArrayList<Intent>();

	public Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Registering in the constructor means an instance made as a test field is already
		// listening before the test's setup runs.
		RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	public List<Intent> of(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	public static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Robolectric's main looper holds deliveries until idled, so this makes every receiver,
		// the service under test included, run before send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, while other threads work, until done holds or five seconds pass. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give the five seconds. Each round idles the looper so callbacks
		// posted by worker threads run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}
}
