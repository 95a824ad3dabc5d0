/*
 * Static checks on the default Bluetooth adapter: present, and switched on. Both return false when
 * there is no adapter.
 */
package com.example.tp_bluetooth_car;

import android.bluetooth.BluetoothAdapter;

/* 本机蓝牙状态 */
public class BluetoothManager {

	/* 本机是否有蓝牙 */
	public static boolean isBluetoothSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/* 蓝牙是否已打开 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
