/*
 * Lifecycle of a sample consumer: start runs it, setSamplePara retunes it, stop ends it.
 */
package com.soldania.android.data;

public abstract interface SampleProcessor
{
  public abstract void start();

  public abstract void setSamplePara(SampleParameters samplePara);

  public abstract void stop();
}
