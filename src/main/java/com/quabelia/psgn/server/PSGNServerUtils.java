/*
 * Shared network and text helpers: a form-encoded POST, a fire-and-forget GET on its own thread,
 * image download, and filtering of text before it is sent. Failures are swallowed, so post gives
 * an empty string and getImageBitmap gives null, with stack traces printed only under GXDEBUG.
 */
package com.quabelia.psgn.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PSGNServerUtils {

	public static JSONObject convert(HashMap<String, ?> values) {
		return new JSONObject(values);
	}

	public static HashMap<String,Object> mergeValues(HashMap<String,Object> values, JSONObject object) {
		// Copies every key of the JSON object into the map, overwriting entries with the same
		// name, and returns the same map instance.
		Iterator<String> keys = object.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			values.put(key, object.opt(key));
		}
		return values;
	}

	public static String post(String url, List<NameValuePair> name_value_pairs) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for(NameValuePair pair : name_value_pairs) {
				if(body.length() > 0) body.append('&');
				// Each name and value is URL-encoded as UTF-8 and the pairs are joined with '&';
				// for example (a, "x y") and (b, "1") give a=x+y&b=1.
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits at most 15 s to connect and 30 s for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream output = connection.getOutputStream();
			output.write(body.toString().getBytes("UTF-8"));
			output.close();
			return Utils.read(connection.getInputStream());
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			return "";
		} finally {
			if(connection != null) connection.disconnect();
		}
	}

	public static void asyncCurl(final String url) {
		new Thread(new Runnable() {
			public void run() {
				Utils.log("Async: " + Utils.curl(url));
			}}).start();
	}

	public static Bitmap getImageBitmap(String url) {
		try {
			InputStream input_stream = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(input_stream);
			} finally {
				input_stream.close();
			}
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			return null;
		}
	}

	public static String removeNonUtf8CompliantCharacters(String text) {
		if(text == null) return null;
		StringBuilder result = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if(Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
				result.append(c).append(text.charAt(++i));
			} else if(!Character.isSurrogate(c) && (!Character.isISOControl(c) || c == '\t' || c == '\n' || c == '\r')) {
				result.append(c);
			}
		}
		return result.toString();
	}
}
