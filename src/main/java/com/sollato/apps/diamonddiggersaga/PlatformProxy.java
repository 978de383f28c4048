/*
 * Binds the game activity to native code. createNativeInstance is native and its int result is
 * passed to GameActivity.onCreate, while the private methods forward splash, activity and
 * frame-rate calls to the activity.
 */
package com.sollato.apps.diamonddiggersaga;

public class PlatformProxy
{ 
	private DiamondDiggerExperimentationActivity mActivity;
	
	private PlatformProxy (DiamondDiggerExperimentationActivity activity) 
	{
		mActivity = activity;
	}
	
	private void removeSplashScreen() 
	{
		mActivity.removeSplashScreen();
	}

	private void showSplashScreen() 
	{
		mActivity.showSplashScreen();
	}

	private DiamondDiggerExperimentationActivity getMainActivity() 
	{ 
		return mActivity;
	}
	
	
	private void setTargetFps(int targetFps)
	{
		mActivity.setTargetFps(targetFps);
	}

	public static native int createNativeInstance(DiamondDiggerExperimentationActivity mainActivity);

}
