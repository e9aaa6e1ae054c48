package com.telvavan.tankhero;

import android.content.Context;
import android.os.Environment;

public class FileManager
{
	// Paths to directories where we store files
	private static String mIntStoragePath;
	private static String mExtStoragePath;
	
/**
 * Public methods
 */
	// Stores the internal and external storage paths
	public static void init(Context context)
	{
		mIntStoragePath = context.getFilesDir().getAbsolutePath();
		mExtStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	// Return the internal storage path
	public static String getInternalStoragePath()
	{
		return mIntStoragePath;
	}
	
	// Return the external storage path
	public static String getExternalStoragePath()
	{
		return mExtStoragePath;
	}
	
	// Returns whether or not the external storage is available for
	// read/write
	public static boolean isExternalStorageReady()
	{
		// Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
