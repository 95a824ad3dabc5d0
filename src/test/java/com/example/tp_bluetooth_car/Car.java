/*
 * Shared helpers that the tests import statically. They create named fake devices, start
 * MainActivity and wait for its background work, open and pick from the device list, send
 * broadcasts, and read back the bytes written to the car's socket.
 */
package com.example.tp_bluetooth_car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.InputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The phone's part in the tests: a car's radio, the user's taps, and the bytes that reach the car. */
final class Car {
	/**
	 * The name is "car " plus the address, which the toast assertions in the tests rely on.
	 */
	static BluetoothDevice device(String address, int bondState) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("car " + address);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	static MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Runs what the app's background threads hand to the main thread. */
	static void settle() throws InterruptedException {
		idle();
		// Java names unnamed threads "Thread-" plus a number; each such thread is joined for up to
		// five seconds. The second idle then runs whatever those threads posted.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Thread-")) {
				thread.join(5000);
			}
		}
		idle();
	}

	/** iv_set, then '2.0': the device list dialog. */
	static AlertDialog openList(Activity activity) {
		activity.findViewById(R.id.iv_set).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// After the click, the latest dialog is the device list, not the chooser.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Fires the list's item listener as a tap would, with no row view and the position as the id.
	 */
	static void pick(AlertDialog list, int position) {
		((ListView) list.findViewById(R.id.list)).performItemClick(null, position, position);
	}

	static String written(Activity activity) throws Exception {
		// Reads the activity's field named "socket" by reflection. Reading consumes the bytes, so
		// each call returns only what was written since the last call.
		BluetoothSocket socket = ReflectionHelpers.getField(activity, "socket");
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		return new String(sink.readNBytes(sink.available()));
	}

	static void broadcast(String action, BluetoothDevice device) {
		// Receivers registered with the application get the device extra once the main looper
		// idles.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
