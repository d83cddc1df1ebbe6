/*
 * Sends command strings to a bound service and relays its answers. bind starts an asynchronous
 * bind, and the ServiceConnection fills service once it connects. send sets the LEDs, marks a
 * cancel request when one applies, and submits the data with aidlCallback. onTaskResult clears the
 * LEDs, registers the callback again and passes results addressed to this package to UartCallback.
 */
package smit.sdk.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import smit.app.lib.Smit;
import smit.app.lib.SmitConstant;

public class UartClient
{
    private ITaskBinder service;
    private UartCallback callback;
    private String tag = "UartAidl";

    private BeepLedManager feedback = null;
    private Context context;

    public interface UartCallback
    {
        public void onData(String data);
    }

    public void setCallback(UartCallback callback)
    {
        this.callback = callback;
    }

    public void bind(Context context)
    {
        Intent intent = new Intent();
        intent.setPackage("smit.sdk.service");
        intent.setAction("smit.sdk.service");

        feedback = BeepLedManager.getInstance(context);

        this.context = context;
        // bindService returns before the connection exists, so a send right after bind finds
        // service null and only turns the LEDs off.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind()
    {
        if (null != this.context)
        {
            this.context.unbindService(connection);
            // Clearing context makes a second unbind do nothing.
            this.context = null;
        }
    }

    public void send(String data)
    {
        Log.w(tag, "send data to uart： " + data);
        String cancelData = "";
        // Characters 8 to 11 are compared case-sensitively with "db08", so data must be at least
        // 12 characters long or substring throws. bind must have run first so that feedback is
        // set.
        if (data.substring(8, 12).equals("db08") && Smit.task == Smit.MSG_TYPE_EX_TM_CANCEL_RESET)
        {
            Log.w(tag, "Cancle Cancle Cancle Cancle");
            cancelData = "isCancle";
            feedback.setLeds(true, false, false);
        }
        else
        {
            feedback.setLeds(true, true, false);
        }
        try
        {
            if (null != this.service)
            {
                this.service.submitTask(SmitConstant.packageName, data, cancelData, aidlCallback);
            }
            else
            {
                Log.w(tag, "service not connected, data not sent");
                feedback.setLeds(false, false, false);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            feedback.setLeds(false, false, false);
        }
    }

    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            UartClient.this.service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            UartClient.this.service = ITaskBinder.ITaskBinderStub.asInterface(service);
        }
    };

    public ITaskCallback aidlCallback = new ITaskCallback.ITaskCallbackStub()
    {
        @Override
        public void onTaskResult(String id, String result)
        {
            try
            {
                UartClient.this.feedback.setLeds(false, false, false);
                // Registers aidlCallback with the current service again after every result.
                UartClient.this.service.registerCallback(UartClient.this.aidlCallback);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
                // Results tagged with another package id are dropped. Matching ones need callback
                // to be set, because it is called without a null check.
                if (id.equals(SmitConstant.packageName))
                {
                    UartClient.this.callback.onData(result);
                }
        }
    };
}
