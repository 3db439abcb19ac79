/*
 * Builds a horizontal notification bar from a message and an optional icon, lays it over the
 * activity's content, and fades it in and out. The constructor builds the views and loads the
 * images on whichever thread calls it. Only the animation setup and the window attach are posted
 * to the UI thread. When the animation ends, its listener reaches the bar through the layout field
 * to empty and hide it, so that field links construction to teardown.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabelia.psgn.PSGN;

public class PSGNNotificationBar {

	private LinearLayout layout;

	public PSGNNotificationBar(String text, String icon_url, final Activity activity) {

		// Base layout
		layout = new LinearLayout(activity);
		// The height is a fixed 50 pixels, not scaled for density.
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50));
		layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		// Background
		BitmapDrawable bd;
		// The "REMOTE_SB" property chooses a remote background image; without it, the image is
		// read from a file under the app's files directory.
		if (PSGN.getProperties().has("REMOTE_SB")) {
			bd = new BitmapDrawable(PSGNServerUtils.getImageBitmap(PSGNConstServer.PSGN_NOTIFICATION_BG_REMOTE_IMAGE_URL));
		} else {
			bd = new BitmapDrawable(PSGNServerUtils.getImageBitmap("file:///" + activity.getFilesDir() + PSGNConstServer.PSGN_NOTIFICATION_BG_IMAGE_URL));
		}
		// Tiling in both directions lets a small image fill the full-width bar.
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		layout.setBackgroundDrawable(bd);

		// Icon
		if (icon_url != null && icon_url.length() > 0) {
			ImageView iv = new ImageView(activity);
			iv.setMaxHeight(30);
			iv.setMaxWidth(30);
			iv.setImageBitmap(PSGNServerUtils.getImageBitmap(icon_url));
			iv.setPadding(10, 0, 20, 0);
			layout.addView(iv);
		}
		
		// Message
		TextView tv = new TextView(activity);
		tv.setTextColor(Color.WHITE);
		tv.setText(text);
		layout.addView(tv);

		// The image loads above run on the calling thread. Only the animation and the final attach
		// are moved to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set the animation
				setLayoutAnimFadeInOut(layout, activity);
				// Attaching a view to the window has to happen on the UI thread. The constructor
				// may run elsewhere, so these steps are posted. The 50 matches the layout params
				// set above.
				activity.getWindow().addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50));
			}
		});

	}

	private void setLayoutAnimFadeInOut(ViewGroup panel, Context ctx) {

		// The fade-in runs from 0 to 1000 ms, and the fade-out waits 3000 ms and ends at 4000 ms,
		// so the bar stays fully shown for about two seconds.
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1000);

		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(3000);
		fadeOut.setDuration(1000);

		// Passing false keeps each child's own interpolator instead of one shared interpolator.
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
				// This reads the field when the animation ends, so a layout swapped in through
				// setLayout before then is the one cleared and hidden.
				getLayout().removeAllViews();
				getLayout().setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationStart(Animation a) {
			}
		});
		panel.setAnimation(animation);
	}

	public LinearLayout getLayout() {
		return layout;
	}

	public void setLayout(LinearLayout layout) {
		this.layout = layout;
	}

}
