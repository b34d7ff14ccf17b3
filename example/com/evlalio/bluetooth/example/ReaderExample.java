/*
 * Runs the library end to end under Robolectric as a JUnit test. It sets up an enabled adapter
 * with one named paired device and lets the helper's device dialog pick that device. It then
 * drives a swipe, an AES encryption setting and a firmware review through the ReaderStandIn
 * shadow, and prints each listener callback. Each step waits until the running count of callbacks
 * reaches a target before the next step starts, so the steps run in order over the single link.
 */
package com.evlalio.bluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.OnReceiveListener;
import com.evlalio.bluetooth.stub.ReaderStandIn;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example: an app picks the paired reader, takes a swipe, sets AES encryption and reviews the firmware version.
 * Run it with: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	/**
	 * Counts every listener call. The waitFor targets are cumulative: connecting and connected
	 * make 2, the swipe data makes 3, the encryption acknowledgement makes 4 and the firmware
	 * reply makes 5.
	 */
	private int callbacks = 0;

	@Test
	public void run() throws Exception {
		// the host's part: an Activity, Bluetooth on and one paired reader with a name
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(reader).setName("Card Reader");
		// The bonded set gives the device dialog exactly one item, so clickOnItem(0) below picks
		// this reader.
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));

		// the app's part
		IDTechOpenHelper helper = new IDTechOpenHelper(activity);
		helper.setOnReceiveListener(new OnReceiveListener() {
			public void onConnecting() { print("onConnecting"); }
			public void onConnected() { print("onConnected"); }
			public void onConnectedError(int reason, String msg) { print("onConnectedError " + reason + ": " + msg); }
			public void onDisconnected() { print("onDisconnected"); }
			public void onReceivedData(int type, byte[] data) { print("onReceivedData type " + type + ": " + text(data)); }
			public void onReceivedSuccess(int type) { print("onReceivedSuccess type " + type); }
			public void onReceivedFailed(int type) { print("onReceivedFailed type " + type); }
		});
		helper.onCreatedDeviceOption();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(2);
		// The swipe goes out over the link that opened during the connect, so it must come after
		// waitFor(2).
		ReaderStandIn.swipe("%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?");
		waitFor(3);
		helper.setEncryption(0x32);
		waitFor(4);
		helper.reviewFirmwareVersion();
		waitFor(5);
		helper.close();
	}

	private void print(String callback) {
		callbacks++;
		System.out.println(callback);
	}

	/** The bytes as text, with those that don't print in hex. */
	private static String text(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Worked example: 0x41 prints "A" and 0x06 prints "<06>". Bytes from 0x80 up are
			// negative in Java, so they fail b >= 0x20 and print in hex, as (byte) 0xD2 gives
			// "<D2>".
			sb.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("<%02X>", b));
		}
		return sb.toString();
	}

	/** Delivers the callbacks on the main looper until there are n of them, for up to five seconds. */
	private void waitFor(int n) throws InterruptedException {
		// Each round waits 10 ms and then runs the callbacks posted to the main looper, for at
		// most 500 rounds. A timeout returns quietly without failing, so a missing callback shows
		// only as a missing printed line.
		for (int i = 0; i < 500 && callbacks < n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
