/*
 * Runs the decode loop: it pulls raw sample bytes from a SourceQueue, feeds them to fskDecoder and
 * writes each decoded result into an InputBuffer sink. start() blocks its thread until stop() is
 * called from another one, polling every 10 ms while the queue is empty. fskDecoder is static, so
 * constructing another SampleDecoder replaces the decoder that every instance uses.
 */
package com.soldania.android.data;

import com.soldania.android.db.PhoneParameter;
import com.soldania.android.ftf.decode;
import com.soldania.android.lib.Logger;

public class SampleDecoder
  implements SampleProcessor
{
  private static decode fskDecoder;
  private SampleParameters samplePara = null;
  private SourceQueue queue = null;
  private InputBuffer sink = null;
  /**
   * Volatile so that a stop() from another thread is seen by the loop in start().
   */
  private volatile boolean running = true;
  private Boolean outputFlag;
  private static Logger logger = Logger.getInstance(SampleDecoder.class);

  public SampleDecoder(SampleParameters samplePara, SourceQueue queue, InputBuffer sink, Boolean outputFlag, PhoneParameter parameter)
  {
    this.samplePara = samplePara;
    this.queue = queue;
    this.sink = sink;
    this.outputFlag = outputFlag;
    fskDecoder = new decode(parameter);
    fskDecoder.setSamplePara(this.samplePara);
  }

  @Override
  public final void start()
  {
    sink.state = 0;
    byte[] samples = null;
  
    while (true)
    {
    	if(!running){
        	break;
        }
        try
        {
          int length;
          if (queue.size() <= 0)
          {
            Thread.sleep(10L);
            continue;
          }
          
          // The first pass takes a whole chunk, which sets the size of samples; later passes
          // refill that same array with readBytes, so each pass reads at most the first chunk's
          // length.
          if (samples == null){
            samples = queue.read();
            if (samples == null)
              length = -1;
            else
              length = samples.length;
          }

          else{
              length = queue.readBytes(samples);
          }
            
          fskDecoder.inputsample(samples, length);
          fskDecoder.getsamples(outputFlag);
          decode.DecodeList decodeList = fskDecoder.GetFskData();
          if (decodeList != null){
            if (decodeList.DecodeList_flag == decode.DECODEOK)
            {
              // The first and last bytes of the result are dropped: a 6-byte result gives bytes 1
              // to 4.
              byte[] payload = new byte[-2 + decodeList.DecodeList_result.length];
              System.arraycopy(decodeList.DecodeList_result, 1, payload, 0, payload.length);
              sink.write(payload, 0, payload.length);
              sink.state = 1;
            }else if (decodeList.DecodeList_flag == decode.DECODEERR)
            {
              sink.state = 2;
              byte[] empty = new byte[2];
              sink.write(empty, 0, 2);
            }
          }
        }catch (Exception e)
        {
          // Exceptions, including an interrupted sleep, are printed and the loop goes on.
          e.printStackTrace();
        }
      }
      return;
    }

  @Override
  public final void setSamplePara(SampleParameters samplePara)
  {
    this.samplePara = samplePara;
    fskDecoder.setSamplePara(this.samplePara);
  }

  @Override
  public final void stop()
  {
    this.running = false;
  }
}
