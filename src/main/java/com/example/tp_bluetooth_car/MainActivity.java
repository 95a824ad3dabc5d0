/*
 * Drives a Bluetooth car from a landscape screen: the arrow, stop and mode buttons write short
 * command strings over one RFCOMM socket, and a JSON string in shared preferences can replace
 * those strings. The settings button leads either to a dialog listing bonded and discovered
 * classic devices, or to BLEActivity. In the dialog, picking a device bonds it if needed and then
 * connects on a background thread. At start the activity asks to enable Bluetooth and checks a
 * server for a new version on another thread. Results of the version check, the connection and the
 * download return to the main thread through the handler. When the versions match, a first-run
 * tutorial highlights the controls.
 */
package com.example.tp_bluetooth_car;

import Helper.HighLight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import interfaces.HighLightInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import position.OnLeftPosCallback;
import position.OnRightPosCallback;

import shape.CircleLightShape;
import shape.OvalLightShape;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
	private TextView tv_change;
	private TextView tv_mode;
	private TextView tv_scan;
	private Button btn_scan;
	private RelativeLayout relative_scan;
	/**
	 * Built on the first showCustomAdapterDialog call and kept, so the device dialog and its
	 * inflated view are reused.
	 */
	private AlertDialog.Builder builder = null;/* 对话框 */
	private BlueAdapter adapter;/* listView 适配器 */
	private ListView listView;
	private View view;
	/**
	 * Public static flag; when set, the next onClick reloads the commands from preferences before
	 * it handles the click, then clears the flag.
	 */
	public static boolean isChange = false;
	private int ListSize = 0;
	/**
	 * Devices shown in the picker: bonded ones from getBlueDevice plus unbonded ones added during
	 * discovery. BlueAdapter reads this same list, so each change is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
	private AlertDialog dialog;
	/**
	 * Assigned only in getBlueDevice; the scan and item-click handlers sit in the dialog that is
	 * shown only after getBlueDevice runs, so they see it set.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The single RFCOMM socket; ConnectBlueDevice starts a new attempt only while this is null.
	 */
	private BluetoothSocket socket = null;
	private ImageView ivBack;
	private ImageView ivGo;
	private ImageView ivLeft;
	private ImageView ivRight;
	private ImageView ivStop;
	private ImageView ivSet;
	private ImageView ivText;
	private BluetoothDevice bluedevice;
	/**
	 * Default command strings, each sent as its bytes; ReadConfig may replace any of them from
	 * preferences.
	 */
	private String cmd_go = "1";
	private String cmd_back = "2";
	private String cmd_left = "3";
	private String cmd_right = "4";
	private String cmd_stop = "0";
	private String cmd_blue = "5";
	private String cmd_xun = "6";
	/**
	 * True while discovery was started from the scan row; a second tap, a device pick or the
	 * discovery-finished broadcast clears it.
	 */
	private Boolean isScan = false;
	/**
	 * Guards registerReceiver so mReceiver is registered at most once, and tells onDestroy whether
	 * to unregister it.
	 */
	private Boolean registered = false;
	/**
	 * Name of the device being connected; mReceiver compares bond-state broadcasts against it,
	 * ignoring case.
	 */
	private String bluename = "";
	private int screenHeight;
	private ImageView ivMode;
	/**
	 * False for manual Bluetooth driving, true for the mode sent by cmd_xun, during which the
	 * direction buttons are hidden.
	 */
	private Boolean mode = false;
	private HighLight mHighLight;
	/**
	 * Written by the version-check thread and read later on the main thread by showUpdataDialog
	 * and downLoadApk.
	 */
	public UpdataInfo info;
	private String versionname = "";
	private Boolean isFirst = false;
	private static final int REQUEST_CODE_BLUETOOTH_ON = 1313;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		// The thread policy only logs disk and network access on this thread; the VM policy below
		// kills the process on a leaked SQLite object or an unclosed Closeable.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build());
		// Views and listeners are bound first; ReadConfig then overwrites the default command
		// strings before any click can send them.
		InitControl();
		ReadConfig();

		// Asks to enable Bluetooth only when an adapter exists and is off; the answer arrives in
		// onActivityResult under REQUEST_CODE_BLUETOOTH_ON.
		if (BluetoothManager.isBluetoothSupported()
				&& !BluetoothManager.isBluetoothEnabled()) {
			// 没打开则弹出对话框
			turnOnBluetooth();
		}
		// If reading the installed version name throws, the check thread is never started.
		try {
			versionname = getVersionName();
			System.out.println("request Server version...........");

			// 在后台线程中检查版本
			CheckVersionTask cv = new CheckVersionTask();
			new Thread(cv).start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/* 第一次运行 */
	private void FirstRun() {
		// Offers the tutorial only while the "run" key is empty; the tutorial's remove callback
		// stores a value there. CheckVersionTask calls this only when the server version equals
		// the installed one, so a network error or a pending update skips the tutorial for that
		// launch.
		SharedPreferences mPreferences = super.getSharedPreferences(
				"com.example.tp_bluetooth_car", Activity.MODE_PRIVATE);
		String perstr = mPreferences.getString("run", "");
		if (perstr == "" || perstr.equals("")) {
			new AlertDialog.Builder(this)
			.setMessage("\u6b22\u8fce\u60a8\u4f7f\u7528\u667a\u80fd\u84dd\u7259\u5c0f\u8f66\uff0c\u63a5\u4e0b\u6765\u5c06\u5411\u60a8\u4ecb\u7ecd\u4e00\u4e0b\u4f7f\u7528\u65b9\u6cd5\u3002")
			.setPositiveButton("\u786e\u5b9a",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showNextTipViewOnCreated();
						}
			}).show();
		}
	}

	/* 初始化控件 */
	private void InitControl() {
		// All driving buttons share this activity as click listener, so onClick dispatches on the
		// view id.
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivGo = (ImageView) findViewById(R.id.iv_go);

		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);

		ivSet = (ImageView) findViewById(R.id.iv_set);

		ivStop = (ImageView) findViewById(R.id.iv_stop);

		ivText = (ImageView) findViewById(R.id.iv_text);

		ivMode = (ImageView) findViewById(R.id.iv_mode);
		tv_mode = (TextView) findViewById(R.id.tv_mode);

		ivBack.setOnClickListener(this);
		ivGo.setOnClickListener(this);

		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		ivSet.setOnClickListener(this);
		ivStop.setOnClickListener(this);
		ivMode.setOnClickListener(this);
		ivText.setOnClickListener(this);
		/* 获取自定义视图 */
		view = LayoutInflater.from(this).inflate(R.layout.custom_view, null);

		// The device dialog's content is inflated once with no parent, and its scan row and list
		// are looked up inside that view, not in the activity layout.
		relative_scan = (RelativeLayout) view
				.findViewById(R.id.relativelayout_scan);
		relative_scan.setOnClickListener(this);
		tv_scan = (TextView) view.findViewById(R.id.tv_scan);
		listView = (ListView) view.findViewById(R.id.list); /* 获取布局当中的listview控件 */

		adapter = new BlueAdapter(MainActivity.this, list);
		listView.setAdapter(adapter); /* 设置listView 的适配器 */
		// Picking a device stops any discovery and drops the current socket, then either starts
		// bonding or connects right away.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				dialog.dismiss();
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}

				// Closing first sets socket to null, which ConnectBlueDevice needs before it opens
				// a new one.
				CloseBlueDevice();
				tv_scan.setText("\u641c\u7d22\u84dd\u7259\u8bbe\u5907");
				isScan = false;

				bluedevice = list.get(position);

				bluename = bluedevice.getName();
				Toast.makeText(getApplication(), "\u6b63\u5728\u8fde\u63a5" + bluename + "...", 500)
						.show();

				// An unbonded device gets createBond called by reflection, and the connection
				// starts later from mReceiver when the bond-state broadcast reports BOND_BONDED.
				// mReceiver sees that broadcast only after ScanBlueDevice has registered it. A
				// device in BOND_BONDING is left alone.
				int connectState = bluedevice.getBondState();
				switch (connectState) {
				case BluetoothDevice.BOND_NONE:
					try {
						Method createBondMethod = BluetoothDevice.class
								.getMethod("createBond");
						createBondMethod.invoke(bluedevice);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case BluetoothDevice.BOND_BONDED:
					ConnectBlueDevice();
					break;
				default:
					break;
				}

			}

		});
	}

	/* Socket连接蓝牙设备 */
	private void ConnectBlueDevice() {

		// The well-known Serial Port Profile UUID used for RFCOMM serial links.
		final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		try {
			// A non-null socket means an attempt is already held, so nothing is opened and only a
			// toast naming bluename shows.
			if (socket == null) {
				// The local copy lets the thread and the message refer to this exact socket even
				// if the field is later closed or replaced.
				final BluetoothSocket connecting = socket = bluedevice.createRfcommSocketToServiceRecord(uuid);
				new Thread() { // 连接会阻塞，在后台进行
					@Override
					public void run() {
						try {
							// connect() blocks, hence the thread. Success sends message 4; failure
							// sends 5 with this socket, so the handler can tell a stale failure
							// from the current one.
							connecting.connect();
							handler.sendEmptyMessage(4);
						} catch (IOException e) {
							handler.obtainMessage(5, connecting).sendToTarget();
							e.printStackTrace();
						}
					}
				}.start();
			} else {
				Toast.makeText(getApplication(), "\u8fde\u63a5" + bluename + "\u5931\u8d25", 500)
						.show();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* 按钮点击事件 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Reloads the commands when another screen has flagged a change, so the press handled
		// below already uses the new string.
		if (isChange) {
			ReadConfig();
			isChange = false;
		}
		switch (id) {
		case R.id.relativelayout_scan:
			/* 搜索设备 */
			if (!isScan) {
				tv_scan.setText("\u6b63\u5728\u641c\u7d22\u4e2d......");
				isScan = true;
				ScanBlueDevice();
			} else {
				tv_scan.setText("\u641c\u7d22\u84dd\u7259\u8bbe\u5907");
				isScan = false;
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
			}

			break;
		case R.id.iv_back:
			SendDataToBlue(cmd_back);/* 倒车 */

			break;
		case R.id.iv_go:
			/* 发送前进 */
			SendDataToBlue(cmd_go);
			break;
		case R.id.iv_left:
			/* 发送左转 */
			SendDataToBlue(cmd_left);
			break;
		case R.id.iv_right:
			/* 发送右转 */
			SendDataToBlue(cmd_right);
			break;
		case R.id.iv_set:
			SelectBluetooth();

			break;
		case R.id.iv_stop:
			/* 发送停车 */
			SendDataToBlue(cmd_stop);
			break;
		case R.id.iv_mode:
			// The screen switches mode only when the command was actually written; with no
			// connection or a write error, the old mode and buttons stay.
			if (!mode) {
				if (SendDataToBlue(cmd_xun)) {
					ivMode.setImageResource(R.drawable.xun);
					tv_mode.setText("\u5faa\u8ff9\u6a21\u5f0f");
					mode = true;

					ivBack.setVisibility(View.INVISIBLE);
					ivGo.setVisibility(View.INVISIBLE);
					ivLeft.setVisibility(View.INVISIBLE);
					ivRight.setVisibility(View.INVISIBLE);

				}
			} else {
				if (SendDataToBlue(cmd_blue)) {
					ivMode.setImageResource(R.drawable.blue);
					tv_mode.setText("\u84dd\u7259\u6a21\u5f0f");
					mode = false;

					ivBack.setVisibility(View.VISIBLE);
					ivGo.setVisibility(View.VISIBLE);
					ivLeft.setVisibility(View.VISIBLE);
					ivRight.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.iv_text:
			Intent intent = new Intent(this, CustomActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	/* 读取功能指令 */
	private void ReadConfig() {
		SharedPreferences mPreferences = super.getSharedPreferences(
				"com.example.tp_bluetooth_car", Activity.MODE_PRIVATE);
		// Expects a JSON object with the keys back, go, left, right, stop, blue and xun.
		String perstr = mPreferences.getString("command", "");

		// An empty value keeps the current commands. Keys are read in order and a missing one
		// throws. With no "left" key, back and go take the new values while left through xun keep
		// the old ones.
		if (perstr != "" || !perstr.equals("")) {
			try {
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

	/* 向连接好的蓝牙设备发送指令 */
	@SuppressLint("NewApi")
	private boolean SendDataToBlue(String cmd) {
		// Returns true only when the socket is connected and the write finished. With no
		// connection it shows a toast and returns false; an IOException also returns false,
		// without a toast. Command "1" goes out as one byte in the default charset.
		OutputStream mmOutStream = null;
		boolean isSure = false;
		try {
			if (socket != null && socket.isConnected()) {

				mmOutStream = socket.getOutputStream();
				mmOutStream.write(cmd.getBytes());
				isSure = true;

			} else {
				Toast.makeText(this, "\u8bf7\u5148\u8fde\u63a5\u84dd\u7259\u8bbe\u5907\uff01", 500).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isSure;

	}

	/* 获得已绑定的蓝牙设备 */
	private void getBlueDevice() {
		// 在Android手机上使用蓝牙必须要打开蓝牙，而要打开蓝牙必须得到蓝牙适配器，
		// 通过BluetoothAdapter.getDefaultAdapter()可以得到蓝牙适配器
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getBondedDevices gives the paired devices only; discovered ones arrive later through
		// mReceiver.
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices(); /* 获取远程设备 */
		// The list is replaced only when at least one device is bonded; with none bonded, the
		// previous entries stay shown.
		if (devices.size() > 0) {
			list.clear();
			for (BluetoothDevice bt : devices) {

				list.add(bt);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/* 搜索蓝牙设备 */
	private void ScanBlueDevice() {
		// 注册Receiver来获取蓝牙设备相关的结果
		// 搜双蓝牙设备，通过广播的形式
		IntentFilter intent = new IntentFilter();
		// mReceiver acts on the found, discovery-finished and bond-state-changed actions among
		// these.
		intent.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		ListSize = list.size();
		// Registered once per activity; onDestroy undoes it.
		if (!registered) {
			registerReceiver(mReceiver, intent);
			registered = true;
		}
		// startDiscovery returns at once; results arrive as ACTION_FOUND broadcasts, and the end
		// arrives as ACTION_DISCOVERY_FINISHED.
		if (!mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.startDiscovery();
		}
	}

	/* 展开蓝牙设备列表对话框 */
	private void showCustomAdapterDialog() {
		// The dialog is built once and shown again on later calls, because the inflated view can
		// be attached to only one parent.
		if (builder == null) {
			builder = new AlertDialog.Builder(this);

			builder.setView(view); /* 设置视图 */
			builder.setCancelable(true);/* 允许取消对话框 */
			dialog = builder.create(); /* 真正生成出一个对话框 */
		}
		dialog.show();
	}

	/* 断开蓝牙连接 */
	@SuppressLint("NewApi")
	private void CloseBlueDevice() {
		try {
			if (socket != null) {
				// The field is cleared only after a successful close; if close throws, socket
				// keeps its value and a toast appears.
				socket.close();

				socket = null;
			}

		} catch (IOException e) {
			Toast.makeText(getApplication(), "\u5f02\u5e38", 500).show();
			e.printStackTrace();
		}
	}

	/* 处理打开蓝牙的回调方法 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only answers the enable-Bluetooth request; both outcomes just show a toast, so nothing
		// is retried after a refusal.
		if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
			switch (resultCode) {
			// 点击确定按钮
			case Activity.RESULT_OK:
				Toast.makeText(this, "\u84dd\u7259\u5df2\u6253\u5f00", 500).show();
				break;
			// 点击取消按钮或点击返回键
			case Activity.RESULT_CANCELED:
				Toast.makeText(this, "\u62d2\u7edd\u6253\u5f00\u84dd\u7259\uff0c\u529f\u80fd\u65e0\u6cd5\u4f7f\u7528\uff01", 500).show();
				break;
			default:
				break;
			}
		}
	}

	// 返回消息
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 找到设备的广播
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {

				// Bonded devices are already listed by getBlueDevice, so only unbonded ones are
				// added. contains relies on BluetoothDevice equality by address to skip repeats.
				BluetoothDevice bt = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (bt.getBondState() != BluetoothDevice.BOND_BONDED) {
					if (!list.contains(bt)) {
						list.add(bt);
					}
				}
				adapter.notifyDataSetChanged();
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) { // 判断是否搜索完成事件广播
				// Resets the scan row so the next tap starts a new search.
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				tv_scan.setText("\u641c\u7d22\u84dd\u7259\u8bbe\u5907");
				isScan = false;

			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {// 显示配对状态
				BluetoothDevice bt = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only the device picked in the list triggers a connect, matched by name ignoring
				// case; a device with no name is skipped.
				if (bt.getName() != null && bt.getName().equalsIgnoreCase(bluename)) {

					int connectState = bt.getBondState();

					switch (connectState) {
					case BluetoothDevice.BOND_NONE:
						break;
					case BluetoothDevice.BOND_BONDING:
						break;
					case BluetoothDevice.BOND_BONDED:
						ConnectBlueDevice();
						break;
					default:
						break;
					}
				}
			}

		}

	};

	/**
	 * 检测软件更新
	 */

	public class CheckVersionTask implements Runnable {

		@Override
		public void run() {
			// Runs on a background thread; any failure, including an unreachable server or a null
			// parse result, becomes message 2.
			Message msg = new Message();

			try {
				String path = getResources().getString(R.string.serverurl);// 获得本地的服务器地址
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Connect timeout of 5000 ms.
				conn.setConnectTimeout(5000);

				InputStream is = conn.getInputStream();

				info = UpdataInfoParser.getUpdataInfo(is);

				System.out.println("info:" + info.getVersion());
				System.out.println("versionname:" + versionname);
				// Any difference from the installed version name counts as an update, not only a
				// higher one. For installed 1.0, a server version of 1.1 or 0.9 both send message
				// 1 and open the update dialog.
				if (!versionname.equals(info.getVersion())) {
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					// 已是最新版本，检查是否第一次运行
					handler.post(new Runnable() {
						@Override
						public void run() {
							FirstRun();
						}
					});

				}

			} catch (Exception e) {
				System.out.println("cuowu:" + e.getMessage());
				msg.what = 2;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Created on the main thread while the activity is built, so each case runs there. The codes
	 * are: 1 update available, 2 version check failed, 3 download or signer check failed, 4
	 * connected, 5 connect failed with the attempted socket in obj.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showUpdataDialog();

				break;
			case 2:
				Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u9519\u8bef", 500).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), "\u66f4\u65b0\u5931\u8d25", 500).show();
				break;
			case 4:
				Toast.makeText(getApplication(), "\u8fde\u63a5" + bluename + "\u6210\u529f", 500)
						.show();
				break;
			case 5:
				// Only a failure of the current socket closes it; a stale failure from an earlier
				// attempt is ignored so it cannot tear down a newer connection.
				if (socket == msg.obj) {
					CloseBlueDevice();
					Toast.makeText(getApplication(), "\u8fde\u63a5" + bluename + "\u5931\u8d25", 500)
							.show();
				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * 下载并安装新版本
	 */
	protected void downLoadApk() {
		final ProgressDialog pd; // 进度条对话框

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// The download and checks run on a new thread. The file is installed only when
					// hasSameSigner accepts it; otherwise it is deleted and message 3 is sent. Any
					// exception also dismisses the dialog and sends 3.
					File file = UpdataInfoParser.getFileFromServer(
							info.getUrl(), pd);
					sleep(1000);
					if (hasSameSigner(file)) {
						installApk(file);
					} else {
						file.delete();
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}

		}.start();

	}

	private boolean hasSameSigner(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// Rejects an archive that cannot be parsed, carries no signatures or names another
		// package.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element and in order, so
			// the same certificates in a different order count as different.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void installApk(File file) {
		// Hands the file to the system package installer through ACTION_VIEW with the APK MIME
		// type; NEW_TASK lets the installer start as a new task.
		Intent intent = new Intent();
		// 执行动作
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 弹出对话框通知用户更新程序
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("\u7248\u672c\u5347\u7ea7");
		// Reads info set by CheckVersionTask, which finished setting it before sending message 1.
		builer.setMessage(info.getDescription());
		builer.setPositiveButton("\u786e\u5b9a", new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();

			}
		});

		// Cancel does nothing; the check runs again only on the next onCreate.
		builer.setNegativeButton("\u53d6\u6d88", new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builer.show();

	}

	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();

		// Flags 0, since versionName needs only the basic package info.
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}

	/**
	 * 打开蓝牙
	 */
	private void turnOnBluetooth() {
		Intent requestBluetoothOn = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);

		// The system dialog's result comes back to onActivityResult with this request code.
		startActivityForResult(requestBluetoothOn, REQUEST_CODE_BLUETOOTH_ON);
	}

	public void showNextTipViewOnCreated() {
		// Builds a four-step tutorial over the stop, settings, text and mode controls, in that
		// order. intercept keeps touches from reaching the controls, and autoRemove(false) keeps
		// the overlay up until remove is called. Each tap on the overlay moves to the next step.
		mHighLight = new HighLight(this)
				.autoRemove(false).intercept(true)
				.enableNext()// 如果想几个view之间两两都能点，next真的很管用，如果有的view之间不能点击就别用了
				.addHighLight(R.id.iv_stop, R.layout.info_known_control,
						new OnRightPosCallback(240),
						new OvalLightShape(-250, -250, 0))
				.addHighLight(R.id.iv_set, R.layout.info_known,
						new OnLeftPosCallback(60),
						new OvalLightShape(-50, -50, 20))
				.addHighLight(R.id.iv_text, R.layout.info_known_text,
						new OnRightPosCallback(60),
						new OvalLightShape(-50, -50, 20))
				.addHighLight(R.id.LinearLayout_Mode, R.layout.info_known_mode,
						new OnRightPosCallback(60), new CircleLightShape())
				.setOnRemoveCallback(new HighLightInterface.OnRemoveCallback() {
					@Override
					public void onRemove() {
						// Marks the tutorial as done so FirstRun no longer offers it; this runs
						// whenever the overlay is removed.
						SharedPreferences mPreferences_w = getApplication()
								.getSharedPreferences(
										"com.example.tp_bluetooth_car",
										Activity.MODE_PRIVATE);
						mPreferences_w.edit().putString("run", "run").commit();

						Toast.makeText(MainActivity.this,
								"\u529f\u80fd\u4ecb\u7ecd\u5b8c\u6bd5\u5566\uff0c\u5f00\u59cb\u53ec\u5524\u667a\u80fd\u5c0f\u8f66\u5427\uff01", 1000).show();
					}
				}).setClickCallback(new HighLightInterface.OnClickCallback() {
					@Override
					public void onClick() {
						mHighLight.next();
					}
				});
		mHighLight.show();
	}

	public void clickKnown(View v) {
		// Steps forward while the tutorial is showing in next mode; otherwise closes it.
		if (mHighLight.isShowing() && mHighLight.isNext()) {
			mHighLight.next();
		} else {
			remove(null);
		}
	}

	public void remove(View v) {
		mHighLight.remove();
	}

	public void add(View v) {
		mHighLight.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when registered, since unregistering a receiver that is not registered
		// throws.
		if (registered) {
			unregisterReceiver(mReceiver);
			registered = false;
		}
	}

	// 按下返回键提示退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and a confirm dialog shown instead. Confirming finishes the activity
		// and ends the process; cancel leaves everything as it is.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f")
					.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
							onDestroy();
							System.exit(0);
						}
					}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
								// Item 0 keeps classic mode: bonded devices are loaded and the
								// picker is shown. Any other item closes the socket and hands over
								// to BLEActivity, marking the origin with the "from" extra and
								// finishing this activity.
								if (which != 0) {
									CloseBlueDevice();
									Intent intents = new Intent(
											MainActivity.this,
											BLEActivity.class);
									intents.putExtra("from", "main");
									startActivity(intents);
									finish();
								} else {

									getBlueDevice();// 获取已绑定设备
									showCustomAdapterDialog();
								}
							}
						}).setNeutralButton("\u5173\u95ed", null).show();
	}

}
