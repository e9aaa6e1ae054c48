/*
 * Connects the app to the Play Store's billing service and turns its bundles and activity results
 * into ErrorDetail outcomes for listeners. startSetup runs first: it binds to the service, and the
 * connection stores the handle that launchPurchaseFlow and queryInventoryAsync call. A purchase
 * spans two calls: launchPurchaseFlow records a request code and listener, and
 * handleActivityResult takes them back and reports once. The inventory query pages through owned
 * purchases on a worker thread and posts the result to the asking thread. Each purchase reported
 * has passed verifyPurchase; dispose unbinds and drops any pending purchase.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3): setup, the owned purchases, the
 * purchase flow and its activity result. Purchases count only when their signature verifies
 * against the public key given to the constructor.
 */
public class IabHelper {
    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Made by startSetup itself when no service answers the bind intent, as well as passed on when
     * the service returns it.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own response codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used for malformed answers: a non-numeric response code, missing purchase lists, null result
     * data or purchase JSON that does not parse.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Reported when the buy screen returns RESULT_CANCELED, with or without data.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Reported when the buy screen returns a result code other than RESULT_OK or RESULT_CANCELED.
     */
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * startSetup pins this action to VENDING_PACKAGE, so only a service in that package can
     * answer; BillingTest registers its service under the same pair.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    // Keys of the bundles and intents the billing service returns
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present while more owned purchases remain; queryPurchases sends it back to get the next
     * page.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Sent with every service call; setup reports failure unless the service answers 0 for this
     * version and in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    private Context mContext;
    private String mPublicKey;
    /**
     * Set when the binding connects, even if billing turns out unsupported, and nulled on
     * disconnect or dispose; launchPurchaseFlow and queryPurchases call it without a check, so
     * they need setup to have connected.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // The purchase awaiting its activity result
    private int mRequestCode;
    /**
     * Non-null only while a buy screen started by launchPurchaseFlow awaits its result;
     * handleActivityResult takes a result only then.
     */
    private OnPurchaseFinishedListener mPurchaseListener;

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(ErrorDetail result);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(ErrorDetail result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(ErrorDetail result, Inventory inventory);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context keeps the binding apart from the activity passed in, and
        // bindService here and unbindService in dispose go through the same context.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service and reports whether it supports in-app billing version 3. With
     * no billing service on the device it reports billing unavailable at once.
     */
    public void startSetup(OnSetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        // No service resolves: report at once on the calling thread and bind nothing, so dispose
        // later finds no connection to unbind.
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new ErrorDetail(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new BillingServiceConnection(listener);
        // The outcome arrives later through onServiceConnected on the main thread, not from this
        // call.
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Holds the setup listener until the binding connects; as an inner class it writes the
     * helper's mService.
     */
    class BillingServiceConnection implements ServiceConnection {
        private OnSetupFinishedListener listener;

        BillingServiceConnection(OnSetupFinishedListener setupListener) {
            listener = setupListener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored before the support check, so the handle stays set even when version 3 turns
            // out unsupported.
            mService = IInAppBillingService.Stub.asInterface(service);
            ErrorDetail result;
            try {
                int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                // Any code but 0 gets the not-supported message while the service's own code is
                // kept in the result.
                result = new ErrorDetail(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "In-app billing version 3 not supported.");
            } catch (RemoteException e) {
                result = new ErrorDetail(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
            }
            listener.onIabSetupFinished(result);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android may reconnect the binding later, and onServiceConnected then reports to the
            // setup listener again.
            mService = null;
        }
    }

    public void dispose() {
        // Unbinds only if startSetup got as far as binding; a second dispose finds the connection
        // null.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        // Clearing the listener makes a later result for a pending purchase return false from
        // handleActivityResult.
        mPurchaseListener = null;
    }

    /**
     * Asks the billing service for the buy intent of the SKU, with extraData as the developer
     * payload, and starts it for result; a refusal is reported to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnPurchaseFinishedListener listener, String extraData) {
        ErrorDetail failure;
        try {
            // extraData goes out as the developer payload and comes back inside the purchase JSON,
            // where Purchase reads it.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Recorded before the screen starts, so handleActivityResult can match the result
                // to this request.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The result comes back to the activity's onActivityResult and reaches the
                // listener only when passed to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A refusal, such as response 7 for the owned product in BillingTest, lands here with
            // the service's code and starts nothing.
            failure = new ErrorDetail(response, "Unable to buy item " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            failure = new ErrorDetail(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new ErrorDetail(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Cleared so a later result with the same request code is not taken; mRequestCode keeps
        // its value.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the result of the buy screen started by launchPurchaseFlow; returns false for any other
     * request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching request code with no purchase pending, as after a failed launch or dispose,
        // is not taken either.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = mPurchaseListener;
        // Taken and cleared before any callback, so each purchase reports once and a listener may
        // start the next purchase from inside its callback.
        mPurchaseListener = null;

        // Checked before data, so a cancel carrying no data reads as cancelled rather than as a
        // bad response.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new ErrorDetail(IABHELPER_USER_CANCELLED, "User cancelled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new ErrorDetail(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // Missing extras or a missing code read as 0, so a bare RESULT_OK intent passes here and
        // then fails verification on its absent purchase data.
        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new ErrorDetail(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new ErrorDetail(response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Fails for empty data or signature as well as for a signature that does not match.
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new ErrorDetail(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try {
            // The Purchase is built inside the try, so JSON without productId reports a bad
            // response instead of success.
            listener.onIabPurchaseFinished(new ErrorDetail(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(purchaseData, signature));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new ErrorDetail(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Asks the billing service for the owned in-app purchases off the calling thread, and reports
     * the verified ones on it. Product details are not read.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Created on the calling thread, which needs a Looper; the result is posted back to that
        // thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // Filled page by page; if a later page fails, purchases from earlier pages stay in
                // it and are delivered with the failure result.
                final Inventory inventory = new Inventory();
                ErrorDetail result = new ErrorDetail(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    queryPurchases(inventory);
                } catch (PromoRequestException e) {
                    // The failure's code and message replace the success result.
                    result = e.getError();
                }
                final ErrorDetail finalResult = result;
                // The listener runs on the calling thread's looper, not on this worker thread.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "IabHelper").start();
    }

    private void queryPurchases(Inventory inventory) throws PromoRequestException {
        // Null asks for the first page; each answer's token asks for the next.
        String continuationToken = null;
        do {
            Bundle owned;
            try {
                owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            } catch (RemoteException e) {
                throw new PromoRequestException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.", e);
            }
            int response = getResponseCode(owned);
            // Any nonzero service code aborts the whole query.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new PromoRequestException(response, "Error querying owned items.");
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (dataList == null || signatureList == null) {
                throw new PromoRequestException(IABHELPER_BAD_RESPONSE, "Owned items response lacks its lists.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // An unverifiable purchase is only logged and left out, so the query still
                // succeeds; BillingTest relies on this.
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Log.w(TAG, "Owned purchase fails signature verification, skipped.");
                    continue;
                }
                try {
                    // Inventory keys by SKU, so a second purchase of one SKU replaces the first.
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                } catch (JSONException e) {
                    // A verified entry whose JSON does not parse aborts the whole query, unlike a
                    // bad signature.
                    throw new PromoRequestException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", e);
                }
            }
            // Null or empty ends the loop; an answer without the key stops after that one request.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    /**
     * True only when the signature is a SHA1withRSA signature of the purchase data by the public
     * key.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded on every call; a malformed key throws here and reads as a failed
            // verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature is checked over the UTF-8 bytes of the purchase JSON exactly as
            // received.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    // The service answers its response code as an Integer, or as a Long on some versions
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            // An absent code reads as success, as for an activity result carrying only purchase
            // data.
            return BILLING_RESPONSE_RESULT_OK;
        }
        // A Long 7L gives 7; a code of a non-numeric type, such as a String, gives
        // IABHELPER_BAD_RESPONSE.
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }
}
