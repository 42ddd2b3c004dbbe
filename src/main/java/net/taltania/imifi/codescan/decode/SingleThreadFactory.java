package net.taltania.imifi.codescan.decode;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the inactivity timer's thread: a daemon, so a pending timeout keeps no process alive.
 */
final class SingleThreadFactory implements ThreadFactory {

	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "InactivityTimer");
		thread.setDaemon(true);
		return thread;
	}
}
