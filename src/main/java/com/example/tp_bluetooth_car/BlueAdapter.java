/*
 * Backs the device ListView in BLEActivity's dialog. Each row inflates blue_item and shows one
 * device's name and address. It keeps the caller's list by reference, so new devices appear after
 * the caller calls notifyDataSetChanged.
 */
package com.example.tp_bluetooth_car;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/* 蓝牙设备列表适配器：一行一个设备，显示名称和地址 */
public class BlueAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BluetoothDevice> list;

	public BlueAdapter(Context context, ArrayList<BluetoothDevice> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given and inflates only when convertView is null.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.blue_item, parent, false);
		}
		BluetoothDevice device = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(device
				.getName());
		((TextView) convertView.findViewById(R.id.tv_address))
				.setText(device.getAddress());
		return convertView;
	}
}
