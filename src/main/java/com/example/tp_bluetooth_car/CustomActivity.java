/*
 * Lets the user edit seven command codes (go, back, left, right, stop, blue, xun) and keeps them
 * as one JSON string under the key "command" in a private SharedPreferences file. On creation the
 * views are bound, then any stored JSON is loaded back into the fields. The save button checks
 * that every field is non-blank, writes the JSON and sets static change flags on MainActivity and
 * BLEActivity. The about label opens AboutActivity with a fade transition.
 */
package com.example.tp_bluetooth_car;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomActivity extends ActionBarActivity implements
		View.OnClickListener {

	private EditText et_go, et_back, et_left, et_right, et_stop, et_blue,
			et_xun;
	private Button btnSave;
	private TextView tvAbout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hiding the title has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom);

		// Views must be bound before ReadConfig runs, since ReadConfig writes into these fields.
		InitControl();
		ReadConfig();
	}

	private void InitControl() {
		et_go = (EditText) findViewById(R.id.et_go);
		et_back = (EditText) findViewById(R.id.et_back);
		et_left = (EditText) findViewById(R.id.et_left);
		et_right = (EditText) findViewById(R.id.et_right);
		et_stop = (EditText) findViewById(R.id.et_stop);
		et_blue = (EditText) findViewById(R.id.et_blue);
		et_xun = (EditText) findViewById(R.id.et_xun);
		btnSave = (Button) findViewById(R.id.btn_save);
		tvAbout = (TextView) findViewById(R.id.tv_about);
		// Both views route to this activity's onClick, which picks the action by view id.
		btnSave.setOnClickListener(this);
		tvAbout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			WriteConfig();
			break;
		case R.id.tv_about:
			// The fade animations are applied right after startActivity, so they replace the
			// default transition for this launch.
			Intent myIntent = new Intent(CustomActivity.this,
					AboutActivity.class);
			startActivity(myIntent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	/**
	 * If saved command codes exist, read them into the EditText fields.
	 */
	private void ReadConfig() {
		SharedPreferences spf = super.getSharedPreferences(
				"com.example.tp_bluetooth_car", MODE_PRIVATE);
		// When nothing has been saved yet, the default empty string is returned instead of JSON.
		String data = spf.getString("command", "");
		if (data != ""||!data.equals("")) {
			JSONObject jsondata;
			try {
				// If the stored text fails to parse or lacks a key, getString throws and the catch
				// below ends the loading. Fields filled before the failing key keep their new
				// text, and the rest keep their layout text.
				jsondata = new JSONObject(data);
				et_back.setText(jsondata.getString("back").toCharArray(), 0,
						jsondata.getString("back").toCharArray().length);
				et_go.setText(jsondata.getString("go").toCharArray(), 0,
						jsondata.getString("go").toCharArray().length);
				et_left.setText(jsondata.getString("left").toCharArray(), 0,
						jsondata.getString("left").toCharArray().length);
				et_right.setText(jsondata.getString("right").toCharArray(), 0,
						jsondata.getString("right").toCharArray().length);
				et_stop.setText(jsondata.getString("stop").toCharArray(), 0,
						jsondata.getString("stop").toCharArray().length);
				et_blue.setText(jsondata.getString("blue").toCharArray(), 0,
						jsondata.getString("blue").toCharArray().length);
				et_xun.setText(jsondata.getString("xun").toCharArray(), 0,
						jsondata.getString("xun").toCharArray().length);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Write config to local.
	 */
	private void WriteConfig() {
		// The first empty or blank field stops the save, and nothing is written.
		if (et_go.getText().toString().trim().equals("")) {
			Toast.makeText(getApplication(), "命令编码不能为空！",
					500).show();
		} else if (et_back.getText().toString().trim().equals("")) {
			Toast.makeText(getApplication(), "命令编码不能为空！",
					500).show();
		} else if (et_left.getText().toString().trim().equals("")) {
			Toast.makeText(getApplication(), "命令编码不能为空！",
					500).show();
		} else if (et_right.getText().toString().trim().equals("")) {
			Toast.makeText(getApplication(), "命令编码不能为空！",
					500).show();
		} else if (et_stop.getText().toString().trim().equals("")) {
			Toast.makeText(getApplication(), "命令编码不能为空！",
					500).show();
		} else if (et_blue.getText().toString().trim().equals("")) {
			Toast.makeText(getApplication(), "命令编码不能为空！",
					500).show();
		} else if (et_xun.getText().toString().trim().equals("")) {
			Toast.makeText(getApplication(), "命令编码不能为空！",
					500).show();
		} else {
			// The keys written here must match the keys ReadConfig reads back, or loading will
			// stop at the first missing one.
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("go", et_go.getText().toString().trim());
				jsonData.put("back", et_back.getText().toString().trim());
				jsonData.put("left", et_left.getText().toString().trim());
				jsonData.put("right", et_right.getText().toString().trim());
				jsonData.put("stop", et_stop.getText().toString().trim());
				jsonData.put("blue", et_blue.getText().toString().trim());
				jsonData.put("xun", et_xun.getText().toString().trim());
				// The flags are set only after all seven puts succeed. Saving then goes ahead even
				// if a put has thrown.
				MainActivity.isChange = true;
				BLEActivity.isChange = true;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The file name and the "command" key must match ReadConfig. commit writes the data
			// synchronously before the success toast is shown.
			SharedPreferences preferences = super.getSharedPreferences(
					"com.example.tp_bluetooth_car", MODE_PRIVATE);
			preferences.edit().putString("command", jsonData.toString())
					.commit();
			Toast.makeText(getApplication(), "保存成功", 500).show();
		}
	}

}
