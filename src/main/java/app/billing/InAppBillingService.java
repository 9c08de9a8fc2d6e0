/*
 * Client side of a Binder interface for in-app billing: each call is packed into a Parcel, sent to
 * a remote binder under a transaction code, and its reply is unpacked into an int or a Bundle.
 * Stub.asInterface turns an IBinder into an InAppBillingService. It returns the same-process
 * object when the binder has one, and otherwise wraps the binder in Proxy. Every Proxy method
 * follows one order: write the interface token, write the arguments, transact, fall back to a
 * static default implementation if the call is not handled, read any remote exception, read the
 * result, and recycle both parcels. Arguments must be written in the same order and types the
 * receiving side reads them.
 */
package app.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method maps to one remote transaction, and RemoteException signals a failed Binder call.
 * Methods returning Bundle yield null when the reply carries no Bundle.
 */
public interface InAppBillingService extends IInterface {
    int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type) throws RemoteException;

    Bundle getBuyIntentExtra(int apiVersion, String packageName, String sku, String type, Bundle extras) throws RemoteException;

    Bundle getPendingPurchases(String packageName) throws RemoteException;

    Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, String payload) throws RemoteException;

    Bundle getPurchasesExtra(int apiVersion, String packageName, String type, String token, String payload) throws RemoteException;

    Bundle getServiceInfo() throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    Bundle getVersionBundle(int apiVersion) throws RemoteException;

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Supplies the static helpers asInterface and getDefaultImpl, while the calls themselves go
     * through the nested Proxy.
     */
    public static abstract class Stub extends Binder implements InAppBillingService {

        /**
         * Returns null for a null binder. queryLocalInterface yields the object attached under the
         * descriptor when caller and service share a process, so calls skip parceling. Any other
         * binder gets a new Proxy on each call.
         */
        public static InAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            // The instanceof test guards the cast: a local object registered under the same
            // descriptor but of another type falls through to a Proxy.
            if (localInterface != null && localInterface instanceof InAppBillingService) {
                return (InAppBillingService) localInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Fallback used by every Proxy method when transact returns false. It reads the static
         * Proxy.defaultImpl field, so it stays null unless something assigns that field.
         */
        public static InAppBillingService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        private static class Proxy implements InAppBillingService {
            /**
             * Static, so one fallback serves all Proxy instances. It is read through
             * Stub.getDefaultImpl().
             */
            public static InAppBillingService defaultImpl;
            /**
             * The binder every transaction goes through, also returned by asBinder.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException {
                // Parcels are taken from a pool by obtain and returned in the finally block, so
                // they are recycled on a normal return, on the fallback return, and when
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token goes first so the receiving side can check the caller
                    // targets this interface before reading arguments.
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(token);
                    // Transaction code 5 identifies consumePurchase and must match the code the
                    // receiving side dispatches on. Flags 0 make the call synchronous, so reply is
                    // filled when transact returns.
                    boolean handled = this.remote.transact(5, data, reply, 0);
                    // transact returns false when the remote did not handle the code, and the call
                    // is then delegated to the default implementation if one is set. With no
                    // default, execution continues and reads whatever reply holds.
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().consumePurchase(apiVersion, packageName, token);
                    }
                    // readException rethrows an exception the remote side wrote into the reply. It
                    // must come before reading the result, because the exception header precedes
                    // the result in the reply.
                    reply.readException();
                    // The result is a plain int written after the exception header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    // Code 4 identifies getBuyIntent; its arguments are apiVersion, packageName,
                    // sku and type in that order.
                    boolean handled = this.remote.transact(4, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getBuyIntent(apiVersion, packageName, sku, type);
                    }
                    reply.readException();
                    Bundle bundle;
                    // A Bundle in the reply is prefixed with an int flag. 0 means the remote
                    // returned null, and any other value means a Bundle follows, rebuilt by
                    // Bundle.CREATOR.
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntentExtra(int apiVersion, String packageName, String sku, String type, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    // Nullable Bundle arguments use the same flag convention on the way out: 1
                    // followed by the Bundle, or a lone 0 for null. For example, extras == null
                    // writes just 0.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 8. The fallback receives the caller's original extras, not the parceled
                    // copy.
                    boolean handled = this.remote.transact(8, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getBuyIntentExtra(apiVersion, packageName, sku, type, extras);
                    }
                    reply.readException();
                    Bundle bundle;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPendingPurchases(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    // Only the package name follows the token, with no apiVersion, unlike most
                    // other calls.
                    data.writeString(packageName);
                    // Code 9 identifies getPendingPurchases.
                    boolean handled = this.remote.transact(9, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getPendingPurchases(packageName);
                    }
                    reply.readException();
                    Bundle bundle;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, String payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(token);
                    data.writeString(payload);
                    // Code 3. The argument layout is the same as getPurchasesExtra; only the
                    // transaction code differs, so swapping the codes would silently call the
                    // other method.
                    boolean handled = this.remote.transact(3, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getPurchaseHistory(apiVersion, packageName, type, token, payload);
                    }
                    reply.readException();
                    Bundle bundle;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchasesExtra(int apiVersion, String packageName, String type, String token, String payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(token);
                    data.writeString(payload);
                    // Code 6, with the same five-argument layout as getPurchaseHistory.
                    boolean handled = this.remote.transact(6, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getPurchasesExtra(apiVersion, packageName, type, token, payload);
                    }
                    reply.readException();
                    Bundle bundle;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Exposes the wrapped binder, which IInterface requires.
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle getServiceInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    // Code 10. The request carries only the interface token.
                    boolean handled = this.remote.transact(10, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getServiceInfo();
                    }
                    reply.readException();
                    Bundle bundle;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // skus follows the null-flag convention before transact with code 2.
                    if (skus != null) {
                        data.writeInt(1);
                        skus.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean handled = this.remote.transact(2, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getSkuDetails(apiVersion, packageName, type, skus);
                    }
                    reply.readException();
                    Bundle bundle;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getVersionBundle(int apiVersion) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    // Code 7. Only apiVersion follows the token.
                    boolean handled = this.remote.transact(7, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getVersionBundle(apiVersion);
                    }
                    reply.readException();
                    Bundle bundle;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Code 1. As in consumePurchase, the reply is a bare int after the exception
                    // header.
                    boolean handled = this.remote.transact(1, data, reply, 0);
                    if (!handled) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().isBillingSupported(apiVersion, packageName, type);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
