/*
 * Tests the update check against a local HTTP server on the port taken from R.string.serverurl.
 * The version file is served at that URL's path, naming a package beside it, and every other path
 * returns the bytes "package". A future can hold each response back. The tests cover: a different
 * version shows the update dialog; no server gives a network-error toast; OK installs only an
 * archive signed like the app; the same version shows the welcome and a four-tip guide just once.
 */
package com.example.tp_bluetooth_car;

import static com.example.tp_bluetooth_car.Car.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class UpdateTest {
	private HttpServer server;
	/**
	 * Already complete, so responses go out at once unless a test swaps in a pending future.
	 */
	private CompletableFuture<Void> answer = CompletableFuture.completedFuture(null);

	/** Serves the version file at serverurl, naming a package served beside it. */
	private void serve(String version) throws Exception {
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.serverurl));
		// Loopback at serverurl's port, so the app's request reaches this server.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext("/", exchange -> {
			// Blocks the handler thread until the test releases the answer.
			answer.join();
			byte[] body = exchange.getRequestURI().getPath().equals(url.getPath())
					? ("<info><version>" + version + "</version><url>" + new URL(url, "car.apk")
							+ "</url><description>Faster turns</description></info>").getBytes()
					: "package".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// Stopping after each test frees the port for the next test's server.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void otherVersionShowsTheUpdateDialog() throws Exception {
		// The timeout completes the future after five seconds, so the server cannot hang if the
		// test fails first.
		answer = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
		serve("2.0");
		Robolectric.buildActivity(MainActivity.class).setup();
		// No dialog yet while the response is held, which shows the check does not block startup.
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the check waits off the main thread
		answer.complete(null);
		settle();
		assertEquals("Faster turns", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noServerToastsNetworkError() throws Exception {
		// serve is not called, so nothing listens on the port.
		start();
		assertEquals("\u7f51\u7edc\u9519\u8bef", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void okInstallsOnlyAPackageSignedLikeTheApp() throws Exception {
		serve("2.0");
		File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");
		start();
		// The downloaded "package" bytes are not an archive signed like the app, so the update
		// fails and the file is removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("\u66f4\u65b0\u5931\u8d25", ShadowToast.getTextOfLatestToast());
		assertFalse(apk.exists());

		ShadowPackageManager installer = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo archive = installer.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		archive.signatures = new Signature[] { new Signature("0a0b0c") };
		// Registers the app's own package info, carrying a signature, as the archive info for the
		// download path, so the next download passes the check.
		installer.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		MainActivity activity = start();
		shadowOf(activity).clearNextStartedActivities(); // the requests to turn Bluetooth on
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The install request must be a view intent with the package-archive type, and the file
		// must be kept for it.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(apk.exists());
	}

	@Test
	public void sameVersionWelcomesAndTheGuideWalksFourTipsOnce() throws Exception {
		// "1.0" is treated as the app's version here, so no update dialog appears.
		serve("1.0");
		MainActivity activity = start();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u6b22\u8fce\u60a8\u4f7f\u7528\u667a\u80fd\u84dd\u7259\u5c0f\u8f66\uff0c\u63a5\u4e0b\u6765\u5c06\u5411\u60a8\u4ecb\u7ecd\u4e00\u4e0b\u4f7f\u7528\u65b9\u6cd5\u3002", shadowOf(welcome).getMessage());
		ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
		// Counted before the guide so the overlay can be found as the next child added to the
		// window.
		int children = window.getChildCount();
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ViewGroup overlay = (ViewGroup) window.getChildAt(children);
		String[] tips = { "arrows", "module", "code", "Switch" };
		for (int i = 0; i < tips.length; i++) {
			ViewGroup tip = (ViewGroup) overlay.getChildAt(0);
			assertTrue(((TextView) tip.getChildAt(0)).getText().toString().contains(tips[i]));
			// The second tip advances by tapping the overlay itself; the others use the tip's
			// second child.
			View next = i == 1 ? overlay : tip.getChildAt(1);
			next.performClick();
		}
		// The overlay is removed after the last tip.
		assertEquals(children, window.getChildCount());
		// The "run" key marks the guide as done.
		assertEquals("run", activity.getSharedPreferences("com.example.tp_bluetooth_car", 0).getString("run", ""));
		assertEquals("\u529f\u80fd\u4ecb\u7ecd\u5b8c\u6bd5\u5566\uff0c\u5f00\u59cb\u53ec\u5524\u667a\u80fd\u5c0f\u8f66\u5427\uff01",
				ShadowToast.getTextOfLatestToast());
		start();
		// The second start opens no new dialog, so the latest one is still the first welcome.
		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
	}
}
