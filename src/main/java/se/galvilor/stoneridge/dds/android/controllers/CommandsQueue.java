/*
 * Forwards each enqueued command to one Android Handler, which runs it later on that handler's
 * looper thread.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.os.Handler;

public final class CommandsQueue {

	private final Handler mHandler;
	
	public CommandsQueue(Handler targetHandler) {
		mHandler = targetHandler;
	}
	
	public synchronized void enqueue(Runnable command) {
		mHandler.post(command);
	}
}
