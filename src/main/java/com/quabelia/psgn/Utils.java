/*
 * Shared helpers: debug logging under one tag, a blocking HTTP GET that returns the body as text,
 * stream copying, SHA-1 hex, network and foreground checks, and loading the server class by name.
 * Failures are swallowed and turned into empty strings or null, with stack traces only under
 * GXDEBUG.
 */
package com.quabelia.psgn;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

public class Utils {

	private static final String TAG = "PSGN";

	public static void log(String message) {
		// String.valueOf turns a null message into "null", so Log.d always gets text.
		Log.d(TAG, String.valueOf(message));
	}

	public static String curl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Blocks the caller for up to 15 s to connect and 30 s between reads; any failure,
			// including an error status, returns "".
			return read(connection.getInputStream());
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			return "";
		} finally {
			if(connection != null) connection.disconnect();
		}
	}

	public static String read(InputStream input_stream) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input_stream, output);
		return output.toString("UTF-8");
	}

	public static void copy(InputStream input_stream, OutputStream output) throws Exception {
		byte[] buffer = new byte[4096];
		int length;
		try {
			while ((length = input_stream.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
		} finally {
			input_stream.close();
			// Both streams are closed, even when reading fails.
			output.close();
		}
	}

	public static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes positive, so -1 becomes "ff"; the 20 digest bytes
				// give 40 hex characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = connectivity.getActiveNetworkInfo();
		// False when there is no active network or it is not connected.
		return network_info != null && network_info.isConnected();
	}

	public static boolean isApplicationSentToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		//No task of ours in front means the game is in the background
		return tasks.isEmpty() || !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}

	public static Class<?> loadClass(String path, String jar, Context context) {
		//The server half is packaged with the game, so the game's class loader holds it
		log("Loading " + path + " from " + jar);
		try {
			// "com/quabelia/psgn/server/PSGNServer" becomes "com.quabelia.psgn.server.PSGNServer",
			// and true runs its static initializers now; the jar argument is only logged.
			return Class.forName(path.replace('/', '.'), true, context.getClassLoader());
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			return null;
		}
	}
}
