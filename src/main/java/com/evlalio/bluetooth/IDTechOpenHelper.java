/*
 * Drives a magnetic-stripe reader over a Bluetooth RFCOMM socket. A ConnectionThread opens the
 * socket off the caller's thread, and a ReceiverThread then reads replies in a loop. Every command
 * method writes a byte frame and records an operationType tag. When bytes come back, that tag is
 * copied into currentType and the result is posted through mHandler to onReceive, which turns it
 * into OnReceiveListener callbacks and, for review replies, may open a settings dialog. One or two
 * byte ACK (6) and NAK (21) replies end an operation, restoring defaults chains five commands
 * through those replies, and close() tears down the shared socket, stream and thread fields.
 */
package com.evlalio.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The IDTechOpenHelper class is used to communicate with com.evlalio reader,
 * IDTechOpenHelper is created by context, before using IDTechOpenHelper you must take some step to connect to com.evlalio reader.
 * <p><h3>Important:</h3>
 * FirstStep:Get the string address or BluetoothDevice object of com.evlalio reader.<br/>
 * SecondStep:Connect to com.evlalio reader using {@link #connect} method,you can also use {@link #onCreatedDeviceOption} method to let your user to choose the device and connect something.<br/>
 * ThirdStep:add OnReceiveListener to receive th data when your phone is connected successfully.
 *
 */
public class IDTechOpenHelper implements IDTechReader {

	/**
	 * Tag of the operation whose reply is being delivered, as seen by onReceive and the listener;
	 * 19 is the idle value it starts with and returns to on disconnect.
	 */
	private int currentType = 19;
	/**
	 * Tag of the last command written, set by each command method; the reader thread copies it
	 * into currentType when a reply arrives, and setDefaultType resets it to 19 after each handled
	 * reply except during the restore-defaults chain (11).
	 */
	private int operationType = 19;
	/**
	 * mCount is the step of the five-command restore-defaults chain (0 to 4) and failedCount the
	 * number of NAKs seen at the current step; setDefault() resets both.
	 */
	private int mCount = 0;
	private int failedCount = 0;
	/**
	 * Index preselected in the next settings dialog, derived from a review reply in onReceive; -1
	 * means nothing is preselected.
	 */
	private int mCheckedItem = -1;
	/**
	 * Set true by the reader loop on every pass and false when a read fails; the connect timer
	 * waits for it before reporting onConnected.
	 */
	private boolean isAvailable = false;
	/**
	 * True from the moment a ConnectionThread is started until close, destroy or a connect failure
	 * clears it; while true, connect(BluetoothDevice) does nothing.
	 */
	private boolean hasStarted = false;
	/**
	 * When false, review replies are only passed to the listener and no settings dialog is opened;
	 * set by the review methods that take a cmd array.
	 */
	private boolean isControl = true;

	private Context mContext = null;
	private BluetoothSocket mBluetoothSocket = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so construction
	 * must happen on a Looper thread such as the main thread; every listener callback is posted
	 * through it.
	 */
	private Handler mHandler = new Handler();
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Service record UUID passed to the RFCOMM socket factories in getBluetoothSocket.
	 */
	private UUID MYUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private OnReceiveListener receiveListener;
	private ConnectionThread mConnectionThread = null;
	private ReceiverThread mReceiverThread = null;

	/**
	 * <p>Constructs an IDTechOPenHelper using the given context</p>
	 * @param c the context in which to work
	 */
	public IDTechOpenHelper(Context c) {
		mContext = c;
	}

	/**
	 *  Pops up a selection dialog for devices.
	 */
	public final void onCreatedDeviceOption() {
		// Lists only bonded devices, so a reader must be paired beforehand.
		Context c = this.mContext;
		if (mBluetoothAdapter == null) {
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.",0);
			return;
		} else {
			Set<BluetoothDevice> sets = mBluetoothAdapter.getBondedDevices();
			final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
			// names is filled from the devices list rather than the set, so the dialog index which
			// maps back to the same device in devices.
			devices.addAll(sets);
			int size = sets.size();
			if (size != 0) {
				String[] names = new String[size];
				for (int i = 0; i < size; i++) {
					names[i] = devices.get(i).getName();
				}

				new AlertDialog.Builder(c).setTitle("Devices").setSingleChoiceItems(names, -1,

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// connect only starts a thread and posts its errors, so onConnecting
						// reaches the listener before any error from this attempt.
						connect(devices.get(which));
						dialog.cancel();
						if (receiveListener != null) {
							receiveListener.onConnecting();
						}
					}
				}).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			} else {
				// With no bonded devices this dialog offers the system Bluetooth settings screen
				// instead of a list.
				new AlertDialog.Builder(c).setTitle("warning").setMessage("Bluetooth is close, whether to open com.evlalio.bluetooth?").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						c.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
					}
				}).show();
			}
		}
	}

	/**
     *  Connect to the com.evlalio device with the BluetoothDevice.
     *
     * @param device The bluetooth device that will be connected to the stripe reader.
     */
	public synchronized void connect(BluetoothDevice device) {
		// Failures are reported asynchronously through connectErrorInfo with a reason code: 0 no
		// adapter, 1 connect or stream failure, 2 null device, 3 bad address.
		if (device == null) {
			connectErrorInfo("Can't find the com.evlalio.bluetooth device<null>.",2);
			return;
		}
		if (mBluetoothAdapter == null) {
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.",0);
		} else if (hasStarted){
			return;
		} else {
			startConnectionThread(device);
		}
	}

	/**
     *  Connect to the com.evlalio reader by the address.
     *
     * @param address The address of the stripe reader.
     */
	public void connect(String address) {
		if (address == null) {
			connectErrorInfo("address is illegal<null>.",3);
			return;
		}
		if(mBluetoothAdapter!=null)
		{
			try{
		 		// getRemoteDevice throws IllegalArgumentException for a malformed address, which
		 		// is mapped to reason 3 below.
		 		BluetoothDevice bd = mBluetoothAdapter.getRemoteDevice(address);
		 		connect(bd);
			}catch(IllegalArgumentException iae)
			{
				connectErrorInfo("address is illegal<invalid>.",3);
			}
		}else{
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.",0);
		}
	}

	private void startConnectionThread(BluetoothDevice bd) {
		// Closes the earlier ConnectionThread's socket and drops both thread references before a
		// new attempt replaces them.
		destroy();
		ConnectionThread ct = new ConnectionThread(bd);
		ct.start();
		mConnectionThread = ct;
		hasStarted = true;
	}

	/**
	 * Same release steps as the start of close(), without the wait or the stream and socket
	 * cleanup.
	 */
	private void destroy() {
		if (mReceiverThread != null) {
			mReceiverThread.close();
			mReceiverThread = null;
		}
		if (mConnectionThread != null) {
			mConnectionThread.close();
			mConnectionThread = null;
			hasStarted = false;
		}
	}

	/**
	 * Posting makes onConnectedError run on the Handler thread whichever thread hit the failure;
	 * if no listener is set when the Runnable runs, the error is dropped.
	 */
	private void connectErrorInfo(final String msg , final int reason) {
		mHandler.post(new Runnable() {
			public void run() {
				if (receiveListener != null) {
					receiveListener.onConnectedError(reason,msg);
				}
			}
		});

	}

	private void receive(final byte[] data ,final int type) {
		// currentType is snapshotted on the reader thread and restored on the Handler thread
		// because the reader may overwrite it with the next reply before this Runnable runs; e.g.
		// a reply read while the tag is 6 reaches onReceive with currentType 6 even if a later
		// read has already changed the field.
		final int replyType = currentType;
		mHandler.post(new Runnable() {
			public void run() {
				currentType = replyType;
				onReceive(data,type);
			}
		});
	}
	/**Closes the connection and releases any system resources associated with the underline streams or sockets.
	 * 
	 * <p>Note:This method must be called to release any resources no longer being used.
	 */
	public void close() {
		// ReceiverThread.close has an empty body, so the reader loop ends only when its blocking
		// read throws after the socket is closed below, which also posts onDisconnected.
		if (mReceiverThread != null) {
			mReceiverThread.close();
			mReceiverThread = null;
		}
		if (mConnectionThread != null) {
			mConnectionThread.close();
			mConnectionThread = null;
			hasStarted = false;
		}
		try {
			Thread.sleep(500L);
		} catch (Exception e) {
			System.out.println("Exceptoin happen");
			System.err.print(e);
		}
		// The input stream is only dereferenced; closing the socket is what releases it.
		// Exceptions from flush or close are ignored, and mBluetoothSocket is cleared only when
		// close succeeds.
		if (mInputStream != null) {
			mInputStream = null;
		}
		if (mOutputStream != null) {
			try {
				mOutputStream.flush();
				mOutputStream = null;
			} catch (Exception e) {
			}
		}
		if (mBluetoothSocket != null) {
			try {
				mBluetoothSocket.close();
				mBluetoothSocket = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return the current type of this SDK
	 */
	public int getCurrentType() {
		return currentType;
	}

	/**
	 * @return true, if it is connected to com.evlalio reader, false otherwise
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * <p>add a OnReceiveListener to get the data after your phone is connected to your com.evlalio reader.</p>
	 *@param receiveListener the listener to use
	 */
	public void setOnReceiveListener(OnReceiveListener receiveListener) {
		this.receiveListener = receiveListener;
	}

	//before using this method to send data,please make sure it's connected to com.evlalio reader.
	public boolean write(byte[] bs) {
		if (mReceiverThread != null) {
			return mReceiverThread.write(bs);
		}
		return false;
	}

	//create the BluetoothSocket by the current SDK version.
	private BluetoothSocket getBluetoothSocket(BluetoothDevice bd) throws IOException {
		// Build.VERSION.SDK is the API level as a string;
		// createInsecureRfcommSocketToServiceRecord exists from API level 10, so older levels use
		// the secure variant.
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		if (sdk >= 10) {
			return bd.createInsecureRfcommSocketToServiceRecord(MYUUID);
		} else {
			return bd.createRfcommSocketToServiceRecord(MYUUID);
		}
	}

	private class ConnectionThread extends Thread {

		/**
		 * The mBluetoothDevice field stores the device BluetoothDevice Object.
		 */
		private BluetoothDevice mBluetoothDevice;

		/**
		 * <p>
		 * When it is created,it creates BluetoothSocket by BluetoothDevice and
		 * use MYUUID.
		 * <p>
		 * Exceptions can also being happen and it can be solved by using the
		 * particular solutions of different abnormal manufacturers
		 */
		public ConnectionThread(BluetoothDevice bd) {
			try {
				BluetoothSocket tmp = null;
				// On HTC models the socket comes from createRfcommSocket(int) called by reflection
				// on channel 1 instead of a service record lookup; on any exception the outer
				// mBluetoothSocket field keeps its previous value.
				String phoneModel = Build.MODEL;
				if (phoneModel != null) {
					phoneModel = phoneModel.toUpperCase();
					if (phoneModel.contains("HTC")) {
						Method m = bd.getClass().getMethod("createRfcommSocket", Integer.TYPE);
						tmp = (BluetoothSocket) m.invoke(bd, 1);
					} else {
						tmp = getBluetoothSocket(bd);
					}
				} else {
					tmp = getBluetoothSocket(bd);
				}
				mBluetoothSocket = tmp;
				mBluetoothDevice = bd;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * <p>
		 * Firstly,cancel discovery because we don't need to discover.
		 * finally,if the connection succeeds,we will invoke managerBluetoothSocket(mBluetoothSocket) method.
		 * <p>
		 * Note:If exceptions happen, we report the failure through connectErrorInfo().
		 */
		@Override
		public void run() {
			try {
				// Discovery is cancelled before the blocking connect, which is slowed or disrupted
				// while the adapter is scanning.
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothSocket.connect();
				managerBluetoothSocket(mBluetoothSocket);
			} catch (Exception e) {
				// Any failure, including a null socket, closes the socket, clears hasStarted so
				// connect can be retried, and reports reason 1 with the device name or <NULL>.
				this.close();
				hasStarted = false;
				String name = "<NULL>";
				if (mBluetoothDevice != null){
					name = mBluetoothDevice.getName();
				} 
				connectErrorInfo("Failed to connect "+name+" because of " + e.getMessage(),1);
			}
		}

		/**
		 * Closes the shared mBluetoothSocket field, not a copy; errors, including a null field,
		 * are swallowed.
		 */
		public void close() {
			try {
				mBluetoothSocket.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Replaces any previous reader; the new ReceiverThread takes over the shared socket and stream
	 * fields in its constructor.
	 */
	private void managerBluetoothSocket(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		if (mReceiverThread != null) {
			mReceiverThread.close();
		}
		ReceiverThread rt = new ReceiverThread(socket);
		rt.start();
		mReceiverThread = rt;
	}

	/**
	 * Called from the connect timer's thread; posting moves onConnected onto the Handler thread.
	 */
	private void connected() {
		mHandler.post(new Runnable() {
			public void run() {
				if (receiveListener != null) {
					receiveListener.onConnected();
				}
			}
		});
	}

	private class ReceiverThread extends Thread {


		/**
		 * Polls every 50 ms from the start until the reader loop has set isAvailable, then posts
		 * onConnected once and cancels itself.
		 */
		private Timer mTimer = null;
		/**
		 * <p>Receive data thread</p>
		 */
		public ReceiverThread(BluetoothSocket socket) {
			try {
				mBluetoothSocket = socket;
				// Streams go into the outer fields so write() and close() can reach them; if
				// either call throws, the timer is never scheduled, so onConnected is never posted
				// and reason 1 is reported instead.
				mInputStream = socket.getInputStream();
				mOutputStream = socket.getOutputStream();
				mTimer = new Timer();
				mTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						if (isAvailable) {
							connected();
							mTimer.cancel();
						}
					}
				}, 0, 50);
			} catch (Exception e) {
				connectErrorInfo("Can't get stream because of " + e.getMessage(),1);
			}
		}

		/**
		 * <p>
		 * Called to receive the device message.
		 * <p>
		 * Note:when reading fails,the listener is told that the device is disconnected
		 * and the thread ends.
		 */
		@Override
		public void run() {
			// Each pass reads at most 1024 bytes, and each read is delivered as one block, so one
			// block may hold part of a reply or several replies.
			while (true) {
				isAvailable = true;
				byte[] buffer = new byte[1024];
				try {
					// At end of stream read returns -1, so new byte[-1] throws and the catch block
					// below handles it like an I/O error.
					int length = mInputStream.read(buffer);
					byte[] bytes = new byte[length]; 
					System.arraycopy(buffer, 0, bytes, 0, length); 
					// Short ACK and NAK replies are dispatched inside handleReplyMessage;
					// everything else is delivered as data (type 0) tagged with the pending
					// operationType.
					if (handleReplyMessage(bytes,length)) {
						continue;
					} 
					currentType = operationType;
					receive(bytes, 0);
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the listener gets onDisconnected, the tag returns to idle 19
					// and the thread exits; hasStarted stays set, so close() is needed before
					// connecting again.
					mHandler.post(new Runnable() {

						public void run() {
							if (receiveListener != null) {
								receiveListener.onDisconnected();
							}
						}
					});
					isAvailable = false;
					currentType = 19;
					this.close();
					return;
				}
			}
		}

		public void close() {
		}

		/**
		 * Returns false before the streams exist or when write or flush throws; true only means
		 * the bytes were flushed to the socket stream, not that the reader accepted them.
		 */
		public boolean write(byte[] bs) {
			try {

				if (mOutputStream == null) {
					return false;
				}
				mOutputStream.write(bs);
				mOutputStream.flush();
				return true;
			} catch (Exception e) {
			}
			return false;
		}

		// a reply of one or two bytes starting with ACK (6) or NAK (21)
		private boolean handleReplyMessage(byte[] data, final int length) {
			// A read of exactly 1 or 2 bytes whose first byte is 6 becomes an ACK (type 6), and
			// one starting with 21 a NAK (type 21); e.g. {6} and {21, x} are replies, while {6, 1,
			// 2} or {0x30} go on as data.
			if (length != 1 && length != 2)
				return false;
			if (data[0] == 6) {
				currentType = operationType;
				receive(data,6);
			} else if (data[0] == 21) {
				currentType = operationType;
				receive(data,21);
			} else {
				return false;
			}
			return true;
		}
	}

	protected void onReceive(byte[] data, int type) {
		// Runs on the Handler thread; type is 0 for data, 6 for ACK and 21 for NAK, and
		// currentType holds the tag of the command being answered.
		switch (type) {
		case 0:
			try {
				mCheckedItem = -1;
				// For review replies data[4] is turned into an index into the matching *Review
				// arrays, and that dialog opens with it preselected; e.g. after a decoding review
				// a reply with data[4] 0x32 gives index 2. Replies shorter than 5 bytes throw
				// here, and the catch lets the listener still get the data.
				if (currentType == 6 && isControl) {
					switch (data[4]) {
					case 0x30:
						mCheckedItem = 0;
						break;
					case 0x31:
						mCheckedItem = 1;
						break;
					case 0x32:
						mCheckedItem = 2;
						break;
					case 0x33:
						mCheckedItem = 3;
						break;
					case 0x34:
						mCheckedItem = 4;
						break;
					}
					setDecodingMethodReview();
				} else if (currentType == 10 && isControl) {
					// Encryption indices are swapped because setEncryptionReview lists 0x32 first
					// and 0x31 second.
					switch (data[4]) {
					case 0x31:
						mCheckedItem = 1;
						break;
					case 0x32:
						mCheckedItem = 0;
						break;
					}
					setEncryptionReview();
				} else if (currentType == 8 && isControl) {
					switch (data[4]) {
					case 0x30:
						mCheckedItem = 0;
						break;
					case 0x31:
						mCheckedItem = 1;
						break;
					}
					setKeyManagementTypeReview();
				} else if (currentType == 7 && isControl) {
					switch (data[4]) {
					// 0x0D and 0x00 select the first two entries; any other terminator selects
					// Others (index 2).
					case 0x0D:
						mCheckedItem = 0;
						break;
					case 0x00:
						mCheckedItem = 1;
						break;
					default:
						mCheckedItem = 2;
						break;
					}
					setTerminatorReview();
				} else if (currentType == 2 && isControl) {
					// Values 0x30 to 0x39 map to indices 0 to 9 in setMagneticTrackReview; another
					// value leaves the index at -1.
					switch (data[4]) {
					case 0x30:
						mCheckedItem = 0;
						break;
					case 0x31:
						mCheckedItem = 1;
						break;
					case 0x32:
						mCheckedItem = 2;
						break;
					case 0x33:
						mCheckedItem = 3;
						break;
					case 0x34:
						mCheckedItem = 4;
						break;
					case 0x35:
						mCheckedItem = 5;
						break;
					case 0x36:
						mCheckedItem = 6;
						break;
					case 0x37:
						mCheckedItem = 7;
						break;
					case 0x38:
						mCheckedItem = 8;
						break;
					case 0x39:
						mCheckedItem = 9;
						break;
					}
					setMagneticTrackReview();
				} else if (currentType == 3 && isControl) {
					switch (data[4]) {
					case 0x0D:
						mCheckedItem = 0;
						break;
					case 0x00:
						mCheckedItem = 1;
						break;
					default:
						mCheckedItem = 2;
						break;
					}
					setMagneticTrackSeparatorReview();
				}
			} catch (Exception e) {
			}
			// Data always reaches the listener with the current tag, after any dialog has been
			// opened.
			if (receiveListener != null) {
				receiveListener.onReceivedData(currentType, data);
			}
			break;
		case 6:
			// An ACK reports success with its tag; only tag 11 instead advances the
			// restore-defaults chain.
			switch (currentType) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				if (receiveListener != null) {
					receiveListener.onReceivedSuccess(currentType);
				}
				break;
			case 11:
				// restoring defaults is a chain of five commands, each sent after the previous one is acknowledged
				switch (mCount) {
				case 0:
					setDefault(CHANGE_TO_DEFAULT_CMD2);
					mCount++;
					break;
				case 1:
					setDefault(CHANGE_TO_DEFAULT_CMD3);
					mCount++;
					break;
				case 2:
					setDefault(CHANGE_TO_DEFAULT_CMD4);
					mCount++;
					break;
				case 3:
					setDefault(CHANGE_TO_DEFAULT_CMD5);
					mCount++;
					break;
				case 4:
					mCount = 0;
					if (receiveListener != null) {
						receiveListener.onReceivedSuccess(currentType);
					}
					break;
				}
				// Any ACK in the chain resets the NAK counter, so each step gets its own retries.
				failedCount = 0;
				break;
			default:
				if (receiveListener != null) {
					receiveListener.onReceivedSuccess(currentType);
				}
			}
			break;
		case 21:
			switch (currentType) {
			case 11:
				// A NAK resends the command of the current step while failedCount is below 4; e.g.
				// NAKs at failedCount 0, 1, 2 and 3 cause four resends, and the fifth NAK
				// (failedCount 4) reports onReceivedFailed and sends nothing.
				switch (mCount) {
				case 0:
					if (failedCount < 4) {
						setDefault(CHANGE_TO_DEFAULT_CMD1);
					}
					break;
				case 1:
					if (failedCount < 4) {
						setDefault(CHANGE_TO_DEFAULT_CMD2);
					}
					break;
				case 2:
					if (failedCount < 4) {
						setDefault(CHANGE_TO_DEFAULT_CMD3);
					}
					break;
				case 3:
					if (failedCount < 4) {
						setDefault(CHANGE_TO_DEFAULT_CMD4);
					}
					break;
				case 4:
					if (failedCount < 4) {
						setDefault(CHANGE_TO_DEFAULT_CMD5);
					}
					break;
				}
				if (failedCount >= 4 && receiveListener != null) {
					receiveListener.onReceivedFailed(currentType);
				}
				failedCount++;
				break;
			default:
				if (receiveListener != null) {
					receiveListener.onReceivedFailed(currentType);
				}
			}
			break;
		default:
		}
		// operationType stays 11 through the chain so the next reply still matches it; any other
		// reply returns it to idle 19.
		if (currentType != 11) {
			setDefaultType();
		}
	}

	/** postamble type of unknown configuration*/
	public static final int INPUT_METHOD_POSTAMBLE = 0;
	/** preamble type of unknown configuration*/
	public static final int INPUT_METHOD_PREAMBLE = 1;
	/**track prefix of unknown configuration */
	public static final int INPUT_METHOD_PREFIX = 2;
	/**track suffix of unknown configuration */
	public static final int INPUT_METHOD_SUFFIX = 3;
	/**magnetic track separator of unknown configuration */
	public static final int INPUT_METHOD_SEPARATOR = 4;
	/**terminator of unknown configuration */
	public static final int INPUT_METHOD_TERMINATOR = 5;

	/**
	 * Pops up inputting option.
	 * @param type of unknown configuration to
	 *        input
	 */
	public final void inputMethod(final int type) {
		final Context context = this.mContext;
		final EditText ev = new EditText(context);
		int number = 1;
		// Allowed length is 15 characters for preamble and postamble, 6 for track prefix and
		// suffix, and 1 for separator, terminator or any other type.
		if (type <= INPUT_METHOD_SUFFIX && type >= INPUT_METHOD_POSTAMBLE) {
			number = 6;
			if (type == INPUT_METHOD_POSTAMBLE || type == INPUT_METHOD_PREAMBLE) {
				number = 15;
			} 
			ev.setFilters(new InputFilter[] { new InputFilter.LengthFilter(number) });
			Toast.makeText(context, "Can only input " + number + " characters.", Toast.LENGTH_SHORT).show();
		} else {
			ev.setFilters(new InputFilter[] { new InputFilter.LengthFilter(number) });
			Toast.makeText(context, "Can only input " + number + " character.", Toast.LENGTH_SHORT).show();
		}

		ev.addTextChangedListener(new TextWatcher() {
			
			// Holds the text from before each edit, so an edit that
			// IDTechUtils.hasRestrictedCharacter rejects is undone by restoring it.
			String beforeInput = ev.getText().toString();

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeInput = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String charStr = s.toString();
				if (IDTechUtils.hasRestrictedCharacter(charStr)) {
					ev.setText(beforeInput);
					Toast.makeText(context,
							"Can't input \"% E ? ; +\" characters",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		new AlertDialog.Builder(context).setTitle("Input").setView(ev).setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String str = ev.getText().toString();
				// Empty input sends nothing; separator and terminator take the single allowed
				// character.
				if (str != null && !"".equals(str)) {
					switch (type) {
					case INPUT_METHOD_POSTAMBLE:
						postamble(str);
						break;
					case INPUT_METHOD_PREAMBLE:
						preamble(str);
						break;
					case INPUT_METHOD_PREFIX:
						// These are the track codes that trackPrefix and trackSuffix accept; the
						// track dialog picks one by index.
						final int[] prefixTypes = { 0x34, 0x35, 0x36 };
						chooseTrackMethod(context, str, prefixTypes, type);
						break;
					case INPUT_METHOD_SUFFIX:
						final int[] suffixTypes = { 0x37, 0x38, 0x39 };
						chooseTrackMethod(context, str, suffixTypes, type);
						break;
					case INPUT_METHOD_SEPARATOR:
						setMagneticTrackSeparator(str.charAt(0));
						break;
					case INPUT_METHOD_TERMINATOR:
						terminator(str.charAt(0));
						break;

					default:
						break;
					}
					dialog.cancel();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	private void chooseTrackMethod(Context c,
			final String fix, final int[] trackNumbers, final int type) {
		final String[] tracks = { "Track1", "Track2", "Track3" };
		new AlertDialog.Builder(c).setTitle("Choose Track").setSingleChoiceItems(tracks, -1,

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// which is 0, 1 or 2 for Track1 to Track3 and selects trackNumbers[which]; e.g.
				// Track2 for a suffix sends trackSuffix(0x38, fix).
				if (type == INPUT_METHOD_PREFIX) {
					trackPrefix(trackNumbers[which], fix);
				} else if (type == INPUT_METHOD_SUFFIX) {
					trackSuffix(trackNumbers[which], fix);
				}
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	private void settings(Context c, String[] items, final int[] cmds, final int type) {
		// type matches the tags used in onReceive (6 decoding, 10 encryption, 8 key type, 2 track,
		// 3 separator, 7 terminator, with 0 and 1 for suffix and prefix review); items[i] and
		// cmds[i] describe the same choice, and mCheckedItem from the last reply sets the
		// preselection.
		AlertDialog dialog = new AlertDialog.Builder(c).setTitle("Your Choice").setSingleChoiceItems(items,mCheckedItem, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (type) {
				case 0:
					switch (which) {
					case 0:
						// Types 0 and 1 ignore cmds and send the review command for the chosen
						// track.
						setTrackSuffixReview(SUFFIX_TRACK1_REVIEW_CMD);
					break;
					case 1:
						setTrackSuffixReview(SUFFIX_TRACK2_REVIEW_CMD);
					break;
					case 2:
						setTrackSuffixReview(SUFFIX_TRACK3_REVIEW_CMD);
					break;
					}
				break;
				case 1:
					switch (which) {
					case 0:
						setTrackPrefixReview(PREFIX_TRACK1_REVIEW_CMD);
					break;
					case 1:
						setTrackPrefixReview(PREFIX_TRACK2_REVIEW_CMD);
					break;
					case 2:
						setTrackPrefixReview(PREFIX_TRACK3_REVIEW_CMD);
					break;
					}
				break;
				case 2:
					setMagneticTrack(cmds[which]);
				break;
				case 3:
					// Index 2 is Others: it opens a one-character input instead of sending
					// cmds[2].
					if (which == 2) {
						inputMethod(INPUT_METHOD_SEPARATOR);
					} else {
						setMagneticTrackSeparator((char) cmds[which]);
					}
				break;
				case 6:
					setDecodingMethod(cmds[which]);
				break;
				case 7:
					if (which == 2) {
						inputMethod(INPUT_METHOD_TERMINATOR);
					} else {
						terminator(cmds[which]);
					}
				break;
				case 8:
					setKeyManagementType(cmds[which]);
				break;
				case 10:
					setEncryption(cmds[which]);
				break;
				}
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();
		dialog.show();
	}

	protected void setDecodingMethodReview() {
		// Order must match the data[4] mapping in onReceive, which turns 0x30 to 0x34 into indices
		// 0 to 4.
		int[] decodings = { 0x30, 0x31, 0x32, 0x33, 0x34 };
		String[] decodingNames = { "Raw Data Decoding in Both Directions, send out in ID TECH mode",
				"Decoding in Both Directions",
				"Moving stripe along head in direction of encoding",
				"Moving stripe along head against direction of encoding",
				"Raw Data Decoding in Both Directions, send out in other mode" };
		settings(mContext, decodingNames, decodings,6);
	}

	protected void setEncryptionReview() {
		int[] encryptions = { 0x32, 0x31 };
		String[] encryptionNames = { "Enable AES Encryption",
				"Enable TDES Encryption" };
		settings(mContext, encryptionNames, encryptions,10);
	}

	protected void setKeyManagementTypeReview() {
		int[] keytypes = { 0x30, 0x31 };
		String[] keyTypeNames = { "Fix Key", "DUKPT Key" };
		settings(mContext, keyTypeNames, keytypes,8);
	}

	protected void setMagneticTrackReview() {
		int[] tracks = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38,
				0x39 };
		String[] trackNames = { "Any Track", "Require Track 1 Only",
				"Require Track 2 Only", "Require Track 1 and Track 2",
				"Require Track 3 Only", "Require Track 1 and Track 3",
				"Require Track 2 and Track 3", "Require All Tracks",
				"Any Track 1 and 2", "Any Track 2 and 3" };
		settings(mContext, trackNames, tracks,2);
	}

	protected void setMagneticTrackSeparatorReview() {
		// The third value is never sent, since choosing Others opens a text input.
		int[] separators = { 0x0D, 0, 1 };
		String[] separatorNames = { "CR(0Dh)", "NONE(00h)", "Others" };
		settings(mContext, separatorNames, separators,3);
	}

	protected void setTerminatorReview() {
		int[] terminators = { 0x0D, 0, 1 };
		String[] terminatorNames = { "CR(0Dh)", "NONE(00h)", "Others" };
		settings(mContext, terminatorNames, terminators,7);
	}

	public void setTrackPrefixReview() {
		// No reply precedes this dialog, so the preselection is cleared.
		mCheckedItem = -1;
		int[] prefixs = { 0, 1, 2 };
		String[] tracks = { "Track1", "Track2", "Track3" };
		settings(mContext, tracks, prefixs,1);
	}

	public void setTrackSuffixReview() {
		mCheckedItem = -1;
		int[] suffixs = { 0, 1, 2 };
		String[] tracks = { "Track1", "Track2", "Track3" };
		settings(mContext, tracks, suffixs,0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postamble(String postamble) {
		try {
			// Longer text is cut to 15 characters; a null string makes getBytes throw, and the
			// exception is swallowed, so nothing is written.
			if (postamble != null && postamble.length() > 15) {
				postamble = postamble.substring(0, 15);
			}
			byte[] header = new byte[3];
			header[0] = 0x02;
			header[1] = 0x53;
			header[2] = (byte) 0xD3;
			// Preamble and postamble both use tag 12, so their replies cannot be told apart by
			// tag.
			operationType = 12;
			write(this.getBytes(postamble, header));
		} catch (Exception e) {
		}
	}

	private byte[] getBytes(String str, byte[] header) {
		// The frame is the header, then the length byte, character count and string bytes from
		// getBytes(String), then 3, then a check byte built with IDTechUtils.xor over the header,
		// the string part and the 3; e.g. "AB" gives strBytes {3, 2, 'A', 'B'} and a 9-byte frame
		// with 3 at index 7 and the check byte at index 8.
		byte[] strBytes = getBytes(str);
		int headerLen = header.length;
		int strLen = strBytes.length;
		int size = strLen + headerLen + 2;
		byte[] bytes = new byte[size];
		bytes[size - 2] = 3;
		System.arraycopy(header, 0, bytes, 0, headerLen);
		System.arraycopy(strBytes, 0, bytes, headerLen, strLen);
		bytes[size - 1] = (byte) (IDTechUtils.xor(header)
				^ IDTechUtils.xor(strBytes) ^ 3);
		return bytes;
	}

	private byte[] getBytes(String str) {
		if (str != null) {
			byte[] raw = str.getBytes();
			// strlength counts chars while len counts encoded bytes plus one, so they differ by
			// more than one when a character encodes to several bytes; both are cast to byte.
			byte strlength = (byte) str.length();
			byte len = (byte) (raw.length + 1);
			byte[] bytes = new byte[2 + raw.length];
			bytes[0] = len;
			bytes[1] = strlength;
			System.arraycopy(raw, 0, bytes, 2, raw.length);
			return bytes;
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void preamble(String preamble) {
		try {
			if (preamble != null && preamble.length() > 15) {
				preamble = preamble.substring(0, 15);
			}
			byte[] header = new byte[3];
			header[0] = 0x02;
			header[1] = 0x53;
			header[2] = (byte) 0xD2;
			operationType = 12;
			write(this.getBytes(preamble, header));
		} catch (Exception e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void review() {
		// operationType tags each request so its reply reaches the listener with that tag: 14
		// here, 15 firmware, 16 KSN, 17 security level, 18 serial number.
		byte[] bytes = {0x02, 0x52, 0x1F, 0x03, 0x4C };
		operationType = 14;
		write(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reviewFirmwareVersion() {
		byte[] bytes = {0x02, 0x52, 0x22, 0x03, 0x71 };
		operationType = 15;
		write(bytes);
	}

	/**
	 * <p>
	 * Review the current sdk version.
	 * </p>
	 * 
	 * @return The SDK version currently.
	 */
	public String reviewSDKVersion() {
		return "idtech-bluetooth-v1.64";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reviewKSN() {
		byte[] bytes = {0x02, 0x52, 0x51, 0x03, 0x02 };
		operationType = 16;
		write(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reviewSecurityLevel() {
		byte[] bytes = {0x02, 0x52, 0x7E, 0x03, 0x2D };
		operationType = 17;
		write(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reviewSerialNumber() {
		byte[] bytes = {0x02, 0x52, 0x4E, 0x03, 0x1D };
		operationType = 18;
		write(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDecodingMethod(int type) {
		// The chosen value goes to index 4, and the check byte at index 6 is computed while that
		// byte is still 0; values outside 0x30 to 0x34 send nothing and leave operationType
		// unchanged.
		byte[] bytes = { 0x02, 0x53, 0x1D, 0x01,0x00, 0x03, 0x00 };
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 6;
			write(bytes);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDefault() {
		// Starts the restore-defaults chain; when called on the Handler thread, the counters are
		// reset before any ACK for this command can be processed.
		byte[] bs = CHANGE_TO_DEFAULT_CMD1;
		setDefault(bs);
		mCount = 0;
		failedCount = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEncryption(int type) {
		byte[] bytes = { 0x02, 0x53, 0x4C, 0x01, 0x00, 0x03, 0x00 };
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 10;
			write(bytes);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setKeyManagementType(int type) {
		byte[] bytes = { 0x02, 0x53, 0x58, 0x01, 0x00, 0x03, 0x00 };
		switch (type) {
		case 0x30:
		case 0x31:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 8;
			write(bytes);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMagneticTrack(int type) {
		byte[] bytes = { 0x02, 0x53, 0x13, 0x01, 0x00, 0x03, 0x00 };
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 2;
			write(bytes);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMagneticTrackSeparator(char c) {
		// Characters above 127 are dropped without sending, since the cast to byte would change
		// them.
		if (c > 127)
			return;
		byte[] bytes = { 0x02, 0x53, 0x17, 0x01, 0x00, 0x03, 0x00 };
		bytes[4] = (byte) c;
		operationType = 3;
		bytes[6] = IDTechUtils.xor(bytes);
		write(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMSRReading(int type) {
		// Any value is sent; only 0x30 and 0x31 set a tag (4 or 5), otherwise the previous
		// operationType stays in effect for the reply.
		byte[] bytes = { 0x02, 0x53, 0x1A, 0x01, 0x00, 0x03, 0x00 };
		switch (type) {
		case 0x30:
			operationType = 4;
			break;
		case 0x31:
			operationType = 5;
			break;
		}
		bytes[4] = (byte) type;
		bytes[6] = IDTechUtils.xor(bytes);
		write(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSentinelOnTrack2(int type) {
		byte[] bytes = { 0x02, 0x53, 0x19, 0x01, 0x00, 0x03, 0x00 };
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
		case 0x3A:
		case 0x3B:
		case 0x3C:
		case 0x3D:
		case 0x3E:
		case 0x3F:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 9;
			write(bytes);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void terminator(int c) {
		byte[] bytes = { 0x02, 0x53, 0x21, 0x01, 0x00, 0x03, 0x00 };
		// There is no range check: the value is cast to byte, so only its low 8 bits are sent;
		// e.g. 0x10D is sent as 0x0D.
		bytes[4] = (byte) c;
		operationType = 7;
		bytes[6] = IDTechUtils.xor(bytes);
		write(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void trackPrefix(int track, String prefix) {
		// Text is cut to 6 characters; prefix must be non-null, since getBytes would throw and
		// nothing here catches it. Only track codes 0x34 to 0x36 are written.
		if (prefix != null && prefix.length() > 6) {
			prefix = prefix.substring(0, 6);
		}
		byte[] header = new byte[3];
		header[0] = 0x02;
		header[1] = 0x53;
		switch (track) {
		case 0x34:
		case 0x35:
		case 0x36:
			header[2] = (byte) track;
			operationType = 1;
			write(this.getBytes(prefix, header));
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void trackSuffix(int track, String suffix) {
		if (suffix != null && suffix.length() > 6) {
			suffix = suffix.substring(0, 6);
		}
		byte[] header = new byte[3];
		header[0] = 0x02;
		header[1] = 0x53;
		// Suffix track codes are 0x37 to 0x39 and are tagged 0, the same tag setTrackSuffixReview
		// uses.
		switch (track) {
		case 0x37:
		case 0x38:
		case 0x39:
			header[2] = (byte) track;
			operationType = 0;
			write(this.getBytes(suffix, header));
			break;
		}
	}

	protected void setDefault(byte[] bs) {
		// Tag 11 keeps onReceive from resetting operationType, so each chain step's ACK or NAK is
		// routed back into the chain.
		operationType = 11;
		write(bs);
	}

	@Override
	public void setDecodingMethodReview(byte[] cmd,boolean isControl) {
		// These variants send a caller-built cmd unchanged; isControl decides whether the reply
		// opens the matching settings dialog, and it stays set for later replies.
		this.isControl = isControl;
		operationType = 6;
		write(cmd);
	}

	@Override
	public void setEncryptionReview(byte[] cmd,boolean isControl) {
		this.isControl = isControl;
		operationType = 10;
		write(cmd);
	}

	@Override
	public void setKeyManagementTypeReview(byte[] cmd,boolean isControl) {
		this.isControl = isControl;
		operationType = 8;
		write(cmd);
	}

	@Override
	public void setMagneticTrackReview(byte[] cmd,boolean isControl) {
		this.isControl = isControl;
		operationType = 2;
		write(cmd);
	}

	@Override
	public void setMagneticTrackSeparatorReview(byte[] cmd,boolean isControl) {
		this.isControl = isControl;
		operationType = 3;
		write(cmd);
	}

	@Override
	public void setTerminatorReview(byte[] cmd,boolean isControl) {
		this.isControl = isControl;
		operationType = 7;
		write(cmd);
	}

	/**
	 * Prefix and suffix review replies never open a dialog, as onReceive has no case for tags 1
	 * and 0.
	 */
	@Override
	public void setTrackPrefixReview(byte[] cmd) {
		operationType = 1;
		write(cmd);
	}

	@Override
	public void setTrackSuffixReview(byte[] cmd) {
		operationType = 0;
		write(cmd);
	}

	/**
	 * 19 is the idle tag; data received while idle reaches the listener tagged 19.
	 */
	public void setDefaultType() {
		operationType = 19;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void directIO(boolean fPack, byte[] cmd) {
		operationType = 20;
		// With fPack the command is wrapped as 0x02, cmd, 0x03, then the xor of every byte; e.g.
		// cmd {0x52, 0x22} gives 0x52^0x22^0x02^0x03 = 0x71 and the frame {0x02, 0x52, 0x22, 0x03,
		// 0x71}. Without it cmd is written as given. Replies are tagged 20.
		if (fPack) {
			int length = cmd.length;
			byte[] frame = new byte[length + 3];
			byte checkSum = 0;
			for (int k = 0; k < length; k++){
				checkSum ^= cmd[k];
			}
			checkSum ^= 2; // start bytes
			checkSum ^= 3; // end bytes
			frame[0] = 0x02;
			for (int j = 0; j < length; j++){
				frame[j + 1] = cmd[j];
			}
			frame[length + 1] = 0x03;
			frame[length + 2] = checkSum;
			this.write(frame);
		} else {
			this.write(cmd);
		}
	}
}
