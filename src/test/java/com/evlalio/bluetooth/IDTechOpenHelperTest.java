package com.evlalio.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDTechOpenHelperTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private IDTechOpenHelper helper;

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper = new IDTechOpenHelper(activity);
		helper.setOnReceiveListener(new OnReceiveListener() {
			public void onConnecting() { events.add("connecting"); }
			public void onConnected() { events.add("connected"); }
			public void onConnectedError(int reason, String msg) { events.add("error " + reason); }
			public void onDisconnected() { events.add("disconnected"); }
			public void onReceivedData(int type, byte[] data) { events.add("data " + type + " " + hex(data)); }
			public void onReceivedSuccess(int type) { events.add("success " + type); }
			public void onReceivedFailed(int type) { events.add("failed " + type); }
		});
	}

	@After
	public void tearDown() {
		helper.close();
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** Idles the main looper until the event has come, for up to five seconds. */
	private void await(String event) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!events.contains(event)) {
			assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void connectsByAddressAndRefusesAMalformedOne() throws Exception {
		helper.connect(ADDRESS);
		await("connected");
		helper.connect("not an address");
		await("error 3");
	}
}
