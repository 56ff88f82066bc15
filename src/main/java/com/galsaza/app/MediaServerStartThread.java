/*
 * Background thread that initializes MediaServerConfig and then starts it; each step has its own
 * catch, so a failed init still attempts the start.
 */
package com.galsaza.app;

import org.lanvalia.mediaserver.MediaServerConfig;

class MediaServerStartThread extends Thread {
	final WAApplication owner;

	MediaServerStartThread(WAApplication application) {
		owner = application;
	}

	public void run() {
		try {
			MediaServerConfig.init(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			MediaServerConfig.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
