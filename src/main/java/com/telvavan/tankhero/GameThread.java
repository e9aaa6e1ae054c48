package com.telvavan.tankhero;

// Game thread
class GameThread extends Thread
{
	// Game world is updated in fixed steps of 32 ms
	public static final int TIMESTEP_MS = 32;
	/**
	 * TIMESTEP_MS expressed in nanoseconds.
	 */
	public static final int TIMESTEP_NANO = 32000000;
	public static final int UPDATE_SLEEP_MS = 4;
	
	// States for the thread itself
	public static final int THREADSTATE_NOTSTARTED = 0;
	public static final int THREADSTATE_RUNNING = 1;
	public static final int THREADSTATE_WAITING = 2;
	public static final int THREADSTATE_TERMINATED = 3;
	
	// Object used for synchronizing/waiting threads
	public Object mRunLock = new Object();
	
	// Thread state
	private volatile int mThreadState = THREADSTATE_NOTSTARTED;
	
	// Interfaces
	public InputManager mInputManager;
	
	// Buffered user-input responses
	public InputBuffer mInputBuffer = new InputBuffer();
	
	// The input manager supplies the buffered user input for each update
	public GameThread(InputManager manager)
	{
		this.setName("Game");
		mInputManager = manager;
	}

	/**
	 * Fixed-timestep game loop that runs until the thread is terminated
	 */
	@Override
	public void run()
	{
		// For keeping track of the elapsed time since the last update
		long elapsedTime = 0;
		
		long updateStartMarker = System.nanoTime();
		long currentMarker = 0;
		// Starting one step in the past makes the first loop pass run an update right away.
		long timerMarker = updateStartMarker - TIMESTEP_NANO;
		
		// Initialize native library for running game state environment
		NativeLibrary.nativeGameInit(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil);
		
		// Call garbage collector for freeing up app used memory
		System.gc();
		
		// The lock is held while running and only released while waiting
		synchronized(mRunLock)
		{
			// Main loop with timer management
			while (mThreadState != THREADSTATE_TERMINATED)
			{
				// Wait while paused, then resume the game state environment
				if (mThreadState == THREADSTATE_WAITING)
				{
					updateStartMarker = System.nanoTime();
					try
					{
						// Pause game state environment
						NativeLibrary.nativeGamePause(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil);
						
						// wait() releases mRunLock. That lets a pausing caller blocked in
						// setThreadState() continue.
						mRunLock.wait();
						
						if (mThreadState == THREADSTATE_TERMINATED)
						{
							continue;
						}
						
						// Resume game state environment
						NativeLibrary.nativeGameResume(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil);
						// Shifting the marker by the paused time keeps the pause from being
						// replayed as catch-up updates.
						timerMarker += (System.nanoTime() - updateStartMarker);
					}
					catch(InterruptedException ex)
					{
						// Loop again
					}
				}
				
				// Timer processing
				// Calculate how much time has elapsed since last call to timer
				currentMarker = System.nanoTime();
				elapsedTime = currentMarker - timerMarker;
				
				// Wait until it is time to process user input and update game world
				if (elapsedTime < TIMESTEP_NANO)
				{
					try
					{
						Thread.sleep(((TIMESTEP_NANO - elapsedTime)/1000000));
					}
					catch(InterruptedException ex)
					{
						// Loop again
					}
					currentMarker = System.nanoTime();
					elapsedTime = currentMarker - timerMarker;
				}
				
				
				
				// Process updates as necessary (may need to be called multiple times)
				while (elapsedTime >= TIMESTEP_NANO)
				{
					// Convert nanoseconds to milliseconds
					int elapsedTimeInMilli = (int)(elapsedTime / 1000000);
					
					// Get a copy of the input response buffer and send it to native
					// code for processing
					mInputManager.getBufferedInput(mInputBuffer);
					NativeLibrary.nativeGameUpdate(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil, elapsedTimeInMilli, mInputBuffer);
					
					// Update timer marker
					timerMarker += TIMESTEP_NANO;
					
					// Deduct elapsed time
					elapsedTime -= TIMESTEP_NANO;
				}
			}
		}
		
		// Shutdown game state environment
		NativeLibrary.nativeGameShutdown(ThreadUtil.gRendererLock, ThreadUtil.mThreadUtil);
	}
	
	// Sets the state of the game to "paused" and then toggles between a pause and resume signal
	public void setThreadState(int threadState)
	{
		boolean callWait;
		
		// Pausing a running thread waits until the game thread has paused
		callWait = ((threadState == THREADSTATE_WAITING)
				&& (mThreadState == THREADSTATE_RUNNING));
		
		if (threadState == THREADSTATE_RUNNING)
		{
			// We need to resume
			if (mThreadState == THREADSTATE_WAITING)
			{
				// Signal the thread to keep running
				synchronized(mRunLock)
				{
					mRunLock.notify();
					mThreadState = threadState;
				}
			}
			// This is a trigger to make the game thread go into effect
			else if (mThreadState == THREADSTATE_NOTSTARTED)
			{
				// start() is only reached from NOTSTARTED, so the thread is never started twice.
				this.start();
			}
		}
		else
		{
			if (threadState == THREADSTATE_TERMINATED)
			{
				if (mThreadState == THREADSTATE_WAITING)
				{
					// Wake the thread so that it can exit
					synchronized(mRunLock)
					{
						mRunLock.notify();
						mThreadState = threadState;
					}
				}
			}
		}
		
		// Set outside the lock, so a running game loop sees WAITING or TERMINATED at its next loop
		// check.
		mThreadState = threadState;
		
		if (callWait)
		{
			// Blocks until the game thread releases the lock by waiting
			synchronized(mRunLock)
			{
			}
		}
	}
}
