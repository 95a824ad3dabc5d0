/*
 * Remote-control screen for a car behind a BLE serial module. It scans for LE devices into a
 * dialog list, connects to the picked device over GATT, and writes short command strings to
 * characteristic ffe1 of service ffe0. Scan results and the dialog rows share the list field
 * through BlueAdapter. The GATT callback fills characteristic once services are discovered, and
 * every send needs both mGatt and characteristic to be set. Command codes start as single digits
 * and are replaced from the JSON stored under "command" whenever ReadConfig runs.
 */
package com.example.tp_bluetooth_car;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/* 蓝牙4.0(BLE)模块遥控 */
public class BLEActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; when it is true, the next click re-reads the
	 * commands from preferences before acting and then clears the flag.
	 */
	public static boolean isChange = false;
	/* 常见BLE串口模块的服务和特征 */
	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	/**
	 * SendDataToBlue writes into this characteristic; a device lacking either UUID leaves
	 * characteristic null, so every send is refused.
	 */
	private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private TextView tv_mode;
	private TextView tv_scan;
	private View view;
	private AlertDialog dialog;
	private BlueAdapter adapter;
	/**
	 * Passed by reference to BlueAdapter, so rows follow this list; it is changed only on the UI
	 * thread.
	 */
	private ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mGatt;
	/**
	 * Set on the GATT callback thread and read on the UI thread; null means no send is possible.
	 */
	private BluetoothGattCharacteristic characteristic;
	private View[] arrows;
	private ImageView ivMode;
	/**
	 * Defaults, used until ReadConfig finds a stored command set.
	 */
	private String cmd_go = "1";
	private String cmd_back = "2";
	private String cmd_left = "3";
	private String cmd_right = "4";
	private String cmd_stop = "0";
	private String cmd_blue = "5";
	private String cmd_xun = "6";
	/**
	 * Tracks whether scanCallback is registered; the scan row flips it.
	 */
	private Boolean isScan = false;
	/**
	 * false shows the arrows and the blue icon; true hides the arrows and shows the xun icon.
	 */
	private Boolean mode = false;
	/**
	 * Name of the last picked device, used in the connect toasts.
	 */
	private String bluename = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		InitControl();
		// Commands are loaded once here; later edits reach this screen through isChange.
		ReadConfig();
		// Launched with extra from=main, the list opens and scanning starts at once; otherwise the
		// list is reached through iv_set.
		if ("main".equals(getIntent().getStringExtra("from"))) {
			showCustomAdapterDialog();
			ScanBlueDevice(true);
		}
	}

	/* 初始化控件 */
	private void InitControl() {
		// Only these four views are hidden when the mode switches to true.
		arrows = new View[] { findViewById(R.id.iv_back), findViewById(R.id.iv_go),
				findViewById(R.id.iv_left), findViewById(R.id.iv_right) };
		ivMode = (ImageView) findViewById(R.id.iv_mode);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		for (int id : new int[] { R.id.iv_back, R.id.iv_go, R.id.iv_left,
				R.id.iv_right, R.id.iv_set, R.id.iv_stop, R.id.iv_mode,
				R.id.iv_text }) {
			findViewById(id).setOnClickListener(this);
		}
		/* 获取自定义视图 */
		view = LayoutInflater.from(this).inflate(R.layout.custom_view, null);
		// The scan row inside the dialog starts or stops scanning.
		view.findViewById(R.id.relativelayout_scan).setOnClickListener(this);
		tv_scan = (TextView) view.findViewById(R.id.tv_scan);
		ListView listView = (ListView) view.findViewById(R.id.list);
		adapter = new BlueAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stops scanning and closes any earlier connection before connecting, so at most
				// one GATT connection is held.
				dialog.dismiss();
				ScanBlueDevice(false);
				CloseBlueDevice();
				BluetoothDevice bluedevice = list.get(position);
				bluename = bluedevice.getName();
				Toast.makeText(getApplication(), "\u6b63\u5728\u8fde\u63a5" + bluename + "...", 500)
						.show();
				// autoConnect false asks for a direct connection; the outcome arrives in
				// gattCallback, and sends are refused until services are discovered.
				mGatt = bluedevice.connectGatt(BLEActivity.this, false, gattCallback);
			}
		});
	}

	/* 找到的BLE设备加入列表 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// The scan callback runs off the UI thread, so the list and the adapter are touched
			// only inside this Runnable.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A device is reported many times during one scan; it is added only on its
					// first report.
					if (!list.contains(device)) {
						list.add(device);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	/* 连接后查找串口特征 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Any state other than connected clears characteristic so sends are refused; mGatt
			// itself is kept.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else {
				characteristic = null;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Without the serial service, characteristic stays null, because CloseBlueDevice
			// cleared it before connecting.
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			if (service != null) {
				characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
				// The callback thread cannot show a toast itself, so the toast is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplication(), "\u8fde\u63a5" + bluename + "\u6210\u529f", 500)
								.show();
					}
				});
			}
		}
	};

	/* 按钮点击事件 */
	@Override
	public void onClick(View v) {
		if (isChange) {
			ReadConfig();
			isChange = false;
		}
		switch (v.getId()) {
		case R.id.relativelayout_scan:
			ScanBlueDevice(!isScan);
			break;
		case R.id.iv_back:
			SendDataToBlue(cmd_back);
			break;
		case R.id.iv_go:
			SendDataToBlue(cmd_go);
			break;
		case R.id.iv_left:
			SendDataToBlue(cmd_left);
			break;
		case R.id.iv_right:
			SendDataToBlue(cmd_right);
			break;
		case R.id.iv_set:
			SelectBluetooth();
			break;
		case R.id.iv_stop:
			SendDataToBlue(cmd_stop);
			break;
		case R.id.iv_mode:
			// The code is sent first and the mode flips only if the write was accepted. From the
			// start, mode is false, so cmd_xun ("6") is sent; on success mode becomes true, the
			// xun icon shows and the arrows hide. The next tap sends cmd_blue ("5").
			if (SendDataToBlue(mode ? cmd_blue : cmd_xun)) {
				mode = !mode;
				ivMode.setImageResource(mode ? R.drawable.xun : R.drawable.blue);
				tv_mode.setText(mode ? "\u5faa\u8ff9\u6a21\u5f0f" : "\u84dd\u7259\u6a21\u5f0f");
				for (View arrow : arrows) {
					arrow.setVisibility(mode ? View.INVISIBLE : View.VISIBLE);
				}
			}
			break;
		case R.id.iv_text:
			startActivity(new Intent(this, CustomActivity.class));
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	/* 读取功能指令 */
	private void ReadConfig() {
		// The same file and key that CustomActivity's saves land in.
		SharedPreferences mPreferences = super.getSharedPreferences(
				"com.example.tp_bluetooth_car", Activity.MODE_PRIVATE);
		String perstr = mPreferences.getString("command", "");
		// With nothing stored, the current codes stay.
		if (!perstr.equals("")) {
			try {
				// Keys are read in order and each one is required. {"back":"b"} sets cmd_back to
				// "b" and then throws on "go", which leaves the other six unchanged.
				JSONObject obj = new JSONObject(perstr);
				cmd_back = obj.getString("back");
				cmd_go = obj.getString("go");
				cmd_left = obj.getString("left");
				cmd_right = obj.getString("right");
				cmd_stop = obj.getString("stop");
				cmd_blue = obj.getString("blue");
				cmd_xun = obj.getString("xun");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/* 向串口特征写指令 */
	private boolean SendDataToBlue(String cmd) {
		if (mGatt != null && characteristic != null) {
			// The string's bytes in the default charset; "1" becomes one byte.
			characteristic.setValue(cmd.getBytes());
			// The result is whether the write was started; the mode switch depends on it.
			return mGatt.writeCharacteristic(characteristic);
		}
		Toast.makeText(this, "\u8bf7\u5148\u8fde\u63a5\u84dd\u7259\u8bbe\u5907\uff01", 500).show();
		return false;
	}

	/* 开始或停止搜索BLE设备 */
	private void ScanBlueDevice(boolean start) {
		// Set before the scan call, so the flag matches the last request.
		isScan = start;
		if (start) {
			tv_scan.setText("\u6b63\u5728\u641c\u7d22\u4e2d......");
			mBluetoothAdapter.startLeScan(scanCallback);
		} else {
			tv_scan.setText("\u641c\u7d22\u84dd\u7259\u8bbe\u5907");
			mBluetoothAdapter.stopLeScan(scanCallback);
		}
	}

	/* 展开蓝牙设备列表对话框 */
	private void showCustomAdapterDialog() {
		// The dialog is built once around the view inflated in InitControl and is shown again on
		// later calls.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this).setView(view)
					.setCancelable(true).create();
		}
		dialog.show();
	}

	/* 断开BLE连接 */
	private void CloseBlueDevice() {
		// Closing and clearing mGatt makes SendDataToBlue refuse until a new connection is made.
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		characteristic = null;
	}

	/* 选择用2.0 or 4.0/BLE 模块 */
	private void SelectBluetooth() {
		new AlertDialog.Builder(this)
				.setTitle("\u8bf7\u9009\u62e9\u84dd\u7259\u7248\u672c")
				.setItems(
						new String[] { "\u84dd\u7259 2.0", "\u84dd\u72594.0(BLE)" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Item 0 (2.0) drops the BLE link and hands over to MainActivity;
								// item 1 only reopens the list and does not start a scan.
								if (which == 0) {
									CloseBlueDevice();
									startActivity(new Intent(BLEActivity.this,
											MainActivity.class));
									finish();
								} else {
									showCustomAdapterDialog();
								}
							}
						}).setNeutralButton("\u5173\u95ed", null).show();
	}
}
