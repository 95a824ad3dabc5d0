/*
 * Robolectric tests of the classic Bluetooth screen in landscape, each starting with one paired
 * car. They cover: the request to turn Bluetooth on and the toasts for each answer; the window
 * setup; a device list with bonded devices first, where scanning toggles discovery and a found
 * device is added once; an unpaired pick that connects only after bonding; saved codes sent for
 * each pad button; the mode switching only after its code is sent; and back asking before leaving.
 */
package com.example.tp_bluetooth_car;

import static com.example.tp_bluetooth_car.Car.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {
	/**
	 * The same text that SendDataToBlue in BLEActivity toasts; BLEActivityTest reuses it.
	 */
	static final String CONNECT_FIRST = "\u8bf7\u5148\u8fde\u63a5\u84dd\u7259\u8bbe\u5907\uff01";
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice bonded;

	@Before
	public void bondedCar() {
		bonded = device("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Set.of(bonded));
	}

	@Test
	public void startAsksToTurnBluetoothOnAndToastsTheAnswer() throws Exception {
		// A disabled adapter makes the start ask to turn Bluetooth on.
		shadowOf(adapter).setEnabled(false);
		MainActivity activity = start();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The request goes through startActivityForResult; receiveResult feeds both answers back
		// to the same activity.
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals("\u84dd\u7259\u5df2\u6253\u5f00", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("\u62d2\u7edd\u6253\u5f00\u84dd\u7259\uff0c\u529f\u80fd\u65e0\u6cd5\u4f7f\u7528\uff01", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanAddsAFoundDeviceOnceAndStops() throws Exception {
		AlertDialog list = openList(start());
		ListView devices = list.findViewById(R.id.list);
		// The bonded device fills row 0 before any scan.
		assertSame(bonded, devices.getAdapter().getItem(0));
		TextView scan = list.findViewById(R.id.tv_scan);
		list.findViewById(R.id.relativelayout_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals("\u6b63\u5728\u641c\u7d22\u4e2d......", scan.getText().toString());
		BluetoothDevice found = device("66:55:44:33:22:11", BluetoothDevice.BOND_NONE);
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		// Two rows: the bonded device plus the found device, counted once despite two broadcasts.
		assertEquals(2, devices.getAdapter().getCount());
		assertSame(found, devices.getAdapter().getItem(1));
		list.findViewById(R.id.relativelayout_scan).performClick();
		assertFalse(adapter.isDiscovering());
		assertEquals("\u641c\u7d22\u84dd\u7259\u8bbe\u5907", scan.getText().toString());
	}

	@Test
	public void pickingAnUnpairedCarPairsThenConnects() throws Exception {
		MainActivity activity = start();
		AlertDialog list = openList(activity);
		list.findViewById(R.id.relativelayout_scan).performClick();
		BluetoothDevice found = device("66:55:44:33:22:11", BluetoothDevice.BOND_NONE);
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		// Row 1 is the unpaired device; until it bonds, no connection exists and a tap only
		// toasts.
		pick(list, 1);
		activity.findViewById(R.id.iv_go).performClick();
		assertEquals(CONNECT_FIRST, ShadowToast.getTextOfLatestToast());
		shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
		// Only the bond-state broadcast starts the connection; settle waits for it.
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
		settle();
		activity.findViewById(R.id.iv_go).performClick();
		assertEquals("1", written(activity));
	}

	@Test
	public void bondedCarConnectsAndThePadSendsTheSavedCodes() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.example.tp_bluetooth_car", 0).edit()
				.putString("command", "{go:g,back:b,left:l,right:r,stop:s,blue:u,xun:x}").commit();
		MainActivity activity = start();
		activity.findViewById(R.id.iv_stop).performClick();
		assertEquals(CONNECT_FIRST, ShadowToast.getTextOfLatestToast());
		pick(openList(activity), 0);
		assertEquals("\u6b63\u5728\u8fde\u63a5car 00:11:22:33:44:55...", ShadowToast.getTextOfLatestToast());
		settle();
		// The success toast appears only after the background connection finishes.
		assertEquals("\u8fde\u63a5car 00:11:22:33:44:55\u6210\u529f", ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.iv_go, R.id.iv_back, R.id.iv_left, R.id.iv_right, R.id.iv_stop }) {
			activity.findViewById(id).performClick();
		}
		assertEquals("gblrs", written(activity));
	}

	@Test
	public void modeSwitchesOnlyWhenItsCodeIsSent() throws Exception {
		MainActivity activity = start();
		View mode = activity.findViewById(R.id.iv_mode);
		TextView text = (TextView) activity.findViewById(R.id.tv_mode);
		mode.performClick();
		// The label stays at its layout text because nothing was sent without a connection.
		assertEquals("Remote", text.getText().toString());
		pick(openList(activity), 0);
		settle();
		mode.performClick();
		assertEquals("\u5faa\u8ff9\u6a21\u5f0f", text.getText().toString());
		assertEquals(R.drawable.xun, shadowOf(((ImageView) mode).getDrawable()).getCreatedFromResId());
		for (int id : new int[] { R.id.iv_go, R.id.iv_back, R.id.iv_left, R.id.iv_right }) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		mode.performClick();
		assertEquals("\u84dd\u7259\u6a21\u5f0f", text.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_left).getVisibility());
		// The first switch sent the default xun code "6", the second the blue code "5".
		assertEquals("65", written(activity));
	}

	@Test
	public void backAsksBeforeLeavingAndCancelStays() throws Exception {
		MainActivity activity = start();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f", shadowOf(ask).getMessage());
		// The negative button closes the dialog and leaves the activity running.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ask.isShowing());
		assertFalse(activity.isFinishing());
	}
}
