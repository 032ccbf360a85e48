package se.galvilor.stoneridge.protocols;

import java.io.IOException;

/**
 * Listener for data, progress and timeout notifications of a KWP client.
 *
 */
public interface KwpClientListener {
	
	/**
	 * Called when a data notification has come from KWP client.
	 * 
	 * @param dataNotification the downloaded data notification.
	 */
	void onDataNotification(KwpClient client, DownloadNotification dataNotification) throws IOException;
	
	/**
	 * Called when a progress notification has come from KWP client.
	 * 
	 * @param progress the amount of progress gained.
	 */
	void onProgressNotification(KwpClient client, ProgressNotification progress);
	
	/**
	 * Called when communication with the server has timed out by the client.
	 */
	void onResponseTimeout();
}
