package net.taltania.imifi.codescan.decode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Finish activity when there is no user interaction, when called activity
 * timeout, it will force activity return
 */
public final class InactivityTimer {

	/**
	 * One thread, so at most one timeout task is pending at a time.
	 */
	private final ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new SingleThreadFactory());
	private final Activity activity;
	private ScheduledFuture<?> inactivityTask = null;

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	/**
	 * Stop timeout task
	 */
	private void cancelTask() {
		if (inactivityTask != null) {
			// Passing true interrupts the task if it is already running.
			inactivityTask.cancel(true);
			inactivityTask = null;
		}
	}

	/**
	 * Restarts the 5 * 60 = 300 second countdown; call this on each user interaction.
	 */
	public void onActivity() {
		cancelTask();
		inactivityTask = executor.schedule(new FinishListener(activity),
				5 * 60, TimeUnit.SECONDS);
	}

	/**
	 * After this, onActivity is rejected because the executor takes no new tasks.
	 */
	public void shutdown() {
		cancelTask();
		executor.shutdown();
	}
}
