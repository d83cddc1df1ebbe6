package smit.sdk.libs;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the serial service (package smit.sdk.service): it sends a task's data over the
 * UART and answers through the task's callback.
 */
public interface ITaskBinder extends IInterface {
    String DESCRIPTOR = "smit.sdk.libs.ITaskBinder";
    int TRANSACTION_submitTask = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

    void submitTask(String id, String data, String cancelData, ITaskCallback callback) throws RemoteException;

    void registerCallback(ITaskCallback callback) throws RemoteException;

    class ITaskBinderStub {

        public static ITaskBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITaskBinder) {
                return (ITaskBinder) local;
            }
            return new Proxy(binder);
        }
    }

    class Proxy implements ITaskBinder {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void submitTask(String id, String data, String cancelData, ITaskCallback callback) throws RemoteException {
            Parcel in = Parcel.obtain();
            in.writeInterfaceToken(DESCRIPTOR);
            in.writeString(id);
            in.writeString(data);
            in.writeString(cancelData);
            in.writeStrongBinder(callback == null ? null : callback.asBinder());
            call(TRANSACTION_submitTask, in);
        }

        @Override
        public void registerCallback(ITaskCallback callback) throws RemoteException {
            Parcel in = Parcel.obtain();
            in.writeInterfaceToken(DESCRIPTOR);
            in.writeStrongBinder(callback == null ? null : callback.asBinder());
            call(TRANSACTION_registerCallback, in);
        }

        private void call(int code, Parcel in) throws RemoteException {
            Parcel out = Parcel.obtain();
            try {
                remote.transact(code, in, out, 0);
                out.readException();
            } finally {
                out.recycle();
                in.recycle();
            }
        }
    }
}
