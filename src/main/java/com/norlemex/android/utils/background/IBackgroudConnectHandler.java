/*
 * Lifecycle contract for background connect handlers: start, immediate start, stop, teardown.
 */
package com.norlemex.android.utils.background;

public interface IBackgroudConnectHandler {
    public void start();
    public void startNow();
    public void stop();
    public void destory();
}
