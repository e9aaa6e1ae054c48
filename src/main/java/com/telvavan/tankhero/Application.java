/*
 * Main activity that sets up the native game engine, input, graphics, sound, ads and billing, then
 * passes lifecycle and input events on to them. onCreate runs its steps in a fixed order: it
 * checks the device, detects GL ES 2.0 (which also sets the touch throttle), loads the native
 * library before applicationInit, and records input hardware flags before the input manager
 * starts. Resume and pause reach the game, input and graphics managers in opposite orders. A
 * static reference to the instance lets static entry points open links, run the cross-promotion,
 * or finish the activity on the UI thread.
 */
package com.telvavan.tankhero;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.heavendevils.tankhero.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import unnamed.CrossPromotionUtil;

public class Application extends Activity
{
	private static final String UNITYADS_ID = "YOUR_UNITY_ADS_GAME_ID";
	
    /**
     * Dialog id shared by showDialog in verifyDeviceSupport and onCreateDialog.
     */
    private static final int DIALOG_UNSUPPORTED_DEVICE = 1;
	
    /**
     * Milliseconds slept after each touch event: 15 with GL ES 2.0, else 30.
     */
    private long mTouchSleepTimeMs;
	/**
	 * Compared exactly with Build.MODEL; any model not listed passes the check.
	 */
	private static final String[] UNSUPPORTED_DEVICES =	{ "HTC Wildfire" };

	/**
	 * One shared instance is enough because the Runnable holds no state.
	 */
	private static Runnable _runExitApplication = new ExitApplicationRunnable();

	/**
	 * Set in onCreate and not cleared in this class; the static methods dereference it, so calling
	 * them before onCreate throws NullPointerException.
	 */
	private static Application mContext;
	/**
	 * Stays false unless detectDualScreen finds more than one display.
	 */
	private static boolean mIsDualScreen = false;
	
	/**
	 * Created in onCreate but first held in onResume; each onPause releases what onResume
	 * acquired.
	 */
	PowerManager.WakeLock mWakeLock;
	
	GraphicsManager mGraphicsManager;
	InputManager mInputManager;
	GameManager mGameManager;
	
	PowerManager mPowerManager;

	private static String ADMOB_INTERSTITIAL_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	private static TranslateAnimation mAdShowAnimator;
	
	private IUnityAdsListener unityAdsListener = new UnityAdsLogListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Context baseContext = getBaseContext();

		// On a listed model this shows the exit dialog, but onCreate carries on with setup either
		// way.
		verifyDeviceSupport();

		mContext = this;
		
		final boolean supports_GL_ES_2_0 = detectOpenGLES20();
		if(supports_GL_ES_2_0)
		{
			mTouchSleepTimeMs = 15;
		}
		else
		{
			mTouchSleepTimeMs = 30;
		}

		detectDualScreen();

		// Set before the native library loads and before the GraphicsManager is created.
		GraphicsManager.setUseES2Context(supports_GL_ES_2_0);		
		NativeLibrary.load();
		
		// Check if we have a trackball
		InputManager.setTrackballSupported(getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL);
		// Check if we have a DPAD
		boolean dpadSupported = (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD);
		boolean keyboardSupported = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
		InputManager.setHardwareDPadSupported(dpadSupported);
		InputManager.setKeyboardSupported(keyboardSupported);
		InputManager.checkDistinctMultitouch();
		
		// Initialize power manager
		// Create a wakelock, making the application set a wakelock.
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		// A SCREEN_DIM lock keeps the screen on, though possibly dimmed, while it is held.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Project0 Activity");
		
		// Make so that the volume slider changes the audio playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		CrossPromotionUtil.setListener(new PromoListener());

		// Initialize the asset manager
		FileManager.init(baseContext);

		AssetFileManager.init(baseContext);
		SoundManager.init(baseContext);

		NativeLibrary.applicationInit();
		
		// Initialize the input manager
		mInputManager = new InputManager();
		// The input flags above are all set before this call.
		InputManager.init(this, mInputManager);
		
		// Initialize the game manager
		mGameManager = new GameManager(mInputManager);

		// Switch to fullscreen mode. 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Runs after requestWindowFeature, because window features cannot be requested once
		// content has been set.
		setContentView(R.layout.main);
		
		mGraphicsManager = new GraphicsManager();
		// The GL surface view comes from the layout just inflated, so this must follow
		// setContentView.
		mGraphicsManager.init(findViewById(R.id.glsurfaceview));

		mAdShowAnimator = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,   // From X
				Animation.RELATIVE_TO_SELF, 0.0f,   // To X
				Animation.RELATIVE_TO_SELF, -1.0f,  // From Y
				Animation.RELATIVE_TO_SELF, 0.0f    // To Y
		);
		mAdShowAnimator.setDuration(1000);

		// A non-zero view id enables the banner; the adView in the layout must sit in a
		// FrameLayout.
		AdDriver.onCreate(this, R.id.adView, ADMOB_INTERSTITIAL_ID);
		
		BillingManagerV3.onCreate(this);
		
		UnityAds.initialize(this, UNITYADS_ID, unityAdsListener);
	}

	private boolean detectOpenGLES20()
	{
		ActivityManager am =
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion puts the major version in the high 16 bits: 0x20000 is 2.0, 0x30000 (3.0)
		// passes, 0x10001 (1.1) fails.
		return (info.reqGlEsVersion >= 0x20000);
	}
	
	private void detectDualScreen()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Check the screen resolution first before querying multi-display info.
		if (displayMetrics.widthPixels == 1024 && displayMetrics.heightPixels == 912)
		{
			// Reached only on a 1024 by 912 pixel screen; a null wrapper or a count of 1 leaves
			// mIsDualScreen false.
			MultiDisplayInfoWrapper multiDisplayInfo = MultiDisplayInfoWrapper.getInstance(this);
			if (multiDisplayInfo != null)
			{
				mIsDualScreen = multiDisplayInfo.getCount() > 1;
			}
		}
	}
	
    @Override
    protected void onDestroy()
    {
    	// Managers shut down before the native application shutdown; super.onDestroy runs last.
    	mGameManager.onDestroy();
    	mGraphicsManager.shutdown();
    	SoundManager.shutdown();
    	
    	NativeLibrary.applicationShutdown();
    	
    	AdDriver.onDestroy();
    	
    	BillingManagerV3.onDestroy();

    	super.onDestroy();
    }

    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	mGameManager.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	// Game manager stops before super.onStop, the reverse of onStart.
    	mGameManager.onStop();

    	super.onStop();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();

		FlurryUtil.flurryEventInit("N/A");
		
    	// Paired with the release in onPause, so the lock is held only while the activity is
    	// resumed.
    	mWakeLock.acquire();

    	SoundManager.onResume(this);
    	
    	mGraphicsManager.onResume();
    	mInputManager.onResume();
    	mGameManager.onResume();
    }
    
    @Override
    protected void onPause()
    {
    	// Pause runs game, input, graphics, then sound, the reverse of the resume order.
    	mGameManager.onPause();
    	mInputManager.onPause();
    	mGraphicsManager.onPause();
    	
    	SoundManager.onPause(this);

    	// Release the wakelock
    	mWakeLock.release();

    	super.onPause();
    }

	// Save instance state.
	@Override
	protected void onSaveInstanceState(Bundle args)
	{
		// Nothing is added to the bundle, so no game state is saved here.
		super.onSaveInstanceState(args);
	}
	
	public static Application getContext()
	{
		return mContext;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing manager returns true when it has used the result; other results get the
		// default handling.
		if (!BillingManagerV3.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Each touch event puts the calling thread to sleep for 15 or 30 ms, so at 15 ms dispatch
	 * keeps up with about 66 events per second at most.
	 */
	public void processTouchEvent(MotionEvent event)
	{
		mInputManager.onMotionEvent(event);
		
		try {
            Thread.sleep(mTouchSleepTimeMs);
        }
        catch (InterruptedException e)
        {
        }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
    {
		processTouchEvent(event);
		
		// The event still reaches the views after the input manager has seen it.
		return super.dispatchTouchEvent(event);
	}
	
	@Override
    public boolean dispatchTrackballEvent(MotionEvent event)
    {
		// Handles trackball events only in trackball input mode; returning false otherwise leaves
		// them to the system.
		if (InputManager.getInputMethod() == InputManager.INPUT_METHOD_TRACKBALL)
		{
			mInputManager.onTrackballEvent(event);
	        try {
	            Thread.sleep(30);
	        }
	        catch (InterruptedException e)
	        {
	        }
        	return true;
		}
		else
		{
			return false;
		}
    }
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// super is not called, so neither views nor the activity's onKeyDown and onKeyUp,
    	// including default Back handling, receive keys; only the input manager sees them.
    	mInputManager.onKeyEvent(event);
    	
        return false;
    }

    private boolean verifyDeviceSupport()
    {
		for (String model : UNSUPPORTED_DEVICES)
		{
			if (android.os.Build.MODEL.equals(model))
			{
				showDialog(DIALOG_UNSUPPORTED_DEVICE);
				return false;
			}
		}
		
		return true;
    }
    
    public static boolean isDualScreen()
    {
    	return mIsDualScreen;
    }
    
    public static boolean isTabletDevice()
    {
        // The mask picks out the screen size class; only XLARGE returns true, LARGE returns false.
        if((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	
    	switch(id)
    	{
	    	case DIALOG_UNSUPPORTED_DEVICE:
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle("Error");
	    		builder.setMessage("Tank Fighter requires hardware graphics acceleration, which is not supported by your device. We apologize for the inconvenience.");
	    		builder.setNeutralButton("Exit", new ExitDialogClickListener());
	    		dialog = builder.create();
				break;
			default:
				// An unknown id yields no dialog.
				dialog = null;
    	}
    	
    	return dialog;
    }

    class ExitDialogClickListener implements DialogInterface.OnClickListener
    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// System.exit ends the process at once, so onPause and onDestroy do not run.
			System.exit(0);
		}
    }

    class PromoListener implements CrossPromotionUtil.SyncListener
    {
		@Override
		public void onSyncFailure(String message)
		{
			FlurryUtil.flurryEventPromoSyncError(message);
		}
		
		public void onClick(boolean isExitClick, int promoIndex)
		{
			FlurryUtil.flurryEventPromoClick(isExitClick, promoIndex);
		}
    }
    
    static class RunLinkToURL implements Runnable
    {
    	private String mURL;
    	
    	public RunLinkToURL(String url)
    	{
    		mURL = url;
    	}
    	
    	@Override
		public void run()
    	{
    		try
    		{
    			// ActivityNotFoundException means no installed app can open the URI.
    			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mURL)));
    		}
    		catch (ActivityNotFoundException e)
    		{
    			// Nothing on this device opens the link, such as a store link without a store
    		}
    	}
    }
    
    private static void linkToURL(String url)
    {
    	// Posted to the UI thread, so it can be called from any thread.
    	mContext.runOnUiThread(new RunLinkToURL(url));
    }
    
    public static void linkToTwitter()
    {
    	linkToURL("https://twitter.com/intent/user?screen_name=example_studio");
    }
    
    public static void linkToFacebook()
    {
    	linkToURL("http://www.facebook.com/example.studio");
    }

    public static void linkToGPlus()
    {
    	linkToURL("https://plus.google.com/u/0/000000000000000000000");
    }
    
    public static void linkToApp()
    {
        linkToURL("market://details?id=com.example.snakevsblock");
    }

    public static void linkToPromo()
    {
        linkToURL("market://details?id=com.example.snakevsblock");
    }

    public static void crossPromoSync()
    {
    	CrossPromotionUtil.syncPromo(mContext, "tankhero");
    }
    
    public static void crossPromoShow()
    {
    	CrossPromotionUtil.showPromo(mContext);
    }

    static class ExitApplicationRunnable implements Runnable
    {
    	@Override
		public void run()
    	{
    		// finish goes through the normal lifecycle, so onPause, onStop and onDestroy run,
    		// unlike the exit dialog.
    		mContext.finish();
    	}
    }

    public static void exitApplication()
    {
    	mContext.runOnUiThread(_runExitApplication);
    }
    
    /**
     * The four interface callbacks are empty.
     */
    class UnityAdsLogListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }

        public void onVideoStarted()
        {
            Log.w("Unityads---------", "onVideoStarted");
        }

        public void onVideoCompleted(String s, boolean b)
        {
            Log.w("Unityads---------", "onVideoCompleted");
        }

        public void onShow()
        {
            Log.w("Unityads---------", "onShow");
        }


        public void onHide()
        {
            Log.w("Unityads---------", "onHide");
        }

        public void onFetchFailed()
        {
            Log.w("Unityads---------", "onFetchFailed");
        }

        public void onFetchCompleted()
        {
            Log.w("Unityads---------", "onFetchCompleted");
        }
    }
	

}
