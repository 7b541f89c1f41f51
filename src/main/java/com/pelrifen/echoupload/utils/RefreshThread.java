/*
 * A Runnable that posts a message whose obj is true to the given Handler, sleeps for the delay,
 * and repeats until shutdown clears the flag.
 */
package com.pelrifen.echoupload.utils;

import android.os.Handler;
import android.os.Message;

public class RefreshThread implements  Runnable
{
    private long _delayMilliseconds;
    private Handler _statusHandler;
    /**
     * The flag is volatile so the loop sees a shutdown call made from another thread.
     */
    private volatile boolean _runThread;

    public RefreshThread( Handler statusHandler, long delayMilliseconds ) {
        _statusHandler = statusHandler;
        _delayMilliseconds = delayMilliseconds;
        _runThread = true;
    }

    public void run() {
        Thread.currentThread().setName("RefreshThread");

        while (_runThread) {

            Message message = _statusHandler.obtainMessage();
            message.obj = true;
            _statusHandler.sendMessage(message);

            try {
                // An interrupt only ends the current sleep early. The loop goes on while the flag
                // stays set, so shutdown can take up to one delay to take effect.
                Thread.sleep(_delayMilliseconds);
            } catch (InterruptedException e) {
            }
        }
    }

    public void shutdown(){
        _runThread = false;
    }
}
