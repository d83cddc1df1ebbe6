/*
 * SampleDecoder writes decoded byte chunks here and sets state, and readers take them back one
 * chunk at a time from an internal SourceQueue. With a timeout, the constructor starts a
 * ReadTimeoutThread that counts timeoutMillis down and clears counter.count; stopReading ends that
 * thread.
 */
package com.soldania.android.data;

import com.soldania.android.lib.Logger;

public class InputBuffer
{
  boolean reading = true;

  /**
   * Set by SampleDecoder: 0 when decoding starts, 1 after a good decode, 2 after a decode error.
   */
  protected int state;

  protected SourceQueue queue = null;
  protected byte[] buffer = null;
  protected ReadCounter counter = new ReadCounter();
  private ReadTimeoutThread timeoutThread = null;
  Integer timeoutMillis = Integer.valueOf(1000);

  private static Logger logger = Logger.getInstance(InputBuffer.class);

  public InputBuffer(boolean withTimeout)
  {
    this(withTimeout, true);
  }

  private InputBuffer(boolean withTimeout, boolean reserved)
  {
    this.queue = new SourceQueue();
    if (withTimeout)
    {
      this.timeoutThread = new ReadTimeoutThread(this);
      this.timeoutThread.setName("input read timeout");
      this.timeoutThread.start();
    }
  }

  public final int getState()
  {
    return this.state;
  }

  public final void stopReading(boolean flag)
  {
    this.reading = false;
  }

  public final void write(byte[] data, int offset, int length)
  {
    if (data.length >= 0 + length)
      synchronized (this.counter)
      {
        this.queue.write(data, 0, length);
      }
  }

  public final byte[] read()
  {
    synchronized (this.queue)
    {
      return this.queue.read();
    }
  }
}
