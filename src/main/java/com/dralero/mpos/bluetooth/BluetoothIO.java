/*
 * Carries framed bytes between the app and one Bluetooth socket, with the single shared instance
 * handed out by getInstance. setSocket must come first: it starts a ConnectedThread whose run
 * blocks in openRead. openRead assembles each valid frame and appends it to
 * CorresponseUtil.receivedFrames, which write empties before each send. State changes go through
 * the synchronized setState, which also sets the static isBlueLost flag and tells the listener.
 * stop or a later setSocket closes the running thread's socket, and the failing read then ends
 * that thread.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothIO {

	/**
	 * Created eagerly and never set to null in this class, so the null check in getInstance only
	 * matters if this field is cleared elsewhere.
	 */
	private static BluetoothIO mBluetoothIO = new BluetoothIO();

	private String TAG = "BluetoothIO";

	private int state = BLECommandController.STATE_NONE;

	private BluetoothSocket socket;

	private CommunicationListener mListener;

	private ConnectedThread mConnectedThread;
	
	/**
	 * Public and static, so any caller can read it without the instance; setState sets it to true
	 * on disconnect or connect-lost and back to false on connected.
	 */
	public static boolean isBlueLost = false;

	private BluetoothIO() {
	}

	public int getState() {
		return state;
	}

	/**
	 * Return the shared instance.
	 * 
	 * @return instance
	 */
	public static BluetoothIO getInstance() {
		if (mBluetoothIO == null) {
			mBluetoothIO = new BluetoothIO();
		}
		return mBluetoothIO;
	}

	public BluetoothSocket getSocket() {
		return socket;
	}

	public void setListener(CommunicationListener listener) {
		this.mListener = listener;
	}

	// 开始链接
	public void setSocket(BluetoothSocket socket) {
		if (socket == null)
			throw new NullPointerException();
		// The field is replaced before the old thread is cancelled, so when the old reader's read
		// fails its socket no longer matches and it returns without reporting a lost connection.
		this.socket = socket;
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// Start the thread to begin managing a connection and transmission
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The first argument of setState is only a label put in front of the log line.
		setState("62", BLECommandController.STATE_CONNECTED);
	}

	/**
	 * write data to BT
	 * 
	 * @param out
	 *            : data to output
	 */
	public void write(byte[] out) {
		synchronized (this) {
			// Create temporary object
			ConnectedThread tmpmConnectedThread;
			// Synchronize a copy of the mConnectedThread
			synchronized (this) {
				tmpmConnectedThread = mConnectedThread;
			}
			Logger.d("write:" + StringUtil.byte2HexStr(out));
			// Frames still queued from an earlier exchange are dropped before the new bytes go
			// out, so frames read after this point can be matched to this request.
			CorresponseUtil.receivedFrames.clear();
			// With no running thread or a null buffer, nothing is sent and the caller gets no
			// error.
			if (tmpmConnectedThread != null && out != null) {
				tmpmConnectedThread.write(out);
			}
		}
	}

	/**
	 * process incoming data
	 * 
	 * @param in
	 *            : incoming channel
	 */
	public void openRead(InputStream in) {
		// 从server接收数据

		byte[] remain_header1, remain_header2, remain_length, remain_data, remain_from;
		try {
			Logger.i("BEGIN READ");

			while (true) {
				// 读报文头标识
				remain_header1 = read_fixed_bytes(in, 2);

				if (0x55 == remain_header1[0]
						&& 0xaa == (0xff & remain_header1[1])) {
					// 读报文长度域
					remain_length = read_fixed_bytes(in, 4);

					// The body length is bytes 3 (high) and 2 (low) of the length field, plus 3;
					// for example, length bytes xx xx 05 00 give 5 + 3 = 8 more bytes to read.
					int i = (remain_length[3] << 8 & 0x00ff00)
							+ (remain_length[2] & 0x0000ff) + 3;

					remain_from = new byte[i];

					// 读取具体报文数据
					remain_data = read_fixed_bytes(in, i);

					// A body that does not end in CC 33 is thrown away, and the loop goes back to
					// looking for a new 55 AA header.
					if (0xcc == (0xff & (remain_data[remain_data.length - 2]))
							&& 0x33 == (remain_data[remain_data.length - 1])) {

						byte[] tmp = new byte[remain_header1.length
								+ remain_length.length + remain_data.length];
						System.arraycopy(remain_header1, 0, tmp, 0,
								remain_header1.length);
						System.arraycopy(remain_length, 0, tmp,
								remain_header1.length, remain_length.length);
						System.arraycopy(remain_data, 0, tmp,
								remain_header1.length + remain_length.length,
								remain_data.length);

						Logger.d("read:" + StringUtil.byte2HexStr(tmp));
						CorresponseUtil.receivedFrames.add(tmp);
					}
				}

			}
		} catch (IOException e) {
			// Any read failure, including a socket closed by stop or setSocket, ends the loop. It
			// reports state 5 unless setSocket has already replaced this reader's socket.
			Logger.e("Exception during read\n" + e);
			Thread current = Thread.currentThread();
			if (current instanceof ConnectedThread
					&& ((ConnectedThread) current).mmSocket != socket) {
				return;
			}
			this.setState("173", BLECommandController.STATE_CONNECT_LOST);
			return;
		}
	}

	/**
	 * Stop all threads
	 */
	public void stop() {
		Logger.d("stop");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		this.setState("187", BLECommandController.STATE_NONE);
	}

	/**
	 * set the BT state
	 * 
	 * @param state
	 *            : new BT state
	 */
	private synchronized void setState(String TAG, int state) {
		// Connected, disconnect and connect-lost are reported to the listener. STATE_NONE, which
		// stop sets, is stored but not reported.
		if(state == BLECommandController.STATE_DISCONNECT || state == BLECommandController.STATE_CONNECT_LOST)
			isBlueLost = true;
		if(state == BLECommandController.STATE_CONNECTED)
			isBlueLost = false;
		Logger.d(TAG + "setState() " + this.state + " -> " + state);
		this.state = state;
		if (state == BLECommandController.STATE_CONNECTED
				|| state == BLECommandController.STATE_DISCONNECT
				|| state == BLECommandController.STATE_CONNECTING
				|| state == BLECommandController.STATE_CONNECT_LOST) {
			if (mListener != null)
				mListener.onStateChange(state);
		}
	}

	/**
	 * Read fixed number of bytes from InputStream
	 * 
	 * @param in
	 *            : InputStream
	 * @param NumberOfBytes
	 *            : output data
	 * @throws IOException
	 */
	private byte[] read_fixed_bytes(InputStream in, int NumberOfBytes)
			throws IOException {
		byte[] bytes = new byte[NumberOfBytes];
		byte[] tmp = new byte[NumberOfBytes];
		int NumberOfBytesRead = 0;
		int offset = 0;
		// Blocks until exactly the requested count has arrived. A request for 0 returns an empty
		// array at once, and end of stream throws, which ends openRead.
		while (NumberOfBytes != 0) {
			NumberOfBytesRead = in.read(tmp);
			if (NumberOfBytesRead < 0) {
				throw new IOException("end of stream");
			}
			NumberOfBytes = NumberOfBytes - NumberOfBytesRead;
			System.arraycopy(tmp, 0, bytes, offset, NumberOfBytesRead);
			offset = offset + NumberOfBytesRead;
			// The next buffer is sized to what is still missing, so no read can take bytes that
			// belong to the following field; for example, asking for 4 and getting 3 leaves a
			// 1-byte buffer.
			tmp = new byte[NumberOfBytes];
		}
		return bytes;
	}

	private class ConnectedThread extends Thread {
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private final BluetoothSocket mmSocket;

		public ConnectedThread(BluetoothSocket socket) {
			Logger.d("create ConnectedThread: ");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			// Get the BT socket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Logger.d("temp sockets not created");
				BluetoothIO.this.setState("102", BLECommandController.STATE_CONNECT_LOST);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			// start receive
			BluetoothIO.this.openRead(mmInStream);
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer
		 *            : The bytes to write
		 */
		public void write(byte[] buffer) {
			try {
				// A failed write does not throw to the caller; it only sets connect-lost.
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				Logger.e("Exception during write\n" + e);
				BluetoothIO.this.setState("124", BLECommandController.STATE_CONNECT_LOST);
			}
		}

		public void cancel() {
			try {
				// Closing the socket is what stops this thread, because its blocked read in
				// openRead then throws.
				mmSocket.close();
			} catch (IOException e) {
				Logger.e("close() of connect socket failed");
			}
		}
	}

	// byte[] 型 bcd 转 String
	public static String bcd2Str(byte[] bytes) {
		// Each byte gives two digits, high nibble first, and one leading "0" is removed; for
		// example, {0x01, 0x23} gives "0123", then "123".
		StringBuffer temp = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			temp.append((byte) ((bytes[i] & 0xf0) >>> 4));
			temp.append((byte) (bytes[i] & 0x0f));
		}
		return temp
						.toString()
						.substring(0, 1)
						.equalsIgnoreCase(
								"0") ? temp.toString()
				.substring(1)
				: temp.toString();
	}
}
