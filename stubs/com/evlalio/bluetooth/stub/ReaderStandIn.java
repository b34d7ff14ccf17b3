/*
 * A stand-in for the card reader at the far end of the Bluetooth link, under Robolectric:
 * no reader can be had here. It is a shadow of BluetoothDevice whose RFCOMM socket is answered
 * by a thread that takes the helper's commands and replies to them as the reader does.
 */
package com.evlalio.bluetooth.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ReaderStandIn extends ShadowBluetoothDevice {

	private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;

	private static volatile ShadowBluetoothSocket link;
	private static volatile Thread reader;
	private static volatile int refusals;

	/**
	 * The uuid argument is ignored here: every call gets a new socket answered by its own reader
	 * thread. On Android, the UUID names the service record that the socket looks up before it
	 * connects.
	 */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket end = Shadow.extract(socket);
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<Integer, byte[]> settings = new TreeMap<Integer, byte[]>();
				InputStream commands = end.getOutputStreamSink();
				OutputStream replies = end.getInputStreamFeeder();
				byte[] buffer = new byte[1024];
				try {
					for (int n; (n = commands.read(buffer)) > 0;) {
						replies.write(reply(Arrays.copyOf(buffer, n), settings));
						replies.flush();
					}
				} catch (IOException e) {
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		link = end;
		reader = thread;
		return socket;
	}

	private static byte[] reply(byte[] frame, Map<Integer, byte[]> settings) {
		int n = frame.length;
		boolean framed = n >= 5 && frame[0] == STX && frame[n - 2] == ETX && lrc(frame, 0, n - 1) == frame[n - 1];
		if (!framed || refusals > 0 || (frame[1] == 'S' && n > 5 && frame[3] != n - 6)) {
			refusals = Math.max(0, refusals - 1);
			return new byte[] { NAK };
		}
		int function = frame[2] & 0xFF;
		if (frame[1] == 'S') {
			settings.put(function, Arrays.copyOfRange(frame, 3, n - 2));
			return new byte[] { ACK };
		}
		byte[] data = review(function, settings);
		byte[] reply = new byte[data.length + 5];
		reply[0] = ACK;
		reply[1] = STX;
		reply[2] = (byte) function;
		System.arraycopy(data, 0, reply, 3, data.length);
		reply[reply.length - 2] = ETX;
		reply[reply.length - 1] = lrc(reply, 1, reply.length - 1);
		return reply;
	}

	/** The data a review answers with: its length byte first. */
	private static byte[] review(int function, Map<Integer, byte[]> settings) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0);
		switch (function) {
		case 0x1F:
			for (Map.Entry<Integer, byte[]> setting : settings.entrySet()) {
				data.write(setting.getKey());
				data.writeBytes(setting.getValue());
			}
			break;
		case 0x22:
			data.writeBytes("STAND-IN V1.00".getBytes());
			break;
		case 0x4E:
			data.writeBytes("0000000001".getBytes());
			break;
		case 0x51:
			data.writeBytes("FFFF0000000001E00000".getBytes());
			break;
		case 0x7E:
			data.write('3');
			break;
		default:
			return settings.getOrDefault(function, new byte[] { 1, 0x30 });
		}
		byte[] bytes = data.toByteArray();
		bytes[0] = (byte) (bytes.length - 1);
		return bytes;
	}

	private static byte lrc(byte[] bytes, int from, int to) {
		byte lrc = 0;
		for (int i = from; i < to; i++) {
			lrc ^= bytes[i];
		}
		return lrc;
	}

	/** Sends the card's track text as a swipe does. */
	public static void swipe(String tracks) throws IOException {
		link.getInputStreamFeeder().write(tracks.getBytes());
		link.getInputStreamFeeder().flush();
	}

	/** Refuses (NAK) the next n commands, well formed or not. */
	public static void refuseNext(int n) {
		refusals = n;
	}

	/** Closes the reader's end, so that the helper sees the link drop. */
	public static void powerOff() throws IOException {
		link.getInputStreamFeeder().close();
		link.getOutputStreamSink().close();
		reader.interrupt();
	}
}
