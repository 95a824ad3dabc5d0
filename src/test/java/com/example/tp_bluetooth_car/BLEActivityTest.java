/*
 * Drives BLEActivity end to end under Robolectric in landscape. Launched from main, it opens the
 * list and scans. A tap before connecting only toasts. Repeated scan reports give one row, and
 * picking a row stops the scan. A fake GATT server with the serial service lets the go arrow write
 * "1". Saving a new code in CustomActivity changes the next write to "8", and choosing 2.0 leaves
 * for MainActivity.
 */
package com.example.tp_bluetooth_car;

import static com.example.tp_bluetooth_car.Car.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BLEActivityTest {

	@Test
	public void fromMainScansConnectsAndSendsCodesOverGatt() throws Exception {
		Intent fromMain = new Intent(RuntimeEnvironment.getApplication(), BLEActivity.class).putExtra("from", "main");
		BLEActivity activity = Robolectric.buildActivity(BLEActivity.class, fromMain).setup().get();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(list.isShowing());
		// No characteristic yet, so SendDataToBlue shows the same toast MainActivityTest checks
		// for.
		activity.findViewById(R.id.iv_go).performClick();
		assertEquals(MainActivityTest.CONNECT_FIRST, ShadowToast.getTextOfLatestToast());

		BluetoothDevice module = device("AA:BB:CC:DD:EE:FF", BluetoothDevice.BOND_NONE);
		// The callback that ScanBlueDevice(true) registered in onCreate.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		scan.onLeScan(module, -40, new byte[0]);
		// A second report of the same device must not add a row.
		scan.onLeScan(module, -40, new byte[0]);
		assertEquals(1, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
		pick(list, 0);
		// Picking calls ScanBlueDevice(false), which unregisters the callback.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// The UUIDs must match the ones BLEActivity looks up; with any others, characteristic
		// would stay null.
		BluetoothGattService serial = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		serial.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGatt gatt = shadowOf(module).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(serial);
		// This fires onConnectionStateChange, then discoverServices and onServicesDiscovered; idle
		// runs the posted success toast.
		shadowOf(module).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		activity.findViewById(R.id.iv_go).performClick();
		assertEquals("1", new String(shadowOf(gatt).getLatestWrittenBytes()));

		// Saving here must make the still-open BLEActivity use the new go code on its next tap.
		CustomActivity codes = Robolectric.buildActivity(CustomActivity.class).setup().get();
		((EditText) codes.findViewById(R.id.et_go)).setText("8");
		codes.findViewById(R.id.btn_save).performClick();
		activity.findViewById(R.id.iv_go).performClick();
		assertEquals("8", new String(shadowOf(gatt).getLatestWrittenBytes()));

		activity.findViewById(R.id.iv_set).performClick();
		// Item 0 of the version chooser is 2.0, which starts MainActivity and finishes this
		// screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
