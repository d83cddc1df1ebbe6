/*
 * Reassembles device frames from chunks that may split or merge them. enqueue queues each chunk
 * with its device, and the chunks are fed one at a time to readFrame. readFrame finds a 0x02 or
 * 0x03 header byte, collects bytes in a 2 KB buffer, and takes the full frame size from the
 * big-endian length field. checkBufferFrame cuts a frame out once enough bytes are present and it
 * ends in 0x40, verifies its XOR or CRC-16 check bytes, passes it to the listener and re-buffers
 * what follows. If no chunk arrives for 500 ms, a task on the main looper drops the first buffered
 * byte and re-parses the rest.
 */
package smit.sdk.libs;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 单例帧缓冲区：把分段收到的数据拼成完整帧，校验LRC/CRC后通知监听者。
 */
public class FrameBuffer
{

	private static FrameBuffer instance;

	private FrameListener listener;

	private byte[] buffer;
	private int frameLength;

	private int bufferLength;

	// 是否已解析到帧头
	private boolean inFrame;

	private Handler handler;
	private Runnable rereadTask;
	/**
	 * Device of the chunk read most recently; it is handed to the listener with every frame cut
	 * from the buffer.
	 */
	private Object sender;

	/**
	 * Parallel queues kept in step: entries are added and removed together, and index 0 is the
	 * chunk currently being read.
	 */
	private List<byte[]> pendingFrames = new LinkedList<>();
	private List<BluetoothDevice> pendingDevices = new LinkedList<>();

	private FrameBuffer()
	{
		this.buffer = new byte[2 * 1024];
		this.frameLength = 0;
		this.inFrame = false;

		this.handler = new Handler(Looper.getMainLooper());
		this.rereadTask = new Runnable()
		{

			@Override
			public void run()
			{
				// Dropping byte 0, the stale header, and feeding the rest back through readFrame
				// lets the parser resync on the next 0x02 or 0x03 byte. With one byte or none
				// there is nothing left to rescan.
				if (bufferLength > 1)
				{
					byte[] newData = new byte[bufferLength - 1];
					System.arraycopy(buffer, 1, newData, 0, bufferLength - 1);

					reset();

					Log.i("FrameBuffer", "re-read buff");
					readFrame(newData, sender);
				}
			}
		};
	}

	public static synchronized FrameBuffer getInstance()
	{
		if (instance == null)
		{
			instance = new FrameBuffer();
		}
		return instance;
	}

	public void setListener(FrameListener listener)
	{
		this.listener = listener;
	}

	public void enqueue(byte[] data, BluetoothDevice sender)
	{
		Log.d("FrameBuffer", "addToList. current size: " + pendingFrames.size());

		pendingFrames.add(data);
		pendingDevices.add(sender);

		// Reading starts only when this chunk is the only entry; otherwise a read is already under
		// way, and onReadFinished will reach this chunk.
		if (pendingFrames.size() == 1)
		{
			readFrame(data, sender);
		}
	}

	private void readFrame(byte[] data, Object sender)
	{
		Log.d("FrameBuffer", "read: " + HexUtil2.toHexString(data));

		if (data != null)
		{
			// PART-1: check
			handler.removeCallbacks(rereadTask);

			this.sender = sender;

			// PART-2: 未在帧中时复位局部缓冲区，并查找帧头(0x02 || 0x03)
			int index = 0;
			if (!this.inFrame)
			{
				reset();

				byte type = 0;
				for (int i = 0; i < data.length; i++ )
				{
					type = data[i];

					if (type == (byte) 0x02 || type == (byte) 0x03)
					{
						index = i;
						parseHeader(data, index);

						break;
					}
				}

				// 没有帧头，则表示数据脏了，处理下一条数据
				if (type != (byte) 0x02 && type != (byte) 0x03)
				{
					// type holds the last byte examined, which is a header byte only if the loop
					// broke on one. An empty chunk leaves it at 0, so the chunk is dropped and the
					// queue moves on.
					onReadFinished();
					return;
				}
			}

			// PART-3: right of the parse operation
			if ((this.bufferLength + data.length) <= this.buffer.length)
			{
				copyToBuffer(data, index);
			}

			// After the copy the buffer starts at the header byte, so this call sets frameLength
			// and inFrame even when the header was not at offset 0 of the chunk.
			parseHeader(this.buffer, 0);

			// PART-4: 如果有完整的帧，需要予以处理
			checkBufferFrame();

			// PART-5: Throw a delay task
			handler.postDelayed(rereadTask, 500);

			// PART-6: 处理下一帧
			onReadFinished();
		}
	}

	private void parseHeader(byte[] data, int indexHead)
	{
		if (data == null)
		{
			Log.d("FrameBuffer", "data null");
			return;
		}

		byte type = data[0];

		if ((type != (byte) 0x02) && (type != (byte) 0x03))
		{
			Log.d("FrameBuffer", "invalid frame type: " + type);
			return;
		}
		if (indexHead < 0 || (indexHead + 4) > data.length)
		{
			return;
		}
		if (data.length <= 4)
		{
			return;
		}

		// Bytes 2 and 3 hold a big-endian length. Example: type 0x02 with length bytes 00 05 gives
		// 5 + 6 = 11, which is four header bytes, five data bytes, the LRC byte and the end byte.
		this.frameLength = ((data[indexHead + 2] & 0xff) << 8) | (data[indexHead + 3] & 0xff);

		if (type == (byte) 0x02)
		{
			// | ( HEADER | MODULE | HIEGHT | LENGTH | DATA | LRC | END ) | HEX
			this.frameLength += 4 + 2;
		}
		else if (type == (byte) 0x03)
		{
			// | ( HEADER | MODULE | HIEGHT | LENGTH | DATA | CRC | END ) | HEX
			this.frameLength += 4 + 3;
		}

		this.inFrame = true;
		Log.e("FrameBuffer", "frameLength: " + this.frameLength);
	}

	private void copyToBuffer(byte[] data, int indexHead)
	{
		Log.d("FrameBuffer", "copyToBuff. index=" + indexHead);

		if (this.inFrame)
		{
			// NOTE: data中的有效长度，需要减去帧头之前的数据
			System.arraycopy(data, indexHead, this.buffer, this.bufferLength, (data.length - indexHead));
			this.bufferLength += (data.length - indexHead);
		}
		else
		{
			// NOTE: in case: do not have a frame header, we want to keep the effective data
			System.arraycopy(data, indexHead, this.buffer, 0, (data.length - indexHead));
			this.bufferLength += (data.length - indexHead);
		}
	}

	private void checkBufferFrame()
	{
		Log.d("FrameBuffer", "checkBuffFrame frameLength=" + this.frameLength + ", buffLength=" + this.bufferLength);

		if (this.frameLength <= 0 || this.bufferLength < this.frameLength)
		{
			return;
		}
		if (this.frameLength > this.buffer.length)
		{
			return;
		}

		// 说明buff是完整的
		if (this.buffer[this.frameLength - 1] == (byte) 0x40)
		{
			// A frame counts as complete only when its last byte is 0x40; otherwise the bytes stay
			// buffered until more data arrives or the 500 ms resync runs.
			byte[] result = new byte[this.frameLength];
			System.arraycopy(this.buffer, 0, result, 0, this.frameLength);
			byte[] left = Arrays.copyOfRange(this.buffer, this.frameLength, this.bufferLength);
			Log.i("FrameBuffer", "get enough data: " + HexUtil2.toHexString(result));

			// PART-0
			reset();

			// PART-1: notify
			if (result[0] == (byte) 0x02)
			{
				// The XOR spans index 2 up to just before the LRC byte. For an 11-byte frame that
				// is indexes 2 to 8, compared with index 9.
				byte realLrcByte = calcLrc(result, 2, result.length - 4);
				byte claimLrcByte = result[result.length - 2];

				if (claimLrcByte == realLrcByte)
				{
					Log.d("FrameBuffer", "valid lrc, try to notify");

					if (this.listener != null)
					{
						this.listener.onFrame(result, this.sender);
					}

					// PART-2: save left data
					if (left.length > 0)
					{
						// reset has cleared inFrame, so the remainder is copied to offset 0 and
						// checked recursively, which handles several frames arriving in one chunk.
						copyToBuffer(left, 0);
						parseHeader(this.buffer, 0);
						checkBufferFrame();
					}
				}
			}
			else if (result[0] == (byte) 0x03)
			{
				// The CRC covers index 2 through length minus 4, and the frame carries it low byte
				// first to match crc16Hex. The comparison ignores case because HexUtil2 writes
				// uppercase digits and crc16Hex writes lowercase.
				String crc16ClaimStr = HexUtil2.toHexString(new byte[] { result[result.length - 3],
						result[result.length - 2] });
				byte[] forCrc16 = new byte[result.length - 2 - 3];
				System.arraycopy(result, 2, forCrc16, 0, forCrc16.length);
				String crc16RealStr = Crc16Util.crc16Hex(HexUtil2.toHexString(forCrc16));

				if (crc16RealStr != null && crc16RealStr.equalsIgnoreCase(crc16ClaimStr))
				{
					// PART-1: notify
					Log.d("FrameBuffer", "valid crc, try to notify");

					if (this.listener != null)
					{
						this.listener.onFrame(result, this.sender);
					}

					// PART-2: save left data
					if (left.length > 0)
					{
						copyToBuffer(left, 0);
						parseHeader(this.buffer, 0);
						checkBufferFrame();
					}
				}
			}
		}
	}

	// 异或校验
	private byte calcLrc(byte[] data, int offset, int length)
	{
		byte bRet = 0;
		for (int i = offset; i < offset + length; i++ )
		{
			bRet ^= data[i];
		}
		return bRet;
	}

	private void reset()
	{
		Log.d("FrameBuffer", "reset");
		this.frameLength = 0;
		this.inFrame = false;
		this.bufferLength = 0;

		Arrays.fill(this.buffer, (byte) 0);
	}

	private void onReadFinished()
	{
		Log.i("FrameBuffer", "onReadFinished. current size: " + pendingFrames.size());

		if (!pendingFrames.isEmpty())
		{
			pendingFrames.remove(0);
			pendingDevices.remove(0);
			if (!pendingFrames.isEmpty())
			{
				readFrame(pendingFrames.get(0), pendingDevices.get(0));
			}
		}
	}

	public interface FrameListener
	{
		public void onFrame(byte[] data, Object sender);
	}
}
