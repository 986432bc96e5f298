/*
 * Defines the bookmark calls that cross a process boundary, with the Binder plumbing for them.
 * asInterface gives the caller either the CloudServiceStub subclass itself, in the service's
 * process, or a Proxy. The Proxy packs the arguments into a Parcel behind the interface token,
 * transacts with the stub's code and unpacks the reply. On the service side, onTransact reads the
 * arguments back in the same order, calls the real method, and writes a no-exception marker
 * followed by any result. The write order in each Proxy method and the read order in its matching
 * case form the wire format, so they must change together.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The bookmarks interface that CloudBookmarksService offers to the app's other processes (the
 * readers): CloudServiceStub is the service side, asInterface gives the caller's proxy.
 */
public interface CloudService extends IInterface {

    /**
     * Blocks the caller: the proxy sends it with flags 0 and returns only after the service's
     * implementation has finished.
     */
    void synchronize() throws RemoteException;

    boolean hasBookmark(int pdfId, int rawPageIdx) throws RemoteException;

    boolean hasAvBookmark(int pdfId, int featureId, String description) throws RemoteException;

    void setBookmark(int pdfId, int pdfGroupId, long releaseDate, int rawPageIdx) throws RemoteException;

    void setAvBookmark(int pdfId, int featureId, String description) throws RemoteException;

    void unsetBookmark(int pdfId, int rawPageIdx) throws RemoteException;

    void unsetAvBookmark(int pdfId, int featureId, String description) throws RemoteException;

    /**
     * Adds the bookmark given as JSON (CloudBookmark.toJSONObject) and returns the path of the
     * file its content is to be written to.
     */
    String addBookmark(String bookmarkJson) throws RemoteException;

    int getLastReadRawPageIdx(int pdfId) throws RemoteException;

    void setLastReadPage(int pdfId, int rawPageIdx) throws RemoteException;

    abstract class CloudServiceStub extends Binder implements CloudService {

        /**
         * request() writes this first into every call, and enforceInterface checks it on the stub
         * side, so both sides must share exactly this string. It is also the answer to Binder's
         * interface query.
         */
        static final String DESCRIPTOR = "com.obnomex.p4p.cloud.CloudService";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, which is 1, so synchronize is 1 and
         * setLastReadPage is 10. The range check in onTransact uses these two as its bounds, so a
         * new call needs a code past 10, a wider check and its own case.
         */
        static final int TRANSACTION_synchronize = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_hasBookmark = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_hasAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setBookmark = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unsetBookmark = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_unsetAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_addBookmark = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getLastReadRawPageIdx = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setLastReadPage = IBinder.FIRST_CALL_TRANSACTION + 9;

        /**
         * Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find this
         * object when caller and service share a process.
         */
        public CloudServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object in the service's own process, a proxy in any other.
         */
        public static CloudService asInterface(IBinder binder) {
            // A null binder yields null, so callers must check the result before use.
            if (binder == null) {
                return null;
            }
            // In the stub's own process this returns the stub, and calls then go straight to its
            // methods with no parceling. Any other process gets null here and falls through to a
            // Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CloudService) {
                return (CloudService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered with DESCRIPTOR itself, without reading any token from data.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..10, for example 11, are left to Binder's own handling; only this
            // interface's codes reach the token check below.
            if (code < TRANSACTION_synchronize || code > TRANSACTION_setLastReadPage) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the request's leading token is not DESCRIPTOR, so none of the cases run
            // for a foreign caller. It also moves past the token to the first argument.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_synchronize:
                    synchronize();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_hasBookmark: {
                    // Java evaluates arguments left to right, so the first readInt is pdfId and
                    // the second is rawPageIdx, the order in which Proxy.hasBookmark writes them.
                    boolean r = hasBookmark(data.readInt(), data.readInt());
                    reply.writeNoException();
                    // The boolean travels as 1 or 0; the proxy turns it back with != 0.
                    reply.writeInt(r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasAvBookmark: {
                    boolean r = hasAvBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setBookmark:
                    // Reads int, int, long, int to match the proxy's pdfId, pdfGroupId,
                    // releaseDate, rawPageIdx. Reading the long as an int would shift every later
                    // value.
                    setBookmark(data.readInt(), data.readInt(), data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAvBookmark:
                    setAvBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unsetBookmark:
                    unsetBookmark(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unsetAvBookmark:
                    unsetAvBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addBookmark: {
                    // The path is written as it is; writeString also carries null, and the proxy's
                    // readString hands that back as null.
                    String r = addBookmark(data.readString());
                    reply.writeNoException();
                    reply.writeString(r);
                    return true;
                }
                case TRANSACTION_getLastReadRawPageIdx: {
                    int r = getLastReadRawPageIdx(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                // Only code 10 reaches this branch, because the range check lets through 1 to 10
                // and every other value in that range has its own case. A code added within the
                // range without its own case would run setLastReadPage.
                default:
                    setLastReadPage(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * Runs in the caller's process and holds only the remote binder. Every method builds a
         * request, sends it through call and recycles the reply it gets back.
         */
        private static class Proxy implements CloudService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * call owns both parcels. It always recycles data, and it also recycles reply when the
             * call throws. On success it returns the reply, and the caller must read the result
             * and then recycle it. If the reply carries an exception in place of the no-exception
             * marker, readException throws it here.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: the calling thread waits until the stub's
                    // onTransact has returned.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Every request starts with the interface token, because enforceInterface on the stub
             * side checks it before any argument is read.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void synchronize() throws RemoteException {
                // synchronize has no result, so the reply is recycled as soon as call returns;
                // call has already recycled the request.
                call(TRANSACTION_synchronize, request()).recycle();
            }

            @Override
            public boolean hasBookmark(int pdfId, int rawPageIdx) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                data.writeInt(rawPageIdx);
                Parcel reply = call(TRANSACTION_hasBookmark, data);
                // The result is read before recycle, because a recycled Parcel can be handed out
                // again by Parcel.obtain.
                boolean r = reply.readInt() != 0;
                reply.recycle();
                return r;
            }

            @Override
            public boolean hasAvBookmark(int pdfId, int featureId, String description) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                data.writeInt(featureId);
                data.writeString(description);
                Parcel reply = call(TRANSACTION_hasAvBookmark, data);
                boolean r = reply.readInt() != 0;
                reply.recycle();
                return r;
            }

            @Override
            public void setBookmark(int pdfId, int pdfGroupId, long releaseDate, int rawPageIdx) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                data.writeInt(pdfGroupId);
                data.writeLong(releaseDate);
                data.writeInt(rawPageIdx);
                call(TRANSACTION_setBookmark, data).recycle();
            }

            @Override
            public void setAvBookmark(int pdfId, int featureId, String description) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                data.writeInt(featureId);
                data.writeString(description);
                call(TRANSACTION_setAvBookmark, data).recycle();
            }

            @Override
            public void unsetBookmark(int pdfId, int rawPageIdx) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                data.writeInt(rawPageIdx);
                call(TRANSACTION_unsetBookmark, data).recycle();
            }

            @Override
            public void unsetAvBookmark(int pdfId, int featureId, String description) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                data.writeInt(featureId);
                data.writeString(description);
                call(TRANSACTION_unsetAvBookmark, data).recycle();
            }

            @Override
            public String addBookmark(String bookmarkJson) throws RemoteException {
                Parcel data = request();
                data.writeString(bookmarkJson);
                Parcel reply = call(TRANSACTION_addBookmark, data);
                String r = reply.readString();
                reply.recycle();
                return r;
            }

            @Override
            public int getLastReadRawPageIdx(int pdfId) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                Parcel reply = call(TRANSACTION_getLastReadRawPageIdx, data);
                int r = reply.readInt();
                reply.recycle();
                return r;
            }

            @Override
            public void setLastReadPage(int pdfId, int rawPageIdx) throws RemoteException {
                Parcel data = request();
                data.writeInt(pdfId);
                data.writeInt(rawPageIdx);
                call(TRANSACTION_setLastReadPage, data).recycle();
            }
        }
    }
}
