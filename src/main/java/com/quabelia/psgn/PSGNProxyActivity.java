/*
 * An activity that forwards to the server. On create it passes its PROXY_ACTION extra, with itself
 * under "activity", to PSGN.systemAction. Any activity result goes back as
 * PSGN_FACEBOOK_AUTHORIZE_CALLBACK with its request code, result code and data.
 */
package com.quabelia.psgn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class PSGNProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getStringExtra(PSGNConst.PROXY_ACTION);
		Utils.log("Proxy action: " + action);

		HashMap<String,Object> values = new HashMap<String,Object>();
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, this);
		PSGN.systemAction(action, values);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HashMap<String,Object> values = new HashMap<String,Object>();
		values.put("requestCode", requestCode);
		values.put("resultCode", resultCode);
		// data is null when the finished activity returned no intent.
		values.put("data", data);
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, this);
		PSGN.systemAction("PSGN_FACEBOOK_AUTHORIZE_CALLBACK", values);
	}
}
