/*
 * A command-line harness that runs the example game inside Robolectric and prints what the SDK
 * did. main runs the Device test through JUnit. runGame points every SDK host at a local
 * NetworkStandIn, grants permissions and answers the billing and portal bind intents. It then
 * builds the activity and pumps the main looper until a billing answer arrives or 30 seconds pass.
 * Finally it prints every request the server recorded.
 */
package com.quabelia.psgn.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quabelia.psgn.android.AndroidBillingConst;
import com.quabelia.psgn.android.BillingService;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.stub.MarketBillingStandIn;
import com.quabelia.psgn.stub.NetworkStandIn;
import com.quabelia.psgn.stub.portal.PortalUserService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part: a device under Robolectric with the stand-ins, running the example game. */
public class ExampleRunner {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		// Each failure is printed as a stack trace, and the exit status is 0 only when every test
		// passed.
		for(Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Device {
		@Test
		public void runGame() throws Exception {
			ShadowLog.stream = System.out;
			NetworkStandIn server = NetworkStandIn.start();
			String url = server.url();
			// Every host field gets the same url, so all SDK traffic goes to the one local server
			// and is recorded there.
			PSGNConstServer.DVS_HOST = PSGNConstServer.HSS_HOST = PSGNConstServer.LES_HOST = PSGNConstServer.EXES_HOST = url;
			PSGNConstServer.PSGN_ICON_REMOTE_IMAGE_URL = url + "dashboard/images/btn-p.png";
			PSGNConstServer.PSGN_ICON_NOTIFICATION_REMOTE_IMAGE_URL = url + "dashboard/images/btn-p-notification.png";
			PSGNConstServer.PSGN_NOTIFICATION_BG_REMOTE_IMAGE_URL = url + "dashboard/images/notification_bg.png";

			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
			// A bindService call with this action and package is answered by a
			// MarketBillingStandIn, so billing requests stay in the process.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(AndroidBillingConst.MARKET_BILLING_SERVICE_ACTION).setPackage(AndroidBillingConst.MARKET_PACKAGE),
					new ComponentName(AndroidBillingConst.MARKET_PACKAGE, "MarketBillingService"), new MarketBillingStandIn(app));
			for(String portal : new String[] {PSGNConstServer.VERIZON_PACKAGE, PSGNConstServer.ATT_PACKAGE, PSGNConstServer.CLARO_PACKAGE,
					PSGNConstServer.SPRINT_PACKAGE, PSGNConstServer.SINGTEL_PACKAGE}) {
				// Each portal package gets its own ".UserService" binding, all served by
				// PortalUserService objects.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(portal + ".UserService").setPackage(portal),
						new ComponentName(portal, portal + ".UserService"), new PortalUserService());
			}

			// the system creates the services the game starts, also while setup() idles
			Handler main = new Handler(Looper.getMainLooper());
			// Posted before setup() so that it already runs while setup() idles the main looper.
			// Each run takes the next started-service intent, creates a BillingService only when
			// the intent names that class, and reposts itself after 50 ms. Intents for other
			// services are taken off the queue and dropped.
			main.post(new Runnable() {
				public void run() {
					Intent started = shadowOf(app).getNextStartedService();
					if(started != null && started.getComponent() != null && BillingService.class.getName().equals(started.getComponent().getClassName())) {
						Robolectric.buildService(BillingService.class, started).create();
					}
					main.postDelayed(this, 50);
				}
			});
			Robolectric.buildActivity(ExampleGameActivity.class).setup();
			long end = System.currentTimeMillis() + 30000;
			// Each turn moves the main looper's clock 50 ms and runs what falls due, so the 2000
			// ms purchase post fires after about 40 turns. The sleep gives other threads, such as
			// the server, time to answer. If 30000 ms pass with no answer, the loop ends and null
			// is printed.
			while(ExampleGameActivity.billingAnswer == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}

			System.out.println("REQUESTS THE SDK SENT:");
			for(NetworkStandIn.Request request : server.requests()) {
				System.out.println("  " + request.method + " " + request.path + " " + request.params);
			}
			System.out.println("BILLING ANSWER: " + ExampleGameActivity.billingAnswer);
			server.stop();
		}
	}
}
