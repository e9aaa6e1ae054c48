package com.telvavan.tankhero;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AssetFileManager
{
	static final int ASSET_TYPE_EFF = 1;
	static final int ASSET_TYPE_EMF = 2;
	static final int ASSET_TYPE_PNG = 3;
	static final int ASSET_TYPE_ATI = 4;
	static final int ASSET_TYPE_PVR = 5;
	static final int ASSET_TYPE_ETC = 6;
	static final int ASSET_TYPE_LVL = 7;
	
	/**
	 * The one shared direct buffer starts at 2 MB and grows to fit a larger asset. It holds a
	 * single asset at a time, and each load overwrites it.
	 */
	private static final int INIT_BUFFER_SIZE = 2*1024*1024;
	
	static final String EXTSTR_EFF = "eff";
	static final String EXTSTR_EMF = "emf";
	static final String EXTSTR_PNG = "png";
	static final String EXTSTR_ATI = "ati";
	static final String EXTSTR_PVR = "pvr";
	static final String EXTSTR_ETC = "etc";
	static final String EXTSTR_LVL = "lvl";
	
	// This is a dummy extension, so that resource 
	//	files like textures will be stored uncompressed
	//	under the assets/ directory. This allows us
	//	to stream in directly from the memory-mapped asset files.
	static final String EXTSTR_NO_COMPRESS = "png";
	
	private static ByteBuffer mByteBuffer;
	private static int mBufferSize;
	private static Context mContext;
	
	static public void init(Context context)
	{
		mContext = context;
		
		mBufferSize = INIT_BUFFER_SIZE;
		mByteBuffer = ByteBuffer.allocateDirect(mBufferSize);
	}
	
	static private String getExtStr(int assetType)
	{
		String retVal;
		
		switch(assetType)
		{
			case ASSET_TYPE_EFF:
				retVal = EXTSTR_EFF;
				break;
			case ASSET_TYPE_EMF:
				retVal = EXTSTR_EMF;
				break;
			case ASSET_TYPE_PNG:
				retVal = EXTSTR_PNG;
				break;
			case ASSET_TYPE_ATI:
				retVal = EXTSTR_ATI;
				break;
			case ASSET_TYPE_PVR:
				retVal = EXTSTR_PVR;
				break;
			case ASSET_TYPE_ETC:
				retVal = EXTSTR_ETC;
				break;
			case ASSET_TYPE_LVL:
				retVal = EXTSTR_LVL;
				break;
			default:
				retVal = null;
				break;
		}
		return retVal;
	}
	
	static public boolean assetFileExists(int assetType, int index)
	{
		boolean retVal;
		AssetFileDescriptor desc;
		
		try
		{
			// Every asset is stored as "<type>/asset_<index>.png" no matter its real type, so
			// openFd works on uncompressed entries. An unknown type gives the path
			// "null/asset_...", which fails and returns false.
			desc = mContext.getAssets().openFd(getExtStr(assetType) + "/asset_" + index + "." + EXTSTR_NO_COMPRESS);
			retVal = true;
			if(desc != null)
				desc.close();
		}
	    catch (IOException e)
	    {
	    	retVal = false;
	    }
	    
	    return retVal;
	}
	
	static public AssetFile getAssetFile(int assetType, int index)
	{
		AssetFileDescriptor desc;
		String filename = getExtStr(assetType) + "/asset_" + index + "." + EXTSTR_NO_COMPRESS;

		AssetFile retval = new AssetFile();
		
		try
		{
			desc = mContext.getAssets().openFd(filename);
			long len = desc.getLength();
			long start = desc.getStartOffset();

			FileInputStream fs = new FileInputStream(desc.getFileDescriptor());
			FileChannel fc = fs.getChannel();
			
			// Grow the buffer if the asset will not fit
			if(len > mBufferSize)
			{
				Log.d("AssetFileManager", "Error: asset byte buffer size too small (" + mBufferSize + ")");
				mBufferSize = (int)len;
				mByteBuffer = ByteBuffer.allocateDirect(mBufferSize);
			}
			
			((Buffer) mByteBuffer).clear();

			// openFd gives a descriptor for the whole APK, so the read must seek to the asset's
			// start offset.
			fc.position(start);
			fc.read(mByteBuffer);

			fc.close();
			fs.close();
			desc.close();
			
			retval.numBytes = (int)len;
			// The returned buffer is shared and is replaced by the next getAssetFile call, so
			// callers must finish with it first.
			retval.bytebuffer = mByteBuffer;
		}
		catch (IOException e)
		{
			Log.d("AssetFileManager", "IOException caught while loading assets " + e.getMessage());
		}
		
		// On IOException the AssetFile comes back empty, without a buffer or byte count.
		return retval;
	}
}
