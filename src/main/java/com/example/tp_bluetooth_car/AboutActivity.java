/*
 * Shows the about layout full screen; the no-title feature is requested before setContentView,
 * which Android requires.
 */
package com.example.tp_bluetooth_car;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

/* 关于：显示应用名称 */
public class AboutActivity extends ActionBarActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
	}
}
