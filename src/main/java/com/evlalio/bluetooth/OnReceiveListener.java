package com.evlalio.bluetooth;

/**
 * The OnReceiveListener interface receives the connection state of com.evlalio reader
 * and the data, acknowledgements and failures it replies with.
 * The type of a reply is the type of the operation that sent its command.
 */
public interface OnReceiveListener {

	/**
	 * Called when the connection to the chosen device starts.
	 */
	void onConnecting();

	/**
	 * Called when the phone is connected to com.evlalio reader.
	 */
	void onConnected();

	/**
	 * Called when the connection fails.
	 * @param reason 0 bluetooth unsupported, 1 failed to connect, 2 no device, 3 illegal address
	 * @param msg the description of the failure
	 */
	void onConnectedError(int reason, String msg);

	/**
	 * Called when the connection to com.evlalio reader is lost.
	 */
	void onDisconnected();

	/**
	 * Called when com.evlalio reader sends data, a review reply or swiped card data.
	 * @param type the type of the current operation
	 * @param data the bytes received
	 */
	void onReceivedData(int type, byte[] data);

	/**
	 * Called when com.evlalio reader acknowledges (ACK) a command.
	 * @param type the type of the acknowledged operation
	 */
	void onReceivedSuccess(int type);

	/**
	 * Called when com.evlalio reader refuses (NAK) a command.
	 * @param type the type of the refused operation
	 */
	void onReceivedFailed(int type);
}
