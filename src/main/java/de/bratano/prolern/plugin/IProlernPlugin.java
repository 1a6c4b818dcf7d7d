/*
 * Defines a Binder IPC contract for a plugin that supplies its name, questions, images, files,
 * scripts and answers, together with the Stub and Proxy classes that carry each call across
 * processes. A service subclasses Stub and implements the nine methods. A client passes the
 * IBinder it receives to Stub.asInterface and gets back either the Stub object itself, when it
 * lives in the same process, or a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel and sends them under a fixed transaction code. Stub.onTransact reads the
 * same fields in the same order, calls the implementation and writes the reply, so both sides must
 * agree on codes and field order. For exec, queryNumber and queryWord, params is an out-parameter:
 * only its length goes to the service, and the filled-in strings come back.
 */
package de.bratano.prolern.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Prolern plugin
 */
public interface IProlernPlugin extends IInterface {
    /**
     * @return name of the Plugin
     */
    public String getPluginName() throws RemoteException;

    /**
     * forgets all questions that are already asked.
     *
     * @return number of questions that are new.
     */
    public int reset() throws RemoteException;

    /**
     * @return true if the plugin has a new question.
     */
    public boolean hasUpdate() throws RemoteException;

    /**
     * @param w width, the image must be
     * @param h height, the image must be
     * @return an image for the question, or null, if not present.
     */
    public byte[] getImage(int w, int h) throws RemoteException;

    /**
     * @param path path of the directory to list.
     * @return a list of the files in path.
     */
    public String[] list(String path) throws RemoteException;

    /**
     * @param path path of the file to get.
     * @return the content of the file specified by path.
     */
    public String getContent(String path) throws RemoteException;

    /**
     * Lets other software to modify the question.
     *
     * @param params Output-Parameter. Contains parameters to modify the question.
     * @param name   Name of the script.
     * @param data   Input-Parameter. Contains data probably necessary to generate the question to modify.
     * @return result code of the script.
     */
    public int exec(String[] params, String name, String[] data) throws RemoteException;

    /**
     * @param params Output-Parameter.
     * @return value of the question.
     */
    public float queryNumber(String[] params, String text) throws RemoteException;

    /**
     * @param params Output-Parameter.
     * @return answer of the question.
     */
    public String queryWord(String[] params, String text) throws RemoteException;

    /**
     * Service-side base class: subclasses implement the interface methods, and the Stub serves as
     * its own binder, receiving incoming transactions in onTransact.
     */
    public static abstract class Stub extends Binder implements IProlernPlugin {
        /**
         * Interface token that every Proxy call writes and every onTransact case checks with
         * enforceInterface; it is also the answer to INTERFACE_TRANSACTION, so client and service
         * must use the identical string.
         */
        private final static String DESCRIPTOR = "de.bratano.prolern.plugin.IProlernPlugin";
        /**
         * Transaction codes run from FIRST_CALL_TRANSACTION in declaration order, from
         * getPluginName at +0 to queryWord at +8; inserting or renumbering one breaks calls
         * between builds that disagree on the numbering.
         */
        final static int TRANSACTION_getPluginName = IBinder.FIRST_CALL_TRANSACTION;
        final static int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 1;
        final static int TRANSACTION_hasUpdate = IBinder.FIRST_CALL_TRANSACTION + 2;
        final static int TRANSACTION_getImage = IBinder.FIRST_CALL_TRANSACTION + 3;
        final static int TRANSACTION_list = IBinder.FIRST_CALL_TRANSACTION + 4;
        final static int TRANSACTION_getContent = IBinder.FIRST_CALL_TRANSACTION + 5;
        final static int TRANSACTION_exec = IBinder.FIRST_CALL_TRANSACTION + 6;
        final static int TRANSACTION_queryNumber = IBinder.FIRST_CALL_TRANSACTION + 7;
        final static int TRANSACTION_queryWord = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; returns the local implementation directly when the
         * binder belongs to this process, so calls skip parceling; otherwise wraps the binder in a
         * new Proxy that marshals every call.
         */
        public static IProlernPlugin asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface inter = binder.queryLocalInterface(DESCRIPTOR);
            if ((inter != null) && (inter instanceof IProlernPlugin)) {
                return (IProlernPlugin) inter;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the order the matching Proxy wrote them,
         * runs the local method, and writes the no-exception marker before the result so the
         * Proxy's readException passes; unknown codes go to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getPluginName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _res = getPluginName();
                    reply.writeNoException();
                    reply.writeString(_res);
                    return true;
                }
                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    int _res = reset();
                    reply.writeNoException();
                    reply.writeInt(_res);
                    return true;
                }
                case TRANSACTION_hasUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _res = hasUpdate();
                    reply.writeNoException();
                    // The boolean travels as the int 1 or 0; the Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(_res ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getImage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    byte[] _res = getImage(_arg0, _arg1);
                    reply.writeNoException();
                    // A null image is written as a null array, and the Proxy's createByteArray
                    // yields null again, matching the documented null for a missing image.
                    reply.writeByteArray(_res);
                    return true;
                }
                case TRANSACTION_list: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String[] _res = list(_arg0);
                    reply.writeNoException();
                    // The Proxy reads this with createStringArray, so a null or empty listing
                    // arrives as null or as an empty array.
                    reply.writeStringArray(_res);
                    return true;
                }
                case TRANSACTION_getContent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _res = getContent(_arg0);
                    reply.writeNoException();
                    reply.writeString(_res);
                    return true;
                }
                case TRANSACTION_exec: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the length of params arrives, never its contents: -1 means the caller
                    // passed null and the service sees null; otherwise a fresh array of that
                    // length, e.g. 3 gives three null slots for the implementation to fill.
                    int len = data.readInt();
                    String[] _arg0 = len < 0 ? null : new String[len];
                    String _arg1 = data.readString();
                    // data is an in-parameter, so the whole array is read here, unlike params.
                    String[] _arg2 = data.createStringArray();
                    int _res = exec(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_res);
                    // The filled params array is written after the result, matching the Proxy,
                    // which reads the int first and then the array; swapping the order would
                    // misread both.
                    reply.writeStringArray(_arg0);
                    return true;
                }
                case TRANSACTION_queryNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int len = data.readInt();
                    // Same out-parameter scheme as exec: a length of -1 yields null, any other
                    // length an empty array of that size.
                    String[] _arg0 = len < 0 ? null : new String[len];
                    String _arg1 = data.readString();
                    float _res = queryNumber(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeFloat(_res);
                    // Sent after the float so the Proxy can read the value and then copy the
                    // strings into its params.
                    reply.writeStringArray(_arg0);
                    return true;
                }
                case TRANSACTION_queryWord: {
                    data.enforceInterface(DESCRIPTOR);
                    int len = data.readInt();
                    // Same out-parameter scheme; the text argument follows the length, as the
                    // Proxy wrote it.
                    String[] _arg0 = len < 0 ? null : new String[len];
                    String _arg1 = data.readString();
                    String _res = queryWord(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_res);
                    reply.writeStringArray(_arg0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the plugin lives in another process; every method
         * obtains two Parcels, transacts, and recycles both in finally so they return to the pool
         * even when transact or readException throws.
         */
        private static class Proxy implements IProlernPlugin {
            private IBinder remote;

            Proxy(IBinder remote) {
                // The binder is kept as given; every call goes through it and asBinder returns it
                // unchanged.
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getPluginName() throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                String _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call, so the reply Parcel is filled by
                    // the time transact returns.
                    remote.transact(TRANSACTION_getPluginName, data, reply, 0);
                    // Throws if the reply carries an exception record instead of the no-exception
                    // marker, before any result is read.
                    reply.readException();
                    _res = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public int reset() throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                int _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                    _res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public boolean hasUpdate() throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                boolean _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_hasUpdate, data, reply, 0);
                    reply.readException();
                    // Inverse of the Stub's 1 or 0 encoding.
                    _res = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public byte[] getImage(int w, int h) throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                byte[] _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(w);
                    data.writeInt(h);
                    remote.transact(TRANSACTION_getImage, data, reply, 0);
                    reply.readException();
                    _res = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public String[] list(String path) throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                String[] _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    remote.transact(TRANSACTION_list, data, reply, 0);
                    reply.readException();
                    _res = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public String getContent(String path) throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                String _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    remote.transact(TRANSACTION_getContent, data, reply, 0);
                    reply.readException();
                    _res = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public int exec(String[] params, String name, String[] data_) throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                int _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // -1 signals a null params array, so the Stub passes null to the
                    // implementation; otherwise only the length is sent, e.g. a 2-element array
                    // sends 2.
                    if (params == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(params.length);
                    }
                    data.writeString(name);
                    // data_ is sent whole as an input; the service never returns it.
                    data.writeStringArray(data_);
                    remote.transact(TRANSACTION_exec, data, reply, 0);
                    reply.readException();
                    _res = reply.readInt();
                    // Copies the strings the service wrote into the caller's own params array,
                    // which is how the output reaches the caller; the lengths match because the
                    // Stub allocated its array from the length sent above.
                    reply.readStringArray(params);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public float queryNumber(String[] params, String text) throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                float _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params == null) {
                        // Same length encoding as exec; no input array follows, only the text.
                        data.writeInt(-1);
                    } else {
                        data.writeInt(params.length);
                    }
                    data.writeString(text);
                    remote.transact(TRANSACTION_queryNumber, data, reply, 0);
                    reply.readException();
                    // The float is read before the array because the Stub wrote it first.
                    _res = reply.readFloat();
                    // Fills the caller's params with the strings the service put there.
                    reply.readStringArray(params);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }

            @Override
            public String queryWord(String[] params, String text) throws RemoteException {
                Parcel data = Parcel.obtain(),
                        reply = Parcel.obtain();
                String _res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same length encoding as exec and queryNumber.
                    if (params == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(params.length);
                    }
                    data.writeString(text);
                    remote.transact(TRANSACTION_queryWord, data, reply, 0);
                    reply.readException();
                    _res = reply.readString();
                    // Read after the answer string, mirroring the Stub's write order, and copied
                    // into the caller's params.
                    reply.readStringArray(params);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _res;
            }
        }
    }
}
