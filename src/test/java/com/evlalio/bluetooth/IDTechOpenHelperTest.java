package com.evlalio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.EditText;

import com.evlalio.bluetooth.stub.ReaderStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IDTechOpenHelperTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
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
			// Data is logged as its type plus uppercase hex, so the tests compare the exact bytes
			// the reader sent.
			public void onReceivedData(int type, byte[] data) { events.add("data " + type + " " + hex(data)); }
			public void onReceivedSuccess(int type) { events.add("success " + type); }
			public void onReceivedFailed(int type) { events.add("failed " + type); }
		});
	}

	@After
	public void tearDown() {
		helper.close();
	}

	/**
	 * For example, {0x06, (byte) 0xD2} gives "06D2". The Formatter treats a byte as 8 bits
	 * unsigned, so negative bytes still give two digits.
	 */
	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** Idles the main looper until an event from index from on is, or starts with, the words; returns it. */
	private String await(int from, String words) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Iterating a view of a synchronized list must hold the list's lock, as
			// Collections.synchronizedList requires.
			synchronized (events) {
				for (String event : events.subList(from, events.size())) {
					// The added space keeps types apart: "data 1" matches "data 1 0602..." but not
					// "data 14 0602...", while plain "success" matches any "success N".
					if (event.equals(words) || event.startsWith(words + " ")) {
						return event;
					}
				}
			}
			// Fails after about five seconds and prints the whole log.
			assertTrue("no " + words + " in " + events, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private void connect() throws InterruptedException {
		helper.connect(ADDRESS);
		await(0, "connected");
		// Clearing the log lets later searches from index 0, and the exact list checks, see only
		// the events that came after connecting.
		events.clear();
	}

	/** Runs a command and awaits the event that it brings. */
	private String send(Runnable command, String reply) throws InterruptedException {
		// The index is taken before the command runs, so an earlier reply of the same kind can't
		// satisfy this wait.
		int from = events.size();
		command.run();
		return await(from, reply);
	}

	private static byte[] reviewCmd(int function) {
		// Builds a review frame with its LRC. For example, reviewCmd(0x4C) is 02 52 4C 03 1F,
		// since 0x02 ^ 0x52 ^ 0x4C ^ 0x03 = 0x1F.
		return new byte[] { 0x02, 0x52, (byte) function, 0x03, (byte) (0x02 ^ 0x52 ^ function ^ 0x03) };
	}

	/** Clicks the positive button of the latest dialog; its listener runs on the main looper. */
	private static void clickOk() {
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void deviceDialogConnectsToThePickedReader() throws Exception {
		BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(reader).setName("Reader");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
		helper.onCreatedDeviceOption();
		// The device dialog lists the paired devices by name.
		assertEquals("Reader", shadowOf(latestDialog()).getItems()[0].toString());
		shadowOf(latestDialog()).clickOnItem(0);
		await(0, "connected");
		// The exact list shows that a successful pick gives only these two callbacks, in this
		// order.
		assertEquals(Arrays.asList("connecting", "connected"), events);
	}

	@Test
	public void withNoPairedDeviceTheWarningOpensBluetoothSettings() {
		helper.onCreatedDeviceOption();
		// With no bonded device, the dialog is a warning whose OK button opens the system
		// Bluetooth settings.
		clickOk();
		assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void connectsByAddressAndByDevice() throws Exception {
		connect();
		helper.close();
		helper.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
		// Searching from index 0 is sound here because connect() cleared the log, so only the new
		// connection can match.
		await(0, "connected");
		assertTrue(helper.isAvailable());
	}

	@Test
	public void connectionErrorsGiveTheirReasons() throws Exception {
		// The casts choose the overload. A null device gives reason 2, and a null or malformed
		// address gives reason 3.
		assertEquals("error 2", send(() -> helper.connect((BluetoothDevice) null), "error"));
		assertEquals("error 3", send(() -> helper.connect((String) null), "error"));
		assertEquals("error 3", send(() -> helper.connect("not an address"), "error"));
	}

	@Test
	public void swipeReachesTheListenerAndPowerOffDisconnects() throws Exception {
		connect();
		String tracks = "%B4111111111111111^DOE/J^2512?";
		ReaderStandIn.swipe(tracks);
		// Swiped track text arrives unframed, byte for byte, as type 19 data.
		assertEquals("data 19 " + hex(tracks.getBytes()), await(0, "data"));
		ReaderStandIn.powerOff();
		await(0, "disconnected");
		assertFalse(helper.isAvailable());
	}

	@Test
	public void eachSetterSendsItsFrameAndTheAckGivesItsType() throws Exception {
		connect();
		Runnable[] setters = { () -> helper.setDecodingMethod(0x31), () -> helper.setEncryption(0x32),
				() -> helper.setKeyManagementType(0x31), () -> helper.setMagneticTrack(0x33),
				() -> helper.setMagneticTrackSeparator('|'), () -> helper.setMSRReading(0x30),
				() -> helper.setMSRReading(0x31), () -> helper.setSentinelOnTrack2(0x3A),
				() -> helper.terminator(0x0D), () -> helper.preamble("AB"), () -> helper.postamble("Z"),
				() -> helper.trackPrefix(0x35, "P"), () -> helper.trackSuffix(0x39, "S") };
		// Paired by index with setters. The two setMSRReading calls must report different types, 4
		// for 0x30 and 5 for 0x31.
		int[] types = { 6, 10, 8, 2, 3, 4, 5, 9, 7, 12, 12, 1, 0 };
		for (int i = 0; i < setters.length; i++) {
			assertEquals("success " + types[i], send(setters[i], "success"));
		}
		assertEquals("data 14 06021F2913013317017C19013A1A01311D013121010D35020150390201534C0132580131D203024142D302015A0336",
				send(() -> helper.review(), "data"));
	}

	@Test
	public void settersTrimTextAndSendNothingOutOfRange() throws Exception {
		connect();
		// Each call below is out of range (for example encryption 0x33 above 0x32, a prefix on
		// suffix track 0x37), so nothing may be sent.
		helper.setDecodingMethod(0x35);
		helper.setEncryption(0x33);
		helper.setKeyManagementType(0x32);
		helper.setMagneticTrack(0x2F);
		helper.setSentinelOnTrack2(0x40);
		helper.setMagneticTrackSeparator((char) 128);
		helper.trackPrefix(0x37, "P");
		helper.trackSuffix(0x34, "S");
		// An empty review (length 00, LRC 0x02 ^ 0x1F ^ 0x00 ^ 0x03 = 0x1E) shows that no setting
		// reached the reader. A log of size 1 shows that no ACK or NAK came either.
		assertEquals("data 14 06021F00031E", send(() -> helper.review(), "data"));
		assertEquals(1, events.size());
		send(() -> helper.preamble("ABCDEFGHIJKL"), "success 12");
		assertEquals("data 19 0602D20D0C4142434445464748494A4B4C03DE", send(() -> helper.write(reviewCmd(0xD2)), "data"));
		send(() -> helper.postamble("0123456789ABCDEFG"), "success 12");
		// Seventeen characters are cut to the first 15, so the count is 0F and the text ends at
		// 'E'.
		assertEquals("data 19 0602D3100F303132333435363738394142434445038D", send(() -> helper.write(reviewCmd(0xD3)), "data"));
		send(() -> helper.trackPrefix(0x34, "1234567"), "success 1");
		// Seven characters are cut to the first six, so the count is 06 and the text is "123456".
		assertEquals("data 1 06023407063132333435360333",
				send(() -> helper.setTrackPrefixReview(IDTechReader.PREFIX_TRACK1_REVIEW_CMD), "data"));
	}

	@Test
	public void reviewsGiveTheReadersReply() throws Exception {
		connect();
		assertEquals("data 14 06021F00031E", send(() -> helper.review(), "data"));
		assertEquals("data 15 0602220E5354414E442D494E2056312E30300322", send(() -> helper.reviewFirmwareVersion(), "data"));
		assertEquals("data 16 0602511446464646303030303030303030314530303030300330", send(() -> helper.reviewKSN(), "data"));
		assertEquals("data 17 06027E0133034D", send(() -> helper.reviewSecurityLevel(), "data"));
		assertEquals("data 18 06024E0A303030303030303030310344", send(() -> helper.reviewSerialNumber(), "data"));
		assertEquals("idtech-bluetooth-v1.64", helper.reviewSDKVersion());
	}

	@Test
	public void setDefaultSendsFiveCommandsInTurn() throws Exception {
		connect();
		// The five default commands bring a single success 11, not one acknowledgement per
		// command.
		send(() -> helper.setDefault(), "success 11");
		assertEquals(Arrays.asList("success 11"), events);
		// The review shows all five defaults stored: function 18 with no data, 4C and 58 with 30,
		// and D2 and D3 with 00.
		assertEquals("data 14 06021F0D184C0130580130D20100D30100031E", send(() -> helper.review(), "data"));
	}

	@Test
	public void setDefaultRetriesARefusedCommandFourTimes() throws Exception {
		connect();
		// One refusal: the first command is retried and the sequence still ends in success.
		ReaderStandIn.refuseNext(1);
		send(() -> helper.setDefault(), "success 11");
		// Five refusals use up the first try plus four retries of the first command, so the
		// sequence reports failed 11.
		ReaderStandIn.refuseNext(5);
		send(() -> helper.setDefault(), "failed 11");
		assertEquals(Arrays.asList("success 11", "failed 11"), events);
	}

	@Test
	public void refusedSetterReportsItsOwnType() throws Exception {
		connect();
		ReaderStandIn.refuseNext(1);
		// A refused setter reports its own type, here 10 for encryption.
		assertEquals("failed 10", send(() -> helper.setEncryption(0x32), "failed"));
	}

	@Test
	public void reviewWithControlOffersTheSettingAndSendsThePick() throws Exception {
		connect();
		Runnable[] setters = { () -> helper.setDecodingMethod(0x33), () -> helper.setEncryption(0x31),
				() -> helper.setKeyManagementType(0x31), () -> helper.setMagneticTrack(0x37),
				() -> helper.setMagneticTrackSeparator('\0'), () -> helper.terminator(0x0D) };
		Runnable[] reviews = { () -> helper.setDecodingMethodReview(reviewCmd(0x1D), true),
				() -> helper.setEncryptionReview(reviewCmd(0x4C), true),
				() -> helper.setKeyManagementTypeReview(reviewCmd(0x58), true),
				() -> helper.setMagneticTrackReview(reviewCmd(0x13), true),
				() -> helper.setMagneticTrackSeparatorReview(reviewCmd(0x17), true),
				() -> helper.setTerminatorReview(reviewCmd(0x21), true) };
		int[] types = { 6, 10, 8, 2, 3, 7 };
		// The list position expected to be checked when each review dialog opens, which reflects
		// the value set just before it.
		int[] checked = { 3, 1, 1, 7, 1, 0 };
		int[] picks = { 1, 0, 0, 9, 0, 1 };
		for (int i = 0; i < setters.length; i++) {
			// Setting a known value first makes the checked position predictable.
			send(setters[i], "success " + types[i]);
			send(reviews[i], "data " + types[i]);
			assertEquals("Your Choice", shadowOf(latestDialog()).getTitle());
			assertEquals(checked[i], latestDialog().getListView().getCheckedItemPosition());
			final int pick = picks[i];
			// Picking an item sends the matching setter, so the same type's acknowledgement must
			// follow.
			send(() -> shadowOf(latestDialog()).clickOnItem(pick), "success " + types[i]);
		}
		// The final review must hold every value picked above.
		assertEquals("data 14 06021F1213013917010D1D01312101004C01325801300327", send(() -> helper.review(), "data"));
		send(reviews[4], "data 3");
		// Item 2 of the separator choices opens an Input dialog instead of sending a value.
		shadowOf(latestDialog()).clickOnItem(2);
		assertEquals("Input", shadowOf(latestDialog()).getTitle());
		AlertDialog input = latestDialog();
		assertEquals("data 10 06024C0132037E", send(() -> helper.setEncryptionReview(reviewCmd(0x4C), false), "data"));
		// With isControl false, the review only delivers data and opens no dialog, so the Input
		// dialog stays the latest.
		assertSame(input, latestDialog());
	}

	@Test
	public void trackReviewsSendThePickedTracksFrame() throws Exception {
		connect();
		String[] prefixes = { "06023401300304", "06023501300305", "06023601300306" };
		String[] suffixes = { "06023701300307", "06023801300308", "06023901300309" };
		for (int i = 0; i < 3; i++) {
			final int track = i;
			helper.setTrackPrefixReview();
			assertEquals("data 1 " + prefixes[i], send(() -> shadowOf(latestDialog()).clickOnItem(track), "data"));
			helper.setTrackSuffixReview();
			assertEquals("data 0 " + suffixes[i], send(() -> shadowOf(latestDialog()).clickOnItem(track), "data"));
		}
	}

	@Test
	public void inputDialogPutsBackRestrictedTextAndSendsGoodText() throws Exception {
		connect();
		helper.inputMethod(IDTechOpenHelper.INPUT_METHOD_PREFIX);
		assertEquals("Can only input 6 characters.", ShadowToast.getTextOfLatestToast());
		EditText text = (EditText) shadowOf(latestDialog()).getView();
		text.setText("1234567");
		// The input filter keeps only the first six characters.
		assertEquals("123456", text.getText().toString());
		text.setText("A%");
		// A restricted character rejects the whole edit, so the previous text stays and a toast
		// explains why.
		assertEquals("123456", text.getText().toString());
		assertEquals("Can't input \"% E ? ; +\" characters", ShadowToast.getTextOfLatestToast());
		helper.inputMethod(IDTechOpenHelper.INPUT_METHOD_SEPARATOR);
		assertEquals("Can only input 1 character.", ShadowToast.getTextOfLatestToast());
		// OK on the still-empty separator dialog sends nothing, which the exact event list below
		// confirms.
		clickOk();
		int[] types = { IDTechOpenHelper.INPUT_METHOD_PREAMBLE, IDTechOpenHelper.INPUT_METHOD_POSTAMBLE,
				IDTechOpenHelper.INPUT_METHOD_PREFIX, IDTechOpenHelper.INPUT_METHOD_SUFFIX,
				IDTechOpenHelper.INPUT_METHOD_SEPARATOR, IDTechOpenHelper.INPUT_METHOD_TERMINATOR };
		String[] texts = { "AB", "Z", "P", "S", "|", "#" };
		// A value of -1 means no track chooser. Otherwise item 0 gives the prefix function 0x34
		// and item 2 gives the suffix function 0x39, as the final review shows.
		int[] tracks = { -1, -1, 0, 2, -1, -1 };
		String[] replies = { "success 12", "success 12", "success 1", "success 0", "success 3", "success 7" };
		for (int i = 0; i < types.length; i++) {
			final int row = i;
			send(() -> {
				helper.inputMethod(types[row]);
				((EditText) shadowOf(latestDialog()).getView()).setText(texts[row]);
				clickOk();
				if (tracks[row] >= 0) {
					assertEquals("Choose Track", shadowOf(latestDialog()).getTitle());
					shadowOf(latestDialog()).clickOnItem(tracks[row]);
				}
			}, replies[i]);
		}
		// Exactly one acknowledgement per input, with no stray events.
		assertEquals(Arrays.asList(replies), events);
		assertEquals("data 14 06021F1717017C2101233402015039020153D203024142D302015A0334", send(() -> helper.review(), "data"));
	}

	@Test
	public void directIOFramesOnlyWhenAskedAndWriteSendsRawBytes() throws Exception {
		connect();
		// With fPack true, the body is wrapped in STX, ETX and LRC before sending, and the
		// acknowledgement carries type 20.
		assertEquals("success 20", send(() -> helper.directIO(true, new byte[] { 0x53, 0x4C, 0x01, 0x31 }), "success"));
		// With fPack false, the bytes go out as given, so this already-framed frame must reach the
		// reader whole to be acknowledged.
		assertEquals("success 20", send(() -> helper.directIO(false, new byte[] { 0x02, 0x53, 0x4C, 0x01, 0x32, 0x03, 0x2D }), "success"));
		// A raw write's reply comes back as type 19. The stored 32 shows that the unframed frame
		// above took effect.
		assertEquals("data 19 06024C0132037E", send(() -> helper.write(reviewCmd(0x4C)), "data"));
	}

	@Test
	public void closeClosesTheSocket() throws Exception {
		connect();
		// This reads the private field by name, so renaming that field breaks this test.
		Field field = IDTechOpenHelper.class.getDeclaredField("mBluetoothSocket");
		field.setAccessible(true);
		BluetoothSocket socket = (BluetoothSocket) field.get(helper);
		assertTrue(socket.isConnected());
		helper.close();
		assertFalse(socket.isConnected());
		// After close, write must return false rather than send.
		assertFalse(helper.write(reviewCmd(0x4C)));
	}
}
