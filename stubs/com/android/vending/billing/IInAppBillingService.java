package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service. There is no store here: whatever binder the
 * app is handed, it answers unpaid, owning nothing and giving no buy intent. Only a test's own
 * call to {@link Stub#setBuyResponse(int)} makes getBuyIntent answer another code.
 */
public interface IInAppBillingService extends IInterface {

    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static int buyResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

        /** For tests only: the RESPONSE_CODE that getBuyIntent answers from now on. */
        public static void setBuyResponse(int responseCode) {
            buyResponse = responseCode;
        }

        /**
         * The stub ignores the binder and returns a fixed local answerer, even for null. The
         * generated AIDL asInterface returns null for a null binder.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                           String type, String developerPayload) {
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", buyResponse);
                    return answer;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type,
                                           String continuationToken) {
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    return answer;
                }

                @Override
                public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                    return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
