/*
 * Covers the command-code editor. Codes stored as JSON fill the fields. Empty or all-space entries
 * are refused with a toast and leave the stored JSON as it was. A padded value is stored trimmed
 * and sent by the connected main screen on its next tap. A second test follows the about link to a
 * screen showing the app name.
 */
package com.example.tp_bluetooth_car;

import static com.example.tp_bluetooth_car.Car.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {
	/**
	 * The same file and "command" key that the screens read their codes from.
	 */
	private SharedPreferences preferences = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.example.tp_bluetooth_car", 0);

	@Test
	public void savedCodesAreShownCheckedStoredAndSentNext() throws Exception {
		// All seven keys are present, as reading the set requires.
		String saved = "{\"go\":\"7\",\"back\":\"2\",\"left\":\"3\",\"right\":\"4\",\"stop\":\"0\",\"blue\":\"5\",\"xun\":\"6\"}";
		preferences.edit().putString("command", saved).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Set.of(device("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED)));
		MainActivity main = start();
		pick(openList(main), 0);
		// Lets the connection to the bonded device finish, so written() finds a socket later.
		settle();
		main.findViewById(R.id.iv_text).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		CustomActivity codes = Robolectric.buildActivity(CustomActivity.class, next).setup().get();
		EditText go = (EditText) codes.findViewById(R.id.et_go);
		EditText xun = (EditText) codes.findViewById(R.id.et_xun);
		assertEquals("7", go.getText().toString());
		// Both blanks are refused, and the stored string must stay byte for byte equal to saved.
		for (String refused : new String[] { "", "  " }) {
			xun.setText(refused);
			codes.findViewById(R.id.btn_save).performClick();
			assertEquals("\u547d\u4ee4\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", ShadowToast.getTextOfLatestToast());
			assertEquals(saved, preferences.getString("command", ""));
		}
		xun.setText("6");
		// " 9 " is stored as "9", so the save trims each field.
		go.setText(" 9 ");
		codes.findViewById(R.id.btn_save).performClick();
		assertEquals("9", new JSONObject(preferences.getString("command", "")).getString("go"));
		// The main screen was not restarted, so it has to pick up the saved code by itself.
		main.findViewById(R.id.iv_go).performClick();
		assertEquals("9", written(main));
	}

	@Test
	public void aboutOpensFromTheCodesScreen() {
		CustomActivity codes = Robolectric.buildActivity(CustomActivity.class).setup().get();
		codes.findViewById(R.id.tv_about).performClick();
		Intent about = shadowOf(codes).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// Expects the about layout's root to be a TextView showing app_name.
		TextView name = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.app_name), name.getText().toString());
	}
}
