/*
 * Defines the binder contract between display clients and the sub LCD service. It has six
 * requests, and each one carries an ISubLcdCallback binder as its last argument. On the client
 * side Proxy writes the interface token, the arguments and the callback into a Parcel, then makes
 * a blocking transact. On the service side Stub.onTransact checks that token, reads the arguments
 * back in the same order by transaction code and calls the implementation. Each side must keep
 * this argument order exactly.
 */
package com.obnovia.sublcdservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Sub LCD service interface; each request answers through its ISubLcdCallback.
 */
public interface ISubLcdService extends IInterface {

    /**
     * Sends raw bytes under a caller-chosen command byte; the service frames them as they are.
     */
    void doSendDataToSubLcd(byte cmd, byte[] data, ISubLcdCallback callback) throws RemoteException;

    void doSendDataToUpgradeSubLcd(byte cmd, String update_params, ISubLcdCallback callback) throws RemoteException;

    void doSendTextToSubLcd(String text, ISubLcdCallback callback) throws RemoteException;

    /**
     * A null bitmap is parcelled as a single 0 flag, so it can cross the binder.
     */
    void doSendBitmapToSubLcd(Bitmap bitmap, ISubLcdCallback callback) throws RemoteException;

    void doSendQRCodeToSubLcd(String qrcode_str, ISubLcdCallback callback) throws RemoteException;

    void doReadDataPackage(ISubLcdCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements com.obnovia.sublcdservice.ISubLcdService {
        /**
         * The action that SubLcdUtils2 binds; Stub and Proxy write and check the same token.
         */
        private static final String DESCRIPTOR = "com.obnovia.sublcdservice.ISubLcdService";

        /**
         * The codes run 1 to 6 with no gaps; the range check in onTransact and its default branch
         * rely on that.
         */
        static final int TRANSACTION_doSendDataToSubLcd = 1;
        static final int TRANSACTION_doSendDataToUpgradeSubLcd = 2;
        static final int TRANSACTION_doSendTextToSubLcd = 3;
        static final int TRANSACTION_doSendBitmapToSubLcd = 4;
        static final int TRANSACTION_doSendQRCodeToSubLcd = 5;
        static final int TRANSACTION_doReadDataPackage = 6;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
            // in-process callers skip parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when it lives in this process;
         * otherwise it returns a Proxy that parcels every call.
         */
        public static com.obnovia.sublcdservice.ISubLcdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.obnovia.sublcdservice.ISubLcdService) {
                return (com.obnovia.sublcdservice.ISubLcdService) iin;
            }
            return new com.obnovia.sublcdservice.ISubLcdService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final String descriptor = DESCRIPTOR;
            // The framework's descriptor query gets the token string without an interface check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // Unknown codes go to Binder's default handling, which is how transactions of other
            // kinds are still served.
            if (code < TRANSACTION_doSendDataToSubLcd || code > TRANSACTION_doReadDataPackage) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the parcel does not start with the token that Proxy.obtain wrote, before
            // any argument is read.
            data.enforceInterface(descriptor);
            // Arguments are read in the order Proxy writes them, the callback binder last.
            switch (code) {
                case TRANSACTION_doSendDataToSubLcd: {
                    byte cmd = data.readByte();
                    byte[] bytes = data.createByteArray();
                    this.doSendDataToSubLcd(cmd, bytes, readCallback(data));
                    break;
                }
                case TRANSACTION_doSendDataToUpgradeSubLcd: {
                    byte cmd = data.readByte();
                    String update_params = data.readString();
                    this.doSendDataToUpgradeSubLcd(cmd, update_params, readCallback(data));
                    break;
                }
                case TRANSACTION_doSendTextToSubLcd: {
                    String text = data.readString();
                    this.doSendTextToSubLcd(text, readCallback(data));
                    break;
                }
                case TRANSACTION_doSendBitmapToSubLcd: {
                    // Reads the flag Proxy wrote: 0 means null, and anything else means a Bitmap
                    // parcel follows.
                    Bitmap bitmap = (0 != data.readInt()) ? Bitmap.CREATOR.createFromParcel(data) : null;
                    this.doSendBitmapToSubLcd(bitmap, readCallback(data));
                    break;
                }
                case TRANSACTION_doSendQRCodeToSubLcd: {
                    String qrcode_str = data.readString();
                    this.doSendQRCodeToSubLcd(qrcode_str, readCallback(data));
                    break;
                }
                // After the range check, only code 6 can reach here.
                default: {
                    this.doReadDataPackage(readCallback(data));
                }
            }
            // Lets the caller's readException return normally, marking the call as finished.
            reply.writeNoException();
            return true;
        }

        private static ISubLcdCallback readCallback(Parcel data) {
            return ISubLcdCallback.Stub.asInterface(data.readStrongBinder());
        }

        /**
         * Runs in the client; every method builds its parcel with obtain and finishes with call.
         */
        private static class Proxy implements com.obnovia.sublcdservice.ISubLcdService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void doSendDataToSubLcd(byte cmd, byte[] data, ISubLcdCallback callback) throws RemoteException {
                Parcel _data = obtain();
                _data.writeByte(cmd);
                _data.writeByteArray(data);
                call(TRANSACTION_doSendDataToSubLcd, _data, callback);
            }

            @Override
            public void doSendDataToUpgradeSubLcd(byte cmd, String update_params, ISubLcdCallback callback) throws RemoteException {
                Parcel _data = obtain();
                _data.writeByte(cmd);
                _data.writeString(update_params);
                call(TRANSACTION_doSendDataToUpgradeSubLcd, _data, callback);
            }

            @Override
            public void doSendTextToSubLcd(String text, ISubLcdCallback callback) throws RemoteException {
                Parcel _data = obtain();
                _data.writeString(text);
                call(TRANSACTION_doSendTextToSubLcd, _data, callback);
            }

            @Override
            public void doSendBitmapToSubLcd(Bitmap bitmap, ISubLcdCallback callback) throws RemoteException {
                Parcel _data = obtain();
                // The 1/0 presence flag must match the readInt test in onTransact.
                if (bitmap != null) {
                    _data.writeInt(1);
                    bitmap.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                call(TRANSACTION_doSendBitmapToSubLcd, _data, callback);
            }

            @Override
            public void doSendQRCodeToSubLcd(String qrcode_str, ISubLcdCallback callback) throws RemoteException {
                Parcel _data = obtain();
                _data.writeString(qrcode_str);
                call(TRANSACTION_doSendQRCodeToSubLcd, _data, callback);
            }

            @Override
            public void doReadDataPackage(ISubLcdCallback callback) throws RemoteException {
                // This request has no arguments besides the token and the callback.
                call(TRANSACTION_doReadDataPackage, obtain(), callback);
            }

            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                // The token goes first because onTransact checks it before reading anything else.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Writes the callback as a binder after the other arguments, then waits for the reply.
             */
            private void call(int code, Parcel _data, ISubLcdCallback callback) throws RemoteException {
                // Flags 0 make the transact synchronous, so readException can rethrow a failure
                // raised on the service side.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled here, so callers must not touch _data after
                    // passing it in.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
