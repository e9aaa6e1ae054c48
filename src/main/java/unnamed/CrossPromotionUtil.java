/*
 * Fetches a JSON promo description for one game in the background, caches its image and settings
 * in private storage and shared preferences, and later shows that image as a tappable dialog.
 * syncPromo checks connectivity on the UI thread and starts a SyncThread. Under a class-wide lock,
 * that thread decides whether a check is due, fetches and parses the JSON, saves the check
 * interval, and downloads the image only for a newer promo version. showPromo reads only the
 * cached file and preferences, so it shows nothing until a sync has finished a download. Static
 * fields hold the open connection, the dialog, and the listener with its handler.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossPromotionUtil {
	private static String imageFileName     = "samplecoPromoImage";
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000; the L makes the product a long.
	 */
	private static long   oneDayMillis      = 24L * 60 * 60 * 1000;
	/**
	 * Used by shouldCheckPromo until a sync has stored the server's checkFrequency.
	 */
	private static long   defaultCheckFrequency = oneDayMillis;                          // once a day
	private static String promoUrl          = "https://crosspromo.example/samplecoPromo.json";
	// A system property of this name points the sync at another promo server
	private static String promoUrlProperty  = "crosspromo.url";
		
	/**
	 * Preference keys, all in the prefsName file; intervals are stored in milliseconds, counts as
	 * ints, and times as epoch milliseconds.
	 */
	private static String checkFrequencyKey    = "checkFrequency";
	private static String currentDisplayCountKey = "currentDisplayCount";
	private static String displayCountKey      = "displayCount";
	private static String displayFrequencyKey  = "displayFrequency";
	private static String prefsName            = "samplecopromopref";
	private static String isImageCachedKey     = "isImageCached";
	private static String storeUrlKey          = "storeURL";
	private static String timeCheckedKey       = "timeChecked";
	private static String timeDisplayedKey     = "timeDisplayed";
	private static String promoVersionKey      = "promoVersion";

	/**
	 * Holds the connection from the latest openStream call, and closeConnection disconnects and
	 * clears it, so each open must be closed before the next one. SyncThread's lock keeps
	 * concurrent syncs from sharing it.
	 */
	private static HttpURLConnection connection = null;
	private static boolean connectionConfigured = false;
	/**
	 * The most recent promo dialog; PromoClickListener dismisses whichever dialog is stored here.
	 */
	private static Dialog dialog = null;
	/**
	 * Set and cleared together with listener by setListener; notifyFailure posts only when both
	 * are set.
	 */
	private static Handler handler = null;
	private static SyncListener listener = null;
	
	/**
	 * Told about a parse that finds no usable entry for the game, a failed image download, or a
	 * failure while closing the JSON stream; a JSON fetch that yields null is not reported.
	 */
	public static interface SyncListener {
	        public void onSyncFailure(String msg);
	}

	/**
	 * Posted to the UI thread by showPromo. When a promo is due and its cached image decodes, it
	 * is shown in the dialog, and the display is counted and its time recorded.
	 */
	static class ShowPromoRunnable implements Runnable {
		private Activity activity;
		
		public ShowPromoRunnable(Activity act) {
			activity = act;
		}
		
		/**
		 * Network is required even though the image is read from local storage; shouldDisplayPromo
		 * runs first, so the file is read only when a display is due.
		 */
		public void run() {
			if (isNetworkConnected(activity) && shouldDisplayPromo(activity)) {
				Bitmap image = loadCachedImage(activity);
				if (image != null) {
					displayPromo(activity, image);
				}
			}
		}
	}

	/**
	 * A tap on the promo image opens the saved store URL and closes the dialog.
	 */
	static class PromoClickListener implements View.OnClickListener {
		private Activity activity;
		
		public PromoClickListener(Activity act) {
			activity = act;
		}
		
		public void onClick(View view) {
			SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			try {
				// If no store URL has been saved, an empty Uri is used; whatever starting the
				// activity does, the dialog is dismissed afterwards.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString(storeUrlKey, ""))));
			} catch (ActivityNotFoundException ex) {
				// no store on this device
			}
			dialog.dismiss();
		}
	}

	/**
	 * Shows the image in a title-less dialog and only then counts the display. Each call replaces
	 * the static dialog reference. Example: with a stored displayCount of 3, the third display
	 * sets currentDisplayCount to 3, and shouldDisplayPromo then refuses further displays until a
	 * newer version resets the count to 0.
	 */
	private static void displayPromo(Activity activity, Bitmap image) {
		ImageView view = new ImageView(activity);
		view.setImageBitmap(image);
		view.setOnClickListener(new PromoClickListener(activity));
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.show();

		SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(currentDisplayCountKey, prefs.getInt(currentDisplayCountKey, 0) + 1);
		// Starts the displayFrequency wait that shouldDisplayPromo measures from this time.
		editor.putLong(timeDisplayedKey, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Runs on the UI thread only to check connectivity; the network work happens on the SyncThread
	 * it starts, so no sync is attempted while offline.
	 */
	static class StartSyncRunnable implements Runnable {
		private Context context = null;
		private String  gameId  = null;
		
		public StartSyncRunnable(Context ctx, String id) {
			context = ctx;
			gameId  = id;
		}
		
        public void run() {
        	if (isNetworkConnected(context)) {
        		new SyncThread(context, gameId).start();
        	}
        }
	}

	static class SyncThread extends Thread {
		private Context context = null;
		private String  gameId  = null;
		/**
		 * Static, so every SyncThread shares it. A second sync waits, then usually finds
		 * shouldCheckPromo false because the first one recorded the check time.
		 */
		private static Object lock = new Object();
		
		public SyncThread(Context ctx, String id) {
			context = ctx;
			gameId  = id;
		}
		
		public void run() {
			synchronized (lock) {
				// The check time is written before the fetch, so a failure after this point still
				// makes the next sync wait a full interval.
				if (shouldCheckPromo(context)) {
					JSONObject json = fetchJson(System.getProperty(promoUrlProperty, promoUrl));
					if (json != null) {
						PromoInfo promo = parsePromo(json, gameId);
						if (promo == null) {
							notifyFailure("Error reading JSON");
						} else {
							// The interval is saved even when no download follows, so the server
							// can change how often clients check without publishing a new version.
							saveCheckFrequency(context, promo);
							if (isNewVersionAvailable(context, promo)) {
								downloadImage(context, promo);
							}
						}
					}
				}
			}
        }
	}

	static class FailureRunnable implements Runnable {
		private String message;
		
		public FailureRunnable(String msg) {
			message = msg;
		}
		
		public void run() {
			// setListener(null) may have run after the post
			if (listener != null) {
				listener.onSyncFailure(message);
			}
		}
	}

	/**
	 * Does nothing unless setListener has supplied a listener. The callback is posted to the
	 * handler rather than called, because this runs on the sync thread.
	 */
	private static void notifyFailure(String msg) {
		if (listener != null && handler != null) {
			handler.post(new FailureRunnable(msg));
		}
	}

	/**
	 * Returns null, not an exception, for any HTTP status other than 200. Non-HTTP URLs and
	 * connection errors become an IOException. Redirects are followed. The connection is stored in
	 * the static field even when the status is not 200, so callers close it in a finally block.
	 */
	private static InputStream openStream(String urlString) throws IOException {
		// disable HTTP keep-alive on SDK versions below 8 (done once)
		if (!connectionConfigured) {
			// Build.VERSION.SDK is the API level as a string, so it is parsed before comparing.
			if (Integer.parseInt(Build.VERSION.SDK) < 8) {
				System.setProperty("http.keepAlive", "false");
			}
			connectionConfigured = true;
		}
		
		InputStream stream = null;
	    URL url = new URL(urlString);
	    URLConnection urlConn = url.openConnection();
	    if (!(urlConn instanceof HttpURLConnection)) {
    		throw new IOException("Not an HTTP connection");
	    } else {
	    	try {
	    		connection = (HttpURLConnection) urlConn;
	    		connection.setAllowUserInteraction(false);
	    		connection.setInstanceFollowRedirects(true);
	    		connection.setRequestMethod("GET");
	    		connection.connect();
	    		
	    		int respCode = connection.getResponseCode();
	    		if (respCode == HttpURLConnection.HTTP_OK) {
	    			stream = connection.getInputStream();
	    		} else {
	    			Log.d("CrossPromotionUtil", "Error: unexpected HTTP response code: " + respCode);
	    		}
	    	} catch (Exception ex) {
	    		throw new IOException("Error connecting: " + ex.toString());
	    	}
	    }
	    
	    return stream;
	}

	private static void closeConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Copies the image in 1 KB chunks to a private file, then stores the promo settings and resets
	 * the display counters so the new version starts from zero displays. On a null stream or an
	 * IOException, the listener is notified and the preferences keep the old version. The finally
	 * block closes the output stream if it is still open and disconnects.
	 */
	private static void downloadImage(Context context, PromoInfo promo) {
		Log.d("CrossPromotionUtil", "Downloading promo image from " + promo.getImageUrl()+ "...");
		OutputStream os = null;
		try {
			InputStream is = openStream(promo.getImageUrl());	
		        if (is == null) {
		        	Log.d("CrossPromotionUtil", "...failed to download image");
		        	notifyFailure("Error downloading image");
		        } else {
				// This overwrites the previous cached image under a fixed name. Only one promo
				// image exists at a time, and it counts as cached again only once fully written.
				context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(isImageCachedKey, false).commit();
				os = context.openFileOutput(imageFileName, Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int len = is.read(buffer);
			
				// read returns -1 at end of stream; only the first len bytes of the buffer are
				// written.
				while (len != -1) {
					os.write(buffer, 0, len);
					len = is.read(buffer);
				}
			
				is.close();
				os.flush();
				os.close();
			
				// The other preferences are written only after the file is fully written. A failed
				// download leaves the old version number, so the next check retries.
				SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(isImageCachedKey, true);
				editor.putInt(promoVersionKey, promo.getPromoVersion());
				editor.putLong(displayFrequencyKey, promo.getDisplayFrequency());
				editor.putInt(displayCountKey, promo.getDisplayCount());
				editor.putString(storeUrlKey, promo.getStoreUrl());
				// Resetting the count and the time to 0 makes the new promo eligible on the next
				// showPromo, because the time elapsed since 0 exceeds any displayFrequency.
				editor.putInt(currentDisplayCountKey, 0);
				editor.putLong(timeDisplayedKey, 0L);
			  			
				Log.d("CrossPromotionUtil", "...Image download complete");
				// A single commit applies all these fields together.
				editor.commit();
		        }
		} catch (IOException ex) {
			Log.d("CrossPromotionUtil", "...failed to download image");
			notifyFailure("Error downloading image");
			ex.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
				}
			}
			closeConnection();
		}
	}

	/**
	 * Reads the whole body line by line, rejoins the lines with newlines, and parses the result as
	 * one JSON object. Returns null for a non-200 status, a connection or read error, or text that
	 * is not a JSON object.
	 */
	private static JSONObject fetchJson(String url) {
		JSONObject json = null;
		try {
			InputStream is = openStream(url);	
		        if (is != null) {
		                BufferedReader r = new BufferedReader(new InputStreamReader(is));
		                StringBuilder text = new StringBuilder();
		                String line;
		                while ((line = r.readLine()) != null) {
		                	text.append(line + "\n");
		                }
		                
		                json = new JSONObject(text.toString());
		
		                try {
			                r.close();
				        is.close();
		                } catch (Exception ex) {
		                	// Only a failure while closing is reported here; the already parsed
		                	// object is still returned.
		                	notifyFailure("Error downloading JSON (" + ex.toString() + ")");
			            ex.printStackTrace();
		                }
		        }
		} catch (Exception ex) {
			// failures while connecting, reading or parsing yield null
			json = null;
		} finally {
			// the one disconnect for every path; it also closes the stream that a failed read or
			// parse left open
			closeConnection();
		}
		
		return json;
	}

	/**
	 * Returns null if the file is absent (FileNotFoundException is an IOException) or cannot be
	 * decoded, and ShowPromoRunnable then shows nothing.
	 */
	private static Bitmap loadCachedImage(Context context) {
		Bitmap image = null;
	    try {
			FileInputStream fis = context.openFileInput(imageFileName);
			if (fis != null) {
				image = BitmapFactory.decodeStream(fis);
				fis.close();
				if (image == null) {
					Log.d("CrossPromotionUtil", "Error: failed to create bitmap from cached image file");
				}
		    }
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    }
	    
	    return image;
	}		

	/**
	 * Holds one game's promo entry with its intervals converted to milliseconds. Example: a
	 * checkFrequency of 3600 in the JSON becomes 3,600,000 ms, one hour.
	 */
	static class PromoInfo {
		private int  displayCount;
		private int  promoVersion;
		private long checkFrequency;
		private long displayFrequency;
		private String imageUrl;
		private String storeUrl;
		
		public PromoInfo(int version, int count, long check, long display, String img, String store) {
			displayCount = count;
			promoVersion = version;
			// store intervals in millisecs. JSON file stores them in secs.
			checkFrequency   = check * 1000;
			displayFrequency = display * 1000;
			imageUrl = img;
			storeUrl = store;
		}
		
		public int getPromoVersion() {
			return promoVersion;
		}
		
		public int getDisplayCount() {
			return displayCount;
		}
		
		public long getCheckFrequency() {
			return checkFrequency;
		}
		
		public long getDisplayFrequency() {
			return displayFrequency;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public String getStoreUrl() {
			return storeUrl;
		}
	}
	
	/**
	 * Returns the entry whose gameId matches, or null when fileVersion or srcGames is absent or no
	 * matching entry passes every check. Entries that throw while being read are skipped. A failed
	 * check on a matching entry ends the scan but keeps any earlier result.
	 */
	private static PromoInfo parsePromo(JSONObject jsonObj, String gameId) {
		Log.d("CrossPromotionUtil", "Reading JSON stream for game: " + gameId);
		
		PromoInfo promoInfo = null;

        String version = null;
		try {
        	version = jsonObj.getString("fileVersion");
	    } catch (Exception ex) {
		    ex.printStackTrace();
	    }
	    if (version == null) {
	    	Log.d("CrossPromotionUtil", "Error: failed to read 'fileVersion' from JSON");
	    } else {
	    	Log.d("CrossPromotionUtil", "    fileVersion: " + version);

	    	JSONArray array = null;
	    	try {
	    		array = jsonObj.getJSONArray("srcGames");
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
	    	
		    if (array == null) {
            	Log.d("CrossPromotionUtil", "Error: failed to read 'srcGames' from JSON");
		    } else {
			    for (int i = 0; i < array.length(); ++i) {
			        try {
			        	JSONObject obj = array.getJSONObject(i);

					    String id = obj.getString("gameId");
		        	    // Checks run in a fixed order, and the first invalid value logs and breaks
		        	    // out of the loop. Example: a promoVersion of 0 breaks before displayCount
		        	    // is read.
		        	    if (id.equals(gameId)) {
            				int promoVers = obj.getInt("promoVersion");
            				if (promoVers <= 0) {
			                    Log.d("CrossPromotionUtil", "Error: invalid 'promoVersion' value");
			                    break;
            				}
			                Log.d("CrossPromotionUtil", "    Promo version: " + promoVers);

            				// Zero is accepted here; isNewVersionAvailable then declines the
            				// download.
            				int dispCount = obj.getInt("displayCount");
            				if (dispCount < 0) {
			                    Log.d("CrossPromotionUtil", "Error: invalid 'displayCount' value");
			                    break;
            				}
			                Log.d("CrossPromotionUtil", "    Display Count: " + dispCount);

            				long checkFreq = obj.getLong("checkFrequency");
            				if (checkFreq <= 0) {
			                    Log.d("CrossPromotionUtil", "Error: invalid 'checkFreq' value");
			                    break;
            				}
			                Log.d("CrossPromotionUtil", "    Check Frequency: " + checkFreq);

            				long displayFreq = obj.getLong("displayFrequency");
            				if (displayFreq <= 0) {
			                    Log.d("CrossPromotionUtil", "Error: invalid 'displayFrequency' value");
			                    break;
            				}
			                Log.d("CrossPromotionUtil", "    Display Frequency: " + displayFreq);

	            			String imgUrl = obj.getString("imageurl");
            				if (imgUrl == null) {
			                    Log.d("CrossPromotionUtil", "Error: 'imageurl' not found in JSON");
			                    break;
		            		}
			                Log.d("CrossPromotionUtil", "    Image URL: " + imgUrl);

            				String storeUrl = obj.getString("storeurl");
            				if (storeUrl == null) {
			                    Log.d("CrossPromotionUtil", "Error: 'storeurl' not found in JSON");
			                    break;
		            		}
			                Log.d("CrossPromotionUtil", "    Store URL: " + storeUrl);

			                promoInfo = new PromoInfo(promoVers, dispCount, checkFreq, displayFreq, imgUrl, storeUrl);
			                // keeps scanning, skipping the entry right after a match
		            		++i;
		            	}
			        } catch (Exception ex) {
			            ex.printStackTrace();
			        }
			    }

				if (promoInfo == null) {
					Log.d("CrossPromotionUtil", "Error: failed to retrieve promotion info for this game");				
			    }
		    }
		}
	    
	    return promoInfo;
    }
	
	/**
	 * True when more than the stored check interval has passed since the last recorded check; in
	 * that case it also records now as the new check time. Example: with no stored time, the
	 * elapsed time is now − 0, far above the one-day default, so a first sync checks.
	 */
	private static boolean shouldCheckPromo(Context context) {
		boolean shouldCheck = false;
		
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		long checkFrequency = prefs.getLong(checkFrequencyKey, defaultCheckFrequency);
		
		long now = System.currentTimeMillis();
		long elapsedMillis = now - prefs.getLong(timeCheckedKey, 0);
		if (elapsedMillis > checkFrequency) {
			Log.d("CrossPromotionUtil", "Enough time has passed... promo should be checked (elapsedTime=" +
			                            (elapsedMillis/1000) + " secs)");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(timeCheckedKey, now);
			editor.commit();
			shouldCheck = true;
		} else {
			Log.d("CrossPromotionUtil", "Too soon to check for promo (elapsedTime=" +
			                            (elapsedMillis/1000) + " secs)");
		}
		
		return shouldCheck;
    }

	/**
	 * The stored version defaults to 0 and parsePromo accepts only versions above 0, so the first
	 * promo with a positive displayCount always downloads.
	 */
	private static boolean isNewVersionAvailable(Context context, PromoInfo promo) {
		boolean result = false;
		
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (promo.getDisplayCount() <= 0) {
			Log.d("CrossPromotionUtil", "Display count is 0 so don't download any promo");		
		} else if (prefs.getInt(promoVersionKey, 0) < promo.getPromoVersion()) {
			result = true;			
		} else {
			Log.d("CrossPromotionUtil", "No new version found (current version is " +
			                            prefs.getInt(promoVersionKey, 0) + ")");		
		}
			
		return result;
	}
	
	/**
	 * Checks three conditions in order: an image is cached, fewer displays than the limit have
	 * happened, and at least displayFrequency has passed since the last display. Example: with a
	 * limit of 2 and a frequency of 86,400,000 ms, the second display is allowed a day after the
	 * first, and none follow until a new download resets the count.
	 */
	private static boolean shouldDisplayPromo(Context context) {
		boolean shouldDisplay = false;

		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs.getBoolean(isImageCachedKey, false)) {
			int currentCount = prefs.getInt(currentDisplayCountKey, 0);
			if (currentCount < prefs.getInt(displayCountKey, 0)) {
				long timeDisplayed = prefs.getLong(timeDisplayedKey, 0);
				long elapsedMillis = System.currentTimeMillis() - timeDisplayed; 
				long displayFrequency = prefs.getLong(displayFrequencyKey, 0);
			
				if (elapsedMillis >= displayFrequency) {
				    shouldDisplay = true;
				} else {
					Log.d("CrossPromotionUtil", "Not enough time has passed... promo will not be displayed (elapsedTime=" +
						                    (elapsedMillis/1000) + " secs)");
				}
			} else {
				Log.d("CrossPromotionUtil", "Display count limit reached (" + currentCount + ").. promo will not be displayed");
			}
		} else {
			Log.d("CrossPromotionUtil", "No image cached.. promo will not be displayed");			
		}
		
		return shouldDisplay;
	}
	
	private static void saveCheckFrequency(Context context, PromoInfo promo) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(checkFrequencyKey, promo.getCheckFrequency());
		editor.commit();
	}
	
	/**
	 * False when there is no active network; otherwise the active network's connected state.
	 */
	private static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager.getActiveNetworkInfo();		
		if (netInfo == null) {
			return false;
		} else {
			return netInfo.isConnected();
		}
	}
	
	/**
	 * May be called from any thread; the connectivity check runs on the activity's UI thread.
	 */
	public static void syncPromo(Activity activity, String gameId) {
		activity.runOnUiThread(new StartSyncRunnable(activity, gameId));
	}

	/**
	 * Posts to the UI thread, where the dialog has to be built; it never fetches anything itself.
	 */
	public static void showPromo(Activity activity) {
		activity.runOnUiThread(new ShowPromoRunnable(activity));
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so failures are delivered on the thread
	 * that calls this. Passing null clears both fields and stops further posts.
	 */
	public static void setListener(SyncListener syncListener) {
		handler  = (syncListener != null) ? new Handler() : null;
		listener = syncListener;
	}
}
