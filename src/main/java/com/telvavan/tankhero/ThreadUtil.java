package com.telvavan.tankhero;

// Thread utility handed to every native call, with the lock shared by the game and renderer
// threads
public class ThreadUtil
{
	// Renderer lock passed as the app object of each native call
	public static final Object gRendererLock = new Object();
	
	// The instance passed as the thread utility object of each native call
	public static final ThreadUtil mThreadUtil = new ThreadUtil();
}
