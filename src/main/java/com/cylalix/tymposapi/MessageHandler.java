/*
 * Android Handler that passes status updates from PosService's error receiver to its listener: a
 * message whose what is 1001 carries a HashMap in obj, which goes to onStatusUpdate when a
 * listener is set, and other codes are dropped.
 */
package com.cylalix.tymposapi;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

class MessageHandler extends Handler
{

    final PosService service;

    MessageHandler(PosService posService)
    {
        // The no-argument constructor binds to the Looper of the thread that creates the handler.
        super();
        service = posService;
    }

    @Override
    public void handleMessage(Message message)
    {
        super.handleMessage(message);
        HashMap s;
        switch (message.what)
        {
            case 1001:
                s = (HashMap)message.obj;
                if (service.listener != null)
                    service.listener.onStatusUpdate(s);
                break;
        }
    }
}
