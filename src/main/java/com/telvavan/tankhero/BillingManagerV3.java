package com.telvavan.tankhero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import unnamed.ErrorDetail;
import unnamed.IabHelper;
import unnamed.Inventory;
import unnamed.Purchase;

// Billing manager for Google Play v3
public class BillingManagerV3
{
	// Debugging
	private final static String TAG = "H-IAB";
	
	// Activity to hold parent activity for in-app billing
	private static Activity mActivity;
	
	// IAB
	private static int IAB_REQUEST_CODE = 10293;
	
	// Listeners
	private static IabHelper.OnSetupFinishedListener _iabSetupFinishedListener = new SetupFinishedListener();
	private static IabHelper.OnPurchaseFinishedListener _purchaseFinishedListener = new PurchaseFinishedListener();
	private static IabHelper.QueryInventoryFinishedListener _queryForPurchaseListener = new InventoryQueryListener();

	// IAB Helper object to perform in-app billing
	private static IabHelper mIabHelper = null;
	private static boolean mIabInitialized = false;
	private static boolean mIsPremiumUser = false;
	
	// Constants regarding purchasing in-app products
	public static final int PURCHASE_STATUS_IDLE = 0;
	public static final int PURCHASE_STATUS_PROCESSING = 1;
	public static final int PURCHASE_STATUS_COMPLETE = 2;
	public static final int PURCHASE_STATUS_ERROR = 3;
	public static final int PURCHASE_STATUS_CANCELLED = 4;
	
	// Purchase status
	private static int mPurchaseStatus = PURCHASE_STATUS_IDLE;
		
	// Purchase product ID (i.e. SKU)
	private static String mPurchaseProductId;
	
	// Store persistent data under this namespace
	private static final String BILLING_PREFS_NAME = "yyy328128";
	
	// Persistent data name for premium user
	private static final String BILLING_PREF_NAME_PREMIUM_USER = "peimsr843";
	
	// In-app product list
	public static final String PRODUCT_ID_PREMIUM_USER = "premium_user";

	
	// Lock for making sure only one thread can access vital user data
	private static Object mQueryLock = new Object();


/**
 * Private utility methods
 */
	
	// Set/clear premium user status
	private static void setPremiumUser(boolean on)
	{
		// Guards the stored flag and the cached field together so readers never see one updated
		// without the other.
		synchronized (mQueryLock)
		{
			SharedPreferences prefs = mActivity.getSharedPreferences(BILLING_PREFS_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor spe = prefs.edit();
			spe.putBoolean(BILLING_PREF_NAME_PREMIUM_USER, on);
			// commit() writes synchronously, so the flag is on disk before the cached field
			// changes.
			spe.commit();
			mIsPremiumUser = on;
		}
	}
	
	// Check for premium user status
	private static void checkForPremiumUser()
	{
		synchronized (mQueryLock)
		{
			SharedPreferences prefs = mActivity.getSharedPreferences(BILLING_PREFS_NAME, Activity.MODE_PRIVATE);
	
			// If key exists, just retrieve the value
			if (prefs.contains(BILLING_PREF_NAME_PREMIUM_USER))
			{
				mIsPremiumUser = prefs.getBoolean(BILLING_PREF_NAME_PREMIUM_USER, false);
			}
			
			// If key does not exist, create it and set it to false
			else
			{
				// Writing false here means the key exists on every later start, so the first
				// branch is taken from then on.
				setPremiumUser(false);
			}
		}
	}
	
	// IAB debugging method
	private static void iapDebug(String debug)
	{
		Log.d(TAG, debug);
	}
	
	// IAB error callback method
	private static void iapError(String error)
	{
		Log.e(TAG, error);
	}
	
	
	
	// Verifies user-defined the developer payload
	private static boolean verifyDevPayload(Purchase p)
	{
		iapDebug("Payload=" + p.getDeveloperPayload());
		boolean verified = true;
		
		/*
		 * TO DO: verify that the developer payload of the purchase is correct.
		 */
		
		return verified;
	}
	
	// Query for purchased products
	private static void queryPurchases()
	{
		if (mIabInitialized)
		{
			// Only the premium product is queried, so the inventory holds at most that one SKU.
			mIabHelper.queryInventoryAsync(true, Arrays.asList(PRODUCT_ID_PREMIUM_USER), _queryForPurchaseListener);
		}
		else
		{
			iapError("Error: IAB not initialized");
		}
	}
	

/**
 * Public methods
 */
	
	// Loads the stored premium status and starts IAB setup
	public static void onCreate(Activity activity)
	{
		// Public key (first + second + third + fourth)
		String first = "YOUR_PUBLIC_KEY_PART_1";
		String second = "YOUR_PUBLIC_KEY_PART_2";
		String third = "YOUR_PUBLIC_KEY_PART_3";
		String fourth = "YOUR_PUBLIC_KEY_PART_4";
		
		// Must be assigned before checkForPremiumUser(), which reads preferences through it.
		mActivity = activity;
		checkForPremiumUser();
		
		mIabHelper = new IabHelper(activity, first + second + third + fourth);
		mIabHelper.startSetup(_iabSetupFinishedListener);
	}
	
	// Releases the IAB helper
	public static void onDestroy()
	{
		// dispose() is only called after a successful setup. The fields are reset either way, so
		// billing reads as unavailable afterwards.
		if ((mIabHelper != null) && (mIabInitialized))
		{
			mIabHelper.dispose();
		}

		mIabHelper = null;
		mIabInitialized = false;
		mPurchaseProductId = null;
	}
	
	// Forwards an activity result to the IAB helper
	// Returns true if the activity result was handled here
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean handled = false;
		
		// Any exception from the helper is dropped and the result is reported as not handled.
		try
		{
			if (mIabHelper != null)
			{
				handled = mIabHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}
		catch (Exception e) { }
		
		return handled;
	}
	
	// Utility methods
	public static boolean isBillingAvailable()
	{
		return mIabInitialized;
	}
	
	// Purchase
	public static void requestPurchase()
	{
		String tag = "";
		mPurchaseStatus = PURCHASE_STATUS_PROCESSING;
		
		mActivity.runOnUiThread(new StartPurchaseRunnable(PRODUCT_ID_PREMIUM_USER, tag));
	}

	
	// Retrieve purchase status and success
	public static int getPurchaseStatus()
	{
		int currentStatus = mPurchaseStatus;
		
		if ((mPurchaseStatus == PURCHASE_STATUS_COMPLETE)
		|| (mPurchaseStatus == PURCHASE_STATUS_ERROR)
		|| (mPurchaseStatus == PURCHASE_STATUS_CANCELLED))
		{
			mPurchaseStatus = PURCHASE_STATUS_IDLE;
		}
		
		return currentStatus;
	}

	// Retrieve premium status of user
	public static boolean isPremiumUser()
	{
		return mIsPremiumUser;
	}
	
	/**
	 * Classes
	 */
	
	// IAB initialization
	static class SetupFinishedListener implements IabHelper.OnSetupFinishedListener
	{
		// Listener called when IAB setup has finished
		@Override
		public void onIabSetupFinished(ErrorDetail result)
		{
			iapDebug("IAB initialized\n");
			
			if (result.isSuccess())
			{
				mIabInitialized = true;
				
				// The store is only queried when preferences do not already mark the user as
				// premium.
				if (!mIsPremiumUser)
				{
					queryPurchases();
				}
			}
			else
			{
				// On failure billing stays uninitialized, so later purchase requests end in
				// PURCHASE_STATUS_ERROR.
				iapError("Error with IAB setup: " + result);
			}
		}
	}
	
	// Purchase listener
	static class PurchaseFinishedListener implements IabHelper.OnPurchaseFinishedListener
	{
		@Override
		public void onIabPurchaseFinished(ErrorDetail result, Purchase purchase)
		{
			iapDebug("Purchase finished: " + result + ", purchase: " + purchase);
			
			if (result.isFailure())
			{
				iapError("Error purchasing: " + result);

				int response = result.getResponse();
				
				// User canceled purchase
				if (response == -1005)
				{
					mPurchaseStatus = PURCHASE_STATUS_CANCELLED;
				}
				else if (response == -1003)
				{
					mPurchaseStatus = PURCHASE_STATUS_ERROR;
				}
				// All other errors
				else
				{
					mPurchaseStatus = PURCHASE_STATUS_ERROR;
				}

				mPurchaseProductId = null;
			}
			else if (!verifyDevPayload(purchase))
			{
				iapError("Error purchasing: Authenticity verification failed.");
				mPurchaseStatus = PURCHASE_STATUS_ERROR;
				mPurchaseProductId = null;
			}
			else
			{
				iapDebug("Purchase successful.");
				
				// The purchase only counts if its SKU matches the ID saved when the flow was
				// started.
				if (purchase.getSku().equals(mPurchaseProductId))
				{
					iapDebug("Purchase complete.");
					mPurchaseStatus = PURCHASE_STATUS_COMPLETE;
					setPremiumUser(true);
					iapDebug("Purchase processed by native side.");
				}
				else
				{
					iapDebug("Mismatched product ID.");
					// Something went wrong with the purchase
					mPurchaseStatus = PURCHASE_STATUS_ERROR;
				}
				
				// The pending product ID is cleared on every path, so a late or repeated callback
				// cannot match it.
				mPurchaseProductId = null;
				iapDebug("Purchase callback finished.");
			}
		}
	}
	
	// Runnable wrapper class for purchasing items
	static class StartPurchaseRunnable implements Runnable
	{
		// Tag (i.e. name) used to refer to what we are purchasing
		// For internal use only
		String mTag;
		
		/**
		 * Runs on the calling thread and stores the product ID in the shared static field that the
		 * purchase listener compares against.
		 */
		public StartPurchaseRunnable(String productId, String tag)
		{
			mPurchaseProductId = productId;
			mTag = tag;
		}

		@Override
		public void run()
		{
			if (mIabInitialized)
			{
				try
				{
					// Exceptions thrown while launching the flow become PURCHASE_STATUS_ERROR, so
					// a poller is not left at PROCESSING.
					mIabHelper.launchPurchaseFlow(mActivity, mPurchaseProductId, IAB_REQUEST_CODE, _purchaseFinishedListener, mTag);
				}
				catch (Exception e)
				{
					mPurchaseStatus = PURCHASE_STATUS_ERROR;
					e.printStackTrace();
				}
			}
			else
			{
				mPurchaseStatus = PURCHASE_STATUS_ERROR;
				iapError("Error: IAB not initialized");
			}
		}
	}
	
	// Inventory query listener
	static class InventoryQueryListener implements IabHelper.QueryInventoryFinishedListener
	{
		@Override
		public void onQueryInventoryFinished(ErrorDetail result, Inventory inventory)
		{
			iapDebug("Query for purchase finished.");
			
			// Is it a failure?
			if (result.isFailure())
			{
				// A failed query leaves the premium flag as loaded from preferences.
				iapError("Failed to query inventory: " + result);
				return;
			}
			
			iapDebug("Query for purchase was successful.");
			
			// Earliest purchase item
			Purchase purchase = null;
			
			// Get list of owned SKUs in inventory
			List<String>ownedItemsList = inventory.getAllOwnedSkus();
			int ownedItemsCount = ownedItemsList.size();
			// Only the first owned SKU is checked. Since just the premium product was queried,
			// that is the premium purchase if it is owned.
			if (ownedItemsCount > 0)
			{
				// Retrieve the item purchase information
				purchase = inventory.getPurchase(ownedItemsList.get(0));
				if ((purchase != null) && verifyDevPayload(purchase))
				{
					iapDebug("Purchase found in inventory. Receiving product...");
					setPremiumUser(true);
					iapDebug("Purchase received by native side.");
				}
			}
			
			iapDebug("Inventory query callback finished.");
		}
	}
}
