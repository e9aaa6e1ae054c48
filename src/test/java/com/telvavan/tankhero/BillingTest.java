/*
 * Robolectric tests of BillingManagerV3 working through IabHelper inside the Application activity
 * that GameRule starts. installPlayStore makes the Play Store bind intent resolve and bind to
 * InAppBillingStandInService, whose owned purchases a test can preset. Tests then feed buy screen
 * results through the shadow activity and read the outcome from the manager's purchase status, its
 * premium flag and the "H-IAB" log. The tests expect a finished status to be read once and then
 * show idle.
 */
package com.telvavan.tankhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingStandInService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * The request code the tests expect BillingManagerV3 to start the buy screen with.
     */
    private static final int REQUEST_CODE = 10293;
    /**
     * Purchase JSON whose productId becomes the SKU and whose developer payload is empty.
     */
    private static final String PURCHASE_DATA = "{\"productId\":\"premium_user\",\"developerPayload\":\"\"}";

    @Rule
    public GameRule game = new GameRule();

    /** Registers the billing stand-in as the device's Play Store. */
    private static InAppBillingStandInService installPlayStore()
    {
        Context context = RuntimeEnvironment.getApplication();
        InAppBillingStandInService service = Robolectric.setupService(InAppBillingStandInService.class);
        Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = IabHelper.VENDING_PACKAGE;
        resolved.serviceInfo.name = InAppBillingStandInService.class.getName();
        // Lets queryIntentServices in startSetup find a service; without it setup reports response
        // 3.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        // Makes bindService connect to the service's binder, so onServiceConnected runs.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(IabHelper.VENDING_PACKAGE, resolved.serviceInfo.name), service.onBind(bind));
        return service;
    }

    private ShadowActivity startWithBilling()
    {
        Activity activity = game.start().get();
        // Setup finishes through main looper callbacks, which GameRule.await runs while it waits.
        GameRule.await(BillingManagerV3::isBillingAvailable);
        return shadowOf(activity);
    }

    private static Intent bought(int response, String data)
    {
        return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
    }

    @Test
    public void startUpReadsTheStoredFlagAndSetsUpBilling()
    {
        // With no Play Store registered, setup fails at once and a purchase request goes straight
        // to the error status.
        game.start();
        assertFalse(BillingManagerV3.isBillingAvailable());
        BillingManagerV3.requestPurchase();
        assertEquals(BillingManagerV3.PURCHASE_STATUS_ERROR, BillingManagerV3.getPurchaseStatus());
        assertFalse(BillingManagerV3.isPremiumUser());
        // ErrorDetail.toString appends the code to the message, giving the text matched here.
        assertTrue(GameRule.logs("H-IAB").contains("Error with IAB setup: Billing service unavailable on device. (response 3)"));

        // With this boolean stored in the preferences the manager reads at start, the second start
        // reports premium though the store owns no purchase.
        RuntimeEnvironment.getApplication().getSharedPreferences("yyy328128", Context.MODE_PRIVATE)
                .edit().putBoolean("peimsr843", true).commit();
        installPlayStore();
        startWithBilling();
        assertTrue(BillingManagerV3.isPremiumUser());
    }

    @Test
    public void purchaseIsCancelledOrFailsVerification()
    {
        installPlayStore();
        ShadowActivity activity = startWithBilling();

        BillingManagerV3.requestPurchase();
        assertEquals(REQUEST_CODE, activity.getLastIntentSenderRequest().requestCode);
        assertEquals(BillingManagerV3.PURCHASE_STATUS_PROCESSING, BillingManagerV3.getPurchaseStatus());
        // A result for another request code is not taken and leaves the purchase processing.
        assertFalse(BillingManagerV3.onActivityResult(REQUEST_CODE + 1, Activity.RESULT_CANCELED, null));
        assertEquals(BillingManagerV3.PURCHASE_STATUS_PROCESSING, BillingManagerV3.getPurchaseStatus());
        activity.callOnActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(BillingManagerV3.PURCHASE_STATUS_CANCELLED, BillingManagerV3.getPurchaseStatus());
        assertEquals(BillingManagerV3.PURCHASE_STATUS_IDLE, BillingManagerV3.getPurchaseStatus());

        BillingManagerV3.requestPurchase();
        // A result with code 0 and data reaches verifyPurchase, whose failure gives response
        // -1003.
        activity.callOnActivityResult(REQUEST_CODE, Activity.RESULT_OK, bought(0, PURCHASE_DATA));
        assertEquals(BillingManagerV3.PURCHASE_STATUS_ERROR, BillingManagerV3.getPurchaseStatus());
        assertEquals(BillingManagerV3.PURCHASE_STATUS_IDLE, BillingManagerV3.getPurchaseStatus());
        assertTrue(GameRule.logs("H-IAB").contains("Error purchasing: Signature verification failed. (response -1003)"));
        assertFalse(BillingManagerV3.isPremiumUser());
    }

    @Test
    public void restoreKeepsAnUnverifiablePurchaseOut()
    {
        // The owned purchase fails verification, so queryPurchases skips it while the query still
        // reports success.
        installPlayStore().addOwnedPurchase("premium_user", PURCHASE_DATA, "c2lnbmF0dXJl");
        startWithBilling();
        GameRule.await(() -> GameRule.logs("H-IAB").contains("Inventory query callback finished."));
        assertTrue(GameRule.logs("H-IAB").contains("Query for purchase was successful."));
        assertFalse(BillingManagerV3.isPremiumUser());
    }

    @Test
    public void helperTakesOnlyItsOwnResultsAndReportsRefusals()
    {
        // An empty signature makes verifyPurchase return false before any key work.
        installPlayStore().addOwnedPurchase("premium_user", PURCHASE_DATA, "");
        ShadowActivity activity = startWithBilling();
        // No purchase is pending, so even a matching request code is not taken.
        assertFalse(BillingManagerV3.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, bought(0, PURCHASE_DATA)));

        // An owned product gets no buy intent
        BillingManagerV3.requestPurchase();
        // The store refuses the buy intent with response 7, so launchPurchaseFlow reports the
        // error and starts no screen.
        assertEquals(BillingManagerV3.PURCHASE_STATUS_ERROR, BillingManagerV3.getPurchaseStatus());
        assertTrue(GameRule.logs("H-IAB").contains("Error purchasing: Unable to buy item premium_user. (response 7)"));
        assertEquals(null, activity.getLastIntentSenderRequest());
    }
}
