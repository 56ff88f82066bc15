/*
 * Background thread that runs a media scan on the application context and, when results arrive,
 * re-initializes MediaServerConfig; isLogUploading is cleared on every path, including an init
 * failure.
 */
package com.galsaza.app;

import java.io.File;
import java.util.List;

import org.lanvalia.mediaserver.MediaServerConfig;
import org.lanvalia.mediaserver.scanner.MediaScanner;
import org.lanvalia.mediaserver.scanner.ScanCallback;

class MediaServerRefreshThread extends Thread {
	final WAApplication owner;

	MediaServerRefreshThread(WAApplication application) {
		owner = application;
	}

	public void run() {
		MediaScanner.scan(owner.getApplicationContext(), null,
				new ScanCallback() {
					public void onResult(List<File> fileList) {
						try {
							MediaServerConfig.init(null);
						} catch (Exception e) {
							WAApplication.isLogUploading = false;
							e.printStackTrace();
						}
						WAApplication.isLogUploading = false;
					}

					public void onError() {
					}
				});
		// Clears the flag again as soon as scan returns, whether or not the callback has fired
		// yet.
		WAApplication.isLogUploading = false;
	}
}
