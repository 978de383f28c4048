/*
 * Stand-in for the game engine's activity class (the native engine is not rebuilt here). It holds
 * only the members that the project calls: a plain game view, a game thread of its own, and the
 * frame rate that the engine asks for.
 */
package com.king.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameActivity extends Activity
{
	private final ExecutorService mGameThread = Executors.newSingleThreadExecutor();
	private View mGameView;

	public void setHasSplashScreen(boolean hasSplashScreen)
	{
		Log.i("GameActivity", "setHasSplashScreen " + hasSplashScreen);
	}

	public void setMinimizeInsteadOfForceQuit(boolean minimize)
	{
		Log.i("GameActivity", "setMinimizeInsteadOfForceQuit " + minimize);
	}

	public void onCreate(Bundle savedInstanceState, int nativeInstance)
	{
		super.onCreate(savedInstanceState);
		Log.i("GameActivity", "onCreate native instance " + nativeInstance);
		mGameView = new View(this);
	}

	public View getGameView()
	{
		return mGameView;
	}

	public void runOnGameThread(Runnable task)
	{
		mGameThread.execute(task);
	}

	public void setTargetFps(int targetFps)
	{
		Log.i("GameActivity", "setTargetFps " + targetFps);
	}
}
