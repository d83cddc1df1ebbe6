/*
 * Ticks every 100 ms for an InputBuffer, lowering timeoutMillis by 100, until the buffer's reading
 * flag is cleared.
 */
package com.soldania.android.data;

public final class ReadTimeoutThread extends Thread
{
  private InputBuffer buffer;

  public ReadTimeoutThread(InputBuffer buffer)
  {
    this.buffer = buffer;
  }

  @Override
  public final void run()
  {
    while (true)
    {
      if (!this.buffer.reading)
        return;
      synchronized (this.buffer.timeoutMillis)
      {
        this.buffer.timeoutMillis = Integer.valueOf(this.buffer.timeoutMillis.intValue() - 100);
        // From the default 1000 this fires on the tenth tick and on every tick after.
        if (this.buffer.timeoutMillis.intValue() <= 0)
        {
          this.buffer.counter.count = 0;
        }
      }
      try
      {
        Thread.sleep(100L);
      }catch (Exception e)
      {
      }
    }
  }
}
