/*
 * Runs the PROXY_ACTION extra of each start through PSGN.systemAction, then stops.
 */
package com.quabelia.psgn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

public class PSGNService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PSGN.initService(this);
		PSGN.systemAction(intent.getStringExtra(PSGNConst.PROXY_ACTION), new HashMap<String,Object>());
		// stopSelf(startId) ends the service only if no later start has arrived, and
		// START_NOT_STICKY keeps the system from restarting it after a kill.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
