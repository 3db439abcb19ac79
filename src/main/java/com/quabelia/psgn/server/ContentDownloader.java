/*
 * Downloads queued assets to local files and reports each saved one to PSGNServer with its id and
 * version. Items are maps holding a URL, a destination, an id and a version. addItem and nextItem
 * share the queue under the class lock, so items can be added while startDownload drains the queue
 * on a new thread or on the caller's.
 */
package com.quabelia.psgn.server;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentDownloader {
	private static ArrayList<HashMap<String,String>> queue = new ArrayList<HashMap<String,String>>();

	public static synchronized void addItem(HashMap<String,String> item) {
		queue.add(item);
	}

	private static synchronized HashMap<String,String> nextItem() {
		return queue.isEmpty() ? null : queue.remove(0);
	}

	public static boolean downloadFile(String url, String destination) {
		try {
			File file = new File(destination);
			// Missing parent directories are made first. Any failure, whether opening the URL or
			// writing, returns false after logging the URL, so the loop moves on without reporting
			// that asset.
			file.getParentFile().mkdirs();
			Utils.copy(new URL(url).openStream(), new FileOutputStream(file));
			return true;
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			Utils.log("Download failed: " + url);
			return false;
		}
	}

	public static void startDownload(boolean background) {
		Runnable download = new Runnable() {
			public void run() {
				HashMap<String,String> item;
				while((item = nextItem()) != null) {
					if(downloadFile(item.get(PSGNConstServer.ASSET_URL), item.get(PSGNConstServer.ASSET_DESTINATION))) {
						PSGNServer.assetUpdated(item.get(PSGNConstServer.ASSET_ID), Integer.parseInt(item.get(PSGNConstServer.ASSET_VERSION)));
					}
				}
			}};
		if(background) {
			new Thread(download).start();
		} else {
			download.run();
		}
	}
}
