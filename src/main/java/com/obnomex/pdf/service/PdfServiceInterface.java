/*
 * Binder interface between PdfService and its clients, written in the form of an AIDL-generated
 * class. PdfServiceStub is the service side: onTransact reads each call's arguments from a Parcel
 * and dispatches to the interface methods, which PdfService's anonymous stub forwards to the
 * service. PdfServiceProxy is the client side: each method writes the interface token and
 * arguments in a fixed order, calls transact and reads the reply. asInterface chooses between the
 * local stub and a proxy, so a caller in the same process skips parceling. Proxy and onTransact
 * must agree on descriptor, transaction codes and argument order.
 */
package com.obnomex.pdf.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PdfServiceInterface extends IInterface
{
    int getActiveRequests() throws RemoteException;

    int getPageStatus(String socketId, int docIdx, int directoryPage, int requestId) throws RemoteException;

    /**
     * PdfService returns the page JSON as a string, or null when the socket id is not open.
     */
    String getDocumentInfo(String socketId) throws RemoteException;

    /**
     * PdfService returns the socket id to connect to, or null when the document could not be
     * opened.
     */
    String openDocument(String path, int docIdx, String password, boolean multidocumentPdf) throws RemoteException;

    /**
     * PdfService returns the request id to send over that socket, or -1 when the socket id is not
     * open.
     */
    int requestPage(String socket, int page, boolean selectIdx, int width, int height, int ml, int mt, int mr, int mb, int timeoutMs) throws RemoteException;

    /**
     * True when a document was cached under socketId and has now been closed.
     */
    boolean closeDocument(String socketId) throws RemoteException;

    void setPaused(boolean paused) throws RemoteException;

    /**
     * Service-side base class: a subclass supplies the seven methods, and the binder calls them on
     * binder threads.
     */
    abstract class PdfServiceStub extends Binder implements PdfServiceInterface
    {
        /**
         * Written first by every proxy call and checked by enforceInterface in onTransact; if the
         * two sides differ, each call fails with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.obnomex.pdf.service.IPdfServiceInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public PdfServiceStub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and asInterface needs no proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.obnomex.pdf.service.IPdfServiceInterface interface,
         * generating a proxy if needed.
         */
        public static PdfServiceInterface asInterface(android.os.IBinder obj)
        {
            // A null binder, for instance from a failed bind, gives null rather than a proxy.
            if ((obj==null))
            {
                return null;
            }
            // A binder in the same process returns the stub itself, which is used directly; any
            // other binder gets a new proxy on each call.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof PdfServiceInterface)))
            {
                return ((PdfServiceInterface)iin);
            }
            return new PdfServiceProxy(obj);
        }

        @Override public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Proxy forwarding calls to a remote binder.
         */
        private static class PdfServiceProxy implements PdfServiceInterface
        {
            /**
             * The default implementation of this AIDL interface.
             */
            public static PdfServiceInterface sDefaultImpl;

            /**
             * The binder every call of this proxy is sent through.
             */
            private android.os.IBinder remote;

            PdfServiceProxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }

            @Override public android.os.IBinder asBinder()
            {
                return remote;
            }

            /**
             * Parcels come from Android's pool and are recycled in finally, also on exceptions and
             * on the default-implementation return. transact with flags 0 blocks until the service
             * replies. A false status with a default implementation set sends the call there.
             * readException rethrows an exception the service wrote into the reply.
             */
            @Override
            public int getActiveRequests() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    boolean _status = remote.transact(PdfServiceStub.TRANSACTION_getActiveRequests, _data, _reply, 0);

                    if (!_status && PdfServiceStub.getDefaultImpl() != null)
                    {
                        return PdfServiceStub.getDefaultImpl().getActiveRequests();
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Arguments are written in the order the TRANSACTION_getPageStatus case reads them:
             * socketId, docIdx, directoryPage, requestId.
             */
            @Override
            public int getPageStatus(String socketId, int docIdx, int directoryPage, int requestId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(socketId);
                    _data.writeInt(docIdx);
                    _data.writeInt(directoryPage);
                    _data.writeInt(requestId);

                    boolean _status = remote.transact(PdfServiceStub.TRANSACTION_getPageStatus, _data, _reply, 0);

                    if (!_status && PdfServiceStub.getDefaultImpl() != null)
                    {
                        return PdfServiceStub.getDefaultImpl().getPageStatus(socketId, docIdx, directoryPage, requestId);
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Parcel strings may be null, so a document that is not open comes back here as null.
             */
            @Override
            public String getDocumentInfo(String socketId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(socketId);

                    boolean _status = remote.transact(PdfServiceStub.TRANSACTION_getDocumentInfo, _data, _reply, 0);

                    if (!_status && PdfServiceStub.getDefaultImpl() != null)
                    {
                        return PdfServiceStub.getDefaultImpl().getDocumentInfo(socketId);
                    }

                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * The boolean travels as int 1 or 0. The order is path, docIdx, password, flag, and
             * the TRANSACTION_openDocument case reads in that order; a null password is allowed by
             * writeString.
             */
            @Override
            public String openDocument(String path, int docIdx, String password, boolean multidocumentPdf) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(docIdx);
                    _data.writeString(password);
                    _data.writeInt(multidocumentPdf ? 1 : 0);
                    boolean _status = remote.transact(PdfServiceStub.TRANSACTION_openDocument, _data, _reply, 0);
                    if (!_status && PdfServiceStub.getDefaultImpl() != null) {
                        return PdfServiceStub.getDefaultImpl().openDocument(path, docIdx, password, multidocumentPdf);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Ten values follow the token in declaration order, with selectIdx as 1 or 0. Any
             * change in order must be mirrored in the TRANSACTION_requestPage case.
             */
            @Override
            public int requestPage(String socket, int page, boolean selectIdx, int width, int height, int ml, int mt, int mr, int mb, int timeoutMs) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(socket);
                    _data.writeInt(page);
                    _data.writeInt(selectIdx ? 1 : 0);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(ml);
                    _data.writeInt(mt);
                    _data.writeInt(mr);
                    _data.writeInt(mb);
                    _data.writeInt(timeoutMs);
                    boolean _status = remote.transact(PdfServiceStub.TRANSACTION_requestPage, _data, _reply, 0);
                    if (!_status && PdfServiceStub.getDefaultImpl() != null)
                    {
                        return PdfServiceStub.getDefaultImpl().requestPage(socket, page, selectIdx, width, height, ml, mt, mr, mb, timeoutMs);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * A nonzero reply int means true, matching the 1 or 0 that onTransact writes.
             */
            @Override
            public boolean closeDocument(String socketId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(socketId);

                    boolean _status = remote.transact(PdfServiceStub.TRANSACTION_closeDocument, _data, _reply, 0);

                    if (!_status && PdfServiceStub.getDefaultImpl() != null)
                    {
                        return PdfServiceStub.getDefaultImpl().closeDocument(socketId);
                    }

                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * No result is read, but transact still waits for the reply, so an exception from the
             * service surfaces here through readException.
             */
            @Override
            public void setPaused(boolean paused) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(paused ? 1 : 0);

                    boolean _status = remote.transact(PdfServiceStub.TRANSACTION_setPaused, _data, _reply, 0);

                    if (!_status && PdfServiceStub.getDefaultImpl() != null)
                    {
                        PdfServiceStub.getDefaultImpl().setPaused(paused);
                        return;
                    }

                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and do not follow the order in which the methods
         * are declared; proxy and stub must use identical values.
         */
        static final int TRANSACTION_getActiveRequests = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setPaused = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_openDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_closeDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_requestPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getPageStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getDocumentInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        /**
         * Returns null unless sDefaultImpl has been assigned. If it has, proxies send a call to it
         * whenever transact reports false.
         */
        public static PdfServiceInterface getDefaultImpl()
        {
            return PdfServiceProxy.sDefaultImpl;
        }

        /**
         * INTERFACE_TRANSACTION is answered with the descriptor without checking a token. Every
         * other known code checks the token, reads arguments in the proxy's order, runs the
         * method, and writes the no-exception marker before any result. Other codes go to
         * Binder.onTransact.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {
            String descriptor = DESCRIPTOR;
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_getActiveRequests:
                {
                    data.enforceInterface(descriptor);
                    int _result = this.getActiveRequests();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPaused:
                {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    // A nonzero int decodes as true, mirroring the proxy's 1 or 0.
                    _arg0 = (0 != data.readInt());
                    this.setPaused(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openDocument:
                {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    boolean _arg3;
                    _arg3 = (0 != data.readInt());
                    String _result = this.openDocument(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_closeDocument:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.closeDocument(_arg0);
                    reply.writeNoException();
                    // Written as 1 or 0 for the proxy's nonzero test.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_requestPage:
                {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    int _arg5;
                    _arg5 = data.readInt();
                    int _arg6;
                    _arg6 = data.readInt();
                    int _arg7;
                    _arg7 = data.readInt();
                    int _arg8;
                    _arg8 = data.readInt();
                    int _arg9;
                    _arg9 = data.readInt();
                    // Arguments are read in the proxy's write order: socket, page, select flag,
                    // width, height, then ml, mt, mr, mb and timeoutMs.
                    int _result = this.requestPage(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPageStatus:
                {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    // The four values reach getPageStatus in the same positions the proxy wrote
                    // them.
                    int _result = this.getPageStatus(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDocumentInfo:
                {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();

                    String _result = this.getDocumentInfo(_arg0);
                    reply.writeNoException();
                    // A null result is written as a null string and read back as null by the
                    // proxy.
                    reply.writeString(_result);
                    return true;
                }

                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

}
