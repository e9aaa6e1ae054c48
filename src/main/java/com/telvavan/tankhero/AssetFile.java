package com.telvavan.tankhero;

import java.nio.ByteBuffer;

// One asset as AssetFileManager hands it to the native game: its length and the shared buffer
// holding its bytes
public class AssetFile
{
	/**
	 * Byte count of this asset; read no more than this from the shared buffer.
	 */
	public int numBytes;
	public ByteBuffer bytebuffer;
}
