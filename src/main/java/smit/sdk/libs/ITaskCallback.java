package smit.sdk.libs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the serial service (package smit.sdk.service) calls with each task's result.
 */
public interface ITaskCallback extends IInterface {
    String DESCRIPTOR = "smit.sdk.libs.ITaskCallback";
    int TRANSACTION_onTaskResult = IBinder.FIRST_CALL_TRANSACTION;

    void onTaskResult(String id, String result) throws RemoteException;

    abstract class ITaskCallbackStub extends Binder implements ITaskCallback {

        public ITaskCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onTaskResult) {
                data.enforceInterface(DESCRIPTOR);
                onTaskResult(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
