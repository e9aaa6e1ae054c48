/*
 * Ties activity lifecycle calls to one game thread: onResume sets it running and starts it the
 * first time, onPause makes it wait, and onDestroy terminates it and waits for it to exit.
 */
package com.telvavan.tankhero;

public class GameManager
{
	private GameThread mThread;
	
	public GameManager(InputManager inputManager)
	{
		mThread = new GameThread(inputManager);
	}

	// Terminate game thread without concern about interrupt signals
	private void destroyThread()
	{
		boolean retry = true;
		mThread.setThreadState(GameThread.THREADSTATE_TERMINATED);
		
		// Interrupts are swallowed, so the caller never returns before the thread has ended.
		while (retry)
		{
			try
			{
				mThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
				// Loop again
			}
		}
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}
	
	public void onResume()
	{
		mThread.setThreadState(GameThread.THREADSTATE_RUNNING);
	}
	
	public void onPause()
	{
		mThread.setThreadState(GameThread.THREADSTATE_WAITING);
	}
	
	public void onDestroy()
	{
		destroyThread();
	}
}
