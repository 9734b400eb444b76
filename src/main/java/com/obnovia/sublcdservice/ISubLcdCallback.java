/*
 * Defines the binder contract a sub-screen service uses to report a result to a client: a command
 * byte, a status code and a message string. Stub is the receiving side. Its onTransact checks the
 * interface token, reads the three values in order and passes them to the subclass's onReply.
 * Proxy is the sending side: it writes the token and values in the same order and sends them
 * one-way.
 */
package com.obnovia.sublcdservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * 多屏服务回调接口
 */
public interface ISubLcdCallback  extends IInterface{

    // 多屏服务接口回调
    void onReply(byte command, int status, String msg)throws RemoteException;

    public static abstract class Stub extends Binder implements com.obnovia.sublcdservice.ISubLcdCallback {
        private static final String DESCRIPTOR = "com.obnovia.sublcdservice.ISubLcdCallback";

        /**
         * Proxy sends this code and onTransact matches on it, so both sides must use the same
         * value or the reply is never dispatched.
         */
        static final int TRANSACTION_onReply = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand this object to callers in
            // the same process, so asInterface skips the Proxy for them.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.obnovia.sublcdservice.ISubLcdCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.obnovia.sublcdservice.ISubLcdCallback) {
                return (com.obnovia.sublcdservice.ISubLcdCallback) iin;
            }
            return new com.obnovia.sublcdservice.ISubLcdCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onReply: {
                    // Throws SecurityException when the sender wrote a different interface token,
                    // before any value is read.
                    data.enforceInterface(descriptor);
                    // Reads must follow the Proxy's write order of byte, int, string; reading in
                    // another order misparses the parcel.
                    byte command = data.readByte();
                    int status = data.readInt();
                    String data_string = data.readString();
                    this.onReply(command, status, data_string);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.obnovia.sublcdservice.ISubLcdCallback {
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
            public void onReply(byte command, int status, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(command);
                    _data.writeInt(status);
                    _data.writeString(data);
                    // No reply parcel is passed because FLAG_ONEWAY returns without waiting for
                    // the receiver; a false result falls back to the default implementation when
                    // one is set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onReply, _data, null, FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onReply(command, status, data);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            public static com.obnovia.sublcdservice.ISubLcdCallback sDefaultImpl;
        }

        /**
         * Once a default is stored, any further call throws, even with null; passing null while
         * none is stored saves nothing and returns false.
         */
        public static boolean setDefaultImpl(com.obnovia.sublcdservice.ISubLcdCallback impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.obnovia.sublcdservice.ISubLcdCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Does nothing on a reply and has no binder, so it can serve as the fallback given to
     * setDefaultImpl.
     */
    class Default implements ISubLcdCallback {
        @Override
        public void onReply(byte cmd, int status, String result) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
