// Stand-in for the Play Store's in-app billing service, which is not rebuilt here. It answers
// unpaid: billing supported, nothing owned, and a buy intent for any product not owned. The
// program never registers it; a test registers it as the device's Play Store, and only a test's
// own call to addOwnedPurchase makes it report something owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingStandInService extends Service
{
    // What the buy intent opens: the Play Store's buy screen
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final ArrayList<String> mOwnedSkus = new ArrayList<String>();
    private final ArrayList<String> mOwnedData = new ArrayList<String>();
    private final ArrayList<String> mOwnedSignatures = new ArrayList<String>();

    public void addOwnedPurchase(String sku, String purchaseData, String signature)
    {
        mOwnedSkus.add(sku);
        mOwnedData.add(purchaseData);
        mOwnedSignatures.add(signature);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new IInAppBillingService.Stub()
        {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
            {
                // Gives 3 for "subs"; the Play Store supports subscriptions.
                return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            {
                Bundle answer = new Bundle();
                if (mOwnedSkus.contains(sku))
                {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }
                Intent buyScreen = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStandInService.this, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                // Ignores type and token, giving every owned item in one page; the Play Store
                // filters by type.
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mOwnedSignatures));
                return answer;
            }
        };
    }
}
