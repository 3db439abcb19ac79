/*
 * Shows a floating icon button in the top-right corner of the activity given to setup, and opens
 * the dashboard when it is tapped. showButton loads the bitmap off the UI thread and adds the
 * button on the UI thread. The volatile shown flag lets a remove that arrives during the load
 * cancel the add. The button field, touched only on the UI thread, keeps the button from being
 * added twice.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.quabelia.psgn.PSGN;

public class PSGNIcon {
	private static PSGNIcon instance = null;
	private Activity activity = null;
	private ImageButton button = null;
	private volatile boolean shown = false;

	public static PSGNIcon getInstance() {
		if(instance == null) {
			instance = new PSGNIcon();
		}
		return instance;
	}

	public void setup(Activity activity) {
		this.activity = activity;
	}

	public void showButton() {
		// Copied so that a later setup with another activity does not change where this pending
		// add goes.
		final Activity final_activity = activity;
		shown = true;
		new Thread(new Runnable() {
			public void run() {
				final Bitmap icon = loadIcon(final_activity);
				final_activity.runOnUiThread(new Runnable() {
					public void run() {
						//Removed meanwhile, or already showing
						if(!shown || button != null) return;
						button = new ImageButton(final_activity);
						button.setImageBitmap(icon);
						button.setBackgroundColor(Color.TRANSPARENT);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								PSGN.doAction(PSGNConstServer.PSGNActions.PSGN_DASHBOARD.name());
							}});
						final_activity.getWindow().addContentView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
					}});
			}}).start();
	}

	public void remove() {
		shown = false;
		if(activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(button != null && button.getParent() != null) {
					((ViewGroup) button.getParent()).removeView(button);
				}
				button = null;
			}});
	}

	private Bitmap loadIcon(Activity activity) {
		// The notification variant of the image is used while the player has new notifications.
		// With REMOTE_SB set it comes from remote URLs, otherwise from files under the app's files
		// dir, and the built-in bytes are the fallback whenever loading fails.
		boolean notifications = PSGNPlayer.getInstance().getNewNotificationCount() > 0;
		String url;
		if(PSGN.getProperties().has("REMOTE_SB")) {
			url = notifications ? PSGNConstServer.PSGN_ICON_NOTIFICATION_REMOTE_IMAGE_URL : PSGNConstServer.PSGN_ICON_REMOTE_IMAGE_URL;
		} else {
			url = "file:///" + activity.getFilesDir() + (notifications ? PSGNConstServer.PSGN_ICON_NOTIFICATION_IMAGE_URL : PSGNConstServer.PSGN_ICON_IMAGE_URL);
		}
		Bitmap icon = PSGNServerUtils.getImageBitmap(url);
		if(icon == null) {
			icon = BitmapFactory.decodeByteArray(PSGNIconDefault.defaultIcon, 0, PSGNIconDefault.defaultIcon.length);
		}
		return icon;
	}
}
